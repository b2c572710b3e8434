/*
 * Stand-in for the ad SDK's two servers, which are ad services and can't be had here: the banners
 * and system host (ITGeneral BANNERS_HOST: /params.php, /handler/3/1/get) and the statistics host
 * (ITGeneral STAT_HOST: /usage, /req, /imp, /click). It is not the real service. It listens on a
 * free loopback port, answers what the SDK sends from the data files in stubs/data, prints each
 * request on one line, and start() points the SDK's host settings (the adlib.banners_host and
 * adlib.stat_host properties) at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServer
{
    /** Each request received, as "path body", in the order they came. */
    public static final List<String> requests = new CopyOnWriteArrayList<String>();
    private static String sBaseUrl;

    /** Starts the server once per JVM, points the SDK's hosts at it and returns its base URL. */
    public static synchronized String start() throws Exception
    {
        if (sBaseUrl == null)
        {
            final String rule = read("rule.json");
            final JSONObject params = new JSONObject(read("params.json"));
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/params.php", new Handler()
            {
                String answer(HttpExchange exchange, String body) throws Exception
                {
                    // Answers each asked parameter: "ip" as the caller's socket gives it, others from the data file.
                    JSONArray asked = new JSONObject(body).getJSONArray("params");
                    JSONObject answer = new JSONObject();
                    for (int i = 0; i < asked.length(); i++)
                    {
                        String name = asked.getString(i);
                        answer.put(name, name.equals("ip") ? exchange.getRemoteAddress().getAddress().getHostAddress() : params.opt(name));
                    }
                    return answer.toString();
                }
            });
            server.createContext("/handler/3/1/get", new Handler()
            {
                String answer(HttpExchange exchange, String body)
                {
                    return rule;
                }
            });
            for (String report : new String[] {"/usage", "/req", "/imp", "/click"})
            {
                server.createContext(report, new Handler());
            }
            server.start();
            sBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("adlib.banners_host", sBaseUrl);
            System.setProperty("adlib.stat_host", sBaseUrl);
        }
        return sBaseUrl;
    }

    /** A data file of the stand-in's, from stubs/data. */
    public static String read(String dataFile) throws IOException
    {
        return new String(Files.readAllBytes(Paths.get("stubs/data", dataFile)), StandardCharsets.UTF_8);
    }

    /** Prints and keeps each request; a report is answered "ok". */
    private static class Handler implements HttpHandler
    {
        String answer(HttpExchange exchange, String body) throws Exception
        {
            return "ok";
        }

        public void handle(HttpExchange exchange) throws IOException
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = exchange.getRequestURI().getPath() + " " + body;
            requests.add(line);
            System.out.println("[ad server stand-in] " + line);
            byte[] answer;
            int status = 200;
            try
            {
                answer = answer(exchange, body).getBytes(StandardCharsets.UTF_8);
            }
            catch (Exception e)
            {
                answer = e.toString().getBytes(StandardCharsets.UTF_8);
                status = 400;
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
    }
}

/*
 * Base for the library's HTTP calls, with a fixed retry policy. A subclass implements request() by
 * calling sendGet or sendPost; the call runs in an AsyncTask and reports back through onSuccess
 * with the body text or through onError, both on the background worker thread. The subclass
 * decides whether to call retry(), which reschedules request() on a Timer until the attempt count
 * is spent, then calls onRetryAttemptsFinished. With no network the send is deferred by one minute
 * without counting an attempt.
 */
package com.am.adlib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class ITHttpRequest {

    /**
     * Both timeouts are 30000 ms: one for connecting, one for the wait between pieces of received
     * data.
     */
    public static final int SO_TIMEOUT_IN_MILLISECONDS = 30 * 1000;
    public static final int CON_TIMEOUT_IN_MILLISECONDS = 30 * 1000;
    public static final int DEFAULT_DELAY_IN_MILLISECONDS = 60 * 1000;
    /**
     * Counts retries beyond the first send, so one request object makes at most four sends through
     * retry().
     */
    public static final int MAX_RETRY_ATTEMPT_COUNT = 3;

    protected Context context;
    /**
     * Counts retries for the life of this object and is never reset, so every send made by one
     * instance shares the same limit.
     */
    private int currentAttempt;

    public ITHttpRequest(Context context) {
        this.context = context;
    }

    protected abstract void request();

    protected abstract void onSuccess(String response);

    protected abstract void onError(Exception e);

    protected abstract void onRetryAttemptsFinished();

    protected void sendGet(String url) {
        try
        {
            // Being offline is not an error here: no callback runs, and request() is called again
            // after 60000 ms, which can repeat without limit.
            if (!Connectivity.isConnected(context))
            {
                ITLog.w("NO INTERNET CONNECTION.");
                startTimer(DEFAULT_DELAY_IN_MILLISECONDS);
            } else
            {
                HttpGet httpGet = new HttpGet(url);
                new Requester().execute(httpGet);
            }
        } catch (Exception e)
        {
            ITLog.e("Exception occurred while execute GET.", e);
            // Exceptions while setting up the call, such as a bad URL, go straight to onError on
            // the calling thread.
            onError(e);
        }
    }

    protected void sendPost(String url, StringEntity stringEntity) {
        try
        {
            if (!Connectivity.isConnected(context))
            {
                ITLog.w("NO INTERNET CONNECTION.");
                startTimer(DEFAULT_DELAY_IN_MILLISECONDS);
            } else
            {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(stringEntity);
                // Asks for keep-alive, though the client is shut down after each call anyway.
                httpPost.setHeader("Connection", "keep-alive");
                new Requester().execute(httpPost);
            }
        } catch (Exception e)
        {
            ITLog.e("Exception occurred while execute POST.", e);
            onError(e);
        }
    }

    private class Requester extends AsyncTask<HttpUriRequest, Void, Void>
    {
        @Override
        protected Void doInBackground(HttpUriRequest... httpMethod)
        {
            InputStream is = null;
            BufferedReader bReader = null;
            String line;
            StringBuilder response = new StringBuilder();
            Exception exception = null;
            boolean error = false;
            DefaultHttpClient httpClient = null;
            try
            {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, CON_TIMEOUT_IN_MILLISECONDS);
                HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT_IN_MILLISECONDS);
                httpClient = new DefaultHttpClient(httpParameters);
                // Only the first request in the varargs is executed.
                HttpResponse httpResponse = httpClient.execute(httpMethod[0]);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK)
                {
                    // Any status other than 200 becomes an exception, so callers see it through
                    // onError, not onSuccess.
                    throw new Exception("Status code: " + statusCode);
                }
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
                bReader = new BufferedReader(new InputStreamReader(is));
                while ((line = bReader.readLine()) != null)
                {
                    // readLine drops line breaks, so a multi-line body arrives joined into one
                    // line.
                    response.append(line);
                }
            } catch (Exception e)
            {
                error = true;
                exception = e;
            } finally
            {
                try
                {
                    if (is != null)
                    {
                        is.close();
                    }
                } catch (Exception e)
                {
                    ITLog.e("Couldn't close InputStream", e);
                }
                try
                {
                    if (bReader != null)
                    {
                        bReader.close();
                    }
                } catch (Exception e)
                {
                    ITLog.e("Couldn't close BufferedReader", e);
                }
                if (httpClient != null)
                {
                    // Closes the connection, also when a non-200 answer left its body unread.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            // Callbacks run after the streams and client are closed, still on the AsyncTask
            // background thread, so they must not touch views directly.
            if (error)
            {
                onError(exception);
            } else
            {
                onSuccess(response.toString());
            }
            return null;
        }
    }

    protected void retry() {
        checkAttempts(DEFAULT_DELAY_IN_MILLISECONDS);
    }

    protected void retry(int delayInMilliseconds) {
        checkAttempts(delayInMilliseconds);
    }

    private void checkAttempts(int delayInMilliseconds) {
        // Starting from 0, three retry calls raise the count to 1, 2 and 3, each scheduling
        // another try; the fourth call finds 3 and reports the attempts finished.
        if (currentAttempt < MAX_RETRY_ATTEMPT_COUNT) {
            currentAttempt++;
            startTimer(delayInMilliseconds);
        } else {
            onRetryAttemptsFinished();
        }
    }

    private void startTimer(int delayInMilliseconds) {
        // Each attempt gets a new Timer, with its own thread.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // The timer runs this one attempt, and its thread then ends.
                timer.cancel();
                request();
            }
        };
        timer.schedule(task, delayInMilliseconds);
    }
}

package com.am.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.am.analytics.AMHttpRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.entity.StringEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;
import standin.Launcher;

/** Both request bases send once and retry three times on a non-200 answer, then give up. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest
{
    /**
     * One send plus three retries, each answered 404 by the missing path, then a single
     * onRetryAttemptsFinished.
     */
    private static final List<String> GIVEN_UP = Arrays.asList("send", "Status code: 404", "send", "Status code: 404",
            "send", "Status code: 404", "send", "Status code: 404", "finished");
    /**
     * Copy-on-write, so callbacks may append from the request thread while the test thread polls
     * the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private Application app;
    private String missing;

    @Before
    public void setUp() throws Exception
    {
        app = Sdk.install();
        missing = AdServer.start() + "/missing";
    }

    @Test
    public void itHttpRequestRetriesThreeTimes() throws Exception
    {
        new ITHttpRequest(app)
        {
            protected void request()
            {
                calls.add("send");
                sendPost(missing, new StringEntity("{}", "UTF-8"));
            }

            protected void onSuccess(String response)
            {
                calls.add(response);
            }

            protected void onError(Exception e)
            {
                calls.add(e.getMessage());
                // retry is asked for on every error. It is the base class that stops after three
                // retries and calls onRetryAttemptsFinished instead of request.
                retry(10);
            }

            protected void onRetryAttemptsFinished()
            {
                calls.add("finished");
            }
        }.request();
        assertTrue(Launcher.runUntil(() -> calls.contains("finished"), 5000));
        assertEquals(GIVEN_UP, calls);
    }

    @Test
    public void amHttpRequestRetriesThreeTimes() throws Exception
    {
        new AMHttpRequest(app, missing)
        {
            protected void request()
            {
                calls.add("send");
                // AMHttpRequest takes its URL in the constructor, so sendPost gets only the body
                // and headers.
                sendPost("{}", new HashMap<String, String>());
            }

            protected void onSuccess(String response)
            {
                calls.add(response);
            }

            protected void onError(Exception e)
            {
                calls.add(e.getMessage());
                retry(10);
            }

            protected void onRetryAttemptsFinished()
            {
                calls.add("finished");
            }
        }.request();
        assertTrue(Launcher.runUntil(() -> calls.contains("finished"), 5000));
        assertEquals(GIVEN_UP, calls);
    }
}

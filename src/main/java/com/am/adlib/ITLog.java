/*
 * Thin wrapper that sends all library log output to android.util.Log under one tag, AdLib, at
 * error, warning, info and debug levels.
 */
package com.am.adlib;

import android.util.Log;

public class ITLog
{
    private static final String LOG_TAG = "AdLib";

    public static void e(String log)
    {
        // The one-argument forms pass a null Throwable, which Log accepts, and no stack trace is
        // printed.
        e(log, null);
    }

    public static void e(String log, Throwable tr)
    {
        Log.e(LOG_TAG, log, tr);
    }

    public static void w(String log)
    {
        w(log, null);
    }

    public static void w(String log, Throwable tr)
    {
        Log.w(LOG_TAG, log, tr);
    }

    public static void i(String log)
    {
        i(log, null);
    }

    public static void i(String log, Throwable tr)
    {
        Log.i(LOG_TAG, log, tr);
    }

    public static void d(String log)
    {
        d(log, null);
    }

    public static void d(String log, Throwable tr)
    {
        Log.d(LOG_TAG, log, tr);
    }
}

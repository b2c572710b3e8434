/*
 * Thin wrappers over android.util.Log that put every message under the one tag "AdLib", where each
 * one-argument form passes a null Throwable on to its two-argument form.
 */
package com.am.analytics;

import android.util.Log;

public class AMLog {

	public static final String LOG_TAG = "AdLib";
	
	/**
	 * Bracketed prefixes kept as public constants for message text.
	 */
	public static final String Stat = "[Stat] ";
	public static final String Server = "[Server] ";
	public static final String Console = "[Console] ";

	public static void e(String log) {
		e(log, null);
	}
	
	public static void e(String log, Throwable tr) {
		Log.e(LOG_TAG, log, tr);
	}
	
	public static void w(String log) {
		w(log, null);
	}
	
	public static void w(String log, Throwable tr) {
		Log.w(LOG_TAG, log, tr);
	}
	
	public static void i(String log) {
		i(log, null);
	}
	
	public static void i(String log, Throwable tr) {
		Log.i(LOG_TAG, log, tr);
	}
	
	public static void d(String log) {
		d(log, null);
	}
	
	public static void d(String log, Throwable tr) {
		Log.d(LOG_TAG, log, tr);
	}
	
}

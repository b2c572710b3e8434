/*
 * Static helpers that read and write single typed values, or a batch of them, in a named
 * SharedPreferences file opened in private mode. Every method is synchronized on the class, so
 * calls from different threads run one at a time. Failures are caught and logged. A failed load
 * then returns false, 0, 0L or the empty string, the same values as for a missing key, and a
 * failed write is dropped. Writes use commit, which saves before returning; its result is not
 * checked.
 */
package com.am.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class AMStorage {
	
	/**
	 * These name the file and key of a stored country code, which FocusService's usage sender
	 * reads to fill its report.
	 */
	public static final String PREF_DATA = "adlib_dt";
	public static final String KEY_COUNTRY = "cn";

	public static synchronized boolean loadBoolean(Context context, String fileName, String key) {
		boolean data = false;
		try {
			SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			// A key stored under another type makes getBoolean throw ClassCastException, which the
			// catch turns into false; the other loaders behave the same way with their own
			// defaults.
			data = pref.getBoolean(key, false);
		} catch (Exception e) {
			AMLog.e("Couldn't load BOOLEAN key '" + key + "' from '" + fileName + "' preference.", e);
		}
		return data;
	}
	
	public static synchronized void saveBoolean(Context context, String fileName, String key, boolean data) {
		try {		
			SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
	
			editor.putBoolean(key, data);
			
			editor.commit();
		} catch (Exception e) {
			AMLog.e("Couldn't save BOOLEAN key '" + key + "' to '" + fileName + "' preference.", e);
		}
	}
	
	public static synchronized int loadInt(Context context, String fileName, String key) {
		int data = 0;
		try {
			SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			data = pref.getInt(key, 0);
		} catch (Exception e) {
			AMLog.e("Couldn't load INT key '" + key + "' from '" + fileName + "' preference.", e);
		}
		return data;
	}
	
	public static synchronized void saveInt(Context context, String fileName, String key, int data) {
		try {		
			SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
	
			editor.putInt(key, data);
			
			editor.commit();
		} catch (Exception e) {
			AMLog.e("Couldn't save INT key '" + key + "' to '" + fileName + "' preference.", e);
		}
	}
	
	public static synchronized long loadLong(Context context, String fileName, String key) {
		long data = 0L;
		try {
			SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			data = pref.getLong(key, 0L);
		} catch (Exception e) {
			AMLog.e("Couldn't load LONG key '" + key + "' from '" + fileName + "' preference.", e);
		}
		return data;
	}
	
	public static synchronized void saveLong(Context context, String fileName, String key, long data) {
		try {		
			SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
	
			editor.putLong(key, data);
			
			editor.commit();
		} catch (Exception e) {
			AMLog.e("Couldn't save LONG key '" + key + "' to '" + fileName + "' preference.", e);
		}
	}

	public static synchronized String loadString(Context context, String fileName, String key) {
		// A failed read and a missing key both give "", so callers test length(), as FocusService
		// does.
		String data = "";
		try {
			SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			data = pref.getString(key, "");
		} catch (Exception e) {
			AMLog.e("Couldn't load STRING key '" + key + "' from '" + fileName + "' preference.", e);
		}
		return data;
	}
	
	public static synchronized void saveString(Context context, String fileName, String key, String value) {
		try {		
			SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
	
			editor.putString(key, value);
			
			editor.commit();
		} catch (Exception e) {
			AMLog.e("Couldn't save STRING key '" + key + "' to '" + fileName + "' preference.", e);
		}
	}
	
	
	/**
	 * Every entry is written in one commit. Example: {"a": true, "b": 5, "c": 2.5} saves a and b;
	 * 2.5 is a Double and, like a null value or any other type, is skipped without a log line. A
	 * null map throws inside the try and is only logged.
	 */
	public static synchronized void save(Context context, String fileName, HashMap<String, Object> data) {
		try {
			// An empty map opens no editor and writes nothing.
			if (data.size() > 0) {
				SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				
				for (String key : data.keySet()) {
					Object tempObj = data.get(key);
					if (tempObj instanceof Boolean) {
						editor.putBoolean(key, (Boolean) tempObj);
					} else if (tempObj instanceof Integer) {
						editor.putInt(key, (Integer) tempObj);
					} else if (tempObj instanceof Long) {
						editor.putLong(key, (Long) tempObj);	
					} else if (tempObj instanceof String) {
						editor.putString(key, (String) tempObj);
					}
				}
				editor.commit();
			}
		} catch (Exception e) {
			AMLog.e("Couldn't save multiple values to '" + fileName + "' preference.", e);
		}
	}
	
	public static synchronized void clear(Context context, String fileName) {
		try {
			SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			// This removes every key in the named file.
			editor.clear();
			editor.commit();
		} catch (Exception e) {
			AMLog.e("Couldn't clear '" + fileName + "' preference.", e);
		}
	}
	
	public static synchronized void removeKey(Context context, String fileName, String key) {
		try {
			SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			// Checking contains first skips the editor and the write when the key is absent.
			if (pref.contains(key)) {		
				SharedPreferences.Editor editor = pref.edit();
				editor.remove(key);
				editor.commit();
			}
		} catch (Exception e) {
			AMLog.e("Couldn't remove key '" + key + "' from '" + fileName + "' preference.", e);
		}
	}
	
}

package com.am.adlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.am.adlib.info.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers over SharedPreferences. Every method is synchronized on the class and catches all
 * exceptions, logging them instead of throwing, so callers always get a value back.
 */
public class ITStorage {

	public static final String PREF_DATA = "adlib_dt"; // Storage name for String key.
	
	// Keys.
	public static final String KEY_IP = "ip";
	public static final String KEY_COUNTRY = "cn";
	public static final String KEY_IN_BANNERS_REQUEST = "ir";
	public static final String KEY_BANNERS = "bn";
	public static final String KEY_STATISTICS_ENABLED = "se";
	
	/**
	 * Loads List of shared preferences Strings data from specified file and specified keys.
	 * @param context
	 * @param storageName
	 * @param keys
	 * @return List of Strings.
	 */
	public synchronized static List<String> loadStringList(Context context, String storageName, List<String> keys) {
		// The result has one entry per key, in key order; a missing key gives an empty string. If
		// loading fails partway, the entries read so far are returned, so the list can be shorter
		// than keys.
		List<String> strings = new ArrayList<String>();
		try {
			SharedPreferences s = null;
			// API level 11 and above opens the file with MODE_MULTI_PROCESS so other processes'
			// writes are reloaded; older levels fall back to MODE_PRIVATE.
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}
			// A null keys list throws inside the try and yields an empty list.
			for (String key : keys) {
				String str = s.getString(key, "");
				strings.add(str);
			}
		} catch (Exception e) { ITLog.e("Couldn't load STRING List. keys " + keys + " from " + storageName, e); }
		
		return strings;
	}
	
	/**
	 * Loads string value from shared preferences with specific key and storage name.
	 * @param context - The Context needed for shared preferences loading.
	 * @param storageName - The shared preferences storage name.
	 * @param key - The shared preferences key.
	 * @return String value.
	 */
	public synchronized static String loadString(Context context, String storageName, String key) {
		// Stays empty when the key is missing or loading throws, so callers cannot tell absent
		// from stored empty.
		String data = "";
		try {
			SharedPreferences s = null;
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}
			data = s.getString(key, "");
		} catch (Exception e) { ITLog.e("Couldn't load STRING key " + key + " from " + storageName, e); }
			
		return data;
	}

	/**
	 * Saves String value to shared preferences with storage name and key.
	 * @param context
	 * @param storageName
	 * @param key
	 * @param data
	 */
	public synchronized static void saveString(Context context, String storageName, String key, String data) {
		try {
			SharedPreferences s = null;
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = s.edit();
			editor.putString(key, data);
			// commit() writes synchronously; its boolean result is ignored, so a failed write is
			// not reported.
			editor.commit();
		} catch (Exception e) { ITLog.e("Couldn't save STRING key " + key + " in " + storageName, e); }
	}
	
	/**
	 * Loads integer from shared preferences with specific key and storage name.
	 * @param context
	 * @param storageName
	 * @param key
	 * @return int data.
	 */
	public synchronized static int loadInt(Context context, String storageName, String key) {
		// Zero is returned both for a missing key and on any error, including a key stored under
		// another type.
		int data = 0;
		try {
			SharedPreferences s = null;
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}
			data = s.getInt(key, 0);
		} catch (Exception e) { ITLog.e("Couldn't load INT key " + key + " from " + storageName, e); }
			
		return data;
	}
	
	/**
	 * Saves integer value to shared preferences with storage name and key.
	 * @param context
	 * @param storageName
	 * @param key
	 * @param data
	 */
	public synchronized static void saveInt(Context context, String storageName, String key, int data) {
		try {
			SharedPreferences s = null;
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = s.edit();
			editor.putInt(key, data);
			editor.commit();
		} catch (Exception e) { ITLog.e("Couldn't save INT key " + key + " in " + storageName, e); }
	}
	
	/**
	 * Loads boolean from shared preferences with specific key and storage name.
	 * @param context
	 * @param storageName
	 * @param key
	 * @return boolean data.
	 */
	public synchronized static boolean loadBoolean(Context context, String storageName, String key) {
		// False is returned both for a missing key and on any error.
		boolean data = false;
		try {
			SharedPreferences s = null;
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}
			data = s.getBoolean(key, false);
		} catch (Exception e) { ITLog.e("Couldn't load BOOLEAN key " + key + " from " + storageName, e); }
			
		return data;
	}
	
	/**
	 * Saves boolean value to shared preferences with storage name and key.
	 * @param context
	 * @param storageName
	 * @param key
	 * @param data
	 */
	public synchronized static void saveBoolean(Context context, String storageName, String key, boolean data) {
		try {
			SharedPreferences s = null;
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = s.edit();
			editor.putBoolean(key, data);
			editor.commit();
		} catch (Exception e) { ITLog.e("Couldn't save BOOLEAN key " + key + " in " + storageName, e); }
	}
	
	/**
	 * Loads long value from shared preferences with specific key and storage name.
	 * @param context
	 * @param storageName
	 * @param key
	 * @return long data.
	 */
	public synchronized static long loadLong(Context context, String storageName, String key) {
		// Zero is returned both for a missing key and on any error.
		long data = 0L;
		try {
			SharedPreferences s = null;
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}
			// A key holding an int rather than a long throws a ClassCastException here and yields
			// zero.
			data = s.getLong(key, 0);
		} catch (Exception e) { ITLog.e("Couldn't load LONG key " + key + " from " + storageName, e); }
			
		return data;
	}
	
	/**
	 * Saves long value to shared preferences with storage name and key.
	 * @param context
	 * @param storageName
	 * @param key
	 * @param data
	 */
	public synchronized static void saveLong(Context context, String storageName, String key, long data) {
		try {
			SharedPreferences s = null;
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = s.edit();
			editor.putLong(key, data);
			editor.commit();
		} catch (Exception e) { ITLog.e("Couldn't save LONG key " + key + " in " + storageName, e); }
	}
	
	/**
	 * Saves data HashMap<String, Object> of Boolean, Integer, Long or String values to shared preferences.
	 * Values of other types are skipped.
	 * @param context
	 * @param storageName
	 * @param data
	 */
	public synchronized static void save(Context context, String storageName, HashMap<String, Object> data) {
		try {
			// An empty map skips opening the storage, and nothing is committed.
			if (data.size() > 0) {
				SharedPreferences s = null;
				if (DeviceInfo.getApiVersion() > 10) {
					s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
				} else {
					s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
				}
				SharedPreferences.Editor editor = s.edit();
				// All values go through one editor and a single commit, so the whole batch is
				// written together.
				Iterator<String> it = data.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					// Null values and values of other types match no branch and are skipped,
					// leaving any earlier value for that key untouched.
					Object object = data.get(key);
					ITLog.i("SAVE. KEY: " + key);
					// Integer and Long are checked separately so each value keeps its stored type;
					// loadInt and loadLong read only the matching type.
					if (object instanceof Boolean) {
						editor.putBoolean(key, (Boolean)object);
						ITLog.i("SAVE. Boolean VALUE: " + object);
					} else if (object instanceof Integer) {
						editor.putInt(key, (Integer)object);
						ITLog.i("SAVE. Integer VALUE: " + object);
					} else if (object instanceof Long) {
						editor.putLong(key, (Long)object);
						ITLog.i("SAVE. Long VALUE: " + object);
					} else if (object instanceof String) {
						editor.putString(key, (String)object);
						ITLog.i("SAVE. String VALUE: " + object);
					}
				}
				editor.commit();
			}
		} catch (Exception e) { ITLog.e("Couldn't save data values in " + storageName, e); }
	}
	
	/**
	 * Clears shared preference data.
	 * @param context - The Context needed for shared preferences modifying.
	 * @param storageName - The shared preference storage name.
	 */
	public synchronized static void clear(Context context, String storageName) {
		try {
			SharedPreferences s = null;
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}			
			SharedPreferences.Editor editor = s.edit();
			// Removes every key in this storage, not only this library's keys.
			editor.clear();
			editor.commit();
		} catch (Exception e) { ITLog.e("Couldn't clear " + storageName, e); }
	}
	
	/**
	 * Remove shared preferences value with specific key and storage name.
	 * @param context
	 * @param storageName
	 * @param key
	 */
	public synchronized static void removeKey(Context context, String storageName, String key) {
		try {
			SharedPreferences s = null;
			if (DeviceInfo.getApiVersion() > 10) {
				s = context.getSharedPreferences(storageName, Context.MODE_MULTI_PROCESS);
			} else {
				s = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
			}
			// Checking contains first avoids a commit when the key is absent.
			if (s.contains(key)) {
				SharedPreferences.Editor editor = s.edit();
				editor.remove(key);
				editor.commit();
			}
		} catch (Exception e) { ITLog.e("Couldn't remove key " + key + " from " + storageName, e); }
	}
}

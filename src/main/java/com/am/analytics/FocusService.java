/*
 * Measures how long the screen stays on while a client is bound and posts each period to a URL.
 * Binding reads the URL from the intent extra, the device's ANDROID_ID and an app id from manifest
 * meta-data, opens a period and registers for screen on and off broadcasts. Screen-on opens a
 * period; screen-off or unbind closes it. mStartTime holds the start of the open period, with 0
 * meaning none is open. Each closed period builds its own UsageSender, which posts a JSON report
 * and retries on failure.
 */
package com.am.analytics;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;

import java.util.Locale;

import org.json.JSONObject;

public class FocusService extends Service {
	
	public final static String URL_EXTRA = "usage_url";
	
	private long mStartTime;
	private int mAppId;
	private String mAndroidId;
	private String mUrl;
	
	/**
	 * This is a plain Binder with no methods, so binding and unbinding are the only signals the
	 * service acts on.
	 */
	private final IBinder mBinder = new Binder();
	
	
	@Override
	public IBinder onBind(Intent intent) {
		try {
			mUrl = intent.getStringExtra(URL_EXTRA);
			mAndroidId = getAndroidId(this);
			mAppId = getAppId(this);
			onFocused();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenStatusReceiver, filter);
		} catch (Exception e) {
			AMLog.e("Exception occurred while bind FocusService.", e);
		}
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		try {
			onUnfocused();
			// Unregistering a receiver that was never registered throws, and that is caught below.
			// An unbind with the screen on still sends one usage report first.
			unregisterReceiver(screenStatusReceiver);
		} catch (Exception e) {
			AMLog.e("Exception occurred while unbind FocusService.", e);
		}
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

	
	private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals(Intent.ACTION_SCREEN_ON)) {
						onFocused();
				    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				    	onUnfocused();
				    }
				}
			}
		}
	};
	
	private void onFocused() {
		// A screen-on while a period is open restarts it, and the earlier time goes unreported.
		mStartTime = System.currentTimeMillis();
		AMLog.d("[[[[ Application ON ]]]]");
	}
	
	private void onUnfocused() {
		// An on period is reported once: a screen-off, or an unbind while the screen is off, after
		// it reports nothing.
		if (mStartTime == 0) {
			return;
		}
		long stopTime = System.currentTimeMillis();
		// The difference is cast to int before it is divided, and the division keeps whole
		// seconds: 90 500 ms gives 90.
		int timeOn = (int)(stopTime - mStartTime) / 1000;
		AMLog.d("[[[[ Application OFF ]]]]");
		AMLog.i("WORKING TIME = "+timeOn);
		new UsageSender(this, mAppId, timeOn, mAndroidId, mUrl).request();
		mStartTime = 0;
	}
	
	public String getAndroidId(Context context) {
		String androidID = "";
		try {  
			androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Throwable tr) {
			AMLog.e("Exception occurred while getting Android ID.", tr);
		}
		return androidID;
	}
	
	public int getAppId(Context context) {
		int appID = 0;
		try {
			PackageManager manager = context.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none, and getInt returns 0 for a missing
			// key, so either way the id sent is 0.
			appID = info.metaData.getInt("com.am.adlib.appId");
		} catch (Exception e) {
			AMLog.e("Exception occurred while get appID.", e);
		}
		return appID;
	}
	
	public String getDefaultCountryCode() {
		return Locale.getDefault().getCountry();
	}
	
	
	private class UsageSender extends AMHttpRequest {
		
		public final static String APP_ID = "app_id";
		public final static String TIME_ON = "time_on";
		public final static String ANDROID_ID = "android_id";
		public final static String COUNTRY = "country";
		
		private String mSendData;
		
		UsageSender(Context context, int appID, int timeOn, String androidID, String url) {
			super(context, url);
			
			try {
				// A stored country takes precedence; when none is stored, the default locale's
				// country is used, and it can itself be empty.
				String country = AMStorage.loadString(context, AMStorage.PREF_DATA, AMStorage.KEY_COUNTRY);
				if (country.length() == 0) {
					country = getDefaultCountryCode();
				}
		        JSONObject jData = new JSONObject();
		        jData.put(APP_ID, appID);
			    jData.put(TIME_ON, timeOn);
			    jData.put(ANDROID_ID, androidID);
			    jData.put(COUNTRY, country);
			    // If building the JSON fails, mSendData stays null and sendPost only logs, sending
			    // nothing.
			    mSendData = jData.toString();
		    } catch (Exception e) {
				AMLog.e("Exception occurred while build Usage data.", e);
			}
		}
		
		@Override
		public void request() {
			AMLog.d("Send usages. URL: " + url + ", DATA: " + mSendData);
			// The timer calls this again for each retry, so every attempt resends the same report
			// built in the constructor.
			sendPost(mSendData);
		}
		
		@Override
		protected void onSuccess(String response) {
			AMLog.i(" *** SUCCESSFULLY SEND USAGE STATISTICS *** ");
		}
		
		@Override
		protected void onError(Exception error) {
			AMLog.e("Couldn't send Usage statistics. " + error.getMessage(), error);
			// The retry waits the default 60 seconds, and since each UsageSender has its own
			// attempt count, every report gets its own retries.
			retry();
		}
		
		@Override
		protected void onRetryAttemptsFinished() {
			AMLog.w("Max attempts for Usage send are finished.");
		}
	}

}

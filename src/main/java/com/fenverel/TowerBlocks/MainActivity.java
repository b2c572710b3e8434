/*
 * Game activity that wires in the ad library and usage tracking. On create it starts the library,
 * loads an ad into the content view and starts it, then binds FocusService with the usage
 * statistics URL. On destroy it unbinds the service and stops the ad.
 */
package com.fenverel.TowerBlocks;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;

import com.am.adlib.ITAdMob;
import com.am.adlib.ITGeneral;
import com.am.adlib.ads.banner.ITAd;
import com.am.analytics.FocusService;

import org.haxe.nme.GameActivity;

public class MainActivity extends GameActivity
{
	private ITAd mAd;

	// Usage tracking only needs FocusService bound while the activity lives.
	private ServiceConnection mUsageConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service) {}

		public void onServiceDisconnected(ComponentName name) {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The default placement centres the ad horizontally at the bottom of the content view.
		mAd = ITAdMob.start(this).loadITAd((ViewGroup) findViewById(android.R.id.content));
		mAd.start();

		Intent usageIntent = new Intent(this, FocusService.class);
		usageIntent.putExtra(FocusService.URL_EXTRA, ITGeneral.STAT_USAGE_URL);
		bindService(usageIntent, mUsageConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		unbindService(mUsageConnection);
		mAd.stop();
		super.onDestroy();
	}
}

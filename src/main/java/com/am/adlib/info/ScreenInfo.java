/*
 * Caches display metrics from an Activity in static fields and derives a default web view size
 * from them. calculateScreenDimension must run before the getters, which otherwise return zero,
 * and each call overwrites the values for every caller.
 */
package com.am.adlib.info;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenInfo {
	
	private static float mDensity;
	private static int mScreenWidth;
	private static int mScreenHeight;
	private static int mDensityDpi;
	private static int mDefaultWebViewWidth;
	private static int mDefaultWebViewHeight;
	
	public static void calculateScreenDimension(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth=dm.widthPixels;
		mScreenHeight=dm.heightPixels;
		mDensity = dm.density;
		mDensityDpi = dm.densityDpi;
		// The shorter side becomes the width and the height is scaled by 50/320; multiplying first
		// keeps integer precision, so 720x1280 gives 720 wide by 36000/320 = 112 tall.
		if (mScreenWidth<=mScreenHeight){
			mDefaultWebViewWidth = mScreenWidth;
			mDefaultWebViewHeight = (50*mScreenWidth/320);
		} else {
			mDefaultWebViewWidth = mScreenHeight;
			mDefaultWebViewHeight = (50*mScreenHeight/320);
		}
		
	}
	
	public static int getScreenWidth() {
		return mScreenWidth;
	}
	public static int getScreenHeight() {
		return mScreenHeight;
	}

	public static int getDefaultWebViewWidth() {
		return mDefaultWebViewWidth;
	}

	public static int getDefaultWebViewHeight() {
		return mDefaultWebViewHeight;
	}

	public static int getDensityDpi() {
		return mDensityDpi;
	}
	
	public static float getDensity() {
		return mDensity;
	}
	

}

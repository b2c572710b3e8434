/*
 * Entry point an activity calls to set up the ad library. The first start call builds the single
 * instance, which checks the manifest app id and the required permissions and marks a banner
 * request as in flight. It then measures the screen, sends the system request and starts BService
 * with the app id and test flag. Later calls only update the static activity and return that
 * instance. Ads are then created through loadITAd, using the most recently stored activity.
 */
package com.am.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.am.adlib.ads.banner.ITAd;
import com.am.adlib.info.ScreenInfo;

import java.util.ArrayList;
import java.util.List;

public class ITAdMob
{

    public static final int START_SERVICES_INTERVAL_IN_MILLISECONDS = 15 * 60 * 1000;
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_TEST_MODE = "test_mode";
    public static final String EXTRA_WIDTH = "default_width";
    public static final String EXTRA_HEIGHT = "default_height";

    private static ITAdMob instance;
    private boolean mTestMode;

    /**
     * Cached app id shared through static state; zero means it has not been read yet or the
     * manifest has none.
     */
    public static int appId;
    public static Activity activity;
    public static List<Integer> azList;

    private ITAdMob(boolean testMode)
    {
        mTestMode = testMode;

        // Both checks here throw NullPointerException with a setup message, so a missing app id or
        // permission makes the first start call fail.
        if (getAppId(activity) == 0)
        {
            throw new NullPointerException("You must set the com.am.adlib.appId value" +
                    " in the AndroidManifest.xml file.");
        }

        ITLog.i("APP ID: " + appId);
        azList = new ArrayList<Integer>();

        // Set before the service starts, so the flag already reads true while the first banner
        // fetch is pending.
        ITStorage.saveBoolean(activity, ITStorage.PREF_DATA, ITStorage.KEY_IN_BANNERS_REQUEST, true);

        validatePermissions(activity);
        ScreenInfo.calculateScreenDimension(activity);

        // System Request
        SystemHttpRequest systemHttpRequest = new SystemHttpRequest(activity);
        systemHttpRequest.request();

        // Start banners service
        Intent bannersRequestIntent = new Intent(activity, BService.class);
        bannersRequestIntent.putExtra(EXTRA_APP_ID, appId);
        bannersRequestIntent.putExtra(EXTRA_TEST_MODE, testMode);
        activity.startService(bannersRequestIntent);
    }

    public static ITAdMob start(Activity activity)
    {
        return start(activity, false);
    }

    public static ITAdMob start(Activity activity, boolean testMode)
    {
        ITAdMob.activity = activity;

        // Only the first call reaches the constructor, so that call's testMode stays for the rest
        // of the process.
        if (instance == null)
        {
            instance = new ITAdMob(testMode);
        }
        return instance;
    }

    public ITAd loadITAd(ViewGroup adViewGroup)
    {
        return loadITAd(adViewGroup, ITAd.HPosition.CENTER, ITAd.VPosition.BOTTOM);
    }

    public ITAd loadITAd(ViewGroup adViewGroup, ITAd.HPosition xAlign, ITAd.VPosition yAlign)
    {
        // Uses the static activity, which is the one from the most recent start call.
        return new ITAd(activity, 0, adViewGroup, appId, mTestMode, xAlign, yAlign);
    }

    public static int getAppId(Context context)
    {
        // The manifest is read only while the cached id is zero; a missing metaData bundle throws
        // inside the try, is logged, and zero is returned.
        if (appId == 0)
        {
            try
            {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                appId = applicationInfo.metaData.getInt("com.am.adlib.appId");
            }
            catch (Exception e)
            {
                ITLog.e("Exception occurred while get appID.", e);
            }
        }
        return appId;
    }

    private void validatePermissions(Activity activity)
    {
        String[] arrayOfPermissions = {
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_COARSE_LOCATION"};
        ArrayList<String> requiredPermissions = new ArrayList<String>(arrayOfPermissions.length);
        for (String permission : arrayOfPermissions)
        {
            if (!isPermissionEnabled(activity, permission))
            {
                requiredPermissions.add(permission);
            }
        }
        // All missing permissions are collected first, so one error lists every absent one of the
        // three.
        if (requiredPermissions.size() != 0)
        {
            throw new NullPointerException("Add following permissions to the AndroidManifest.xml: " + requiredPermissions.toString());
        }
    }

    private boolean isPermissionEnabled(Context context, String permission)
    {
        // Outside an IPC call, checkCallingOrSelfPermission checks this app's own granted
        // permissions.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

}

package com.fenverel.TowerBlocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.am.adlib.BService;
import com.am.adlib.ITAdMob;
import com.am.adlib.ITGeneral;
import com.am.adlib.Sdk;
import com.am.adlib.ads.banner.ITAd;
import com.am.analytics.FocusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launchStartsTheSdkLoadsABannerAndBindsUsageTracking() throws Exception
    {
        Application app = Sdk.install();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create through resume, so the SDK start and the service starts have already
        // happened.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals(1024, ITAdMob.appId);
        // Started services come out in start order: the banner service first, then usage tracking.
        Intent banners = shadowOf(app).getNextStartedService();
        assertEquals(BService.class.getName(), banners.getComponent().getClassName());
        assertEquals(1024, banners.getIntExtra(ITAdMob.EXTRA_APP_ID, 0));
        Intent usage = shadowOf(app).getNextStartedService();
        assertEquals(FocusService.class.getName(), usage.getComponent().getClassName());
        assertEquals(ITGeneral.STAT_USAGE_URL, usage.getStringExtra(FocusService.URL_EXTRA));
        // Usage tracking is bound as well as started, and destroying the activity releases that
        // one connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        // The banner is expected as the first child of the content view's first child.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ITAd);

        activity.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}

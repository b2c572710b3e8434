package com.am.adlib.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.am.adlib.Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest
{
    private static final String MARKET = "market://details?id=com.game";
    private Application app;
    private AdActivity activity;
    private WebView web;
    private ImageView cross;

    @Before
    public void setUp() throws Exception
    {
        app = Sdk.install();
        activity = Robolectric.buildActivity(AdActivity.class, new Intent(app, AdActivity.class).putExtra(AdActivity.URL, "https://ads.example/landing")).setup().get();
        // The content holds one layout with the web view first and the close cross second.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) layout.getChildAt(0);
        cross = (ImageView) layout.getChildAt(1);
    }

    @Test
    public void crossAppearsOnlyAfterThePageFinishesAndBackIsIgnored()
    {
        assertEquals("https://ads.example/landing", shadowOf(web).getLastLoadedUrl());
        assertNotNull(cross.getDrawable());
        // The cross stays hidden until the page finishes. Back is ignored, so once shown the cross
        // is the only way out.
        assertEquals(View.INVISIBLE, cross.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://ads.example/landing");
        assertEquals(View.VISIBLE, cross.getVisibility());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        cross.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void marketLinksGoToAnAppOrElseToTheStorePage()
    {
        // Ordinary links load in the same web view, and the override reports them as handled.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ads.example/next"));
        assertEquals("https://ads.example/next", shadowOf(web).getLastLoadedUrl());

        // Only registered activities resolve, and none takes the market link. It is rewritten to
        // the store's web page and stays here.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, MARKET));
        assertEquals("https://play.google.com/store/apps/details?id=com.game", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // Now the market intent resolves, so it is started as given and the ad closes.
        shadowOf(app).checkActivities(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, MARKET));
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getDataString());
        assertTrue(activity.isFinishing());
    }
}

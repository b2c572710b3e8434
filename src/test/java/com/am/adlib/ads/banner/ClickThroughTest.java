package com.am.adlib.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebViewClient;

import com.am.adlib.Sdk;
import com.am.adlib.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClickThroughTest
{
    @Test
    public void aTappedBannerOpensItsLinkInAdActivityOrTheSystemBrowser() throws Exception
    {
        Application app = Sdk.install();
        Sdk.store(Sdk.rule(), Sdk.banner(1, "<a href=\"https://ads.example/landing\">ad</a>", "", "Clicked"), 0);
        ITAd ad = Sdk.banner();
        WebViewClient client = shadowOf(ad).getWebViewClient();
        long time = SystemClock.uptimeMillis();
        // A short tap is passed on to the web view, not consumed, and counts as the click the link
        // handling below needs.
        assertFalse(touch(ad, time, time, MotionEvent.ACTION_DOWN, 10));
        assertFalse(touch(ad, time, time + 50, MotionEvent.ACTION_UP, 10));

        // A market link opens in AdActivity as its store web page, an https link opens there as
        // is, and other schemes go to a browsable ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(ad, "market://details?id=com.game"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=com.game", opened.getStringExtra(AdActivity.URL));
        assertTrue(client.shouldOverrideUrlLoading(ad, "https://ads.example/landing"));
        assertEquals("https://ads.example/landing", shadowOf(app).getNextStartedActivity().getStringExtra(AdActivity.URL));
        assertTrue(client.shouldOverrideUrlLoading(ad, "tel:555"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:555", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A double tap and a scroll end in the banner's gesture detector.
        assertTrue(touch(ad, time, time + 100, MotionEvent.ACTION_DOWN, 10));
        assertTrue(touch(ad, time, time + 150, MotionEvent.ACTION_UP, 10));
        // A new gesture's down is passed on, and its 190 px move is a scroll, which is consumed.
        assertFalse(touch(ad, time + 1000, time + 1000, MotionEvent.ACTION_DOWN, 10));
        assertTrue(touch(ad, time + 1000, time + 1050, MotionEvent.ACTION_MOVE, 200));

        // A click as old as ALLOW_CLICK_INTERVAL_TIME no longer opens a link.
        ad.clickTime = System.currentTimeMillis() - ITWebViewClient.ALLOW_CLICK_INTERVAL_TIME;
        client.shouldOverrideUrlLoading(ad, "https://ads.example/landing");
        assertNull(shadowOf(app).getNextStartedActivity());
        ad.stop();
    }

    private static boolean touch(ITAd ad, long downTime, long time, int action, int y)
    {
        return ad.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 10, y, 0));
    }
}

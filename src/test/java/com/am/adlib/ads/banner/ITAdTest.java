package com.am.adlib.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.am.adlib.Sdk;
import com.am.adlib.ads.AdWebView;
import com.am.adlib.info.DeviceInfo;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class ITAdTest
{
    /**
     * Loaded to empty the page when the banner is blanked.
     */
    private static final String BLANK = "javascript:document.getElementsByTagName('html')[0].innerHTML = '';";
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        app = Sdk.install();
    }

    @Test
    public void storedBannerLoadsByTextTypeWithSpecialsFilled() throws Exception
    {
        String androidId = DeviceInfo.getAndroidId(app, 0);
        String specials = "aid=PLACE_FOR_ANDROID_ID&md5=PLACE_FOR_MD5_ANDROID_ID&sha1=PLACE_FOR_SHA1_ANDROID_ID&ua=PLACE_FOR_USER_AGENT";
        String filled = "aid=" + androidId + "&md5=" + DeviceInfo.getMD5AndroidId(androidId) + "&sha1=" + DeviceInfo.getSHA1AndroidId(androidId) + "&ua=";

        Sdk.store(Sdk.rule(), Sdk.banner(0, "http://ads.example/u?" + specials, "", "Url"), 0);
        ITAd url = Sdk.banner();
        String userAgent = url.getSettings().getUserAgentString();
        assertEquals("http://ads.example/u?" + filled + URLEncoder.encode(userAgent, "UTF-8"), shadowOf(url).getLastLoadedUrl());
        assertEquals("http://referrer.example", shadowOf(url).getLastAdditionalHttpHeaders().get("referer"));
        assertEquals(ITAdState.LoadUrl, url.state);

        Sdk.store(Sdk.rule(), Sdk.banner(1, "<p>" + specials + "</p>", "", "Data"), 0);
        ITAd data = Sdk.banner();
        assertEquals("<p>" + filled + userAgent + "</p>", shadowOf(data).getLastLoadData().data);
        assertEquals(ITAdState.LoadData, data.state);

        Sdk.store(Sdk.rule(), Sdk.banner(2, "<p>redirect</p>", "http://ads.example/base/", "DataUrl"), 0);
        ITAd dataUrl = Sdk.banner();
        assertEquals("http://ads.example/base/", shadowOf(dataUrl).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(ITAdState.LoadDataUrl, dataUrl.state);
    }

    @Test
    public void timeoutAndFailedImpressionFallBackToBackfillThenDefault() throws Exception
    {
        // A 15 s refresh gives a 5 s loading timeout and leaves 10 s, enough for the backfill.
        Sdk.store(Sdk.rule(), Sdk.banner(0, "http://ads.example/slow", "", "Slow").put("refresh_rate", 15), 0);
        ITAd ad = Sdk.banner();
        ShadowWebView web = shadowOf(ad);
        // Starting the page arms the loading timeout.
        web.getWebViewClient().onPageStarted(ad, web.getLastLoadedUrl(), null);
        // Pages load but, as no renderer paints them, none is seen.
        web.performSuccessfulPageLoadClientCallbacks();

        // When the timeout fires, the backfill loads on a base URL. When its impression fails too,
        // the default banner follows.
        assertTrue(Launcher.runUntil(() -> web.getLastLoadDataWithBaseURL() != null, 8000));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("ads.example/backfill"));
        assertEquals(ITAdBanner.BannerType.Backfill, ad.currentBanner.getBannerType());
        assertTrue(Launcher.runUntil(() -> ad.currentBanner.getBannerType() == ITAdBanner.BannerType.Default, 8000));
        // Runs a little longer so that a late load would replace the default before it is checked.
        Launcher.runUntil(() -> false, 100);
        assertDefaultBanner(ad);
        ad.stop();
    }

    @Test
    public void aFailedLoadStopsItsTimeout() throws Exception
    {
        // A 15 s refresh again, so the timeout is 5 s.
        Sdk.store(Sdk.rule(), Sdk.banner(0, "http://ads.example/failing", "", "Failing").put("refresh_rate", 15), 0);
        ITAd ad = Sdk.banner();
        ShadowWebView web = shadowOf(ad);
        web.getWebViewClient().onPageStarted(ad, web.getLastLoadedUrl(), null);
        web.getWebViewClient().onReceivedError(ad, WebViewClient.ERROR_CONNECT, "refused", web.getLastLoadedUrl());

        // The banner is loaded again, and the failed load's 5 s timeout brings no backfill.
        assertFalse(Launcher.runUntil(() -> web.getLastLoadDataWithBaseURL() != null, 6000));
        // The failing banner's URL is still the last one loaded.
        assertEquals("http://ads.example/failing", web.getLastLoadedUrl());
        ad.stop();
    }

    @Test
    public void inactiveRuleBlanksTheBanner() throws Exception
    {
        // An inactive rule with its own banners kept still shows nothing.
        Sdk.store(Sdk.rule().put("banner_active", false), null, 0);
        ITAd ad = Sdk.banner();
        assertEquals(BLANK, shadowOf(ad).getLastLoadedUrl());
        ad.stop();
    }

    @Test
    public void onlyARuleUnderFiveHoursOldIsShownAndOnlyOnline() throws Exception
    {
        JSONObject banner = Sdk.banner(0, "http://ads.example/fresh", "", "Fresh");
        // 4 h 59 min old is shown, exactly 5 h is too old and falls to the default, and a fresh
        // rule falls to it when offline.
        Sdk.store(Sdk.rule(), banner, (5 * 60 - 1) * 60 * 1000);
        assertEquals("http://ads.example/fresh", shadowOf(Sdk.banner()).getLastLoadedUrl());

        Sdk.store(Sdk.rule(), banner, 5 * 60 * 60 * 1000);
        assertDefaultBanner(Sdk.banner());

        Sdk.store(Sdk.rule(), banner, 0);
        // With no active network, Connectivity.isConnected is false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertDefaultBanner(Sdk.banner());
    }

    private static void assertDefaultBanner(ITAd ad)
    {
        assertEquals(ITAdData.DEFAULT_BANNER_BASE_URL, shadowOf(ad).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("default_banner"));
    }

    @Test
    public void bannersArePickedByWeight() throws Exception
    {
        // Weights 3, 1 and 0 give Heavy about 300 of 400 picks. The 240 to 360 bounds allow random
        // spread, and weight 0 is never picked.
        Sdk.store(Sdk.rule().put("banners", new JSONArray()
                .put(Sdk.banner(1, "", "", "Heavy").put("weight", 3))
                .put(Sdk.banner(1, "", "", "Light").put("weight", 1))
                .put(Sdk.banner(1, "", "", "Never").put("weight", 0))), null, 0);
        // ITAdData runs a timer, stopped at the end so that it does not outlive the test.
        ITAdData data = new ITAdData(app);
        Map<String, Integer> picks = new HashMap<String, Integer>();
        for (int i = 0; i < 400; i++)
        {
            picks.merge(data.getBanner().getCompany(), 1, Integer::sum);
        }
        data.stopTimer();
        assertEquals(null, picks.get("Never"));
        assertEquals(400, picks.get("Heavy") + picks.get("Light"));
        assertTrue(picks.toString(), picks.get("Heavy") > 240 && picks.get("Heavy") < 360);
    }

    @Test
    public void aReloadOnTheTimerThreadLeavesThePickWhole() throws Exception
    {
        // Reloads on another thread must never expose a half-replaced list, so every pick is still
        // one of the stored banners.
        JSONArray banners = new JSONArray();
        for (int i = 0; i < 100; i++)
        {
            banners.put(Sdk.banner(1, "", "", "Banner" + i));
        }
        Sdk.store(Sdk.rule().put("banners", banners), null, 0);
        ITAdData data = new ITAdData(app);
        data.getBanner();
        Thread reload = new Thread(() ->
        {
            for (int i = 0; i < 300; i++)
            {
                data.loadSavedBanners();
            }
        });
        reload.start();
        while (reload.isAlive())
        {
            assertTrue(data.getBanner().getCompany().startsWith("Banner"));
        }
        data.stopTimer();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void displayedBannerShowsItsCrossSizedByCbmAndCbsWhichBlanksIt() throws Exception
    {
        // With the banner 50 px tall, the cross is 50*90/100 = 45 px wide and 50/3*90/100 = 14 px
        // tall in integer division. A 1 s refresh keeps the cycle short.
        Sdk.store(Sdk.rule().put("cbm", 2).put("cbs", 90), Sdk.banner(0, "http://ads.example/shown", "", "Shown").put("refresh_rate", 1), 0);
        long started = System.currentTimeMillis();
        ITAd ad = Sdk.banner(true);
        Set<Thread> drawnOn = ConcurrentHashMap.newKeySet();
        // Wrapping the background records every thread that draws the view.
        ad.setBackground(new LayerDrawable(new Drawable[] {ad.getBackground()})
        {
            @Override
            public void draw(Canvas canvas)
            {
                drawnOn.add(Thread.currentThread());
                super.draw(canvas);
            }
        });
        View cross = ((ViewGroup) ad.getChildAt(0)).getChildAt(0);
        assertEquals(View.INVISIBLE, cross.getVisibility());
        assertEquals(50 * 90 / 100, cross.getLayoutParams().width);
        assertEquals(50 / 3 * 90 / 100, cross.getLayoutParams().height);

        // The SDK's pixel check sees the painted page at its first check.
        assertTrue(Launcher.runUntil(() -> cross.getVisibility() == View.VISIBLE, 1900));
        // The check draws the view on the UI thread, where the view lives.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), drawnOn);
        assertTrue(Launcher.runUntil(() -> Sdk.report("/imp", "Shown") != null, 5000));
        cross.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BLANK, shadowOf(ad).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, cross.getVisibility());

        // The refresh delay is at least 5 s after the check, then the banner is shown again.
        assertTrue(Launcher.runUntil(() -> shadowOf(ad).getLastLoadedUrl().equals("http://ads.example/shown"), 8000));
        // The reload waits for the impression check interval plus the 5 s minimum delay.
        assertTrue(System.currentTimeMillis() - started >= AdWebView.IMPRESSION_CHECK_INTERVAL_IN_MILLISECONDS + 5000);
        ad.stop();
    }

    @Test
    public void proportionsFollowTheAdPlace()
    {
        // -1 is MATCH_PARENT: a full-width place gives 320x50, centred and bottom-aligned.
        assertProportions(-1, -1, 320, 50, true);
        // A 640 px wide place keeps the 320:50 ratio, so it is 640 wide and 640*50/320 = 100 tall.
        assertProportions(640, ViewGroup.LayoutParams.WRAP_CONTENT, 640, 100, true);
        // A wrapping width falls back to 320x50 and is not centred.
        assertProportions(ViewGroup.LayoutParams.WRAP_CONTENT, 100, 320, 50, false);
        // A 50 px tall place limits the height to 50, so the width is 320.
        assertProportions(640, 50, 320, 50, true);
    }

    private static void assertProportions(int placeWidth, int placeHeight, int width, int height, boolean centered)
    {
        Activity activity = Sdk.activity();
        FrameLayout place = new FrameLayout(activity);
        place.setLayoutParams(new ViewGroup.LayoutParams(placeWidth, placeHeight));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) new ITAd(activity, 0, place, 1024, false, ITAd.HPosition.CENTER, ITAd.VPosition.BOTTOM).getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(height, params.height);
        assertEquals(centered, params.getRules()[RelativeLayout.CENTER_HORIZONTAL] == RelativeLayout.TRUE);
        // Bottom alignment is set only when the place height is not WRAP_CONTENT.
        assertEquals(placeHeight != ViewGroup.LayoutParams.WRAP_CONTENT, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE);
    }
}

package com.am.adlib.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.am.adlib.ITStorage;
import com.am.adlib.Sdk;
import com.am.adlib.info.DeviceInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class ITAdBannersStatListenerTest
{
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        app = Sdk.install();
    }

    @Test
    public void requestImpressionAndClickAreReported() throws Exception
    {
        ITStorage.saveString(app, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY, "NL");
        Sdk.store(Sdk.rule(), Sdk.banner(1, "<p>ad</p>", "", "Reported"), 0);
        ITAd ad = Sdk.banner();
        assertTrue(Launcher.runUntil(() -> Sdk.report("/req", "Reported") != null, 5000));
        JSONObject request = new JSONObject(Sdk.report("/req", "Reported"));
        assertEquals(1024, request.getInt("app_id"));
        assertEquals(DeviceInfo.getAndroidId(app, 0), request.getString("android_id"));
        assertEquals("NL", request.getString("country"));
        assertEquals("Test", request.getString("name"));
        assertEquals("3.2.3", request.getString("sdk"));
        assertEquals(0, request.getInt("layer"));

        ad.onAdDisplayed();
        assertTrue(Launcher.runUntil(() -> Sdk.report("/imp", "Reported") != null, 5000));
        ad.clickTime = System.currentTimeMillis();
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://ads.example/landing");
        assertTrue(Launcher.runUntil(() -> Sdk.report("/click", "Reported") != null, 5000));
        assertEquals(ITAdBannersStatListener.ClickType.NATIVE.getTypeId(), new JSONObject(Sdk.report("/click", "Reported")).getInt("click_type"));
        ad.stop();
    }

    @Test
    public void nothingIsReportedWithStatisticsOffBannerIdZeroOrStatProbZero() throws Exception
    {
        // Each of these alone stops reports: statistics off, banner id 0, or stat_prob 0.
        Sdk.store(Sdk.rule().put("statistics", false), Sdk.banner(1, "", "", "StatisticsOff"), 0);
        Sdk.banner().stop();
        Sdk.store(Sdk.rule(), Sdk.banner(1, "", "", "IdZero").put("id", 0), 0);
        Sdk.banner().stop();
        Sdk.store(Sdk.rule().put("stat_prob", 0), Sdk.banner(1, "", "", "StatProbZero"), 0);
        Sdk.banner().stop();
        // Reports go out one after another, so once the last banner's is in, the others would be too.
        Sdk.store(Sdk.rule(), Sdk.banner(1, "", "", "Reported"), 0);
        Sdk.banner().stop();
        assertTrue(Launcher.runUntil(() -> Sdk.report("/req", "Reported") != null, 5000));
        assertNull(Sdk.report("/req", "StatisticsOff"));
        assertNull(Sdk.report("/req", "IdZero"));
        assertNull(Sdk.report("/req", "StatProbZero"));
    }
}

package com.am.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.am.adlib.ITStorage;
import com.am.adlib.Sdk;
import com.fenverel.TowerBlocks.MainActivity;

import java.util.Locale;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.AdServer;
import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class FocusServiceTest
{
    private Application app;
    private String androidId;

    @Before
    public void setUp() throws Exception
    {
        app = Sdk.install();
        androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Test
    public void screenOffReportsTimeOnWithAppIdAndroidIdAndCountry() throws Exception
    {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Launcher.runUntil(() -> ITStorage.loadString(app, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY).length() > 0, 10000));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The second between screen on and off is reported as time_on 1, so time_on counts whole
        // seconds.
        Thread.sleep(1000);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        JSONObject usage = nextUsage(0);
        assertEquals(1024, usage.getInt("app_id"));
        assertEquals(1, usage.getInt("time_on"));
        assertEquals("NL", usage.getString("country"));

        // With no stored country, the report falls back to the default locale's country.
        ITStorage.removeKey(app, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        usage = nextUsage(1);
        assertEquals(0, usage.getInt("time_on"));
        assertEquals(Locale.getDefault().getCountry(), usage.getString("country"));

        // Unbound while the screen is off: the period is already reported.
        activity.pause().stop().destroy();
        // No third report may arrive after unbinding, because the last screen-off already reported
        // that period.
        assertFalse(Launcher.runUntil(() -> usages().count() > 2, 2000));
    }

    /** The usage report after the given number of this device's reports. */
    private JSONObject nextUsage(int before) throws Exception
    {
        assertTrue(Launcher.runUntil(() -> usages().count() > before, 5000));
        JSONObject usage = new JSONObject(usages().skip(before).findFirst().get().substring("/usage ".length()));
        assertEquals(androidId, usage.getString("android_id"));
        return usage;
    }

    private Stream<String> usages()
    {
        // The request list is static and the server runs once per JVM, so filtering by this test's
        // Android ID keeps other tests' reports out.
        return AdServer.requests.stream().filter(r -> r.startsWith("/usage ") && r.contains(androidId));
    }

    @Test
    public void aFailedUsageReportIsRetried() throws Exception
    {
        FocusService service = Robolectric.buildService(FocusService.class).create().get();
        AMHttpRequest sender = ReflectionHelpers.callConstructor(Class.forName(FocusService.class.getName() + "$UsageSender").asSubclass(AMHttpRequest.class),
                ClassParameter.from(FocusService.class, service), ClassParameter.from(Context.class, service), ClassParameter.from(int.class, 1024),
                ClassParameter.from(int.class, 5), ClassParameter.from(String.class, androidId), ClassParameter.from(String.class, AdServer.start() + "/missing"));
        sender.request();
        // Reaching attempt 2 shows that the failure led to one retry.
        assertTrue(Launcher.runUntil(() -> sender.getCurrentAttempt() == 2, 5000));
    }
}

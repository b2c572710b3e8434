package com.am.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.AdServer;
import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class BServiceTest
{
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception
    {
        app = Sdk.install();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void fetchStoresTheFilledRuleAndArmsTheNextFetch() throws Exception
    {
        ITStorage.saveString(app, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY, "NL");
        long before = System.currentTimeMillis();
        app.startService(new Intent(app, BService.class).putExtra(ITAdMob.EXTRA_APP_ID, 1024).putExtra(ITAdMob.EXTRA_TEST_MODE, true));
        // The stored rule and flags are read only once the alarm exists, which assumes the alarm
        // is armed after they are saved.
        assertTrue(Launcher.runUntil(() -> alarms.peekNextScheduledAlarm() != null, 10000));

        assertTrue(AdServer.requests.contains("/handler/3/1/get app_id=1024&b_version=3.2.3&cntr=NL"));
        // The stored value is the save time in milliseconds, the divider Sdk.store writes as
        // BService.BANNERS_DIVISOR, then the rule JSON. The regex escapes the divider's dots.
        String[] stored = ITStorage.loadString(app, ITStorage.PREF_DATA, ITStorage.KEY_BANNERS).split("\\._-:-_\\.");
        long savedAt = Long.parseLong(stored[0]);
        assertTrue(savedAt >= before && savedAt <= System.currentTimeMillis());
        assertTrue(stored[1], stored[1].contains("banner?app=TowerBlocks&model=robolectric&api=35&"));
        assertTrue(stored[1].contains("app=com.fenverel.TowerBlocks"));
        // The app name placeholder is filled when the rule is fetched. The Android id placeholder
        // is left for the banner to fill when it loads.
        assertFalse(stored[1].contains("PLACE_FOR_APP_NAME"));
        assertTrue(stored[1].contains("PLACE_FOR_ANDROID_ID"));
        assertFalse(ITStorage.loadBoolean(app, ITStorage.PREF_DATA, ITStorage.KEY_IN_BANNERS_REQUEST));
        assertTrue(ITStorage.loadBoolean(app, ITStorage.PREF_DATA, ITStorage.KEY_STATISTICS_ENABLED));
        assertEquals(1024, shadowOf(assertNextFetchArmed(savedAt + 600 * 1000)).getSavedIntent().getIntExtra(ITAdMob.EXTRA_APP_ID, 0));
    }

    @Test
    public void emptyRepliesAreRetriedThenTheFetchIsReArmed() throws Exception
    {
        BService service = Robolectric.buildService(BService.class).create().get();
        // BannersRequester is an inner class, so its constructor takes the enclosing service
        // before its own arguments.
        Object requester = ReflectionHelpers.callConstructor(Class.forName(BService.class.getName() + "$BannersRequester"),
                ClassParameter.from(BService.class, service), ClassParameter.from(Context.class, service), ClassParameter.from(List.class, new ArrayList<Object>()));
        for (int attempt = 0; attempt < ITHttpRequest.MAX_RETRY_ATTEMPT_COUNT; attempt++)
        {
            ReflectionHelpers.callInstanceMethod(requester, "onSuccess", ClassParameter.from(String.class, ""));
        }
        assertTrue(ITStorage.loadBoolean(app, ITStorage.PREF_DATA, ITStorage.KEY_IN_BANNERS_REQUEST));
        assertNull(alarms.peekNextScheduledAlarm());

        long now = System.currentTimeMillis();
        ReflectionHelpers.callInstanceMethod(requester, "onSuccess", ClassParameter.from(String.class, ""));
        assertFalse(ITStorage.loadBoolean(app, ITStorage.PREF_DATA, ITStorage.KEY_IN_BANNERS_REQUEST));
        assertNextFetchArmed(now + BService.DEFAULT_BANNERS_UPDATE_RATE_IN_MILLISECONDS);
    }

    /**
     * Allows 1 s of slack, since the trigger time is taken from the clock while the service runs.
     */
    private PendingIntent assertNextFetchArmed(long at)
    {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime, 1000);
        assertEquals(BService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm.operation;
    }
}

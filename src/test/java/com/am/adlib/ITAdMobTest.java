package com.am.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class ITAdMobTest
{
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        app = Sdk.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void startStoresIpAndCountryAndStartsBService() throws Exception
    {
        ITAdMob.start(activity, true);

        Intent banners = shadowOf(app).getNextStartedService();
        assertEquals(BService.class.getName(), banners.getComponent().getClassName());
        assertEquals(1024, banners.getIntExtra(ITAdMob.EXTRA_APP_ID, 0));
        assertTrue(banners.getBooleanExtra(ITAdMob.EXTRA_TEST_MODE, false));
        assertTrue(Launcher.runUntil(() -> ITStorage.loadString(app, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY).equals("NL"), 10000));
        assertEquals("127.0.0.1", ITStorage.loadString(app, ITStorage.PREF_DATA, ITStorage.KEY_IP));
    }

    @Test
    public void startWithoutAppIdOrWithAMissingPermissionThrows()
    {
        // The permission stays denied below too. A message naming the app id there shows the app
        // id is checked before permissions.
        shadowOf(app).denyPermissions("android.permission.ACCESS_COARSE_LOCATION");
        assertStartFails("[android.permission.ACCESS_COARSE_LOCATION]");

        // Both the static and the manifest meta-data can supply the id, so both are cleared.
        ITAdMob.appId = 0;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.remove("com.am.adlib.appId");
        assertStartFails("com.am.adlib.appId");
    }

    private void assertStartFails(String named)
    {
        try
        {
            ITAdMob.start(activity);
            fail("started");
        }
        catch (NullPointerException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(named));
        }
    }

    @Test
    public void systemRequestKeepsOnlyTwoLetterCountriesAndDottedIps()
    {
        SystemHttpRequest request = new SystemHttpRequest(app);
        // "NLD" has three letters and "fe80::1" has no dots, so neither is stored.
        request.onSuccess("{\"cntr\":\"NLD\",\"ip\":\"fe80::1\"}");
        assertEquals("", ITStorage.loadString(app, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY));
        assertEquals("", ITStorage.loadString(app, ITStorage.PREF_DATA, ITStorage.KEY_IP));

        // Without a country the IP is not stored either, even though it is dotted.
        request.onSuccess("{\"ip\":\"10.0.0.8\"}");
        assertEquals("", ITStorage.loadString(app, ITStorage.PREF_DATA, ITStorage.KEY_IP));

        request.onSuccess("{\"cntr\":\"DE\",\"ip\":\"10.0.0.7\"}");
        assertEquals("DE", ITStorage.loadString(app, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY));
        assertEquals("10.0.0.7", ITStorage.loadString(app, ITStorage.PREF_DATA, ITStorage.KEY_IP));
    }
}

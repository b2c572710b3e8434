package com.am.adlib.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.am.adlib.Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class InfoTest
{
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        app = Sdk.install();
    }

    @Test
    public void replacerEncodesForUrlBannersOnlySplitsMccMncAndLeavesUnknownValuesEmpty()
    {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperator("310260");
        telephony.setNetworkOperatorName("T Mobile");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(0, 34);
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        telephony.setCellLocation(cell);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String template = "PLACE_FOR_MCC|PLACE_FOR_MNC|PLACE_FOR_CARRIER_NAME|PLACE_FOR_LAC|PLACE_FOR_CELL_ID|PLACE_FOR_CONNECTION_TYPE|PLACE_FOR_LATITUDE";

        // Encoded mode gives the space in the carrier name as "+". A LAC of 0, no active network
        // and no known latitude each come out empty, not as "0" or "null".
        assertEquals("310|260|T+Mobile||34||", replace(template, true));
        assertEquals("310|260|T Mobile||34||", replace(template, false));
        // A four-character operator is not split into "310" and "2": MCC and MNC are both empty.
        telephony.setNetworkOperator("3102");
        assertEquals("|", replace("PLACE_FOR_MCC|PLACE_FOR_MNC", true));
    }

    private String replace(String template, boolean encode)
    {
        return Replacer.replaceTemplates(template, new DeviceInfo(app), new GeoInfo(app, null), new AppInfo(app), encode);
    }

    @Test
    public void androidIdIsShiftedByLayerAndKeptToSixteenDigits()
    {
        // The ID is read as hex, shifted left by the layer in bits and zero-padded to sixteen
        // digits: 0xff << 1 = 0x1fe.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ff");
        assertEquals("00000000000000ff", DeviceInfo.getAndroidId(app, 0));
        assertEquals("00000000000001fe", DeviceInfo.getAndroidId(app, 1));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffffffffffffffff");
        // 0xffffffffffffffff << 1 = 0x1fffffffffffffffe has seventeen digits, and the first
        // sixteen are kept.
        assertEquals("1fffffffffffffff", DeviceInfo.getAndroidId(app, 1));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "not hex");
        // An ID that is not hex comes back unchanged, whatever the layer.
        assertEquals("not hex", DeviceInfo.getAndroidId(app, 1));

        // These are the standard MD5 and SHA-1 digests of "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceInfo.getMD5AndroidId("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DeviceInfo.getSHA1AndroidId("abc"));
    }

    @Test
    public void defaultBannerSizeFollowsTheShorterScreenSide()
    {
        Sdk.activity();
        // Robolectric's default screen has a shorter side of 320 pixels, so the banner is 320 by
        // 50.
        assertEquals(320, ScreenInfo.getDefaultWebViewWidth());
        assertEquals(50, ScreenInfo.getDefaultWebViewHeight());

        RuntimeEnvironment.setQualifiers("w640dp-h360dp-xhdpi");
        Sdk.activity();
        assertEquals(1280, ScreenInfo.getScreenWidth());
        assertEquals(ScreenInfo.getScreenHeight(), ScreenInfo.getDefaultWebViewWidth());
        // A 640x360 dp screen at xhdpi is 1280x720 pixels, so the width is 720 and the height is
        // 50 * 720 / 320 = 112, truncated from 112.5.
        assertEquals(50 * ScreenInfo.getScreenHeight() / 320, ScreenInfo.getDefaultWebViewHeight());
    }
}

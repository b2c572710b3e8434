package com.am.adlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import com.am.adlib.ads.banner.ITAd;
import com.am.adlib.info.ScreenInfo;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.AdServer;
import standin.Launcher;

/**
 * Test helpers: the app installed as the launcher installs it with the SDK not yet started, and
 * banner rules stored as BService stores them.
 */
public class Sdk
{
    public static Application install() throws Exception
    {
        // Static state outlives a test, so the singleton and app id are cleared for each test to
        // start with the SDK not started.
        ReflectionHelpers.setStaticField(ITAdMob.class, "instance", null);
        ITAdMob.appId = 0;
        return Launcher.install();
    }

    /** The stand-in's banner rule, for a test to change. */
    public static JSONObject rule() throws Exception
    {
        return new JSONObject(AdServer.read("rule.json"));
    }

    /** Stores the rule with its banners replaced by the given one, saved ageInMilliseconds ago. */
    public static void store(JSONObject rule, JSONObject banner, long ageInMilliseconds) throws Exception
    {
        // A null banner keeps the rule's own banners.
        if (banner != null)
        {
            rule.put("banners", new org.json.JSONArray().put(banner));
        }
        // The same format BService writes: save time, divider, rule JSON. Subtracting the age
        // makes the rule look that old; 0 means just fetched.
        ITStorage.saveString(RuntimeEnvironment.getApplication(), ITStorage.PREF_DATA, ITStorage.KEY_BANNERS,
                (System.currentTimeMillis() - ageInMilliseconds) + BService.BANNERS_DIVISOR + rule);
    }

    /** A new activity, its screen measured as ITAdMob.start measures it. */
    public static Activity activity()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenInfo.calculateScreenDimension(activity);
        return activity;
    }

    /** A banner at the bottom of a new activity's content, made as ITAdMob.loadITAd makes it, and started. */
    public static ITAd banner() throws Exception
    {
        return banner(false);
    }

    /** The same, with the launcher's renderer part playing and painting its pages when rendered. */
    public static ITAd banner(boolean rendered) throws Exception
    {
        Activity activity = activity();
        ITAd ad = new ITAd(activity, 0, (ViewGroup) activity.findViewById(android.R.id.content), 1024, false, ITAd.HPosition.CENTER, ITAd.VPosition.BOTTOM);
        // Playback is set before start so that the first page load is covered too.
        if (rendered)
        {
            Launcher.playPageLoads(ad);
        }
        ad.start();
        // Idling runs what start posted, so the first load has happened when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    /** A banner of the rule's shape. */
    public static JSONObject banner(int textType, String text, String baseUrl, String company) throws Exception
    {
        // The id is nonzero so that reports go out, and the weight of 1 makes the banner pickable.
        return new JSONObject().put("text_type", textType).put("text", text).put("base_url", baseUrl).put("refresh_rate", 30)
                .put("name", "Test").put("company", company).put("id", 7).put("weight", 1).put("use_vp", false);
    }

    /** The stand-in's last report on path for the company's banner, or null. */
    public static String report(String path, String company)
    {
        String found = null;
        for (String request : AdServer.requests)
        {
            // Each recorded request is the path, a space, then the body. The last match wins.
            if (request.startsWith(path + " ") && request.contains("\"company\":\"" + company + "\""))
            {
                found = request.substring(path.length() + 1);
            }
        }
        return found;
    }
}

/*
 * Keeps the stored banner configuration refreshed in the background. Each start of the service
 * builds a form-encoded POST with the app id, SDK version and saved country, and hands it to a
 * BannersRequester. The requester sends it, waits for a geo lookup, rewrites the template text in
 * the returned JSON and saves it with a timestamp. It then schedules the next start through
 * AlarmManager and stops the service. A preference flag marks a banner request as in flight from
 * the requester's construction until the result is saved or the retries run out.
 */
package com.am.adlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.am.adlib.ads.banner.ITAdBanner;
import com.am.adlib.info.AppInfo;
import com.am.adlib.info.DeviceInfo;
import com.am.adlib.info.GeoInfo;
import com.am.adlib.info.Replacer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BService extends Service
{
    /**
     * Fallback refresh interval of 600000 ms (ten minutes), used while the server sends no
     * positive banners_update_rate.
     */
    public static final int DEFAULT_BANNERS_UPDATE_RATE_IN_MILLISECONDS = 10 * 60 * 1000;
   /**
    * Separator placed between the save time in epoch milliseconds and the banner JSON in the
    * stored KEY_BANNERS value.
    */
   public static final String BANNERS_DIVISOR = "._-:-_.";
    private boolean mTestMode;
    private int mAppId;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // A sticky restart after the system killed the service brings no intent.
            mAppId = intent != null ? intent.getIntExtra(ITAdMob.EXTRA_APP_ID, 0) : 0;
            mTestMode = intent != null && intent.getBooleanExtra(ITAdMob.EXTRA_TEST_MODE, false);

            // An app id of zero means the intent carried none, so the id is read from the manifest
            // metadata instead, which can itself still yield zero.
            if (mAppId == 0)
            {
                mAppId = ITAdMob.getAppId(this);
            }
            // These pairs become the form-encoded POST body in the requester's constructor.
            List<NameValuePair> data = new ArrayList<NameValuePair>(2);
            data.add(new BasicNameValuePair("app_id", "" + mAppId));
            data.add(new BasicNameValuePair("b_version", ITGeneral.SDK_VERSION));
            data.add(new BasicNameValuePair("cntr", ITStorage.loadString(this, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY)));

            ITLog.i("Banners request string: " + data.toString());

            BannersRequester bannersRequester = new BannersRequester(this, data);
            bannersRequester.request();
        }
        catch (Exception e)
        {
            ITLog.e("Exception occurred while send banners request.", e);
        }

        // The service does not end here; it ends through stopSelf only after the next alarm has
        // been set.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One banner fetch cycle: request, then onSuccess or onError from the HTTP worker thread, then
     * a geo lookup whose onGetGeo callback parses and stores the result. Empty replies, HTTP
     * errors and parse failures all go through retry, which ends in onRetryAttemptsFinished once
     * the attempts are used up.
     */
    private class BannersRequester extends ITHttpRequest implements GeoListener
    {
        private DeviceInfo mDeviceInfo;
        private GeoInfo mGeoInfo;
        private AppInfo mAppInfo;
        private StringEntity mEntity;
        private String mResponse;
        private boolean mStatistics;
        /**
         * Milliseconds until the next alarm; it starts at the default and may be replaced by the
         * server's rate during parsing.
         */
        private int mBannersUpdateRate;

        public BannersRequester(Context context, List<NameValuePair> data)
        {
            super(context);
            try
            {
                mDeviceInfo = new DeviceInfo(context);
                mGeoInfo = new GeoInfo(context, this);
                mAppInfo = new AppInfo(context);
                mBannersUpdateRate = DEFAULT_BANNERS_UPDATE_RATE_IN_MILLISECONDS;
                // If encoding throws, mEntity stays null and the flag below is not set; request()
                // then sends nothing, so no retry or alarm follows.
                mEntity = new UrlEncodedFormEntity(data);
                ITStorage.saveBoolean(context, ITStorage.PREF_DATA, ITStorage.KEY_IN_BANNERS_REQUEST, true);
            }
            catch (Exception e)
            {
                ITLog.e("Exception occurred while encode Banner Request data.", e);
            }
        }

        @Override
        public void request()
        {
            ITLog.d("Send request for banners.");
            if (mEntity != null)
            {
                sendPost(ITGeneral.BANNERS_URL, mEntity);
            }
        }

        @Override
        protected void onSuccess(String response)
        {
           ITLog.d(" ********** NEW BANNERS RECEIVED ********** \n" + response);

            // An empty body counts as a failed attempt, the same as an HTTP error.
            if (response.length() == 0)
            {
                retry();
            }
            else
            {
                // The body is kept until onGetGeo runs, since parsing needs the geo data for
                // template replacement.
                mResponse = response;
                mGeoInfo.getLastLocation();
            }
        }

        @Override
        protected void onError(Exception e)
        {
            ITLog.e("Couldn't fetch banners.", e);
            retry();
        }

        @Override
        protected void onRetryAttemptsFinished()
        {
            try
            {
                ITLog.w("Max attempts for Banners request are finished.");
                // Clears the in-flight flag and still schedules the next cycle, so exhausting the
                // retries only skips this round.
                ITStorage.saveBoolean(context, ITStorage.PREF_DATA, ITStorage.KEY_IN_BANNERS_REQUEST, false);
                setBannersRequestAlarm();
            }
            catch (Exception e)
            {
                ITLog.e("Exception.", e);
            }
        }

        @Override
        public void onGetGeo()
        {
            try
            {
                String replaced = parseAndReplace(mResponse);
                HashMap<String, Object> data = new HashMap<String, Object>();
                // Stored as the current epoch milliseconds, then the divisor, then the rewritten
                // JSON, so a reader can tell how old the banners are.
                data.put(ITStorage.KEY_BANNERS, System.currentTimeMillis() + BANNERS_DIVISOR + replaced);
                data.put(ITStorage.KEY_IN_BANNERS_REQUEST, false);
                data.put(ITStorage.KEY_STATISTICS_ENABLED, mStatistics);
                // The banners, the cleared flag and the statistics switch are written in one save
                // call.
                ITStorage.save(context, ITStorage.PREF_DATA, data);
                setBannersRequestAlarm();
            }
            catch (Exception e)
            {
                ITLog.e("Exception occurred while parsing received banners.", e);
                // A parse failure resends the whole POST, not just the parsing, and uses up one
                // retry attempt.
                retry();
            }
        }

        private void setBannersRequestAlarm()
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent bannersRequestIntent = new Intent(context, BService.class);
            bannersRequestIntent.putExtra(ITAdMob.EXTRA_APP_ID, mAppId);
            bannersRequestIntent.putExtra(ITAdMob.EXTRA_TEST_MODE, mTestMode);
            // Request code 0 with no flags; AlarmManager.set with an equal PendingIntent replaces
            // the earlier alarm, so only one refresh stays pending for this intent.
            PendingIntent bannersRequestPI = PendingIntent.getService(context, 0, bannersRequestIntent, 0);
            // RTC is wall-clock time and does not wake a sleeping device; with the default rate
            // the next start comes 600000 ms from now.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + mBannersUpdateRate, bannersRequestPI);

            // Ends the service; the alarm just set starts it again later.
            stopSelf();
        }

        private String parseAndReplace(String response) throws Exception
        {
            JSONObject jsonObject = new JSONObject(response);
            // statistics is required, because getBoolean throws if the key is missing, and that
            // exception reaches onGetGeo, which retries.
            mStatistics = jsonObject.getBoolean("statistics");
            // The server's rate is in seconds, so 300 becomes 300000 ms; zero or a negative value
            // keeps the current rate.
            int bannersUpdateRateInMilliseconds = jsonObject.getInt("banners_update_rate") * 1000;
            if (bannersUpdateRateInMilliseconds > 0)
            {
                mBannersUpdateRate = bannersUpdateRateInMilliseconds;
            }
            JSONObject jsonBackfill = jsonObject.getJSONObject("backfill");
               JSONArray jsonBanners = jsonObject.getJSONArray("banners");

            int backfillTextType = jsonBackfill.getInt("text_type");
            String backfillText = jsonBackfill.getString("text");
            // The last argument tells the replacer whether the text is a URL, by comparing
            // text_type with the Url text type id.
            backfillText = Replacer.replaceTemplates(backfillText, mDeviceInfo, mGeoInfo, mAppInfo, backfillTextType == ITAdBanner.TextType.Url.getTextTypeId());
            jsonBackfill.put("text", backfillText);

               // These logs read banner_active, cbs, cbm, stat_prob and the backfill fields with
               // strict getters, so each of those keys must exist or the whole parse fails.
               ITLog.i("Active: " + jsonObject.getBoolean("banner_active") +
                     "\nStatistics: " + mStatistics +
                     "\nBannersUpdateRate: " + mBannersUpdateRate +
                     "\nCBS: " + jsonObject.getInt("cbs") +
                     "\nCBM: " + jsonObject.getInt("cbm") +
               "\nSTAT PROB: " + jsonObject.getInt("stat_prob"));
               ITLog.i("Backfill. " +
                  " refresh_rate: " + jsonBackfill.getInt("refresh_rate") +
                  ", name: " + jsonBackfill.getString("name") +
                  ", company: " + jsonBackfill.getString("company") +
                  ", base_url: " + jsonBackfill.getString("base_url") +
                  ", text_type: " + backfillTextType +
                  ", id: " + jsonBackfill.getInt("id") +
                  ", weight: " + jsonBackfill.getDouble("weight") +
         ", use_vp: " + jsonBackfill.getBoolean("use_vp"));

            // Each banner's text is rewritten in place in the same JSONObject, so the returned
            // string carries the replaced texts.
            for (int i = 0 ; i < jsonBanners.length() ; i++) {
               JSONObject jsonBanner = jsonBanners.getJSONObject(i);
               int bannerTextType = jsonBanner.getInt("text_type");
               String bannerText = jsonBanner.getString("text");
               bannerText = Replacer.replaceTemplates(bannerText, mDeviceInfo, mGeoInfo, mAppInfo, bannerTextType == ITAdBanner.TextType.Url.getTextTypeId());
               jsonBanner.put("text", bannerText);
                        ITLog.i(i + " Banner. " +
                        " refresh_rate: " + jsonBanner.getInt("refresh_rate") +
                          ", name: " + jsonBanner.getString("name") +
                          ", company: " + jsonBanner.getString("company") +
                          ", base_url: " + jsonBanner.getString("base_url") +
                          ", text_type: " + bannerTextType +
                          ", id: " + jsonBanner.getInt("id") +
                          ", weight: " + jsonBanner.getDouble("weight") +
                           ", use_vp: " + jsonBanner.getBoolean("use_vp"));

                        ITLog.i("bannerText: " + bannerText);
                     }

            // Returns the full response with only the text fields rewritten; all other fields pass
            // through unchanged.
            return jsonObject.toString();
        }
    }
}

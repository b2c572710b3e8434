/*
 * Reports banner requests, impressions and clicks to the statistics endpoints. Each send method
 * sets the shared type label, company, URL and JSON body on this instance, then starts a new
 * Sender to post that body. Results are only logged and never retried. Sender reads these instance
 * fields when request() runs, so a post deferred while offline sends whatever the latest send call
 * left there.
 */
package com.am.adlib;

import android.content.Context;

import com.am.adlib.ads.banner.ITAdBannersStatListener;
import com.am.adlib.info.DeviceInfo;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class BannersStatSender {

    private int mAppId;
    private Context mContext;
    private String mCountry;
    private String mCompany;
    private String statType;
    private String mUrl;
    private String mData;
    private StringEntity mStatEntity;

    public BannersStatSender(Context context, int appId, String country) {
        this.mContext = context;
        this.mAppId = appId;
        this.mCountry = country;
    }

    /**
     * Each send method rebuilds every shared field before sending, so none depends on an earlier
     * call.
     */
    public void sendRequest(String company, String name, int layer) {
        statType = "REQUEST";
        mCompany = company;
        mUrl = ITGeneral.STAT_BANNERS_REQUEST_URL;
        try {
            JSONObject jsonObject = getStatJSONObject(company, name, layer);
            mData = jsonObject.toString();
            mStatEntity = new StringEntity(mData);
            new Sender(mContext).request();
        } catch (Exception e) {
            ITLog.e("Exception occurred while build " + statType + " json object.", e);
        }
    }

    public void sendImpression(String company, String name, int layer) {
        statType = "IMPRESSION";
        mCompany = company;
        mUrl = ITGeneral.STAT_BANNERS_IMP_URL;
        try {
            JSONObject jsonObject = getStatJSONObject(company, name, layer);
            mData = jsonObject.toString();
            mStatEntity = new StringEntity(mData);
            new Sender(mContext).request();
        } catch (Exception e) {
            ITLog.e("Exception occurred while build " + statType + " json object.", e);
        }
    }

    public void sendClick(String company, String name, int layer, ITAdBannersStatListener.ClickType clickType) {
        statType = "CLICK";
        mCompany = company;
        mUrl = ITGeneral.STAT_BANNERS_CLICK_URL;
        try {
            JSONObject jsonObject = getStatJSONObject(company, name, layer);
            // Only clicks add click_type, taken from the enum's type id.
            jsonObject.put("click_type", clickType.getTypeId());
            mData = jsonObject.toString();
            mStatEntity = new StringEntity(mData);
            new Sender(mContext).request();
        } catch (Exception e) {
            ITLog.e("Exception occurred while build " + statType + " json object.", e);
        }
    }

    /**
     * Common body for all three stat kinds; layer is passed both to the Android id lookup and as
     * its own field.
     */
    private JSONObject getStatJSONObject(String company, String name, int layer) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("app_id", mAppId);
        jsonObject.put("android_id", DeviceInfo.getAndroidId(mContext, layer));
        jsonObject.put("country", mCountry);
        jsonObject.put("company", company);
        jsonObject.put("name", name);
        jsonObject.put("sdk", ITGeneral.SDK_VERSION);
        jsonObject.put("layer", layer);
        return jsonObject;
    }

    private class Sender extends ITHttpRequest {

        public Sender(Context context) {
            super(context);
        }

        @Override
        public void request() {
            if (mStatEntity != null) {
                ITLog.i("SEND " + statType + ". " + mCompany + ". " + mData);
                sendPost(mUrl, mStatEntity);
            }
        }

        @Override
        protected void onSuccess(String response) {
               ITLog.i(" *** SUCCESSFULLY SEND " + statType + " *** " + mCompany);
        }

        @Override
        protected void onError(Exception e) {
            // A failed post is logged and dropped, since onError never calls retry, so
            // onRetryAttemptsFinished is never reached from here.
            ITLog.e(" *** COULDN'T SEND " + statType + " *** " + mCompany, e);
        }

        @Override
        protected void onRetryAttemptsFinished() {
               ITLog.w("Max attempts for Stat " + statType + " are finished." + mCompany);
        }
    }
}

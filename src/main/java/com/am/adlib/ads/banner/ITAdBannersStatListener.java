/*
 * Sends request, impression and click reports for the base view's current banner through
 * BannersStatSender, and ignores the other ad events. A report is sent only when the data enables
 * stats, the banner id is not 0 and a random draw from 0 to 99 is below the stat probability. So a
 * probability of 25 reports about a quarter of events, 0 reports none and 100 or more reports all.
 * The country is read from storage on demand and reused.
 */
package com.am.adlib.ads.banner;

import android.content.Context;

import com.am.adlib.BannersStatSender;
import com.am.adlib.ITStorage;
import com.am.adlib.ads.AdListener;

import java.util.Random;

public class ITAdBannersStatListener implements AdListener {
    private Context mContext;
    private ITAdBase mITAdBase;
    private String mCountry;

    /**
     * Each id is sent with click reports. ITAd sets NATIVE before reporting a click.
     */
    public static enum ClickType {
        AZF(0),
        BZF(1),
        SZF(2),
        NATIVE(3);

        private int mTypeId;

        ClickType(int typeId) {
            mTypeId = typeId;
        }

        public int getTypeId() {
            return mTypeId;
        }
    }

    public ITAdBannersStatListener(Context context, ITAdBase base) {
        mContext = context;
        mITAdBase = base;
        mCountry = "";
    }

    // Each report reads the stored country until one is held.
    private String getCountry() {
        if (mCountry.length() == 0) {
            mCountry = ITStorage.loadString(mContext, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY);
        }
        return mCountry;
    }

    @Override
    public void onAdRequested() {
        // Reads the base's currentBanner, so the report describes whatever banner is current when
        // the event fires.
        String company = mITAdBase.currentBanner.getCompany();
        int id = mITAdBase.currentBanner.getId();
        if (mITAdBase.data.isStatSendEnabled() && id != 0) {
            int sp = mITAdBase.data.getStatProb();
            Random random = new Random();
            // nextInt(100) returns 0 to 99. The strict test means the stat probability is the
            // percentage of events that are sent.
            int rand = random.nextInt(100);
            if (rand < sp) {
                String name = mITAdBase.currentBanner.getName();
                int layerId = mITAdBase.layerId;
                new BannersStatSender(mContext, mITAdBase.appId, getCountry()).sendRequest(company, name, layerId);
            }
        }
    }

    @Override
    public void onAdRequestError() {
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdDisplayed() {
        // Sampled on its own draw, so an impression can be reported for a banner whose request was
        // not.
        String company = mITAdBase.currentBanner.getCompany();
        int id = mITAdBase.currentBanner.getId();
        if (mITAdBase.data.isStatSendEnabled() && id != 0) {
            int sp = mITAdBase.data.getStatProb();
            Random random = new Random();
            int rand = random.nextInt(100);
            if (rand < sp) {
                String name = mITAdBase.currentBanner.getName();
                int layerId = mITAdBase.layerId;
                new BannersStatSender(mContext, mITAdBase.appId, getCountry()).sendImpression(company, name, layerId);
            }
        }
    }

    @Override
    public void onAdNotDisplayed() {
    }

    @Override
    public void onAdClicked() {
        String company = mITAdBase.currentBanner.getCompany();
        int id = mITAdBase.currentBanner.getId();
        if (mITAdBase.data.isStatSendEnabled() && id != 0) {
            int sp = mITAdBase.data.getStatProb();
            Random random = new Random();
            int rand = random.nextInt(100);
            if (rand < sp) {
                String name = mITAdBase.currentBanner.getName();
                int layerId = mITAdBase.layerId;
                // Sends the click type the base set before calling onAdClicked.
                new BannersStatSender(mContext, mITAdBase.appId, getCountry()).sendClick(company, name, layerId, mITAdBase.clickType);
            }
        }
    }
}

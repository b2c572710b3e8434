/*
 * An abstract banner WebView that rotates banners. show takes the next banner from ITAdData and
 * loads it either as a URL or as HTML content. Display or failure callbacks then schedule the next
 * show through bannerShowDelay or call show again. Regular banners stay up for their refresh time
 * minus the loading time. Other banners spend the remnantShowTime left after a Regular banner
 * failed, with at least 5 s either way. The constructor registers the stat listener and sets up a
 * WebView database folder for each layer. Subclasses supply openClickUrl.
 */
package com.am.adlib.ads.banner;

import android.content.Context;
import android.os.Environment;

import com.am.adlib.ITLog;
import com.am.adlib.ads.AdWebView;
import com.am.adlib.info.DeviceInfo;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class ITAdBase extends AdWebView {
    protected int layerId;
    protected int appId;

    protected ITAdData data;
    protected ITAdState state;
    protected ITAdBannersStatListener bannersStatListener;
    protected ITAdBannersStatListener.ClickType clickType;
    protected ITAdBanner currentBanner;
    protected String crossJS;

    protected int loadingTime;
    /**
     * Set when a load starts; the display and failure callbacks subtract it from the current time
     * to get loadingTime.
     */
    protected long requestTime;
    /**
     * Milliseconds still left in the current slot after a Regular banner failed. Backfill and
     * default banners use it up by their loading times.
     */
    protected int remnantShowTime;

    public ITAdBase(Context context, int adLayerId, int appId, boolean testMode) {
        super(context, testMode);
        layerId = adLayerId;
        this.appId = appId;
        crossJS = "";
        data = new ITAdData(context);
        state = ITAdState.Loaded;
        clickType = ITAdBannersStatListener.ClickType.NATIVE;
        // Starts as the default banner so the callbacks and the stat listener have a banner before
        // the first show.
        currentBanner = data.getDefaultBanner();

        bannersStatListener = new ITAdBannersStatListener(context, this);
        addAdListener(bannersStatListener);

        createDB();
    }

    @Override
    public void show() {
        handler.post(new Runnable() {
            public void run() {
                currentBanner = data.getBanner();
                // While the data is inactive, the page is blanked and show is tried again in 5 s.
                if (!data.isActive()) {
                    loadUrl("javascript:document.getElementsByTagName('html')[0].innerHTML = '';");
                    bannerShowDelay(5000);
                } else {
                    loadCurrentBanner();
                }
            }
        });
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        state = ITAdState.Loaded;
    }

    @Override
    public void onAdDisplayed() {
        super.onAdDisplayed();
        loadingTime = (int) (System.currentTimeMillis() - requestTime);

        int delay;
        // Example: a refresh rate of 30 and 2000 ms of loading give 28000 ms. A rate of 5 and 1000
        // ms give 4000, which is not above 5000, so the delay is 5000.
        if (currentBanner.getBannerType() == ITAdBanner.BannerType.Regular) {
            int ad_delay = currentBanner.getRefreshRate() * 1000;
            if (ad_delay - loadingTime > 5000) {
                delay = ad_delay - loadingTime;
            } else {
                delay = 5000;
            }
        } else {
            // Example: 12000 ms left and 3000 ms of loading give a delay of 9000.
            remnantShowTime -= loadingTime;
            if (remnantShowTime > 5000) {
                delay = remnantShowTime;
            } else {
                delay = 5000;
            }
        }
        ITLog.i("delay: " + delay);
        bannerShowDelay(delay);
    }

    @Override
    public void onAdNotDisplayed() {
        super.onAdNotDisplayed();
        loadingTime = (int) (System.currentTimeMillis() - requestTime);

        // Example: a refresh rate of 15 and 2000 ms of loading leave 13000 ms. That is above 8000,
        // so the backfill is loaded at once. A rate of 10 and 3000 ms leave 7000, so show picks
        // the next banner without waiting.
        if (currentBanner.getBannerType() == ITAdBanner.BannerType.Regular) {
            int ad_delay = currentBanner.getRefreshRate() * 1000;
            if (ad_delay - loadingTime > 5000) {
                remnantShowTime = ad_delay - loadingTime;
            } else {
                remnantShowTime =  5000;
            }
            ITLog.i("remnantShowTime: " + remnantShowTime);
            if (remnantShowTime > 8000) {
                currentBanner = data.getBackfill();
                loadCurrentBanner();
            } else {
                show();
            }
        } else {
            // Example: 13000 ms left and 2500 ms of loading leave 10500, so the default banner is
            // tried. Each failure takes time off this budget until it falls to 5000 or below.
            remnantShowTime -= loadingTime;
            ITLog.i("remnantShowTime: " + remnantShowTime);
            if (remnantShowTime > 5000) {
                currentBanner = data.getDefaultBanner();
                loadCurrentBanner();
            } else {
                show();
            }
        }
    }

    @Override
    protected void onBannerShowDelayFinished() {
        show();
    }

    private void loadCurrentBanner() {
        try {
            // The request is reported before the time is stamped, so a report's cost counts toward
            // loadingTime.
            onAdRequested();
            requestTime = System.currentTimeMillis();
            // Sets the WebView's wide viewport to the banner's setting on every load.
            getSettings().setUseWideViewPort(currentBanner.getUseVp());

            String text = currentBanner.getText();
            String baseUrl = currentBanner.getBaseUrl();

            text = replaceSpecials(text);

            if (currentBanner.getTextType() == ITAdBanner.TextType.Url) {
                state = ITAdState.LoadUrl;

                Map<String, String> headers = new HashMap<String, String>();
                // Only URL loads carry this referer header.
                headers.put("referer", "http://referrer.example");
                loadUrl(text, headers);
            } else {
                if (currentBanner.getTextType() == ITAdBanner.TextType.DataUrl) {
                    state = ITAdState.LoadDataUrl;
                } else {
                    state = ITAdState.LoadData;
                }
                // An empty base URL means the content is loaded without one.
                if (baseUrl.length() > 0) {
                    loadDataWithBaseUrl(baseUrl, text);
                } else {
                    loadData(text);
                }
            }
        } catch (Exception e) {
            // Any failure while loading schedules another show in 5 s.
            bannerShowDelay(5000);
        }
    }

    /**
     * Swaps the placeholders in the banner text for device values. Each swap has its own try, so
     * one failure leaves that placeholder in place and the others still run. For Url banners the
     * user agent is URL-encoded so it fits in a query string.
     */
    private String replaceSpecials(String text) {
        try {
            String userAgent = getSettings().getUserAgentString();
            if (currentBanner.getTextType() == ITAdBanner.TextType.Url)
                userAgent = URLEncoder.encode(userAgent, "UTF-8");
            text = text.replace("PLACE_FOR_USER_AGENT", userAgent);
        } catch (Exception e) {}

        String androidId = "";
        try {
            androidId = DeviceInfo.getAndroidId(context, layerId);
            text = text.replace("PLACE_FOR_ANDROID_ID", androidId);
        } catch (Exception e) {}

        try {
            // The hashes are taken from androidId even if its lookup failed and left it empty.
            String md5AndroidId = DeviceInfo.getMD5AndroidId(androidId);
            text = text.replace("PLACE_FOR_MD5_ANDROID_ID", md5AndroidId);
        } catch (Exception e) {
        }

        try {
            String sha1AndroidId = DeviceInfo.getSHA1AndroidId(androidId);
            text = text.replace("PLACE_FOR_SHA1_ANDROID_ID", sha1AndroidId);
        } catch (Exception e) {
        }

        return text;
    }

    @Override
    public void stop() {
        super.stop();
        // Also stops the data's timer, but only if data is set.
        if (data != null) {
            data.stopTimer();
        }
    }

    private void createDB() {
        try {
            // Uses a folder under the app's databases directory for each layer, so each layer has
            // its own WebView database path.
            String appCachePath = Environment.getDataDirectory().getAbsolutePath() + "/data/" + getContext().getPackageName() + "/databases/" + layerId + "/";
            ITLog.d(layerId + " Database Path = " + appCachePath);
            File appDir = new File(appCachePath);
            // The database path is set only if the folder already exists or mkdirs creates it.
            if (!appDir.exists() && !appDir.isDirectory()) {
                if (appDir.mkdirs()) {
                    getSettings().setDatabasePath(appCachePath);
                    ITLog.i(layerId + " Database dir created.");
                }
            } else {
                getSettings().setDatabasePath(appCachePath);
            }
        } catch (Exception e) {
            ITLog.e(layerId + " Exception occurred while create WebView db.", e);
        }
    }

    protected abstract void openClickUrl(String url);
}

/*
 * A banner ad view that puts itself inside a host ViewGroup, sizes itself to a 320:50 ratio and
 * lays a close cross over its top-left corner. The constructor wraps the view in a RelativeLayout
 * added to the host and sets its size and alignment from the host's layout params. It then adds a
 * hidden cross ImageView in a full-size overlay. show hides the cross and resizes it from the
 * data's cbm and cbs values, and onAdDisplayed shows it again; tapping it blanks the page.
 * Navigations that come soon after a touch count as clicks and are opened outside the view through
 * openClickUrl.
 */
package com.am.adlib.ads.banner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.am.adlib.ITLog;
import com.am.adlib.ads.AdActivity;
import com.am.adlib.info.ScreenInfo;

import java.io.InputStream;

public class ITAd extends ITAdBase {
    private HPosition mXAlign;
    private VPosition mYAlign;

    /**
     * Last cross mode and size applied. setCrossImageMode rebuilds the image only when one of them
     * changes, so a first call with mode 0 and size 0 leaves the cross without an image.
     */
    private int mCrossMode;
    private int mCrossSize;
    private ImageView cross;
    private ViewGroup mAdPlace;

    public ITAd(Activity activity, int adLayerId, ViewGroup adPlace, int appId, boolean testMode, HPosition xAlign, VPosition yAlign) {
        super(activity, adLayerId, appId, testMode);
        mAdPlace = adPlace;
        mXAlign = xAlign;
        mYAlign = yAlign;

        setWebViewClient(new ITAdWebViewClient(this));
        // draw must run first, because setProportions sets RelativeLayout.LayoutParams and
        // alignment rules that only take effect once the parent is the RelativeLayout created in
        // draw.
        draw(adPlace);
        setProportions();

        cross = new ImageView(context);
        cross.setOnClickListener(crossClickListener);
        cross.setVisibility(INVISIBLE);

        // The overlay fills the banner, so the cross's top-left rules place it at the banner's own
        // corner.
        RelativeLayout cbLayout = new RelativeLayout(activity);
        ViewGroup.LayoutParams wvParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(cbLayout, wvParams);
        cbLayout.addView(cross);
    }

    @Override
    public void show() {
        super.show();
        // The cross stays hidden until onAdDisplayed. Its size is worked out from the height set
        // by setProportions.
        handler.post(new Runnable() {
            public void run() {
                cross.setVisibility(INVISIBLE);
                setCrossImageMode(data.getCbm(), data.getCbs());
            }
        });
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkImpression(true);
            }
        });
    }

    @Override
    public void onAdDisplayed() {
        super.onAdDisplayed();
        handler.post(new Runnable() {
            public void run() {
                cross.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Picks a size with a 320:50 ratio from the host's layout params. Values of 0 or below,
     * including MATCH_PARENT (-1) and WRAP_CONTENT (-2), count as unset. Example: width 640 and
     * height WRAP_CONTENT give 640 x 640*50/320 = 640 x 100.
     */
    protected void setProportions() {
        int viewGroupWidth = 0;
        int viewGroupHeight = 0;
        width = ScreenInfo.getDefaultWebViewWidth();
        height = ScreenInfo.getDefaultWebViewHeight();

        // If the host has no layout params, the NullPointerException is swallowed. The default
        // size stays, and both host values stay 0, so the alignment rules still apply.
        try {
            ViewGroup.LayoutParams viewGroupParams = mAdPlace.getLayoutParams();
            viewGroupWidth = viewGroupParams.width;
            viewGroupHeight = viewGroupParams.height;
            // With neither side set, the default size is kept.
            if (viewGroupWidth <= 0 && viewGroupHeight <= 0) {
                width = ScreenInfo.getDefaultWebViewWidth();
                height = ScreenInfo.getDefaultWebViewHeight();
            } else if (viewGroupWidth >= 0 && viewGroupHeight <= 0) {
                width = viewGroupWidth;
                height = width * 50 / 320;
                // A height derived from the width is capped at the screen height, and the width is
                // then derived back from it.
                if (height > ScreenInfo.getScreenHeight()) {
                    height = ScreenInfo.getScreenHeight();
                    width = height * 320 / 50;
                }
            } else if (viewGroupWidth <= 0 && viewGroupHeight >= 0) {
                height = viewGroupHeight;
                width = height * 320 / 50;
                if (width > ScreenInfo.getScreenWidth()) {
                    width = ScreenInfo.getScreenWidth();
                    height = width * 50 / 320;
                }
            } else {
                width = viewGroupWidth;
                height = width * 50 / 320;
                if (height > viewGroupHeight) {
                    height = viewGroupHeight;
                    width = height * 320 / 50;
                }
            }
        } catch (NullPointerException e) {
        }
        ITLog.i("WebView proportions: " + width + " x " + height);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);

        // No alignment rule is added on an axis where the host wraps its content. Any other value,
        // including 0 and MATCH_PARENT, gets a rule. A null or CENTER mXAlign centres the view
        // horizontally, and a null or BOTTOM mYAlign aligns it to the bottom.
        if (viewGroupWidth != ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (mXAlign == HPosition.LEFT) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            } else if (mXAlign == HPosition.RIGHT) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            } else {
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            }
        }
        if (viewGroupHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (mYAlign == VPosition.TOP) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            } else if (mYAlign == VPosition.CENTER) {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            }
        }
        setLayoutParams(layoutParams);
    }

    @Override
    protected void openClickUrl(String url) {
        try {
            if (url.startsWith("http") || url.startsWith("https") || url.startsWith("market")) {
                if (url.startsWith("market")) {
                    int appNamePos = url.indexOf("=");
                    String appName = url.substring(appNamePos + 1);
                    url = "https://play.google.com/store/apps/details?id=" + appName;
                }
                Intent intent = new Intent(context, AdActivity.class);
                intent.putExtra(AdActivity.URL, url);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            ITLog.e(layerId + " Click exception.", e);
        }
    }

    /**
     * Tapping the cross empties the page's html element through JavaScript instead of removing the
     * view.
     */
    private View.OnClickListener crossClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            loadUrl("javascript:document.getElementsByTagName('html')[0].innerHTML = '';");
            cross.setVisibility(INVISIBLE);
        }
    };

    /**
     * Mode 3 or 2 gives a wide cross, height*size/100 by height/3*size/100, and any other mode
     * gives a square of height/3*size/100. Example: height 100 and size 60 give mode 2 a cross of
     * 60 x 19 (100/3 = 33, then 33*60/100 = 19) and mode 1 a cross of 19 x 19. Mode and size are
     * stored before loading, so a failed load is not retried for the same values.
     */
    private void setCrossImageMode(int mode, int size) {
        try {
            if (mode != mCrossMode || size != mCrossSize) {
                int crossWidth = 0, crossHeight = 0;
                mCrossMode = mode;
                mCrossSize = size;

                Drawable crossDrawable = null;
                // A failed image load falls through to the next cross image
                switch (mode) {
                    case 3:
                        try {
                            // Each case recomputes its sizes, so a case that is reached by falling
                            // through uses that case's own shape.
                            crossWidth = height * size / 100;
                            crossHeight = height / 3 * size / 100;
                            InputStream is = context.getAssets().open("cross_3.png");
                            crossDrawable = Drawable.createFromStream(is, null);
                            is.close();
                            break;
                        } catch (Exception e) {
                            ITLog.e("Exception occurred while set cross mode " + mode, e);
                        }
                    case 2:
                        try {
                            crossWidth = height * size / 100;
                            crossHeight = height / 3 * size / 100;
                            InputStream is = context.getAssets().open("cross_2.png");
                            crossDrawable = Drawable.createFromStream(is, null);
                            is.close();
                            break;
                        } catch (Exception e) {
                            ITLog.e("Exception occurred while set cross mode " + mode, e);
                        }
                    default:
                        try {
                            crossWidth = height / 3 * size / 100;
                            crossHeight = height / 3 * size / 100;
                            InputStream is = context.getAssets().open("cross_1.png");
                            crossDrawable = Drawable.createFromStream(is, null);
                            is.close();
                        } catch (Exception e) {
                            ITLog.e("Exception occurred while set cross mode " + mode, e);
                        }
                }

                // If every image load fails, the cross still gets these params but a null
                // drawable.
                RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(crossWidth, crossHeight);
                rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                cross.setImageDrawable(crossDrawable);
                cross.setLayoutParams(rParams);
            }
        } catch (Exception e) {
            ITLog.e("Exception occurred while set cross mode and size.", e);
        }
    }

    /**
     * The wrapper RelativeLayout fills the host, so this view can be aligned anywhere within it.
     */
    private void draw(ViewGroup bannerPlace) {
        RelativeLayout layout = new RelativeLayout(context);
        ViewGroup.LayoutParams vParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bannerPlace.addView(layout, vParams);

        layout.addView(this);
    }

    public static enum VPosition {
        TOP,
        CENTER,
        BOTTOM;
    }

    public static enum HPosition {
        LEFT,
        CENTER,
        RIGHT;
    }

    /**
     * A page navigation within ALLOW_CLICK_INTERVAL_TIME of clickTime is treated as a user click.
     * It records a NATIVE click, reports it, opens the URL through openClickUrl and returns true
     * so the WebView does not load it. Math.abs lets the gap count in either direction. Any other
     * navigation goes to the base client.
     */
    private class ITAdWebViewClient extends ITWebViewClient {
        private ITAdWebViewClient(ITAdBase adBase) {
            super(adBase);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;
            if (Math.abs(System.currentTimeMillis() - clickTime) < ALLOW_CLICK_INTERVAL_TIME) {
                clickType = ITAdBannersStatListener.ClickType.NATIVE;
                onAdClicked();
                openClickUrl(url);
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }
    }
}

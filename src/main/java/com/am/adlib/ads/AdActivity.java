/*
 * Shows the page from the "url" intent extra in a fullscreen, untitled WebView with a close image
 * in the top-right corner. The close image stays hidden until a page finishes loading. Links
 * starting with "market" go to a view intent and the activity finishes. Other links load in the
 * same WebView.
 */
package com.am.adlib.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.am.adlib.ITLog;

import java.io.InputStream;

public class AdActivity extends Activity {
	public static final String URL = "url";
	private ImageView cross;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent intent = getIntent();
		String url = intent.getStringExtra(URL);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		WebView webView = new WebView(this);
		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDisplayZoomControls(true);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setSupportZoom(true);
        webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("market")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						finish();
					} catch (ActivityNotFoundException ae) {
						ITLog.e("Can't launch Intent.", ae);
						try {
							int appNamePos = url.indexOf("=");
							String appName = url.substring(appNamePos + 1);
							view.loadUrl("https://play.google.com/store/apps/details?id=" + appName);
						} catch (Exception e) {
							ITLog.e(" Can't launch Google Play link in default browser.", e); 
						}
					} catch (Exception e) {
						ITLog.e("exception.", e); 
					}
				} else {
					view.loadUrl(url);
				}
				
				// Returning true stops the WebView's own load, which is why non-market links are
				// loaded by hand above.
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// cross is set at 474, before loadUrl at 498, so it is non-null here. It is shown
				// again after each page load.
				cross.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}
		});
        
        int displayWidth;
        int displayHeight;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        
		// Close button side is a tenth of the shorter screen side.
		int crossDim;
		// Example: a 720x1280 screen gives 720 / 10 = 72 px per side.
		if (displayWidth <= displayHeight) {
        	crossDim = displayWidth / 10;
        } else {
        	crossDim = displayHeight / 10;
        }
		cross = new ImageView(this);
		cross.setVisibility(View.INVISIBLE);
		cross.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(crossDim, crossDim);
        crossParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        crossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		try {
			// If the asset is missing, the error is logged and the close view has no image, though
			// it still takes clicks.
			InputStream ims = getAssets().open("cross_1.png");
			Drawable d = Drawable.createFromStream(ims, null);
			ims.close();
			cross.setImageDrawable(d);
		} catch (Exception e) {  ITLog.e("Exception", e); }
		
		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.addView(webView, params);
		// Added after the WebView so it is drawn on top of the page.
		mainLayout.addView(cross, crossParams);
		
		setContentView(mainLayout);
		webView.loadUrl(url);
	}
	
	/**
	 * Not calling super means the back key does not close the ad.
	 */
	@Override
	public void onBackPressed() {
	}
}

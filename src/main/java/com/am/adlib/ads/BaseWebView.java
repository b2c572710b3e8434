package com.am.adlib.ads;

import android.content.Context;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.am.adlib.ITLog;

import java.util.Map;

public class BaseWebView extends WebView {
	protected Context context;
	public Handler handler;
	private CookieManager cookieManager;
	
	public BaseWebView(Context context) {
		super(context);
		
		// Init
		this.context = context;
		// The Handler is bound to the thread that constructs the view, so every posted load and
		// callback runs there.
		this.handler = new Handler();
		
		// Disable cookie
		try {
			cookieManager = CookieManager.getInstance();
			// Cookies are refused for every WebView in the process, because CookieManager is a
			// process-wide singleton.
			cookieManager.setAcceptCookie(false);
		} catch (Exception e) {
			ITLog.e("Exception occurred while disable cookie.", e);
		}
		
		// Set settings
		WebSettings settings = getSettings();
		settings.setAppCacheEnabled(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setAllowFileAccess(false);  
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
	}
	
	/**
	 * Loads the content at the specified URL. This method posts to the handler and clears the WebView <br />
	 * before calling the actual super.loadUrl method.
	 * @param url
	 */
	@Override
	public void loadUrl(final String url) {
		// Loading is posted rather than run directly, so a call from a background thread still
		// reaches the WebView on its own thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadUrlHelper(url);
			}
		});
	}
	
	private void loadUrlHelper(final String url) {
		// Every load first wipes the cache, the history and the cookies, so each ad starts without
		// earlier state.
		clear();
		ITLog.i("LOAD URL: " + url);
		super.loadUrl(url);
	}
	
	/**
	 * Loads the content at the specified URL. This method posts to the handler and clears the WebView <br />
	 * before calling the actual super.loadUrl method.
	 * @param url
	 */
	@Override
	public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadUrlHelper(url, additionalHttpHeaders);
			}
		});
	}
	
	private void loadUrlHelper(final String url, final Map<String, String> additionalHttpHeaders) {
		clear();
		ITLog.i("LOAD URL: " + url);
		super.loadUrl(url, additionalHttpHeaders);
	}
	
	/**
	 * Loads the given data into this WebView. This method posts to the handler and clears the WebView <br />
	 * before calling the actual super.loadData method.
	 * @param data
	 */
	public void loadData(final String data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadDataHelper(data);
			}
		});
	}
	
	private void loadDataHelper(final String data) {
		clear();
		ITLog.i("LOAD DATA");
		// The data is always treated as UTF-8 HTML.
		super.loadData(data, "text/html", "UTF-8");
	}
	
	/**
	 * Loads the given data into this WebView using a 'MIME' type of "text/html". This method posts to the handler <br />
	 * and clears the WebView before calling the actual super.loadDataWithBaseURL method.
	 * @param baseUrl
	 * @param data
	 */
	public void loadDataWithBaseUrl(final String baseUrl, final String data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadDataWithBaseUrlHelper(baseUrl, data);
			}
		});
	}
	
	private void loadDataWithBaseUrlHelper(final String baseUrl, final String data) {
		clear();
		ITLog.i("LOAD DATA WITH BASE URL: " + baseUrl);
		// A null history URL is passed.
		super.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
	}
	
	/** Clears the resource cache, the history and the cookies */
	private void clear() {
		try {
			clearCache(true);
			clearHistory();
			// CookieSyncManager.createInstance must run before the cookie manager is used on older
			// platform versions. All cookies are removed process-wide here, not just those of this
			// view.
			CookieSyncManager.createInstance(context);
			cookieManager.removeAllCookie();
		} catch (Exception e) {
			ITLog.e("Exception occurred while clear WebView.", e);
		}
	}
}

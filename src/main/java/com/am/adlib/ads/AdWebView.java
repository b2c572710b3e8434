/*
 * A WebView base for ad banners that passes ad lifecycle events on to registered listeners through
 * the handler, swallows scroll and double-tap gestures, and judges whether an ad really rendered
 * by sampling its drawn pixels. checkImpression starts a one-second timer whose checks run through
 * the handler and call isBannerDisplayed. That method sorts sampled pixels into 64 colour buckets
 * with checkColor and reports a display once isBroken sees two buckets hit; the result arrives as
 * onAdDisplayed or onAdNotDisplayed. bannerShowDelay fires onBannerShowDelayFinished once after a
 * delay. stop() cancels both timers, and start() calls it before show(). getFinalUrl follows
 * redirect chains by hand.
 */
package com.am.adlib.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;

import com.am.adlib.ITLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AdWebView extends BaseWebView implements GestureDetector.OnDoubleTapListener, Ad, AdListener {
	/**
	 * Number of failed colour checks after which an impression run ends with onAdNotDisplayed.
	 */
	public static final int ALLOWED_CHECK_IMPRESSION_COUNT = 3;
	public static final long IMPRESSION_CHECK_INTERVAL_IN_MILLISECONDS = 1000;
	/**
	 * Upper bound on the redirect hops getFinalUrl follows.
	 */
	public static final int MAX_REDIRECT_COUNT = 20;

	private GestureDetector mGestureDetector;
	/**
	 * Set by bannerShowDelay; null before the first delay and after stopBannerShowDelay.
	 */
	private Timer bannerShowingTimer;
	private TimerTask bannerShowingTimerTask;
	/**
	 * Set together by checkImpression and cleared together by stopCheckImpressionTimer; both being
	 * non-null means a run was started and not yet stopped, which blocks a second run.
	 */
	private Timer checkImpressionTimer;
	private TimerTask checkImpressionTimerTask;
	/**
	 * Checks done in the current impression run; reset to 0 whenever a run starts.
	 */
	private int mCheckImpCount;
	/**
	 * Wall-clock milliseconds of the latest touch event of any kind, including moves and lifts,
	 * not only taps.
	 */
	public long clickTime = 0;

	@SuppressLint("SetJavaScriptEnabled")
	public AdWebView(Context context, boolean testMode) {
		super(context);
		this.testMode = testMode;
		setScrollContainer(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollbarOverlay(false);
		setVerticalScrollbarOverlay(false);
		setBackgroundColor(Color.TRANSPARENT);
		// The detector's own listener consumes scrolls and double taps, so the ad content is never
		// scrolled or zoomed by gesture.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
		});
		mGestureDetector.setOnDoubleTapListener(this);
		// In test mode a JavaScript bridge is registered under JSInterfaceName, so onAdLoaded can
		// dump the page's HTML to the log, and console messages are logged with their line number.
		if (testMode) {
			addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void htmlout(String html) {
					ITLog.i(String.format("\n\nHTML:\n\n%s\n\n", html));
				}
			}, JSInterfaceName);
			setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					ITLog.d("[CONSOLE] line: " + cm.lineNumber() + ", message: \n" + cm.message());
					return true;
				}
			});
		}
	}

	public AdWebView(Context context) {
		this(context, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		clickTime = System.currentTimeMillis();
		// Scroll and double-tap gestures end in the detector; a single tap still reaches the WebView.
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Returns false so a confirmed single tap is not marked as handled here.
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	public int width;
	public int height;
	/**
	 * The test-mode bridge is registered under this name, and the script injected by onAdLoaded
	 * calls it as window.<name>.
	 */
	protected String JSInterfaceName = "ITjsInterface";
	/**
	 * Listeners are kept in the order added; duplicates are not removed, so one listener added
	 * twice is notified twice.
	 */
	protected List<AdListener> listeners = new ArrayList<AdListener>();
	protected boolean testMode;

	// Abstract methods
	protected abstract void setProportions();

	protected abstract void onBannerShowDelayFinished();

	// Public methods
	public void start() {
		// stop() first cancels any pending show delay and impression check, so show() begins with
		// no timers left from an earlier run.
		stop();
		show();
	}

	public void stop() {
		stopBannerShowDelay();
		stopCheckImpressionTimer();
	}

	public void addAdListener(AdListener adListener) {
		this.listeners.add(adListener);
	}

	@Override
	public void onAdRequested() {
		// Every notification is posted to handler, so listeners run on the thread that built
		// BaseWebView's Handler and after the current call returns, even when the event comes from
		// a timer thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AdListener adListener : AdWebView.this.listeners) {
					adListener.onAdRequested();
				}
			}
		});
	}

	@Override
	public void onAdRequestError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AdListener adListener : AdWebView.this.listeners) {
					adListener.onAdRequestError();
				}
			}
		});
	}

	@Override
	public void onAdLoaded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AdListener adListener : AdWebView.this.listeners) {
					adListener.onAdLoaded();
				}
				if (AdWebView.this.testMode) {
					// This goes through BaseWebView.loadUrl, which posts once more and clears
					// cache, history and cookies before the script runs.
					AdWebView.this.loadUrl(String.format("javascript:window.%s.htmlout(document.getElementsByTagName('html')[0].outerHTML);",
							AdWebView.this.JSInterfaceName));
				}
			}
		});
	}

	@Override
	public void onAdDisplayed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AdListener adListener : AdWebView.this.listeners) {
					adListener.onAdDisplayed();
				}
			}
		});
	}

	@Override
	public void onAdNotDisplayed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AdListener adListener : AdWebView.this.listeners) {
					adListener.onAdNotDisplayed();
				}
			}
		});
	}

	@Override
	public void onAdClicked() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AdListener adListener : AdWebView.this.listeners) {
					adListener.onAdClicked();
				}
			}
		});
	}

	// Protected methods
	protected String getFinalUrl(String url) {
		// Example: for a chain A answering 302 to B, and B answering 200, the result is B. The
		// requests are blocking network I/O on the calling thread.
		return getFinalUrl(url, MAX_REDIRECT_COUNT);
	}

	private String getFinalUrl(String url, int redirectsLeft) {
		String finalUrl = url;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Automatic following is turned off so the 3xx status and its Location header reach
			// this code.
			con.setInstanceFollowRedirects(false);
			con.connect();
			int responseCode = con.getResponseCode();
			String locationUrl = con.getHeaderField("Location");
			con.disconnect();
			// Any 3xx status is followed by recursion on the Location header, up to
			// MAX_REDIRECT_COUNT hops. If the request fails, the last URL reached is returned.
			if (responseCode / 100 == 3 && redirectsLeft > 0) {
				ITLog.d("Redirected url: " + locationUrl);
				finalUrl = getFinalUrl(locationUrl, redirectsLeft - 1);
			}
		} catch (Exception e) {
			ITLog.w("Exception occurred while getting final url.", e);
		}
		return finalUrl;
	}

	protected void checkImpression(final boolean visible) {
		// A run starts only when none is active, so calls made during a run are ignored and the
		// first visible flag stays in use.
		if(checkImpressionTimer == null && checkImpressionTimerTask == null) {
			mCheckImpCount = 0;
			checkImpressionTimer = new Timer();
			checkImpressionTimerTask = new TimerTask() {
				@Override
				public void run() {
					// Kept so the posted Runnable can tell whether this task is still the current
					// one.
					final TimerTask task = this;
					// Each check is posted to the UI thread, which draws the view and owns the timer
					// fields; a check posted before its task ended or was stopped does nothing.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (checkImpressionTimerTask != task) {
								return;
							}
							try {
								// Runs every second. After three checks with no second colour, the
								// ad is reported as not displayed, so the decision takes at most
								// about three seconds.
								mCheckImpCount++;
								boolean impressed = isBannerDisplayed(visible);
								if (impressed) {
									// The task and its timer end and the fields are cleared, so that
									// a later checkImpression() call can start a new check.
									stopCheckImpressionTimer();
									onAdDisplayed();
								} else {
									if (mCheckImpCount >= AdWebView.ALLOWED_CHECK_IMPRESSION_COUNT){
										stopCheckImpressionTimer();
										onAdNotDisplayed();
									}
								}
							} catch (Exception e) {
								ITLog.e("Exception occurred while checking impression.", e);
								// cancel() resolves to the enclosing TimerTask, so this task stops
								// firing before show() is called again.
								cancel(); show();
							}
						}
					});
				}
			};
			// The first check comes one second after the call, then one every second at a fixed
			// rate.
			checkImpressionTimer.scheduleAtFixedRate(checkImpressionTimerTask, IMPRESSION_CHECK_INTERVAL_IN_MILLISECONDS, IMPRESSION_CHECK_INTERVAL_IN_MILLISECONDS);
		}
	}

	protected void stopCheckImpressionTimer() {
		// The task is cancelled before the timer, and once checkImpressionTimerTask is null,
		// checks that were already posted return at their identity test.
		if (checkImpressionTimer != null && checkImpressionTimerTask != null) {
			checkImpressionTimerTask.cancel();
			checkImpressionTimerTask = null;
			checkImpressionTimer.cancel();
			checkImpressionTimer = null;
		}
	}

	protected void bannerShowDelay(int delayInMilliseconds) {
		// A zero or negative delay falls back to 5000 ms, so bannerShowDelay(0) fires after five
		// seconds.
		delayInMilliseconds = delayInMilliseconds > 0 ? delayInMilliseconds : 5000;
		ITLog.d("START SHOW DELAY. TIME = " + delayInMilliseconds);
		bannerShowingTimer = new Timer();
		bannerShowingTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, not the handler thread, so view work done by an
				// implementation is off the UI thread unless it posts it.
				onBannerShowDelayFinished();
			}
		};
		bannerShowingTimer.schedule(bannerShowingTimerTask, delayInMilliseconds);
	}

	protected void stopBannerShowDelay() {
		if (bannerShowingTimer != null && bannerShowingTimerTask != null) {
			bannerShowingTimerTask.cancel();
			bannerShowingTimerTask = null;
			bannerShowingTimer.cancel();
			bannerShowingTimer = null;
		}
	}

	/**
	 * Make a screenshot from the current banner's webview and checks it.<br>
	 * Samples pixels from the screenshot and looks for more than one color.
	 * @return true - if more than one color was found. false - otherwise.
	 */
	@SuppressWarnings("ConstantConditions")
	private boolean isBannerDisplayed(final boolean visible) {
		// Stays false when any exception occurs, e.g. when getDrawingCache returns null, so that
		// check counts as not displayed.
		boolean result = false;
		try {
			setDrawingCacheEnabled(true);
			// A view that is not on screen has not been laid out, so it is measured unconstrained
			// and laid out at its LayoutParams size before the cache is built.
			if (!visible) {
				measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); 
				layout(0, 0, getLayoutParams().width, getLayoutParams().height); 
				buildDrawingCache();
			} 
			Bitmap screenshot = getDrawingCache();
			boolean broken = false;
			final int width = screenshot.getWidth();
			final int height = screenshot.getHeight();
			final int[] allpixels = new int[width * height];
			// One counter per colour bucket; checkColor increments them and isBroken reads them.
			final int[] cols = new int[64];
			screenshot.getPixels(allpixels, 0, width, 0, 0, width, height);

			// first pass: pixels at multiples of half the height
			for (int i = 0; i < width && !broken; i++) {
				int pixel = allpixels[i *(height/2)];
				if (isBroken(cols)) {
					broken = true;
					break;
				}
				checkColor(pixel, cols);
			}

			// second pass: pixels at multiples of half the width
			for(int i = 0; i < height && !broken; i++){
				// For a 320x50 banner width/2 is 160, so this pass reads indices 0, 160 and so on
				// up to 7840.
				int pixel = allpixels[(width/2)*i]; 
				if (isBroken(cols)) {
					broken = true;
					break;
				}
				checkColor(pixel, cols);
			}

			// third pass: stepped samples, ascending
			if (!broken) {
				int x,y, dep;
				if (width < height) { 
					x = width; 
					y = height; 
				} else { 
					x = height; 
					y = width; 
				} 
				// m is the long side divided by the short side, at least 1. Example, 320x50: x =
				// 50, y = 320, m = 6. For i = 0, dep runs 2 to 6, and for i = 1 it runs 8 to 12,
				// reading i*dep each time, so each i gives five samples. With equal sides m is 1,
				// every dep % 1 is 0 and this pass reads nothing.
				int m = y/x; 
				dep = 0; 
				for(int i = 0; i < x && !broken; i++){ 
					dep++; 
					while(dep%m != 0){ 
						dep++;	
						int pixel = allpixels[i * dep]; 
						if (isBroken(cols)) {
							broken = true;
							break;
						}
						checkColor(pixel, cols);
					} 
				} 
			}  

			// fourth pass: stepped samples, descending
			if (!broken) {
				int x,y, dep;
				if (width < height) { 
					x = width; 
					y = height; 
				} else { 
					x = height; 
					y = width; 
				} 
				int m = y/x; 
				dep = 0; 
				// Same stepping as the ascending pass, but dep keeps counting up while i goes from
				// x - 1 down to 0. For 320x50 the first samples are 49*2 through 49*6.
				for(int i = x - 1; i >= 0 && !broken; i--){ 
					dep++; 
					while(dep % m != 0){ 
						dep++; 
						int pixel = allpixels[i * dep]; 
						if (isBroken(cols)) {
							broken = true;
							break;
						}
						checkColor(pixel, cols);
					} 
				} 
			}
			// broken means at least two buckets were hit, that is, the view shows at least two
			// colours.
			result = broken;
		} catch (Exception e) {
			ITLog.w("Exception occurred while checking impression.", e);
		}
		// The cache is destroyed only when it was built here for a view that is not visible.
		if (!visible) {
			destroyDrawingCache();
		}
		setDrawingCacheEnabled(false);
		return result;
	}

	private boolean isBroken(int[] cols) {
		// Example: a plain white banner fills only cols[63] and gives false; one opaque black
		// pixel more fills cols[0] and gives true.
		int numberOfColours = 0;
		for (final int col : cols) {
			if (col > 0) {
				numberOfColours += 1;
			}
		}
		return numberOfColours > 1;
	}

	private void checkColor(int pixel, int[] cols) {
		int alpha =  Color.alpha(pixel);
		if(alpha == 0){return;} // skip if pixel is transparent
		int red = Color.red(pixel);
		int blue = Color.blue(pixel);
		int green = Color.green(pixel);

		// Each channel falls into one of four bands of 64 values, and the bucket index is 16 times
		// the red band plus 4 times the green band plus the blue band. Example: red 200, green
		// 100, blue 30 gives bands 3, 1 and 0, so cols[52] is incremented. Any alpha other than 0
		// counts as opaque here.
		if(red < 64){
			if(green < 64){
				if(blue < 64){
					cols[0] += 1;
				}
				else if(blue < 128){
					cols[1] += 1;
				}
				else if(blue < 192){
					cols[2] += 1;
				}
				else{
					cols[3] += 1;
				}
			}else if(green < 128){
				if(blue < 64){
					cols[4] += 1;
				}
				else if(blue < 128){
					cols[5] += 1;
				}
				else if(blue < 192){
					cols[6] += 1;
				}
				else{
					cols[7] += 1;
				}
			}else if(green < 192){
				if(blue < 64){
					cols[8] += 1;
				}
				else if(blue < 128){
					cols[9] += 1;
				}
				else if(blue < 192){
					cols[10] += 1;
				}
				else{
					cols[11] += 1;
				}
			}else{
				if(blue < 64){
					cols[12] += 1;
				}
				else if(blue < 128){
					cols[13] += 1;
				}
				else if(blue < 192){
					cols[14] += 1;
				}
				else{
					cols[15] += 1;
				}	
			}
		}
		else if(red < 128){
			if(green < 64){
				if(blue < 64){
					cols[16] += 1;
				}
				else if(blue < 128){
					cols[17] += 1;
				}
				else if(blue < 192){
					cols[18] += 1;
				}
				else{
					cols[19] += 1;
				}
			}else if(green < 128){
				if(blue < 64){
					cols[20] += 1;
				}
				else if(blue < 128){
					cols[21] += 1;
				}
				else if(blue < 192){
					cols[22] += 1;
				}
				else{
					cols[23] += 1;
				}
			}else if(green < 192){
				if(blue < 64){
					cols[24] += 1;
				}
				else if(blue < 128){
					cols[25] += 1;
				}
				else if(blue < 192){
					cols[26] += 1;
				}
				else{
					cols[27] += 1;
				}
			}else{
				if(blue < 64){
					cols[28] += 1;
				}
				else if(blue < 128){
					cols[29] += 1;
				}
				else if(blue < 192){
					cols[30] += 1;
				}
				else{
					cols[31] += 1;
				}	
			}
		}
		else if(red < 192){
			if(green < 64){
				if(blue < 64){
					cols[32] += 1;
				}
				else if(blue < 128){
					cols[33] += 1;
				}
				else if(blue < 192){
					cols[34] += 1;
				}
				else{
					cols[35] += 1;
				}
			}else if(green < 128){
				if(blue < 64){
					cols[36] += 1;
				}
				else if(blue < 128){
					cols[37] += 1;
				}
				else if(blue < 192){
					cols[38] += 1;
				}
				else{
					cols[39] += 1;
				}
			}else if(green < 192){
				if(blue < 64){
					cols[40] += 1;
				}
				else if(blue < 128){
					cols[41] += 1;
				}
				else if(blue < 192){
					cols[42] += 1;
				}
				else{
					cols[43] += 1;
				}
			}else{
				if(blue < 64){
					cols[44] += 1;
				}
				else if(blue < 128){
					cols[45] += 1;
				}
				else if(blue < 192){
					cols[46] += 1;
				}
				else{
					cols[47] += 1;
				}	
			}
		}
		else{
			if(green < 64){
				if(blue < 64){
					cols[48] += 1;
				}
				else if(blue < 128){
					cols[49] += 1;
				}
				else if(blue < 192){
					cols[50] += 1;
				}
				else{
					cols[51] += 1;
				}
			}else if(green < 128){
				if(blue < 64){
					cols[52] += 1;
				}
				else if(blue < 128){
					cols[53] += 1;
				}
				else if(blue < 192){
					cols[54] += 1;
				}
				else{
					cols[55] += 1;
				}
			}else if(green < 192){
				if(blue < 64){
					cols[56] += 1;
				}
				else if(blue < 128){
					cols[57] += 1;
				}
				else if(blue < 192){
					cols[58] += 1;
				}
				else{
					cols[59] += 1;
				}
			}else{
				if(blue < 64){
					cols[60] += 1;
				}
				else if(blue < 128){
					cols[61] += 1;
				}
				else if(blue < 192){
					cols[62] += 1;
				}
				else{
					cols[63] += 1;
				}	
			}
		}
	}
}

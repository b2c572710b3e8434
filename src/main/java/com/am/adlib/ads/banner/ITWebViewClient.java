/*
 * Drives a banner's ITAdBase state from WebView events. Each page start arms a single loading
 * timeout; a finish in LoadData or LoadUrl cancels it and reports the ad loaded, while an error
 * cancels it, reports the error, marks the banner Loaded and shows it. If the timeout fires first,
 * the banner's handler marks it Loaded, stops loading and reports it not displayed. Link loads are
 * allowed while loading a data URL or URL, turned into click handling while Clicking, and blocked
 * otherwise.
 */
package com.am.adlib.ads.banner;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.am.adlib.ITLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The <code>ITWebViewClient</code> class is a scaffolding for handling banner <code>WebView</code> events.
 *
 */
public class ITWebViewClient extends WebViewClient 
{	
	public static final int REGULAR_LOADING_DELAY = 5000;
	public static final int BACKFILL_LOADING_DELAY = 3000;
	public static final int ALLOW_CLICK_INTERVAL_TIME = 10000;
	
	private ITAdBase mITBaseBanner;
	private Timer mLoadingTimer;	
	
	public ITWebViewClient(ITAdBase baseBanner)
	{
		mITBaseBanner = baseBanner;
	}
	
    @Override  
    public void onPageStarted(WebView view, String url, Bitmap favicon) 
    {
		ITLog.d(mITBaseBanner.layerId + " Page started. State: " + mITBaseBanner.state + ", URL: " + url);
		
		int refreshRateInMilliseconds = mITBaseBanner.currentBanner.getRefreshRate() * 1000;
		int delay;

        // Non-regular banners get 3000 ms; regular ones get a third of their refresh rate with a
        // 5000 ms floor, so a 30 s rate gives 10000 ms and a 9 s rate gives 5000 ms.
        if(mITBaseBanner.currentBanner.getBannerType() != ITAdBanner.BannerType.Regular)
        {
            delay = BACKFILL_LOADING_DELAY;
        }
        else
        {
            int timerDelay = refreshRateInMilliseconds / 3;
            if (timerDelay > REGULAR_LOADING_DELAY)
                delay = timerDelay;
            else
                delay = REGULAR_LOADING_DELAY;
        }
		
		// Does nothing if a timeout is already pending, so redirects do not extend it.
		startLoadingTimer(delay);
		
		super.onPageStarted(view, url, favicon);
	}
    
    @Override 
    public void onPageFinished(WebView view, String url) 
    { 
    	ITLog.d(mITBaseBanner.layerId + " Page finished. State: " + mITBaseBanner.state + ", URL: " + url);
    	// Finishes in other states leave the timeout running.
    	switch (mITBaseBanner.state)
    	{
    		case LoadData:
    		case LoadUrl:
    			stopLoadingTimer();				
    			mITBaseBanner.onAdLoaded();
    			break;
    		default:
    			break;
    	}

    	super.onPageFinished(view, url); 
	} 

    @Override 
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
    	ITLog.e(mITBaseBanner.layerId + " Error received. Description: " + description + ", Failing URL: " + failingUrl);
    	// The failed load ends here, so its timeout must not fire on the banner shown next.
    	stopLoadingTimer();
    	super.onReceivedError(view, errorCode, description, failingUrl);
    	mITBaseBanner.onAdRequestError();
    	mITBaseBanner.state = ITAdState.Loaded;       	
    	mITBaseBanner.show();
    }     
    
    @Override 
    public boolean shouldOverrideUrlLoading(WebView view, final String url) 
    {
    	boolean result = true;
    	
    	ITLog.d(mITBaseBanner.layerId + " Url loading. State: " + mITBaseBanner.state + ", URL: " + url);
    	
    	switch (mITBaseBanner.state) 
		{
			case LoadDataUrl:
			case LoadUrl:
				// A load begun from a data URL moves to LoadUrl so that its later finish counts as
				// loaded.
				mITBaseBanner.state = ITAdState.LoadUrl;
				result = super.shouldOverrideUrlLoading(view, url);
				break;
			case Clicking:
				// True is returned so the WebView itself does not navigate; openClickUrl handles
				// the target.
				mITBaseBanner.onAdClicked();
				mITBaseBanner.openClickUrl(url);
				break;
			default:
				// Any other state blocks the navigation.
				result = true;
			break;
		}
        
        return result;
    }   

    /**
     * Synchronized because it and stopLoadingTimer are called from both the WebView callbacks and
     * the timer thread.
     */
    private synchronized void startLoadingTimer(int delayInMilliseconds)
    {
    	if (mLoadingTimer == null)
    	{  		
    		ITLog.d("Start timer");
    		mLoadingTimer = new Timer();
    		mLoadingTimer.schedule(new TimerTask() 
    		{
				public void run() 
				{
					// Stopped and cleared on the timer thread, which then ends; the timeout work is
					// posted to the banner's handler so it runs on that handler's thread.
					stopLoadingTimer();
					mITBaseBanner.handler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							ITLog.d("Timer out");
							mITBaseBanner.state = ITAdState.Loaded;	
			    			mITBaseBanner.stopLoading();
			    			mITBaseBanner.onAdNotDisplayed();
						}
					});
				}
			}, delayInMilliseconds);
    	}
    }
    
    private synchronized void stopLoadingTimer()
    {
    	if(mLoadingTimer != null)
    	{
    		ITLog.d("Stop timer");
    		mLoadingTimer.cancel();
    		mLoadingTimer = null;
    	}
    }
}

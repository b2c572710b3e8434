/*
 * Callbacks for an ad's request, loading, display outcome and clicks.
 */
package com.am.adlib.ads;

public interface AdListener {
	
	public void onAdRequestError();

	public void onAdRequested();

	public void onAdLoaded();
	
	public void onAdDisplayed();
	
	public void onAdNotDisplayed();
	
	public void onAdClicked();

}

/*
 * Contract for an ad that can put itself on screen.
 */
package com.am.adlib.ads;

public interface Ad {

	public void show();	
}

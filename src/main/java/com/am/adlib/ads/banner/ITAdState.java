package com.am.adlib.ads.banner;

/**
 * The <code>ITAdState</code> enum is used for recognizing advertisement state.
 *
 */
public enum ITAdState 
{
	LoadData,
	LoadDataUrl,
	LoadUrl,
	Loaded,
	Clicking
}

/*
 * Callback a geo lookup uses to signal that location data is ready.
 */
package com.am.adlib;

public interface GeoListener
{
   void onGetGeo();
}

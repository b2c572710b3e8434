/*
 * Holds the server endpoints and SDK version. Both hosts come from JVM system properties with
 * default values. All URLs are built from them when the class first loads, so a property set later
 * has no effect.
 */
package com.am.adlib;

public class ITGeneral
{
   // Banners and System host
   private static final String BANNERS_HOST = System.getProperty("adlib.banners_host", "http://banners.example");

   // Statistics host
   private static final String STAT_HOST = System.getProperty("adlib.stat_host", "http://stats.example");

   // Current SDK version
   public static final String SDK_VERSION = "3.2.3";

   // Requests url
   public static final String SYSTEM_URL = BANNERS_HOST + "/params.php";
   public static final String BANNERS_URL = BANNERS_HOST + "/handler/3/1/get";

   // Statistics URL
   public static final String STAT_USAGE_URL = STAT_HOST + "/usage";
   public static final String STAT_BANNERS_REQUEST_URL = STAT_HOST + "/req";
   public static final String STAT_BANNERS_IMP_URL = STAT_HOST + "/imp";
   public static final String STAT_BANNERS_CLICK_URL = STAT_HOST + "/click";

}

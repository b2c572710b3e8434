package com.am.adlib.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.am.adlib.ITLog;

public class AppInfo {

  private String mAppName;
  private String mAppPackage;
  private boolean mTouchSupport;
  
  /**
   * Any failure leaves the later fields unset. The string getters then return "" and touch support
   * stays false.
   */
  public AppInfo(Context context) {
    
    try {
      PackageManager pm = context.getPackageManager();
      mAppPackage = context.getPackageName();
      ApplicationInfo ai = pm.getApplicationInfo(mAppPackage, 0);
      mTouchSupport = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
      mAppName = (String) pm.getApplicationLabel(ai);
    } catch (Exception e) {
      ITLog.e("Exception occurred while get App Info.", e);
    }
    
  }
  
  public String getAppName() {
    return mAppName != null ? mAppName : "";
  }
  
  public String getAppPackage() {
    return mAppPackage != null ? mAppPackage : "";
  }
  
  public boolean isTouchSupport() {
    return mTouchSupport;
  }
  
  /**
   * Sums the bytes received and sent by this app's UID, and returns 0 if the lookup throws. A
   * device without per-UID stats reports -1 for each call.
   */
  public static long getTraff(Context context) {
    
    long traff = 0;
    try {
      long nmbOfReceivedTraff = TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
      long nmbOfTransmittedTraff = TrafficStats.getUidTxBytes(context.getApplicationInfo().uid);
      traff = nmbOfReceivedTraff + nmbOfTransmittedTraff; 
    } catch (Exception e) {
      ITLog.e("Exception occurred while getting traff.", e);
    }
    return traff;
  }

}

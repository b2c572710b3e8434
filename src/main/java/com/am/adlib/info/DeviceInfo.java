package com.am.adlib.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.am.adlib.Connectivity;
import com.am.adlib.ITLog;
import com.am.adlib.ITStorage;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DeviceInfo {
  
  private Context mContext;

  private DisplayMetrics mMetrics;
  private TimeZone mTimeZone;
  private String mNetworkOperator;
  private String mCarrierName;
  private int mLac;
  private int mCellId;

  /**
   * All lookups share one try, so one failure skips every step after it. The getters then fall
   * back to 0 or "".
   */
  public DeviceInfo(Context context) {
    try {
      TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      mContext = context;
      mNetworkOperator = tel.getNetworkOperator();
      mCarrierName = tel.getNetworkOperatorName();
      mTimeZone = TimeZone.getDefault();
      // The cast is valid only for GSM phones. Otherwise the LAC and cell ID stay 0, as they also
      // do when no cell location is available.
      if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
        GsmCellLocation cellLocation = (GsmCellLocation) tel.getCellLocation();
        if (cellLocation != null) {
          mLac = cellLocation.getLac();
          mCellId = cellLocation.getCid();
        }
      }
      mMetrics = new DisplayMetrics();
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      display.getMetrics(mMetrics);
    } catch (Exception e) {
      ITLog.e("Exception occurred while construct DeviceInfo.", e);
    }
  }

  public int getScreenWidth() {
    return mMetrics != null ? mMetrics.widthPixels : 0;
  }

  public int getScreenHeight() {
    return mMetrics != null ? mMetrics.heightPixels : 0;
  }

  public int getLac() {
    return mLac;
  }

  public int getCellId() {
    return mCellId;
  }
  
  public String getCarrierName() {
    return mCarrierName != null ? mCarrierName : "";
  }
  
  public String getNetworkOperator() {
    return mNetworkOperator != null ? mNetworkOperator : "";
  }
  
  public String getTimeZoneId() {
    String timeZoneId = "";
    if (mTimeZone != null) {
      timeZoneId = mTimeZone.getID();
    }
    return timeZoneId != null ? timeZoneId : "";
  }
  
  public String getTimeZoneOffset() {
    String timeZoneOffset = "";
    // Pattern "Z" gives the offset as a sign plus hhmm, e.g. "+0300".
    SimpleDateFormat format = new SimpleDateFormat("Z");
    if (mTimeZone != null) {
      format.setTimeZone(mTimeZone);
      timeZoneOffset = format.format(new Date());
    }
    return timeZoneOffset != null ? timeZoneOffset : "";
  }
  
  public static String getAndroidId(Context ctx, int layer) {
    return getAID(ctx, layer);
  }

  public static String getMD5AndroidId(String data) {
    return MD5(data);
}

  public static String getSHA1AndroidId(String data) {
    return SHA1(data);
}  
  
  public static String getManufacture() {
    return Build.MANUFACTURER;
  }
  
  public static String getModel() {
    return Build.MODEL;
  }
  
  public static String getProduct() {
    return Build.PRODUCT;
  }
  
  public static int getApiVersion() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * Returns -1 when the lookup throws, which includes the case where no network info is available.
   */
  public int getConnectionType() {
    int type = -1;
    try {
      NetworkInfo info = Connectivity.getNetworkInfo(mContext);
      type = info.getType();
    } catch (Exception e) {
      ITLog.e("Exception occurred while get Connection type.", e);
    }
    return type;
  }
  
  public String getIp() {
    return ITStorage.loadString(mContext, ITStorage.PREF_DATA, ITStorage.KEY_IP);
  }
  
  public String getLocale() {
    // "en_US" becomes "en-US".
    return Locale.getDefault().toString().replace('_', '-');
  }

  public String getLanguage() {
    return Locale.getDefault().getLanguage();
  }

  public static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }
  
  /**
   * Parses the ID as hex, shifts it left by layer bits and renders exactly 16 hex digits, keeping
   * the leading digits when the result is longer. For example, "ff" with layer 1 gives 0x1fe,
   * which is padded to "00000000000001fe". A null or empty ID is returned as is. A non-hex ID
   * throws, and the raw ID is returned.
   */
  private static String getAID(Context context, int layer) {
    String androidID = "";
    try {
      androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

      if (androidID == null || androidID.length() <= 0)
        return androidID;

      BigInteger oldAndroidIdBI = new BigInteger(androidID, 16);
      String newAndroidIdStr = oldAndroidIdBI.shiftLeft(layer).toString(16);

      if (newAndroidIdStr.length() > 16)
        newAndroidIdStr = newAndroidIdStr.substring(0, 16);
      else if (newAndroidIdStr.length() < 16) {
        while (newAndroidIdStr.length() != 16) {
          newAndroidIdStr = "0" + newAndroidIdStr;
        }
      }

      return newAndroidIdStr;
    } catch (Throwable tr) {
      ITLog.e("Exception occurred while getting Android ID.", tr);
      return androidID;
    }
  }

  private static String MD5(String data) {

    String result = "";

    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(data.getBytes());
      byte[] messageDigest = digest.digest();

      StringBuilder hexString = new StringBuilder();

      for (byte aMessageDigest : messageDigest) {
        String h = Integer.toHexString(0xFF & aMessageDigest);

        // Pads single-digit values, so 0x0a becomes "0a" and every byte adds exactly two
        // characters.
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }

      result = hexString.toString();

    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  private static String SHA1(String data) {
    String result = "";
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(data.getBytes("iso-8859-1"), 0, data.length());
      byte[] sha1hash = md.digest();
      StringBuilder buf = new StringBuilder();
      for (byte b : sha1hash) {
        // b is sign-extended to int, so the mask keeps only the high nibble. The loop runs twice,
        // high nibble first and then low, so 0xA3 becomes "a3".
        int halfbyte = (b >>> 4) & 0x0F;
        int two_halfs = 0;
        do {
          buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
          halfbyte = b & 0x0F;
        } while (two_halfs++ < 1);
      }
      result = buf.toString();
    } catch (Exception e) {}
    return result;
  }
  
}

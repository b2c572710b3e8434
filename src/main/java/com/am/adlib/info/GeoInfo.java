package com.am.adlib.info;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.am.adlib.GeoListener;
import com.am.adlib.ITLog;
import com.am.adlib.ITStorage;

import java.util.List;
import java.util.Locale;

public class GeoInfo {
  
  private double mLatitude;
  private String mAdminArea;
  private String mCountryCode;
  private String mCountryName;
  private String mFeatureName;
  private String mFullAddress;
  private String mLocality;
  private String mPhone;
  private String mPostalCode;
  private String mPremises;
  private String mSubAdminArea;
  private double mLongitude;
  private float mAccuracy;
  
  private Context mContext;
  private GeoListener mGeoListener;
  
  public GeoInfo(Context context, GeoListener listener) {
    mContext = context;
    mGeoListener = listener;
  }
  
  /**
   * Runs on a new background thread and always calls the listener there afterwards, even when no
   * location is known or a lookup throws. The fields are filled only when a network-provider fix
   * exists.
   */
  public void getLastLocation() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
          Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          if (location != null) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            mAccuracy = location.getAccuracy();
            // If geocoding throws, the logging and the country-code step are both skipped.
            getGeoData();
            logGeoData();
            String savedCountryCode = ITStorage.loadString(mContext, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY);
            // Only a two-letter code from the geocoder is stored, and only when it differs from
            // the saved one. Otherwise the last saved code is used.
            if (mCountryCode != null && mCountryCode.length() == 2) {
              if (!savedCountryCode.equals(mCountryCode)) {
                ITStorage.saveString(mContext, ITStorage.PREF_DATA, ITStorage.KEY_COUNTRY, mCountryCode);
              }
            } else {
              mCountryCode = savedCountryCode;
            }
          }
        } catch (Exception e) {
          ITLog.e("Exception occurred while getting geo data.", e);
        }
        mGeoListener.onGetGeo();
      }
    }).start();
  }
  
  private void getGeoData() throws Exception {
    // The English locale makes names come back in English whatever the device settings are. Only
    // the first result is requested and used.
    Geocoder geocoder = new Geocoder(mContext, Locale.ENGLISH);
    List<Address> addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);
    // With no match, all address fields stay as they were, so the getters return "" unless an
    // earlier call filled them.
    if (addresses != null && addresses.size() > 0) {
      Address address = addresses.get(0);
      mAdminArea = address.getAdminArea();
      mCountryCode = address.getCountryCode();
      mCountryName = address.getCountryName();
      mFeatureName = address.getFeatureName();
      mLocality = address.getLocality();
      mPhone = address.getPhone();
      mPostalCode = address.getPostalCode();
      mPremises = address.getPremises();
      mSubAdminArea = address.getSubAdminArea();
      // Each line is followed by a space, so the result ends with one. A max index of -1 yields an
      // empty string.
      StringBuilder stringBuilder = new StringBuilder();
      // getMaxAddressLineIndex() is the last valid index, not a count
      for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
        stringBuilder.append(address.getAddressLine(i)).append(" ");
      }
      mFullAddress = stringBuilder.toString();
    }
  }
  
  private void logGeoData() {
    ITLog.i(".\n.\n********** GEO DATA **********\n.\n");
    ITLog.i("LAT: " + mLatitude);
    ITLog.i("LON: " + mLongitude);
    ITLog.i("ACCURACY: " + mAccuracy);
    ITLog.i("Admin Area: " + mAdminArea);
    ITLog.i("Country code: " + mCountryCode);
    ITLog.i("Country name: " + mCountryName);
    ITLog.i("Feature name: " + mFeatureName);
    ITLog.i("Full Address: " + mFullAddress);
    ITLog.i("Locality: " + mLocality);
    ITLog.i("Phone: " + mPhone);
    ITLog.i("Postal Code: " + mPostalCode);
    ITLog.i("Premises: " + mPremises);
    ITLog.i("Sub Admin Area: " + mSubAdminArea);
    ITLog.i("\n.\n.********** GEO DATA **********\n.\n");
  }
  
  public double getLatitude() {
    return mLatitude;
  }
  
  public double getLongitude() {
    return mLongitude;
  }
  
  public float getAccuracy() {
    return mAccuracy;
  }
  
  public String getAdminArea() {
    return mAdminArea != null ? mAdminArea : "";
  }
  
  public String getCountryCode() {
    return mCountryCode != null ? mCountryCode : "";
  }
  
  public String getCountryName() {
    return mCountryName != null ? mCountryName : "";
  }
  
  public String getFeatureName() {
    return mFeatureName != null ? mFeatureName : "";
  }
  
  public String getFullAddress() {
    return mFullAddress != null ? mFullAddress : "";
  }
  
  public String getLocality() {
    return mLocality != null ? mLocality : "";
  }
  
  public String getPhone() {
    return mPhone != null ? mPhone : "";
  }
  
  public String getPostalCode() {
    return mPostalCode != null ? mPostalCode : "";
  }
  
  public String getPremises() {
    return mPremises != null ? mPremises : "";
  }
  
  public String getSubAdminArea() {
    return mSubAdminArea != null ? mSubAdminArea : "";
  }
  
}

/*
 * Fills a URL template by swapping fixed placeholder strings for device, network, location and app
 * values read from DeviceInfo, GeoInfo and AppInfo. replaceTemplates first copies every value into
 * a local string and turns sentinel numbers into empty text. It then runs one guarded
 * String.replace per placeholder, so a failure on one is logged through ITLog and the rest still
 * proceed. With encode set, most text values are URL-encoded as UTF-8 before insertion. If reading
 * the inputs throws, the template comes back unchanged.
 */
package com.am.adlib.info;

import com.am.adlib.ITLog;

import java.net.URLEncoder;

public class Replacer {
	/*
	 * DEVICES
	 */
	public static final String PLACE_FOR_IP="PLACE_FOR_IP";
	/**
	 * Each replace call searches the template for a constant's string value, not its field name,
	 * so templates must carry exactly these values.
	 */
	public static final String PLACE_FOR_DEVICE_MODEL ="PLACE_FOR_DEVICE_MODEL";
	public static final String PLACE_FOR_DEVICE_MANUFACTURER ="PLACE_FOR_DEVICE_MANUFACTURER";
	public static final String PLACE_FOR_DEVICE_PRODUCT ="PLACE_FOR_DEVICE_PRODUCT";
	public static final String PLACE_FOR_DEVICE_API ="PLACE_FOR_DEVICE_API";
	public static final String PLACE_FOR_DEVICE_LOCALE ="PLACE_FOR_DEVICE_LOCALE";
	public static final String PLACE_FOR_DEVICE_OS_VERSION ="PLACE_FOR_DEVICE_OS_VERSION";
	public static final String PLACE_FOR_MCC = "PLACE_FOR_MCC";
	public static final String PLACE_FOR_MNC = "PLACE_FOR_MNC";
	public static final String PLACE_FOR_LAC= "PLACE_FOR_LAC";
	public static final String PLACE_FOR_CELL_ID = "PLACE_FOR_CELL_ID";
	public static final String PLACE_FOR_CARRIER_NAME = "PLACE_FOR_CARRIER_NAME";
	public static final String PLACE_FOR_SYSTEM_TIME = "PLACE_FOR_SYSTEM_TIME";
	public static final String PLACE_FOR_CONNECTION_TYPE = "PLACE_FOR_CONNECTION_TYPE";
	public static final String PLACE_FOR_SCREEN_WIDTH = "PLACE_FOR_SCREEN_WIDTH";
	public static final String PLACE_FOR_SCREEN_HEIGHT = "PLACE_FOR_SCREEN_HEIGHT";
	public static final String PLACE_FOR_TIMEZONE_OFFSET = "PLACE_FOR_TIMEZONE_OFFSET";
	public static final String PLACE_FOR_TIMEZONE_ID = "PLACE_FOR_TIMEZONE_ID";
	/*
	 * GEO
	 */
	public static final String PLACE_FOR_LATITUDE = "PLACE_FOR_LATITUDE";
	/**
	 * Templates must contain this exact value, since it is the text the longitude replacement
	 * searches for.
	 */
	public static final String PLACE_FOR_LONGITUDE = "PLACE_FOR_LONGTITUDE";
	public static final String PLACE_FOR_ACCURACY = "PLACE_FOR_ACCURACY";
	public static final String PLACE_FOR_COUNTRY_CODE = "PLACE_FOR_COUNTRY_CODE";
	public static final String PLACE_FOR_COUNTRY_NAME = "PLACE_FOR_COUNTRY_NAME";
	public static final String PLACE_FOR_ADMIN_AREA = "PLACE_FOR_ADMIN_AREA";
	/*
	 * APP
	 */
	public static final String PLACE_FOR_APP_NAME = "PLACE_FOR_APP_NAME";
	public static final String PLACE_FOR_APP_PACKAGE = "PLACE_FOR_APP_PACKAGE";
	/*
	 * ANDROID ID
	 */
	public static final String PLACE_FOR_ANDROID_ID = "PLACE_FOR_ANDROID_ID";
	public static final String PLACE_FOR_SHA1_ANDROID_ID = "PLACE_FOR_SHA1_ANDROID_ID";
	public static final String PLACE_FOR_MD5_ANDROID_ID = "PLACE_FOR_MD5_ANDROID_ID";
	public static final String PLACE_FOR_POSTAL_CODE= "PLACE_FOR_POSTAL_CODE";
	public static final String PLACE_FOR_LOCALITY= "PLACE_FOR_LOCALITY";
	public static final String PLACE_FOR_FULL_ADDRESS= "PLACE_FOR_FULL_ADDRESS";
	public static final String PLACE_FOR_USER_AGENT = "PLACE_FOR_USER_AGENT";
	public static final String PLACE_FOR_TOUCH_SUPPORT = "PLACE_FOR_TOUCH_SUPPORT";
	
	/**
	 * Returns linkFrom with every occurrence of each known placeholder replaced; String.replace
	 * swaps all matches, not just the first. Any placeholder whose value cannot be produced stays
	 * in the result as is. All three info objects are read before any replacement, so a null
	 * argument or a null network operator throws inside the outer try and linkFrom is returned
	 * unchanged.
	 */
	public static String replaceTemplates(	String linkFrom,
			DeviceInfo deviceInfo,
			GeoInfo geoInfo,
			AppInfo appInfo,
			boolean encode){
		//if there are nullpointers.... everything should go off...
		try{
			// linkFrom itself is reassigned only after every replacement, which is what lets the
			// outer catch hand back the original template.
			String replacedUrl = linkFrom;
			String ip = deviceInfo.getIp();
			String model = deviceInfo.getModel();
			String manuf = deviceInfo.getManufacture();
			String product = deviceInfo.getProduct();
			// Concatenation turns the int into decimal text, so this value is never null.
			String apiLevel = deviceInfo.getApiVersion()+"";
			String locale = deviceInfo.getLocale();
			String os= deviceInfo.getOsVersion();
			String lac = "";
			String cellId = "";
			int iLac = deviceInfo.getLac();
			// Zero counts as unknown and becomes empty text, so the placeholder is erased rather
			// than filled with "0". Cell id, screen width and height, latitude, longitude and
			// accuracy follow the same rule.
			if (iLac!=0){
				lac = ""+iLac;
			} 
			int iCell = deviceInfo.getCellId();
			if (iCell!=0){
				cellId = ""+iCell;
			} 
			String carrierName = deviceInfo.getCarrierName();
			// Captured once per call as milliseconds since the epoch; being all digits, it is
			// unchanged by URL encoding.
			String timeStamp = ""+System.currentTimeMillis();
			String connectionType = "";
			int iConnectionType = deviceInfo.getConnectionType();
			// Only -1 marks an unknown connection type; every other value, including 0, is
			// inserted as its number.
			if (iConnectionType!=-1){
				connectionType = ""+iConnectionType;
				
			};
			String screenWidth = "";
			int iScreenWidth = deviceInfo.getScreenWidth();
			if (iScreenWidth!=0){
				screenWidth = ""+iScreenWidth;
			}
			
			String screenHeight = "";
			int iScreenHeight = deviceInfo.getScreenHeight();
			if (iScreenHeight!=0){
				screenHeight = ""+iScreenHeight;
			} 
			
			String timeZoneOffset = deviceInfo.getTimeZoneOffset();
			String timeZoneId = deviceInfo.getTimeZoneId();
			
			
			//MCC / MNC
			String mcc = "";
			String mnc = "";
			
			String networkOperator = deviceInfo.getNetworkOperator();
			// The operator code is split into its first three characters and the remainder, so
			// "310260" gives mcc "310" and mnc "260". Four characters or fewer leave both empty,
			// and the placeholders are then erased.
			if (networkOperator.length()>4){
				mcc = networkOperator.substring(0,3);
				mnc = networkOperator.substring(3);
			}
			
			String latitude ="";
			// Double concatenation uses Java's default formatting: 48.85 stays "48.85", while
			// magnitudes below 0.001 come out in E notation, such as "1.0E-4" for 0.0001.
			if (geoInfo.getLatitude()!=0.0){
				latitude = ""+geoInfo.getLatitude();
			} 
			String longitude="";
			if (geoInfo.getLongitude()!=0.0){
				longitude = ""+geoInfo.getLongitude();
			} 
			String accuracy="";
			if (geoInfo.getAccuracy()!=0.0f){
				accuracy = ""+geoInfo.getAccuracy();
			} 
			
			String countryCode = geoInfo.getCountryCode();
			String countryName = geoInfo.getCountryName();
			String adminArea = geoInfo.getAdminArea();
			String postalCode = geoInfo.getPostalCode();
			String locality = geoInfo.getLocality();
			String fullAddress = geoInfo.getFullAddress();
			
			String appName = appInfo.getAppName();
			String appPackage = appInfo.getAppPackage();
			// Boolean concatenation yields "true" or "false", inserted without encoding.
			String touchSupport = appInfo.isTouchSupport()+"";
			
			try{
				// Each placeholder gets its own try, so an exception, such as a null value handed
				// to replace, is logged and only that placeholder stays unfilled. The IP is
				// inserted as is, even when encode is set.
				replacedUrl = replacedUrl.replace(PLACE_FOR_IP, ip);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					// Empty strings skip encoding; non-empty ones become form-encoded UTF-8, so
					// "Galaxy Nexus" becomes "Galaxy+Nexus". A null model fails at length() here,
					// which leaves the placeholder in the URL.
					if (model.length()>0){
						model = URLEncoder.encode(model, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_DEVICE_MODEL, model);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (manuf.length()>0){
						manuf = URLEncoder.encode(manuf, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_DEVICE_MANUFACTURER, manuf);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (product.length()>0){
						product = URLEncoder.encode(product, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_DEVICE_PRODUCT, product);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				// The API level is inserted without encoding whatever the flag; it is always
				// decimal digits.
				replacedUrl = replacedUrl.replace(PLACE_FOR_DEVICE_API, apiLevel);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (locale.length()>0){
						locale = URLEncoder.encode(locale, "UTF-8");
					}
				}
				// Locale values are encoded as well, so characters such as spaces or plus signs
				// become URL-safe.
				replacedUrl = replacedUrl.replace(PLACE_FOR_DEVICE_LOCALE, locale);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (os.length()>0){
						os = URLEncoder.encode(os, "UTF-8");
					}
				}
				
				replacedUrl = replacedUrl.replace(PLACE_FOR_DEVICE_OS_VERSION, os);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				// Both codes share one try, so an exception on the MCC replacement also skips the
				// MNC one. Neither is encoded.
				replacedUrl = replacedUrl.replace(PLACE_FOR_MCC, mcc);
				replacedUrl = replacedUrl.replace(PLACE_FOR_MNC, mnc);
				
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					// Lac and cell id are either empty or decimal digits, so encoding leaves them
					// unchanged; the call only runs for non-empty values.
					if (lac.length()>0){
						lac = URLEncoder.encode(lac, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_LAC, lac);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (cellId.length()>0){
						cellId = URLEncoder.encode(cellId, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_CELL_ID, cellId);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (carrierName.length()>0){
						carrierName = URLEncoder.encode(carrierName, "UTF-8");
					}
				}
				// Operator names often contain spaces, which encoding turns into "+".
				replacedUrl = replacedUrl.replace(PLACE_FOR_CARRIER_NAME, carrierName);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (timeStamp.length()>0){
						timeStamp = URLEncoder.encode(timeStamp, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_SYSTEM_TIME, timeStamp);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (connectionType.length()>0){
						connectionType = URLEncoder.encode(connectionType, "UTF-8");
					}
				}
				// The connection type may be "" or a possibly negative number other than -1; a
				// minus sign survives encoding unchanged.
				replacedUrl = replacedUrl.replace(PLACE_FOR_CONNECTION_TYPE, connectionType);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (screenWidth.length()>0){
						screenWidth = URLEncoder.encode(screenWidth, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_SCREEN_WIDTH, screenWidth);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (screenHeight.length()>0){
						screenHeight = URLEncoder.encode(screenHeight, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_SCREEN_HEIGHT, screenHeight);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (timeZoneOffset.length()>0){
						timeZoneOffset = URLEncoder.encode(timeZoneOffset, "UTF-8");
					}
				}
				// The offset text comes straight from DeviceInfo, and any signs or colons in it
				// are percent-escaped when encode is set.
				replacedUrl = replacedUrl.replace(PLACE_FOR_TIMEZONE_OFFSET, timeZoneOffset);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (timeZoneId.length()>0){
						timeZoneId = URLEncoder.encode(timeZoneId, "UTF-8");
					}
				}
				// A zone id such as "America/New_York" is encoded to "America%2FNew_York" when
				// encode is set.
				replacedUrl = replacedUrl.replace(PLACE_FOR_TIMEZONE_ID, timeZoneId);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				// Latitude and longitude share one try and are never encoded, so a minus sign or E
				// notation is inserted literally.
				replacedUrl = replacedUrl.replace(PLACE_FOR_LATITUDE, latitude);
				replacedUrl = replacedUrl.replace(PLACE_FOR_LONGITUDE, longitude);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				// Accuracy is a float, so its text follows Float formatting, for example "12.5".
				replacedUrl = replacedUrl.replace(PLACE_FOR_ACCURACY, accuracy);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			
			try{
				if (encode==true){
					if (countryCode.length()>0){
						countryCode = URLEncoder.encode(countryCode, "UTF-8");
					}
				}
				// Geographic names from here on are encoded because they can hold spaces, commas
				// or non-ASCII letters.
				replacedUrl = replacedUrl.replace(PLACE_FOR_COUNTRY_CODE, countryCode);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (countryName.length()>0){
						countryName = URLEncoder.encode(countryName, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_COUNTRY_NAME, countryName);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (adminArea.length()>0){
						adminArea = URLEncoder.encode(adminArea, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_ADMIN_AREA, adminArea);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (postalCode.length()>0){
						postalCode = URLEncoder.encode(postalCode, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_POSTAL_CODE, postalCode);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (locality.length()>0){
						locality = URLEncoder.encode(locality, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_LOCALITY, locality);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (fullAddress.length()>0){
						fullAddress = URLEncoder.encode(fullAddress, "UTF-8");
					}
				}
				// A full address usually holds commas and spaces, each of which becomes an escape
				// or "+" under encoding.
				replacedUrl = replacedUrl.replace(PLACE_FOR_FULL_ADDRESS, fullAddress);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			
			try{
				if (encode==true){
					if (appName.length()>0){
						appName = URLEncoder.encode(appName, "UTF-8");
					}
				}
				// App names with spaces or accents are encoded like other text when encode is set.
				replacedUrl = replacedUrl.replace(PLACE_FOR_APP_NAME, appName);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				if (encode==true){
					if (appPackage.length()>0){
						appPackage = URLEncoder.encode(appPackage, "UTF-8");
					}
				}
				replacedUrl = replacedUrl.replace(PLACE_FOR_APP_PACKAGE, appPackage);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			try{
				// Touch support is always "true" or "false" and is inserted without encoding.
				replacedUrl = replacedUrl.replace(PLACE_FOR_TOUCH_SUPPORT, touchSupport);
			} catch (Exception ex){
				ITLog.e("Exception.",ex);
			}
			
			// Inner catches never abort the method, so this line runs whenever the input reads
			// succeeded.
			linkFrom = replacedUrl;
		} catch (Exception ex){
			// Reached only when reading the info objects or splitting the operator code throws;
			// linkFrom still holds the original template.
			ITLog.e("Exception.",ex);
		}
		return linkFrom;
		
	}

}

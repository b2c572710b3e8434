/*
 * Asks ITGeneral.SYSTEM_URL for the device's IP address and country and stores them in
 * ITStorage.PREF_DATA. The constructor prepares a JSON body of the form {"params":["ip","cntr"]},
 * request() posts it, and onSuccess filters the reply before saving. A failed request goes to
 * retry().
 */
package com.am.adlib;

import android.content.Context;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SystemHttpRequest extends ITHttpRequest {
	private StringEntity entity;
	
	public SystemHttpRequest(Context context) {
		super(context);
		
		try {
			JSONObject request = new JSONObject();
			JSONArray params = new JSONArray();
			params.put("ip");
			params.put("cntr");
			request.put("params", params);
			entity = new StringEntity(request.toString());
		} catch (Exception e) { }
	}
	
	@Override
	public void request() {
		// entity stays null if building the JSON body threw in the constructor, and then nothing
		// is sent.
		if (entity != null) {
			sendPost(ITGeneral.SYSTEM_URL, entity);
		}
	}

	@Override
	protected void onSuccess(String response) {
		try {
			HashMap<String, Object> values = new HashMap<String, Object>();
			JSONObject paramsResponse = new JSONObject(response);			
			// "cn" plus "tr" gives "cntr", the name asked for in the body. getString throws if the
			// key is absent, so the catch skips all saving, the IP included.
			String country = paramsResponse.getString(ITStorage.KEY_COUNTRY.substring(0, 2) + "tr");
			if (country != null && country.length() == 2) {
				ITLog.i("My Country: " + country);
				values.put(ITStorage.KEY_COUNTRY, country);
			}
			
			String ipAddress = paramsResponse.getString(ITStorage.KEY_IP);
			if (ipAddress != null && ipAddress.length() != 0 && ipAddress.contains(".")) {
				ITLog.i("My IP Address: " + ipAddress);
				values.put(ITStorage.KEY_IP, ipAddress);
			}
			
			// If neither value passes its check, the map is empty and ITStorage.save writes
			// nothing.
			ITStorage.save(context, ITStorage.PREF_DATA, values);
		} catch (Exception e) { }
	}

	@Override
	protected void onError(Exception e) {
		retry();
	}

	@Override
	protected void onRetryAttemptsFinished() {
	}

}

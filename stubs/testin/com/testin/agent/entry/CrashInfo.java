/* Stand-in for the Testin SDK (outside code): the crash part of an upload. */
package com.testin.agent.entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashInfo {
	private final JSONObject json = new JSONObject();

	public void setAppKey(String appKey) { put("ak", appKey); }
	public void setStackTrace(String stackTrace) { put("st", stackTrace); }
	public void setOsInfo(String osInfo) { put("os", osInfo); }
	public void setUserInfo(JSONArray userInfo) { put("ui", userInfo); }
	public void setCrashTime(String crashTime) { put("ct", crashTime); }

	public JSONObject toJson() {
		return json;
	}

	private void put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}

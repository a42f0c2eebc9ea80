/* Stand-in for the Testin SDK (outside code): one stored crash, a row of the crash table. */
package com.testin.agent.db;

import android.content.ContentValues;

public class CrashRecord {
	private static final String[] COLUMNS = { "type", "crash_time", "action", "device_id", "os_version",
			"model", "manufacturer", "screen_width", "screen_height", "language", "country", "network_type",
			"carrier", "app_key", "stack_trace", "os_info", "user_info", "status", "max_error_num" };

	private final ContentValues values = new ContentValues();

	public static String createTable(String table) {
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table)
				.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : COLUMNS) {
			sb.append(", ").append(column);
		}
		return sb.append(")").toString();
	}

	public ContentValues values() {
		return values;
	}

	public void setType(String type) { values.put("type", type); }
	public void setCrashTime(String crashTime) { values.put("crash_time", crashTime); }
	public void setAction(String action) { values.put("action", action); }
	public void setDeviceId(String deviceId) { values.put("device_id", deviceId); }
	public void setOsVersion(String osVersion) { values.put("os_version", osVersion); }
	public void setModel(String model) { values.put("model", model); }
	public void setManufacturer(String manufacturer) { values.put("manufacturer", manufacturer); }
	public void setScreenWidth(int width) { values.put("screen_width", width); }
	public void setScreenHeight(int height) { values.put("screen_height", height); }
	public void setLanguage(String language) { values.put("language", language); }
	public void setCountry(String country) { values.put("country", country); }
	public void setNetworkType(String networkType) { values.put("network_type", networkType); }
	public void setCarrier(String carrier) { values.put("carrier", carrier); }
	public void setAppKey(String appKey) { values.put("app_key", appKey); }
	public void setStackTrace(String stackTrace) { values.put("stack_trace", stackTrace); }
	public void setOsInfo(String osInfo) { values.put("os_info", osInfo); }
	public void setUserInfo(String userInfo) { values.put("user_info", userInfo); }
	public void setStatus(int status) { values.put("status", status); }
	public void setMaxErrorNum(int maxErrorNum) { values.put("max_error_num", maxErrorNum); }
}

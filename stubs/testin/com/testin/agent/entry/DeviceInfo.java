/* Stand-in for the Testin SDK (outside code): this device, read from Build, the display and the locale. */
package com.testin.agent.entry;

import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

	public String getDeviceId() { return Build.FINGERPRINT; }
	public String getOsVersion() { return Build.VERSION.RELEASE; }
	public String getModel() { return Build.MODEL; }
	public String getManufacturer() { return Build.MANUFACTURER; }
	public int getScreenWidth() { return Resources.getSystem().getDisplayMetrics().widthPixels; }
	public int getScreenHeight() { return Resources.getSystem().getDisplayMetrics().heightPixels; }
	public String getLanguage() { return Locale.getDefault().getLanguage(); }
	public String getCountry() { return Locale.getDefault().getCountry(); }

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("did", getDeviceId()).put("osv", getOsVersion()).put("mod", getModel())
				.put("man", getManufacturer()).put("sw", getScreenWidth()).put("sh", getScreenHeight())
				.put("lan", getLanguage()).put("cou", getCountry());
	}
}

/* Stand-in for the Testin SDK (outside code): the active network and carrier, when a context is known. */
package com.testin.agent.entry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads network type and carrier name from a context; a null context gives empty strings.
 */
public class NetworkInfo {
	private final Context context;

	public NetworkInfo(Context context) {
		this.context = context;
	}

	public String getNetworkType() {
		if (context == null) {
			return "";
		}
		android.net.NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info == null ? "none" : info.getTypeName();
	}

	public String getCarrier() {
		if (context == null) {
			return "";
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("nt", getNetworkType()).put("car", getCarrier());
	}
}

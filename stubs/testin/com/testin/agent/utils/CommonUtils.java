/* Stand-in for the Testin SDK (outside code): app key and OS description of crash reports. */
package com.testin.agent.utils;

import android.content.Context;
import android.os.Build;

public class CommonUtils {

	/** The app is known to the crash server by its package name. */
	public static String getAppId(Context context) {
		return context.getPackageName();
	}

	public static String getOsInfo() {
		return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}
}

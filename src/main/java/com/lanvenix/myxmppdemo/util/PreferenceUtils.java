/*
 * Reads and writes strings in the app's default SharedPreferences. Writes use commit, which blocks
 * until the data is on disk.
 */
package com.lanvenix.myxmppdemo.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtils {

	public static String getPrefString(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	/** 小秘书记录的 _id */
	public static String getMiShu(Context context, String key, String defaultValue) {
		// Reads the caller-supplied key from the same store; no separate storage is used.
		return getPrefString(context, key, defaultValue);
	}

	public static void saveMiShuId(Context context, String key, String id) {
		setPrefString(context, key, id);
	}

	public static String getUserId(Context context) {
		// Returns "" when no user id has been saved.
		return getPrefString(context, "userid", "");
	}

	public static void setUserId(Context context, String userId) {
		setPrefString(context, "userid", userId);
	}

	public static void prefClear(Context context) {
		// Removes every key, including "account", "my_jabberID" and "server" read by SmackImpl;
		// after this, login falls back to PreferenceConstants.XMPP_SERVER.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
	}
}

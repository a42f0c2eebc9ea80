package com.lanvenix.myxmppdemo.util;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log. d and the one-argument e use a fixed app tag; the other
 * overloads take the tag from a string or from a class's simple name.
 */
public class LogUtil {
	private static final String TAG = "myxmppdemo";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(Class<?> clazz, String msg) {
		Log.i(clazz.getSimpleName(), msg);
	}

	public static void e(Class<?> clazz, String msg) {
		Log.e(clazz.getSimpleName(), msg);
	}
}

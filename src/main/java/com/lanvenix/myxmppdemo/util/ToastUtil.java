/*
 * Shows a short toast; Toast needs a thread with a Looper, normally the UI thread.
 */
package com.lanvenix.myxmppdemo.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void showShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}

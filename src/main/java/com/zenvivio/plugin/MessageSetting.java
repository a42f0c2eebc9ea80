/*
 * Applies one notification setting chosen by the first argument, using the second argument as its
 * value.
 */
package com.zenvivio.plugin;

import android.text.TextUtils;

import com.lanvenix.myxmppdemo.util.MsgSetting;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MessageSetting extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// The action name itself is never compared. Any non-empty action with at least one
		// argument is handled here.
		if (!TextUtils.isEmpty(action) && args != null && args.length() > 0) {
			String setFlag = args.getString(0);// 要设置属性的标识：off_time｜voice｜vibrate
			// With only one argument, the value defaults to "true".
			String trueOrFalse = "true";
			if (args.length() > 1) {
				trueOrFalse = args.getString(1);
			}
			
			if (setFlag.equals("off_time")) {// 免打扰时间
				MsgSetting.setOffTime(cordova.getActivity(), trueOrFalse);
				
			} else if (setFlag.equals("voice")) {// 声音
				// Boolean.valueOf is true only for "true" in any letter case; any other text turns
				// the setting off. off_time, by contrast, receives the raw string.
				MsgSetting.setBell(cordova.getActivity(), Boolean.valueOf(trueOrFalse));
				
			} else if (setFlag.equals("vibrate")) {// 震动
				MsgSetting.setVibrator(cordova.getActivity(), Boolean.valueOf(trueOrFalse));
				
			}
			// An unrecognised flag changes nothing but still reports success.
			callbackContext.success();
			return true;
		}
		// With no arguments, control falls back to CordovaPlugin's default handling.
		return super.execute(action, args, callbackContext);
	}
}

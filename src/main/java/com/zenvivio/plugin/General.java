/*
 * For any action, deletes stored chat data through ChatProvider, shows a toast, runs checkCharts
 * on the calling thread, and then reports success.
 */
package com.zenvivio.plugin;

import android.widget.Toast;

import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.util.ChatUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class General extends CordovaPlugin{
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		ChatProvider.deleteAll(cordova.getActivity());
		
		
		Toast.makeText(cordova.getActivity(), "清除成功", Toast.LENGTH_SHORT).show();
		new ChatUtils(cordova.getActivity()).checkCharts();
		callbackContext.success();
		return true;
	}
}

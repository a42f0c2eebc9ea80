/*
 * For any action, logs out and stops the chat service if it is authenticated, clears the
 * preferences, asks ActivityManager to restart the package, and ends the process with
 * System.exit(0).
 */
package com.zenvivio.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.lanvenix.myxmppdemo.app.App;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class Finish extends CordovaPlugin {
	
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if(App.mXxService!=null&&App.mXxService.isAuthenticated()){
    		App.mXxService.logout();
    		App.mXxService.stopSelf();
        }
        Activity activity = cordova.getActivity();
		PreferenceUtils.prefClear(activity);
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(activity.getPackageName());
		// System.exit does not return normally, so the super call below is not reached in
		// practice.
		System.exit(0);
    	return super.execute(action, args, callbackContext);
    }
}

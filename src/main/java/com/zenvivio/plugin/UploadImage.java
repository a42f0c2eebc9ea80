/*
 * Uploads an id and a set of local image files to a caller-given URL through the app's
 * CacheManager, then returns the server JSON to JavaScript. execute saves the caller's
 * CallbackContext in mCallbackContext before calling updateImage. updateImage builds the request,
 * maps its CacheParams to that context, and starts the load. The shared mCallback later takes the
 * context back out and answers it with success or error.
 */
package com.zenvivio.plugin;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.selnotro.api.RootData;
import com.selnotro.cache.CacheManager;
import com.selnotro.cache.CacheParams;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.network.FilePair;
import com.selnotro.cache.network.Netpath;
import com.selnotro.cache.network.ParamPair;
import com.lanvenix.myxmppdemo.app.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.camera.FileHelper;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class UploadImage extends CordovaPlugin{
	
	private static final String ACTION_UPLOAD_IMAGE = "UploadImage";
	
	private static final int CALLBACK_UPLOAD = 1;
	
	private CallbackContext mCallbackContext;
	
	// Each upload answers its own caller, even when another starts before it finishes.
	private Map<CacheParams, CallbackContext> mCallbackContexts = Collections.synchronizedMap(new IdentityHashMap<CacheParams, CallbackContext>());
	
    private CacheManager.Callback mCallback = new CacheManager.Callback() {
		public void dataLoaded(int id, CacheParams cacheParam,
				ICacheInfo iCacheInfo) {
			// Removing the entry on completion stops finished calls from building up in the map.
			CallbackContext callbackContext = mCallbackContexts.remove(cacheParam);
			if(iCacheInfo != null) {
				RootData rootData = (RootData) iCacheInfo.getData();
				// Only a successful RootData sends its JSON as a string; every other outcome
				// reports an empty error.
				if(rootData.isSuccess()) {    
					String result = rootData.getJson().toString();
					callbackContext.success(result);
				} else {
					callbackContext.error("");
				}
			} else {
				callbackContext.error("");
			}
		}
	};
	
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Must be set before updateImage, which reads this field when mapping the new request.
		mCallbackContext = callbackContext;
		boolean result;
		Activity activity = cordova.getActivity();
		if (TextUtils.isEmpty(action)) {
			result = false;
		} else if (ACTION_UPLOAD_IMAGE.equals(action)) {
			// Arguments are id, file paths and URL; fewer than three shows a toast and returns
			// false.
			if (args.length() < 3) {
				Toast.makeText(activity, "参数有误", Toast.LENGTH_SHORT).show();
				result = false;
			} else {
				updateImage(args);
				result = true;
			}
			
		} else {
			result = false;
		}
		
		
		return result;
	}
	
	private void updateImage(JSONArray args) {
		try {
			String id = args.getString(0);
			String filePath = args.getString(1);
			String url = args.getString(2);
			String[] filePaths = filePath.split(",");	
			Activity activity = cordova.getActivity();
			
			App app = (App) activity.getApplication();
			CacheManager cacheManager = app.getCacheManager();
			List<NameValuePair> postValues =new ArrayList<NameValuePair>();
			postValues.add(new ParamPair("id", id));
			List<FilePair> imageList=new ArrayList<FilePair>();
			for (String path : filePaths) {
				if (!TextUtils.isEmpty(path)) {
					path = FileHelper.stripFileProtocol(path);
					File file = new File(path);
					// Files that do not exist are dropped without notice. If none exist, the
					// request is still sent with only the id.
					if (file.exists()) {
						// Every file is posted under the same field name, "photo".
						FilePair filepairs=new FilePair("photo", file);
						imageList.add(filepairs);
					}
				}
			}
			NetworkPath path=new Netpath(url, postValues, imageList);	 
			CacheParams cacheParams=new CacheParams(path);    			 
			mCallbackContexts.put(cacheParams, mCallbackContext);
			cacheManager.load(CALLBACK_UPLOAD , cacheParams, mCallback);
		} catch (Exception e) {
			// An exception here is only printed, so the caller's callback is never answered.
			e.printStackTrace();
		}
	}

}

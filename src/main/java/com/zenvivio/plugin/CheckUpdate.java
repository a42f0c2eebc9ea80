/*
 * Cordova plugin that asks an update server whether a newer version exists. execute reads the
 * installed versionCode, adds it as the "version" query parameter to UPDATE_URL, and starts a
 * worker thread for the HTTP GET. The worker posts the body, or null on failure, to mHandler. The
 * handler parses the body in checkUpdateVersion and hands any update to a HelloWorld activity.
 * Progress and outcome appear only as toasts, and only when the first argument was true.
 */
package com.zenvivio.plugin;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvenix.myxmppdemo.model.Update;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.renvovia.helloworld.HelloWorld;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate extends CordovaPlugin {

	private static final int MSG_UPDATE = 1; 
	
	/**
	 * Set on every execute from the first argument, false when absent; showToast displays text
	 * only while it is true.
	 */
	private boolean mNotTip;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the plugin, so the
	 * worker's results are handled on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				Object object = msg.obj;
				// A null obj, sent for a non-200 status or for any exception in the worker, ends
				// here as a failure toast.
				if (object != null && object instanceof String) {
					String json = (String) object;
					checkUpdateVersion(json);
				} else {
					showToast("检测失败");
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		mNotTip = false;
		if (args.length() > 0) {
			mNotTip = args.getBoolean(0);
		}

		showToast("正在检测新版本...");
		final Activity activity = cordova.getActivity();
		PackageManager packageManager = activity.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
			if (packInfo == null) {
				showToast("检测失败");
			} else {
				int version = packInfo.versionCode;//确定该版本。 
				Uri queryUri = Uri.parse(PreferenceConstants.UPDATE_URL).buildUpon()
						.appendQueryParameter("version", String.valueOf(version))
						.build();
				checkUpdate(queryUri.toString());
			}
		} catch (PackageManager.NameNotFoundException e) {
			showToast("检测失败");
			e.printStackTrace();
		}
		// Returns true even when the check failed; callbackContext is not used, so results reach
		// the user only by toast or through the activity.
		return true;
	}

	private void showToast(String text) {
		if (mNotTip) {
			Toast.makeText(cordova.getActivity(),text,Toast.LENGTH_SHORT).show();
		}
	}

	private void checkUpdate(final String url) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream inStream = null;
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(url);
					HttpResponse response = httpClient.execute(httpget);
					if (response.getStatusLine().getStatusCode() == 200) {
						inStream = response.getEntity().getContent();
						byte[] data = read(inStream);
						// If read hit an IOException it returned null, so new String throws and
						// the catch below reports failure.
						String json = new String(data);
						Message message = new Message();
						message.what = MSG_UPDATE;
						message.obj = json;
						mHandler.sendMessage(message);
					} else {
						mHandler.sendEmptyMessage(MSG_UPDATE);
					}
					httpClient.getConnectionManager().shutdown();

				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = MSG_UPDATE;
					message.obj = null;
					mHandler.sendMessage(message);
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Success means resultCode "0000". Any other code, an empty body, a missing key or malformed
	 * JSON leaves isSuccess false and shows failure. On success, a versionInfo that is empty or
	 * the text "null" means the installed version is the newest.
	 */
	private void checkUpdateVersion(String json) {
		boolean isSuccess = false;
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject jsonObject = new JSONObject(json);
				String resultCode = jsonObject.getString("resultCode");
				if (!TextUtils.isEmpty(resultCode) && resultCode.equals("0000")) {
					JSONObject vj = null;
					String obj = jsonObject.getString("versionInfo");
					if (!TextUtils.isEmpty(obj) && !obj.equals("null")) {
						vj = new JSONObject(obj);
					}
					isSuccess = true;
					if (vj != null) {
						Update update = new Update();
						update.appVersion = vj.getString("appVersion");
						update.appVersionName = vj.getString("appVersionName");
						update.publishTime = vj.getString("publishTime");
						update.publishDescription = vj.getString("publishDescription");
						update.downloadUrl = vj.getString("downloadUrl");
						update.focus = vj.getInt("focus");
						final Activity activity = cordova.getActivity();
						// The Update is delivered only when the hosting activity is a HelloWorld;
						// otherwise nothing is shown, although the check counts as a success.
						if (activity instanceof HelloWorld) {
							HelloWorld hw = (HelloWorld)activity;
							hw.checkUpdate(update);
						}
					} else {
						showToast("已是最新版");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isSuccess) {
			showToast("检测失败");
		}
	}

	/**
	 * Copies the stream in 1 KB chunks until read returns -1, closes the stream and returns the
	 * bytes; on IOException it returns null.
	 */
	public static byte[] read(InputStream inStream) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			inStream.close();
			return outStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

/*
 * Static helpers for logging deprecated attributes, opening images and creating image cache
 * folders. toViewImage hands a local file to any viewer registered for image types.
 * toViewBurnImage opens an in-app screen for one message. The two folder methods build a path from
 * the app's external cache directory and create the folder when it is missing.
 */
package com.lanvenix.myxmppdemo.pulltorefresh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lanvenix.myxmppdemo.activity.ChatActivity;
import com.lanvenix.myxmppdemo.activity.ImageBurnActivity;
import com.lanvenix.myxmppdemo.model.BaseMessage;

import java.io.File;

/**
 * Simple static utility methods to go along with the library.
 * 
 */
public class Utils {

	static final String LOG_TAG = "PullToRefresh";
	public static final String CACHE_FOLDER_NAME = "imgcache";
	public static final String THUMB_CACHE_FOLDER_NAME = "thumb";

	/**
	 * Simple method for logging deprecated attribute warnings.
	 * 
	 * @param depreacted - Deprecated attribute
	 * @param replacement - Replacement attribute
	 */
	public static void warnDeprecation(String depreacted, String replacement) {
		Log.w(LOG_TAG, "You're using the deprecated " + depreacted + " attr, please switch over to "
				+ replacement);
	}

	public static void toViewImage(Context context, String filepath) {
		File file = new File(filepath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		context.startActivity(intent);
	}

	public static void toViewBurnImage(Activity activity, BaseMessage message) {
		Intent intent = new Intent(activity, ImageBurnActivity.class);
		intent.putExtra("message", message);
		// The result comes back to onActivityResult with REQUEST_CODE_VIEW_BURN_IMAGE.
		activity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_VIEW_BURN_IMAGE);
	}

	public static File getImageCacheDirFile(Context context) {
		// The folder name is appended with no separator, so a cache directory of /x/cache yields
		// /x/cacheimgcache.
		String imgchache = context.getExternalCacheDir().getAbsolutePath() + CACHE_FOLDER_NAME;
		File imgcacheFile = new File(imgchache);
		// mkdirs also creates missing parents, and the File is returned whatever mkdirs reports.
		if (!imgcacheFile.exists()) {
			imgcacheFile.mkdirs();
		}
		return imgcacheFile;
	}

	public static File getThumbCacheDirFile(Context context) {
		// This uses the same construction with the thumb name, so /x/cache yields /x/cachethumb.
		String imgchache = context.getExternalCacheDir().getAbsolutePath() + THUMB_CACHE_FOLDER_NAME;
		File imgcacheFile = new File(imgchache);
		if (!imgcacheFile.exists()) {
			imgcacheFile.mkdirs();
		}
		return imgcacheFile;
	}
}

/*
 * Turns a file path into a Drawable. getDrawable checks the public mDrawMap first and returns any
 * entry found; it reads the map but never adds to it. On a miss, it decodes the file on each call.
 * A missing file yields the image_load_error drawable, which is loaded once and then reused. If
 * closing the stream throws an IOException, whatever was already decoded is returned; a file that
 * cannot be decoded gives the null from Drawable.createFromStream.
 */
package com.lanvenix.myxmppdemo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenvivio.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ImageCacheManager {
	public Map<String, Drawable> mDrawMap;
	private Context mContext;
	private Drawable mDefaultDrawable;

	private Drawable getDefaultDrawable() {
		if (mDefaultDrawable == null) {
			mDefaultDrawable = mContext.getResources().getDrawable(
					R.drawable.image_load_error);
		}
		return mDefaultDrawable;
	}

	public ImageCacheManager(Context context) {
		mContext = context;
		mDrawMap = new HashMap<String, Drawable>();
	}

	public Drawable getDrawable(String url) {
		Drawable drawable = mDrawMap.get(url);
		if (drawable != null) {
			return drawable;
		}
		try {
			FileInputStream in = new FileInputStream(new File(url));
			drawable = Drawable.createFromStream(in, null);
			in.close();
		} catch (FileNotFoundException e) {
			drawable = getDefaultDrawable();
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}
}

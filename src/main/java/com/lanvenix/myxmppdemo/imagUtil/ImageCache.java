/*
 * A two-level in-memory cache of drawables keyed by URL, shared through one lazily created
 * instance. Each put goes into an access-ordered map bounded by HARD_CACHE_CAPACITY. When that map
 * overflows, its least recently used entry moves to a static map of soft references, which the
 * garbage collector may clear. Lookups check the bounded map first and then the soft map.
 */
package com.lanvenix.myxmppdemo.imagUtil;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {

	public static final int HARD_CACHE_CAPACITY = 20;

	private static ImageCache instance;

	private final static ConcurrentHashMap<String, SoftReference<Drawable>> mSoftDrawableCache = new ConcurrentHashMap<String, SoftReference<Drawable>>(
			10);

	/**
	 * Because accessOrder is true, iteration runs from least to most recently used, so the eldest
	 * entry is the LRU one.
	 */
	private final HashMap<String, Drawable> mHardDrawableCache = new LinkedHashMap<String, Drawable>(
			10, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
			// This runs after each put. For example, with 20 entries, putting a new URL makes the
			// size 21, so the LRU entry is demoted to the soft map and dropped here.
			if (size() > HARD_CACHE_CAPACITY) {
				mSoftDrawableCache.put(eldest.getKey(), new SoftReference<Drawable>(
						eldest.getValue()));
				return true;
			} else
				return false;
		}
	};

	private ImageCache() {

	}

	public static ImageCache getInstance() {
		if (instance == null) {
			synchronized (ImageCache.class) {
				if (instance == null) {
					instance = new ImageCache();
				}
			}
		}
		return instance;
	}

	public Drawable getDrawable(String url) {
		synchronized (mHardDrawableCache) {
			final Drawable drawable = mHardDrawableCache.get(url);
			if (drawable != null) {
				mHardDrawableCache.remove(url);
				mHardDrawableCache.put(url, drawable);
				return drawable;
			}
		}

		// A soft hit is returned without being promoted back to the bounded map. A cleared
		// reference is removed.
		SoftReference<Drawable> drawableReference = mSoftDrawableCache.get(url);
		if (drawableReference != null) {
			final Drawable drawable = drawableReference.get();
			if (drawable != null) {
				// Drawable found in soft cache
				return drawable;
			} else {
				// Soft reference has been Garbage Collected
				mSoftDrawableCache.remove(url);
			}
		}

		return null;
	}

	public void putDrawable(String url, Drawable drawable) {
		synchronized (mHardDrawableCache) {
			mHardDrawableCache.put(url, drawable);
		}
	}
}

package com.lanvenix.myxmppdemo.imagUtil;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	private Handler mHandler;
	private static ImageLoader instance;
	public static final int messageWhat = 123;

	private ImageLoader(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * A non-null handler replaces the current one. Null keeps whatever handler is already set.
	 */
	public static ImageLoader getLoader(Handler handler) {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader(handler);
				}
			}
		} else if (handler != null) {
			instance.setHandler(handler);
		}
		return instance;
	}

	public static void releaseHandler() {
		if (instance != null) {
			instance.setHandler(null);
		}
	}

	public static ImageLoader initLoader(Handler handler) {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader(handler);
				}
			}
		} else if (handler != null) {
			instance.setHandler(handler);
		}
		return instance;
	}

	/**
	 * Returns null until getLoader(Handler) or initLoader has run.
	 */
	public static ImageLoader getLoader() {
		return instance;
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * One pool of five threads is shared by all downloads.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(5);

	/**
	 * Returns a cached drawable, or null while the download runs in the background. On success the
	 * result is cached, and the handler gets a message with what messageWhat and obj set to imageShow.
	 * Failures are only printed, and no message is sent.
	 */
	public Drawable loadImage(final String url, final ImageShow imageShow) {
		final Drawable bitmap = ImageCache.getInstance().getDrawable(url);
		if (bitmap == null) {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						InputStream inputstream = new URL(url).openStream();
						Drawable d = Drawable.createFromStream(inputstream, "image.png");
						inputstream.close();
						if (d != null) {
							ImageCache.getInstance().putDrawable(url, d);
							// The handler is released while the screen is stopped; the image stays cached.
							Handler handler = mHandler;
							if (imageShow != null && handler != null) {
								imageShow.drawable = d;
								imageShow.url = url;
								Message message = handler.obtainMessage(messageWhat, imageShow);
								handler.sendMessage(message);
							}
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return bitmap;
	}

}

/*
 * Carries a downloaded drawable and its URL from the loader thread to the UI.
 */
package com.lanvenix.myxmppdemo.imagUtil;

import android.graphics.drawable.Drawable;

public abstract class ImageShow {
    public String url;
    public Drawable drawable;
    public abstract void imageLoaded(Drawable imageDrawable, String imageUrl);
}

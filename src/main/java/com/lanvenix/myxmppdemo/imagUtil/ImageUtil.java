/*
 * Binds a URL image to an ImageView. A cached drawable is shown at once. Otherwise a resource
 * placeholder is shown while the shared loader downloads in the background, and -1 means no
 * placeholder.
 */
package com.lanvenix.myxmppdemo.imagUtil;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ImageUtil
{
    private Context context;

    public ImageUtil(Context context)
    {
        this.context = context;
    }

    public void asyncLoadImage(final ImageView v, final String url, View parentV, int defaultDrawable)
    {

        v.setTag(url);
        // getLoader() does not create the loader, so initLoader or getLoader(Handler) must have
        // run first. A miss returns null and starts a download. The tag set above lets
        // ImageShowInstance find this view later.
        Drawable d = ImageLoader.getLoader().loadImage(url, new ImageShowInstance(parentV));
        if (d == null)
        {
            if (defaultDrawable != -1)
            {
                v.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        defaultDrawable));
            }
        } else
        {
            v.setImageDrawable(d);
        }
    }

    public void asyncLoadBackground(final ImageView v, final String url, View parentV,
            int defaultDrawable)
    {

        v.setTag(url);
        Drawable d = ImageLoader.getLoader().loadImage(url, new ImageShowInstance(parentV));
        if (d == null)
        {
            if (defaultDrawable != -1)
            {
                v.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        defaultDrawable));
            }
        } else
        {
            // A cached hit becomes the background, but the placeholder branch above sets the image
            // content instead.
            v.setBackgroundDrawable(d);
        }
    }
}

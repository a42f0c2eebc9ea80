/*
 * Applies a loaded drawable to the ImageView whose tag equals the image URL, falling back to the
 * parent view itself.
 */
package com.lanvenix.myxmppdemo.imagUtil;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ImageShowInstance extends ImageShow
{

    private View parentView;

    public ImageShowInstance(View absListView)
    {
        parentView = absListView;
    }

    @Override
    public void imageLoaded(Drawable imageDrawable, String imageUrl)
    {
        // findViewWithTag also matches parentView itself. A recycled row that is now tagged with
        // another URL is not found, so it keeps its current image.
        ImageView photoImage = (ImageView)parentView.findViewWithTag(imageUrl);
        if (photoImage != null)
        {
            photoImage.setImageDrawable(imageDrawable);
        }
        else
        {
        	if(parentView instanceof ImageView){
        		((ImageView)parentView).setImageDrawable(imageDrawable);
        	}
          
        }

    }

}

/*
 * Setters for the texts, icon and typeface that a pull-to-refresh loading layout shows in its
 * pull, release, refreshing and last-updated states.
 */
package com.lanvenix.myxmppdemo.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

    public abstract void setLastUpdatedLabel(CharSequence label);

    public abstract void setLoadingDrawable(Drawable drawable);

    public abstract void setPullLabel(CharSequence pullLabel);

    public abstract void setRefreshingLabel(CharSequence refreshingLabel);

    public abstract void setReleaseLabel(CharSequence releaseLabel);

    public void setTextTypeface(Typeface tf);

}

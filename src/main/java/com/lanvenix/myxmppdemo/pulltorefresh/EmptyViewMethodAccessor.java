package com.lanvenix.myxmppdemo.pulltorefresh;

import android.view.View;

/**
 * Helper interface through which calls to the list's
 * setEmptyView method are proxied.
 */
public interface EmptyViewMethodAccessor {

    /**
     * Proxy method through to {@link android.widget.AbsListView} method. Used
     * to set the Empty View.
     * 
     * @param emptyView - View to set as an Empty View
     */
    public void setEmptyView(View emptyView);

    /**
     * Proxy method through to {@link android.widget.AbsListView} method. Used
     * to keep track of the Empty View.
     * 
     * @param emptyView - View to set as an Empty View
     */
    public void setEmptyViewInternal(View emptyView);

}

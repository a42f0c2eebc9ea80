/*
 * Contract for a ViewPager page indicator: it receives page changes, can forward them to another
 * listener, and is told of data changes.
 */
package com.lanvenix.myxmppdemo.view;

import android.support.v4.view.ViewPager;

/**
 * 滑动页面指示器
 * 
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	public void setViewPager(ViewPager view);

	public void setViewPager(ViewPager view, int initialPosition);

	public void setCurrentItem(int item);

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	public void notifyDataSetChanged();
}

/*
 * Activities that use swipe-back implement this to expose the layout, toggle it, and
 * scroll-finish.
 */
package com.lanvenix.myxmppdemo.swipeback;

/**
 * 给外界提供Activity必要的接口(使用SwipeBack效果的Activity必须实现)
 * 
 */
public interface SwipeBackActivityBase {
	SwipeBackLayout getSwipeBackLayout();

	void setSwipeBackEnable(boolean enable);

	void scrollToFinishActivity();

}

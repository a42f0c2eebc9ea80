/*
 * An activity base that wraps its content in a SwipeBackLayout during onPostCreate and forwards
 * gesture switching and programmatic closing to that layout.
 */
package com.lanvenix.myxmppdemo.swipeback;

import android.os.Bundle;

import com.lanvenix.myxmppdemo.activity.BaseActivity;

/**
 * 可从屏幕左边缘向右滑动关闭的页面。
 */
public class SwipeBackActivity extends BaseActivity implements SwipeBackActivityBase {
	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Done in onPostCreate, after onCreate has set the content view, so the decor's first
		// child is that content. setSwipeBackEnable and scrollToFinishActivity need this step to
		// have run first.
		mSwipeBackLayout = new SwipeBackLayout(this);
		mSwipeBackLayout.attachToActivity(this);
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}

	@Override
	public void setSwipeBackEnable(boolean enable) {
		mSwipeBackLayout.setEnableGesture(enable);
	}

	@Override
	public void scrollToFinishActivity() {
		mSwipeBackLayout.scrollToFinishActivity();
	}
}

/*
 * Takes the activity's content view from the decor into itself and follows one horizontal drag per
 * gesture. The x position of ACTION_DOWN, recorded in onInterceptTouchEvent, decides whether
 * onTouchEvent acts. The content moves by translationX, not by layout, and finishing the activity
 * slides it fully off the right edge.
 */
package com.lanvenix.myxmppdemo.swipeback;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 包住页面内容：从左边缘按下并向右拖动时内容随手指移动，松手时移过三分之一宽度则滑出并关闭页面，
 * 否则回到原位。
 */
public class SwipeBackLayout extends FrameLayout {
	private static final int EDGE_SIZE_DP = 20;

	private Activity mActivity;
	private View mContentView;
	private boolean mEnable = true;
	private boolean mDragging;
	private float mDownX;
	private final int mEdgeSize;

	public SwipeBackLayout(Context context) {
		super(context);
		// Edge width in pixels; for example, 20 dp at density 3.0 gives 60 px.
		mEdgeSize = (int) (EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density);
	}

	/** 把页面的内容移入本布局 */
	public void attachToActivity(Activity activity) {
		mActivity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// Assumes the decor's first child is the content, so this must run after the content view
		// is set.
		mContentView = decor.getChildAt(0);
		decor.removeView(mContentView);
		addView(mContentView);
		decor.addView(this);
	}

	public void setEnableGesture(boolean enable) {
		mEnable = enable;
	}

	public void scrollToFinishActivity() {
		// Jumps the content a full width right without animation, then finishes.
		mContentView.setTranslationX(getWidth());
		mActivity.finish();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mEnable) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// With a 60 px edge, a touch that goes down at x=40 and moves to x=75 gives 35 > 30
			// (integer half), so the gesture is intercepted. A touch that goes down at x=100 never
			// is.
			mDragging = mDownX <= mEdgeSize && ev.getX() - mDownX > mEdgeSize / 2;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Gestures that began outside the edge are declined, so touches elsewhere reach the
		// content as usual.
		if (!mEnable || mDownX > mEdgeSize) {
			return false;
		}
		// Clamped at 0 so that dragging left of the start point never shifts the content left.
		float dx = Math.max(0, ev.getX() - mDownX);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mContentView.setTranslationX(dx);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Integer division: at 1080 px wide the content must have moved more than 360 px to
			// close the activity; otherwise it snaps back.
			if (dx > getWidth() / 3) {
				scrollToFinishActivity();
			} else {
				mContentView.setTranslationX(0);
			}
			mDragging = false;
			break;
		}
		return true;
	}
}

/*
 * A ListView that detects a downward pull released at the top of the list and asks the listener to
 * refresh once. mPullRefreshing blocks further refreshes until stopRefresh is called. Scrolling
 * and clicks still go through ListView's own handling.
 */
package com.lanvenix.myxmppdemo.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 聊天消息列表：在顶部下拉时调用 IXListViewListener.onRefresh，stopRefresh 结束刷新。
 */
public class MsgListView extends ListView {
	private static final int PULL_DISTANCE_DP = 50;

	private IXListViewListener mListViewListener;
	private boolean mPullLoadEnable;
	private boolean mPullRefreshing;
	/**
	 * -1 until the first ACTION_DOWN.
	 */
	private float mDownY = -1;

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	public void stopRefresh() {
		mPullRefreshing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// At the top means the first item is visible and its top is not above the top padding,
			// or the list is empty.
			boolean atTop = getFirstVisiblePosition() == 0
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
			float pulled = ev.getY() - mDownY;
			// At density 2.0 the finger must end more than 100 px below where it went down.
			if (atTop && !mPullRefreshing && pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density
					&& mListViewListener != null) {
				mPullRefreshing = true;
				mListViewListener.onRefresh();
			}
			break;
		}
		// Always delegates, so the pull check never swallows events.
		return super.onTouchEvent(ev);
	}
}

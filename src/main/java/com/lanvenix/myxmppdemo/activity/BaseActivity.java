/*
 * Base activity that reports its own resume and pause to every listener in a static list shared by
 * all instances, and shows a forced-logout dialog when showLogout is called. showLogout only sends
 * a message to a handler bound to the thread that created the activity, and that handler builds
 * the dialog there. Confirming the dialog sets RESULT_LOGOUT for the caller, finishes this
 * activity, and then calls showAccountLogout on the application object taken from the service's
 * context.
 */
package com.lanvenix.myxmppdemo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.lanvenix.myxmppdemo.app.App;

import java.util.ArrayList;

/**
 * 基础activity
 * 
 * 
 */
public class BaseActivity extends FragmentActivity implements LogOutListener{
	// 被强制下线时的返回值
	public static final int RESULT_LOGOUT = 2001;
	/**
	 * The list is static, so a listener added once is told about the resume and pause of every
	 * BaseActivity subclass until it is removed.
	 */
	public static ArrayList<ActivityStateListener> mListeners = new ArrayList<ActivityStateListener>();
	/**
	 * A Handler made with no looper argument uses the looper of the thread that constructs the
	 * activity, so the dialog is built on that thread even when showLogout is called from another.
	 */
	private Handler mLogoutHandler = new Handler() {
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setTitle("下线通知");
			builder.setMessage("检测到本账号在另一台设备上线，您被强制下线！");
			// Back and outside taps cannot dismiss the dialog, so leaving it always runs the
			// positive-button code.
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The result must be set before finish so that the activity that started this
					// one receives RESULT_LOGOUT in its onActivityResult.
					setResult(RESULT_LOGOUT);
					finish();
					App app = (App) App.mXxService.getApplicationContext();
					app.mHelloWorld.showAccountLogout();
				}
			});
			builder.show();
		};
	};
	
	public interface ActivityStateListener {
		public void activityOnResume();
		public void activityOnPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mListeners.size() > 0){
			for (ActivityStateListener listener : mListeners) {
				listener.activityOnResume();
			}
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mListeners.size() > 0) {
			for (ActivityStateListener listener : mListeners) {
				listener.activityOnPause();
			}
		}
	}

	@Override
	public void showLogout() {
		// The message contents are never read; any message makes the handler show the dialog.
		mLogoutHandler.sendEmptyMessage(1);
	}
}

/*
 * Polls every 5 seconds on its own thread and logs in again with the account and password saved in
 * preferences. It does so only when the service exists, is not authenticated, the network is up
 * and the user has not logged out. The loop ends once LOGOUT is set or App.mLoginOutTimeProcess
 * points to another instance.
 */
package com.lanvenix.myxmppdemo.app;

import android.content.Context;

import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.selnotro.cache.utility.NetworkHelpers;

/**
 * 用户未退出时，每隔一段时间检查连接，断线后用保存的账号重新登录。
 */
public class LoginOutTimeProcess implements Runnable {
	private static final long INTERVAL = 5000;

	/**
	 * Cleared in finally when the loop exits, so a later start can launch a fresh thread.
	 */
	public volatile boolean running = false;
	private final Context mContext;

	public LoginOutTimeProcess(Context context) {
		mContext = context.getApplicationContext();
	}

	public synchronized void start() {
		if (!running) {
			running = true;
			new Thread(this, "LoginOutTimeProcess").start();
		}
	}

	@Override
	public void run() {
		try {
			while (!App.LOGOUT && App.mLoginOutTimeProcess == this) {
				Thread.sleep(INTERVAL);
				ZenviVioService service = App.mXxService;
				if (!App.LOGOUT && service != null && !service.isAuthenticated()
						&& NetworkHelpers.isNetworkAvailable(mContext)) {
					// Called off the main thread, so Login logs in synchronously and the next
					// sleep begins only after the attempt ends.
					service.Login(PreferenceUtils.getPrefString(mContext, "account", ""),
							PreferenceUtils.getPrefString(mContext, "password", ""), null);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			running = false;
		}
	}
}

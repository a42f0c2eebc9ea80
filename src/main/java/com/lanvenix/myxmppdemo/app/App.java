/*
 * Sets up process-wide pieces at start: a crash handler becomes the default handler for uncaught
 * exceptions, an observer watches the Note content, and a receiver listens for connectivity
 * changes. It also creates the reconnect task and starts the chat service. Static fields let the
 * service, the reconnect task and the screens find one another, and the activity list lets
 * showLogout reach every open screen when the account is forced offline.
 */
package com.lanvenix.myxmppdemo.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.lanvenix.myxmppdemo.activity.LogOutListener;
import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.renvovia.helloworld.HelloWorld;
import com.renvovia.helloworld.provider.AbsData;
import com.renvovia.helloworld.provider.DataContentObserver;
import com.renvovia.helloworld.provider.Note;
import com.selnotro.cache.CacheManager;
import com.selnotro.cache.utility.SimpleConfiguration;
import com.testin.agent.crash.CrashHandler;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
	/** 聊天服务，服务创建时设置 */
	public static ZenviVioService mXxService;
	/** 用户已退出或被强制下线 */
	public static boolean LOGOUT = false;
	/** 断线重新登录 */
	public static LoginOutTimeProcess mLoginOutTimeProcess;

	/**
	 * Shared by all screens and guarded by the class lock of the synchronized static methods
	 * below; an activity stays referenced here until it calls removeActivity.
	 */
	private static final List<Activity> mActivities = new ArrayList<Activity>();

	/** Cordova 主页面 */
	public HelloWorld mHelloWorld;

	private SimpleConfiguration mCacheConfig;

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		getContentResolver().registerContentObserver(AbsData.getContentUri(Note.class, this), true,
				new DataContentObserver(new Handler(), this));
		registerReceiver(new ZenvivioBroadcastReceiver(),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mCacheConfig = new SimpleConfiguration(this);
		// Only constructed here; its polling thread begins when start is called.
		mLoginOutTimeProcess = new LoginOutTimeProcess(this);
		startService(new Intent(this, ZenviVioService.class));
	}

	public CacheManager getCacheManager() {
		return CacheManager.getInstance(this, mCacheConfig);
	}

	public static synchronized void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public static synchronized void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/** 被强制下线：通知打开着的各页面 */
	public static synchronized void showLogout() {
		// Screens that do not implement LogOutListener are skipped.
		for (Activity activity : mActivities) {
			if (activity instanceof LogOutListener) {
				((LogOutListener) activity).showLogout();
			}
		}
	}
}

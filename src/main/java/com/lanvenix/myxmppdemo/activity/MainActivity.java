/*
 * Hosts a single recent-chat tab and keeps the XMPP service bound only while it is in the
 * foreground: onResume binds it and joins the broadcast receiver's listener list, and onPause
 * unbinds it and leaves the list. Once bound, the connection stores the service in App.mXxService,
 * registers this activity for connection-status callbacks, and logs in with the saved account and
 * password if the service is not authenticated. The back key, the back button and a RESULT_LOGOUT
 * from a child activity all finish this activity, and the first two run a JavaScript call through
 * the application's mHelloWorld first.
 */
package com.lanvenix.myxmppdemo.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.lanvenix.myxmppdemo.app.App;
import com.lanvenix.myxmppdemo.app.ZenvivioBroadcastReceiver;
import com.lanvenix.myxmppdemo.fragmentui.IndicatorFragmentActivity;
import com.lanvenix.myxmppdemo.service.IConnectionStatusCallback;
import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.lanvenix.myxmppdemo.util.LogUtil;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.renvovia.helloworld.HelloWorld;
import com.zenvivio.app.R;
import com.testin.agent.TestinAgent;

import java.util.List;

/**
 * 首页最近聊天标签页
 */
public class MainActivity extends IndicatorFragmentActivity implements IConnectionStatusCallback,FragmentCallBack,ZenvivioBroadcastReceiver.EventHandler {
	/**
	 * Copied once when the class is initialised; the connection code assigns App.mXxService rather
	 * than this field, which is why the methods below read App.mXxService.
	 */
	public static ZenviVioService mXxService = App.mXxService;

	public final static int FRAGMENT_ONE = 0;
	public final static int FRAGMENT_TWO = 1;
	public final static int FRAGMENT_THREE = 2;

	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the service's onBind to return a ZenvivioBinder.
			App.mXxService = ((ZenviVioService.ZenvivioBinder) service).getService();
			// we are now connected!
			App.mXxService.registerConnectionStatusCallback(MainActivity.this);

			if (!App.mXxService.isAuthenticated()) {
				String usr = PreferenceUtils.getPrefString(MainActivity.this,
						"account", "");
				String password = PreferenceUtils.getPrefString(
						MainActivity.this, "password", "");
				// With no saved credentials both strings are empty, and Login is still called with
				// them.
				App.mXxService.Login(usr, password, null);
			}
		}

		// Android calls this only when a bound service is lost unexpectedly, not after
		// unbindService; clearing the field makes isConnected return false.
		public void onServiceDisconnected(ComponentName name) {
			App.mXxService.unRegisterConnectionStatusCallback();
			App.mXxService = null;
		}
	};
		
	@Override
	public void finish() {
		super.finish();
		// Pairs with addActivity in onCreate so App's activity list drops this instance whichever
		// path finishes it.
		App.removeActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		App.addActivity(MainActivity.this);
		
		init();
	}
	
	/**
	 * 初始化控件
	 */
	private void init() {
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App app = (App) getApplication();
				// The script is sent before finish so the web page is told to go home while the
				// activity closes.
				app.mHelloWorld.webViewShow("javascript:jumpHomePage()");
				MainActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		App app = (App) getApplication();
		app.mHelloWorld.webViewShow("javascript:jumpHomePage()");
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding on every resume is balanced by the unbind in onPause.
		bindXMPPService();
		ZenvivioBroadcastReceiver.mListeners.add(this);
		TestinAgent.onResume(this);//testin统计
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		TestinAgent.onStop(this);//testin统计
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unbindXMPPService();
		ZenvivioBroadcastReceiver.mListeners.remove(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that ends with RESULT_LOGOUT, as the BaseActivity dialog sets, also closes this
		// screen, so a forced logout unwinds back through it.
		if(resultCode == BaseActivity.RESULT_LOGOUT){
			finish();
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected int supplyTabs(List<TabInfo> tabs) {
		tabs.add(new TabInfo(FRAGMENT_ONE,
				getString(R.string.fragment_recentchat),
				RecentChatFragment.class));
		return 0;
	}

	/**
	 * True only while a service is bound and reports that it is authenticated.
	 */
	public static boolean isConnected() {
		if (App.mXxService != null && App.mXxService.isAuthenticated())
			return true;
		return false;
	}
	
	@Override
	public ZenviVioService getService() {
		return App.mXxService;
	}

	@Override
	public MainActivity getMainActivity() {
		return this;
	}

	/** 断开服务 **/
	public void unbindXMPPService() {
		if (App.mXxService != null) {
			// Unregistering first stops status callbacks from reaching a paused activity.
			App.mXxService.unRegisterConnectionStatusCallback();
		}
		// unbindService throws IllegalArgumentException if this connection is not bound, for
		// example when onPause runs without a matching bind; the exception is caught and logged so
		// onPause completes.
		try {
			unbindService(mServiceConnection);
			LogUtil.i(HelloWorld.class, "[SERVICE] Unbind");
		} catch (IllegalArgumentException e) {
			LogUtil.e(HelloWorld.class, "Service wasn't bound!");
		}
	}

	/** 开启服务 **/
	public void bindXMPPService() {
		LogUtil.i(HelloWorld.class, "[SERVICE] Unbind");
		Intent mServiceIntent = new Intent(this, ZenviVioService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; BIND_DEBUG_UNBIND keeps
		// debugging information on unbind calls.
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE | BIND_DEBUG_UNBIND);
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
	}

	/**
	 * 启动聊天窗口
	 * @param userJid
	 * @param userName
	 */
	public void startChatActivity(String userJid, String userName) {
		Intent chatIntent = new Intent(this, ChatActivity.class);
		// The JID travels as the intent's data URI and the display name as an extra.
		Uri userNameUri = Uri.parse(userJid);
		chatIntent.setData(userNameUri);
		chatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, userName);
		startActivity(chatIntent);
	}

	@Override
	public void onNetChange() {
	}

}

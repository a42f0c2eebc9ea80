/*
 * Hosts the Cordova web UI and carries native events into it. showMessage and showAccountLogout
 * post messages to mHandler, which runs JavaScript in appView on the handler's thread. showLogout
 * goes through mLogoutHandler to show a blocking offline dialog, and that dialog's button in turn
 * calls showAccountLogout. onCreate registers the activity with App and stores it as
 * App.mHelloWorld so other components can reach it. checkUpdate stores the Update, compares its
 * version with the installed versionCode, and shows either the update dialog or an up-to-date
 * notice.
 */
package com.renvovia.helloworld;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.lanvenix.myxmppdemo.activity.LogOutListener;
import com.lanvenix.myxmppdemo.app.App;
import com.lanvenix.myxmppdemo.model.Update;
import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.zenvivio.app.R;
import com.testin.agent.TestinAgent;

import org.apache.cordova.CordovaActivity;

public class HelloWorld extends CordovaActivity implements LogOutListener {
	public static ZenviVioService mXxService;
	public static final int RESULT_LOGOUT = 2001;
	private static final int DLG_NEW_VERSION = 30001;
	private Update mUpdate;
	/**
	 * Receives messages built by showMessage (what 1, obj holding the text) and showAccountLogout
	 * (what 2), then calls the matching JavaScript function in appView; any other code is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Backslashes are doubled first, so the escape characters added for quotes and line
			// breaks are not doubled again; for example it's becomes it\'s and stays one quoted JS
			// argument.
			case 1:
				// 转义后放入JS单引号字符串
				String text = String.valueOf(msg.obj).replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");
				HelloWorld.this.appView.loadUrl("javascript:SystemNoticeControl('"+ text + "')");
				break;
			case 2:
				//发给web应用退出
				HelloWorld.this.appView.loadUrl("javascript:forcedToLogout()");
				break;
			default:
				break;
			}
		}
	};
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       super.init();
       App.addActivity(this);
       App app=(App)getApplication();
       	// Publishing this instance as App.mHelloWorld lets DataContentObserver and the logout
       	// dialog reach the activity.
       	app.mHelloWorld=this;
        super.loadUrl("file:///android_asset/www/login/index.html");
        // The shortcut request is sent only when neither the launcher query nor the saved flag
        // reports an existing shortcut.
        if(!isAddShortCut()){
        	//检测应用的快捷方式是否已经创建-如果没有则创建快捷方式
        	addShortCut();
        }
    }
   
    //这个意思是关闭当前activity
    @Override
    public void finish(){
    	// Unregisters from App before finishing, matching App.addActivity in onCreate.
    	App.removeActivity(this);
    	super.finish();
    }
    @Override
	protected void onResume() {
		super.onResume();
		TestinAgent.onResume(this);
	}
    @Override
    protected void onStop() {
    	super.onStop();
    	TestinAgent.onStop(this);
    }
    /**
     * Returns true when the flag saved by addShortCut is set, or when the launcher favorites table
     * has a row titled with the app name. A null cursor leaves the result to the saved flag alone.
     */
    public boolean isAddShortCut(){
    	String uriStr;  
    	// Build.VERSION.SDK is a string; API levels below 8 query the older launcher provider, and
    	// all others query launcher2.
    	if (Integer.parseInt(Build.VERSION.SDK) < 8) {  
    	uriStr = "content://com.android.launcher.settings/favorites?notify=true";  
    	}  
    	else {  
    	uriStr = "content://com.android.launcher2.settings/favorites?notify=true";  
    	}  
    	 ContentResolver resolver = getContentResolver();
    	 // 获取当前应用名称
    	 Cursor cursor = resolver.query(Uri.parse(uriStr), null,
    				"title=?",
    				new String[] { this.getString(R.string.app_name) }, null);
    	 
    	 boolean result = false;
    		//获取保存数据
    		SharedPreferences preferences = this.getSharedPreferences(Intent.EXTRA_SHORTCUT_NAME, 0);
    		result = preferences.getBoolean(Intent.EXTRA_SHORTCUT_NAME, false);
    		
    		if (cursor != null && cursor.moveToFirst()) {
    			result = true;
    		}
    		if (cursor != null) {
    			cursor.close();
    		}
    	
    	return result;
    }
    /**
     * Broadcasts the launcher install-shortcut intent with the app name, the icon and a launch
     * intent, then records the flag that isAddShortCut reads. The flag is saved as soon as the
     * broadcast is sent, whether or not any launcher handles it.
     */
    public void addShortCut(){
    	Intent shortcut = new Intent(
    			"com.android.launcher.action.INSTALL_SHORTCUT");
    	 
    	// 快捷方式的名称
    	shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
    	
    	// 不允许重复创建   
    	shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, Intent.ShortcutIconResource.fromContext(getApplicationContext(),R.drawable.icon));
    	shortcut.putExtra("duplicate", false);
    	// 快捷方式的图标
    	Parcelable icon = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon);
    	shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
    	 
    	// The launch intent is a MAIN/LAUNCHER intent aimed at this activity, so tapping the
    	// shortcut starts the app the same way as the launcher icon.
    	Intent intent2 = new Intent(Intent.ACTION_MAIN);
    	intent2.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    	intent2.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    	intent2.addCategory(Intent.CATEGORY_LAUNCHER);
    	intent2.setClass(HelloWorld.this, HelloWorld.class);
    	// 快捷方式的动作
    	shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
    	 
    	sendBroadcast(shortcut);
    	
		//保存数据
		SharedPreferences preferences = this.getSharedPreferences(Intent.EXTRA_SHORTCUT_NAME, 0);
		SharedPreferences.Editor editor = preferences.edit();  
        editor.putBoolean(Intent.EXTRA_SHORTCUT_NAME, true);  
        // commit writes synchronously, so the flag is stored before this method returns.
        editor.commit();
    }
    /**
     * Can be called from any thread, because only mHandler touches the web view; the text arrives
     * in msg.obj and is escaped in handleMessage.
     */
    public void showMessage(String str)
    {
    	Message msg=new Message();
    	msg.what=1;
    	msg.obj=str;
    	mHandler.sendMessage(msg);
    }
    public void showAccountLogout(){
    	Message msg=new Message();
    	msg.what=2;
    	mHandler.sendMessage(msg);
    }
    public void webViewShow(String str)
    {
    	appView.loadUrl(str);
    }
    /**
     * 自定义对话框
     */
    @SuppressLint("NewApi")
	public Dialog onCreateDialogOwer(int id) {
    	Dialog dialog ;
    	switch (id) {
    	case DLG_NEW_VERSION:
    	    AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Dialog);
    		View view = getLayoutInflater().inflate(R.layout.loading, null);
    		builder.setView(view);
    		TextView tv_new_version = (TextView) view.findViewById(R.id.tv_version);
    		tv_new_version.setText(getString(R.string.lable_version,mUpdate.appVersionName));
    		TextView tv_new_version_des = (TextView) view.findViewById(R.id.tv_des);
    		String des = mUpdate.publishDescription;
    		tv_new_version_des.setText(des);
    		
    		TextView tv_new_version_date = (TextView) view.findViewById(R.id.tv_date);
    		tv_new_version_date.setText(getString(R.string.lable_publish_date,mUpdate.publishTime));
    		
    		builder.setIcon(android.R.drawable.ic_dialog_alert);
    		AlertDialog alertDialog = builder.create();
    		alertDialog.setTitle(R.string.lable_new_version);
    		// 不允许取消对话框
    		alertDialog.setCancelable(false);
    		// focus 0 means the update is optional: the negative button reads cancel and only
    		// closes the dialog. Any other value turns it into an exit button that finishes the
    		// activity.
    		boolean needExit = false;
    		// 判断是否是强制更新
    		if (mUpdate.focus == 0) {
    			needExit = false;
    		} else {
    			needExit = true;
    		}
    		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
    				this.getString(R.string.btn_update), mDialogListener);
    		// needExit is assigned more than once, so it is copied into a final local that the
    		// anonymous listener can capture.
    		final boolean exit = needExit;
    		alertDialog.setButton(
    				DialogInterface.BUTTON_NEGATIVE,
    				needExit ? getString(R.string.btn_exit)
    						: getString(R.string.btn_cancle),
    				new DialogInterface.OnClickListener() {

    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// 判断是否是强制升级，强制升级强行退出应用程序
    						if (exit) {
    							finish();
    						}
    					}
    				});
    		dialog = alertDialog;
    		break;
    	default:
    		dialog= super.onCreateDialog(id);
    	}
return dialog;
}
    /**
     * This listener is attached only to the positive button, so in practice only the
     * BUTTON_POSITIVE case runs. That case hands mUpdate.downloadUrl to a new UpdateManager for
     * this activity.
     */
    private DialogInterface.OnClickListener mDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// 立即更新
				UpdateManager mUpdateManager = new UpdateManager(
						HelloWorld.this.getActivity());
				String downloadUrl = mUpdate.downloadUrl;
				mUpdateManager.checkUpdate(downloadUrl);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void showLogout() {
		// Posting to mLogoutHandler builds the dialog on the handler's thread, even when
		// showLogout is called from elsewhere.
		mLogoutHandler.sendEmptyMessage(1);
	}
	/**
	 * Any message shows a non-cancellable notice that the account went online on another device.
	 * Confirming gets App through App.mXxService's application context, then calls
	 * showAccountLogout on App.mHelloWorld to make the web page log out.
	 */
	private Handler mLogoutHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HelloWorld.this);
			builder.setTitle("下线通知");
			builder.setMessage("检测到本账号在另一台设备上线，您被强制下线！");
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					App app=(App)App.mXxService.getApplicationContext();
					app.mHelloWorld.showAccountLogout();
				}
			});
			builder.show();
		}
	};
	/**
	 * Example: with an installed versionCode of 10, an update.appVersion of "12" shows the
	 * new-version dialog, while "10" or "9" shows the already-latest notice. appVersion must parse
	 * as a decimal int; otherwise parseInt throws NumberFormatException, which is not caught here.
	 */
	public void checkUpdate(Update update) {
		mUpdate = update;
		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;

			int lastVersion = Integer.parseInt(update.appVersion);
			if (lastVersion > versionCode) {

				onCreateDialogOwer(DLG_NEW_VERSION).show();

			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("版本更新")
						.setMessage("已是最新版本").setPositiveButton("确定", null).create();
				alertDialog.show();
			}

		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, only the stack trace is printed and no dialog appears.
			e.printStackTrace();
		}
	}
}

/*
 * A Cordova bridge that turns JavaScript action strings into chat-client operations: logging in
 * through the shared App.mXxService, opening the main or chat screen, clearing the chat cache, and
 * reloading user info. Credentials from the arguments go into the instance fields and into the
 * preferences "account", "password" and "my_jabberID". splitAndSaveServer derives the account from
 * the JID and may record its domain as "server". Handled actions return true, and only openServer,
 * clearCache and reloadUserInfo answer the callback.
 */
package com.zenvivio.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;

import com.lanvenix.myxmppdemo.activity.ChatActivity;
import com.lanvenix.myxmppdemo.activity.MainActivity;
import com.lanvenix.myxmppdemo.app.App;
import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.pulltorefresh.Utils;
import com.lanvenix.myxmppdemo.util.ChatUtils;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.lanvenix.myxmppdemo.util.ToastUtil;
import com.zenvivio.util.FileUtil;
import com.testin.agent.TestinAgent;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Echo extends CordovaPlugin {
	private String mJid;
	private String mPassword;
    private String mAccount;
    
    private static final String ACTION_OPEN_SERVER = "openServer";
    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_MYSHIP = "myship"; //好友关系圈
    private static final String ACTION_CLEAR_CACHE = "clearCache";
    private static final String ACTION_RELOAD_USER_INFO = "reloadUserInfo";
    
    @Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
    	if(action.equals(ACTION_OPEN_SERVER)){
    		// The user id is always the last argument. With exactly three entries, that is also
    		// the JID at index 2.
    		PreferenceUtils.setUserId(cordova.getActivity(), args.getString(args.length()-1));
    		App.LOGOUT = false;
    		// Index 1 is the password and index 2 is the JID. If either is empty, nothing is
    		// stored, no callback is sent, and true is still returned.
    		if (args != null && args.getString(1) != null 
    				&& args.getString(2) != null && !args.getString(1).isEmpty()  
    				&& !args.getString(2).isEmpty()) {  
    			mPassword = args.getString(1);
        		mJid = args.getString(2);
        		// For example, JID "name@host" gives account "name".
        		mAccount = splitAndSaveServer(mJid);
    			TestinAgent.setUserInfo(mJid);
        		PreferenceUtils.setPrefString(cordova.getActivity(), "account", mAccount);
        		PreferenceUtils.setPrefString(cordova.getActivity(), "password", mPassword);
        		PreferenceUtils.setPrefString(cordova.getActivity(), "my_jabberID", mJid);
        		// Starts the shared process only when it exists and is not already running, so it
        		// is never started twice.
        		if (App.mLoginOutTimeProcess != null && !App.mLoginOutTimeProcess.running) {
        			App.mLoginOutTimeProcess.start();
        		}

        		// With no service, no callback is sent, but checkCharts still runs.
        		if(App.mXxService!=null){

        			// An existing session answers "true" at once and returns, which also skips the
        			// checkCharts thread below.
        			if (App.mXxService.isAuthenticated()) {
        				callbackContext.success("true");
        				return true;
        			}

        			// Authentication is checked right after Login. Only then is "status_mode" set
        			// to "available" and "true" reported; otherwise "false" is reported.
        			App.mXxService.Login(mAccount, mPassword,null);
        			if (App.mXxService.isAuthenticated()) {

        				PreferenceUtils.setPrefString(cordova.getActivity(), "status_mode", "available");
        				callbackContext.success("true");
        			}else{
        				callbackContext.error("false");
        			}


        		}

        		// checkCharts runs on its own thread, off the Cordova call thread, whether or not
        		// login succeeded.
        		new Thread(new Runnable() {
        			@Override
        			public void run() {
        				new ChatUtils(cordova.getActivity()).checkCharts();
        			}
        		}).start();

    		}
    		return true;
    	}else if(action.equals(ACTION_LOGIN)){
    		

    		// Unlike openServer, login takes the password at index 0 and the JID at index 1.
    		PreferenceUtils.setUserId(cordova.getActivity(), args.getString(args.length()-1));

    		if(args!=null){
    			if(args.getString(0)!=null&&args.getString(1)!=null&&!args.getString(0).isEmpty()&&!args.getString(1).isEmpty()){
    				String savedAccount=PreferenceUtils.getPrefString(cordova.getActivity(), "account", "");
    				String savedPassword=PreferenceUtils.getPrefString(cordova.getActivity(), "password", "");

    				// With nothing saved, the password from the arguments is stored. Otherwise the
    				// saved password is kept and only the account and JID are refreshed.
    				if(savedAccount==null||savedAccount.isEmpty()||savedPassword==null||savedPassword.isEmpty()){//没有save
    					mPassword = args.getString(0);
    					mJid = args.getString(1);
    					mAccount = splitAndSaveServer(mJid);
    					PreferenceUtils.setPrefString(cordova.getActivity(), "account", mAccount);
    					PreferenceUtils.setPrefString(cordova.getActivity(), "password", mPassword);
    					PreferenceUtils.setPrefString(cordova.getActivity(), "my_jabberID", mJid);
    				}else{
    					mJid = args.getString(1);
    					mAccount = splitAndSaveServer(mJid);
    					PreferenceUtils.setPrefString(cordova.getActivity(), "account", mAccount);
    					PreferenceUtils.setPrefString(cordova.getActivity(), "my_jabberID", mJid);
    				}

    				Intent i=new Intent(cordova.getActivity(),MainActivity.class);
    				// SINGLE_TOP reuses MainActivity if it is already on top instead of stacking a
    				// new copy.
    				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    				cordova.getActivity().startActivity(i);
    			}else{
    				ToastUtil.showShort(cordova.getActivity(), "消息参数传递有误!");
    			}
    		}else{
    			ToastUtil.showShort(cordova.getActivity(), "消息参数传递为空!");
    		}

    		// This action never answers the callback.
    		return true;
    	}else if(action.equals(ACTION_MYSHIP)){
    		if(args!=null){
    			if(args.getString(0)!=null&&args.getString(1)!=null&&args.getString(2)!=null
    					&&!args.getString(0).isEmpty()&&!args.getString(1).isEmpty()&&!args.getString(2).isEmpty()){

    				String friend_jid = args.getString(0);
    				String friend_iconUrl = args.getString(1);
    				String friend_nickname = args.getString(2);

    				Intent intent = new Intent(cordova.getActivity(), ChatActivity.class);
    				intent.putExtra("from_where", "from_js");
    				intent.putExtra("friend_jid", friend_jid);
    				intent.putExtra("friend_iconUrl", friend_iconUrl);
    				intent.putExtra("friend_nickname", friend_nickname);
    				// The nickname is sent twice: under its own key and as the chat screen's
    				// username extra.
    				intent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,
    						friend_nickname);
    				cordova.getActivity().startActivity(intent);

    			}else{
    				ToastUtil.showShort(cordova.getActivity(), "关系圈参数传递有误!");
    			}
    		}else{
    			ToastUtil.showShort(cordova.getActivity(), "关系圈参数传递为空!");
    		}
    		return true;
    	}else if(ACTION_CLEAR_CACHE.equals(action)){
    		try{
    			Activity activity = cordova.getActivity();
    			ContentResolver contentResolver = activity.getContentResolver();
    			// No selection is given, so the delete targets every row the provider exposes,
    			// before both image cache folders are removed.
    			contentResolver.delete(ChatProvider.CONTENT_URI, null, null);

    			File dir = Utils.getImageCacheDirFile(activity);
    			FileUtil.deleteDir(dir);

    			dir = Utils.getThumbCacheDirFile(activity);
    			FileUtil.deleteDir(dir);//清空临时文件


    			callbackContext.success("1");
    		}catch(Exception e){
    			e.printStackTrace();
    			// A failure is still reported through success, as "0" instead of "1", so the
    			// JavaScript side must check the value.
    			callbackContext.success("0");
    		}
    		return true;
    	}else if(ACTION_RELOAD_USER_INFO.equals(action)){
    		try{
    			// If the service is null, the resulting NullPointerException is caught and "0" is
    			// returned.
    			App.mXxService.loadUserInfo();

    			callbackContext.success("1");
    		}catch(Exception e){
    			e.printStackTrace();
    			callbackContext.success("0");
    		}
    		return true;
    	} else{
    		// Returning false tells Cordova the action is unknown.
    		return false;
    	}
	}
	
	/**
	 * Returns the part before the first '@', or the whole JID when there is none; in that case no
	 * preference is written.
	 */
	private String splitAndSaveServer(String jid) {
		String account = jid;
		if (jid.contains("@")) {
			//allow for google accounts with 'custom' domains
			String domNoSaved=PreferenceUtils.getPrefString(cordova.getActivity(), "account_customserver", "");
			String[] res = jid.split("@");
			account = res[0];
			String dom = res[1];
			// When the saved custom-server preference equals PreferenceConstants.XMPP_SERVER, the
			// JID's domain is not written as "server".
			if (PreferenceConstants.XMPP_SERVER.equals(domNoSaved))
				return account;
			PreferenceUtils.setPrefString(cordova.getActivity(), "server", dom);
			return account;
		}
		return account;
	}
}

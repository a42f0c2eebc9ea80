/*
 * Runs the chat session, registering itself as App.mXxService and as a BaseActivity state listener
 * while SmackImpl handles the XMPP protocol. Login funnels into doLogin, which reports CONNECTING
 * and then CONNECTED or DISCONNECTED to the one registered status callback on the main thread,
 * then sends MSG_REFRESH to the refresh handler. Outgoing text and images go through send, which
 * stores a chats row recording success or failure. onMessage stores incoming messages, syncs
 * unknown ordinary senders from the backend, fetches image thumbnails and raises notifications,
 * and onPresence writes contact status into the roster table.
 */
package com.lanvenix.myxmppdemo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lanvenix.myxmppdemo.activity.BaseActivity;
import com.lanvenix.myxmppdemo.activity.ChatActivity;
import com.lanvenix.myxmppdemo.app.App;
import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.db.RosterProvider;
import com.lanvenix.myxmppdemo.db.UserDAO;
import com.lanvenix.myxmppdemo.model.BaseMessage;
import com.lanvenix.myxmppdemo.model.User;
import com.lanvenix.myxmppdemo.pulltorefresh.Utils;
import com.lanvenix.myxmppdemo.smack.SmackImpl;
import com.lanvenix.myxmppdemo.util.MsgSetting;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.XMPPHelper;
import com.renvovia.helloworld.provider.AbsData;
import com.renvovia.helloworld.provider.Note;
import com.selnotro.cache.utility.CacheUtility;
import com.selnotro.cache.utility.FileUtils;
import com.zenvivio.app.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天服务：登录 XMPP，收发消息并存入聊天记录，联系人状态存入 roster 表，
 * 聊天窗口不在前台时用通知提示新消息。
 */
public class ZenviVioService extends Service implements BaseActivity.ActivityStateListener {
	/**
	 * Values of connectedState passed to IConnectionStatusCallback.
	 */
	public static final int CONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int DISCONNECTED = -1;
	/** 发送失败的消息 read 记为 404 */
	public static final int READ_SEND_ERROR = 404;

	/**
	 * Returned to every client; getService hands out this instance directly, which works only for
	 * clients in the same process.
	 */
	private final IBinder mBinder = new ZenvivioBinder();
	/**
	 * Status callbacks are posted here so they run on the main thread, whichever thread logged in.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private SmackImpl mSmackable;
	private IConnectionStatusCallback mConnectionStatusCallback;
	private Handler mRefreshHandler;
	/** 有页面在前台 */
	private boolean mScreenInFront;
	/** 打开着的聊天窗口的对方 jid(绑定服务时带来) */
	private String mChatJid;

	public class ZenvivioBinder extends Binder {
		public ZenviVioService getService() {
			return ZenviVioService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSmackable = new SmackImpl(this);
		BaseActivity.mListeners.add(this);
		App.mXxService = this;
	}

	@Override
	public void onDestroy() {
		BaseActivity.mListeners.remove(this);
		// Logout runs on its own thread so onDestroy, which runs on the main thread, does not wait
		// for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mSmackable.logout();
			}
		}).start();
		// Cleared only if it still points here, so a newer instance's registration survives.
		if (App.mXxService == this) {
			App.mXxService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A chat screen binds with its partner jid as Intent data; that jid suppresses
		// notifications from the same sender.
		mChatJid = intent.getDataString();
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mChatJid = intent.getDataString();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mChatJid = null;
		// Returning true makes the system call onRebind on the next bind, which sets mChatJid
		// again.
		return true;
	}

	@Override
	public void activityOnResume() {
		mScreenInFront = true;
	}

	@Override
	public void activityOnPause() {
		mScreenInFront = false;
	}

	public void registerConnectionStatusCallback(IConnectionStatusCallback callback) {
		mConnectionStatusCallback = callback;
	}

	public void unRegisterConnectionStatusCallback() {
		mConnectionStatusCallback = null;
	}

	public void setmRefreshHandler(Handler handler) {
		mRefreshHandler = handler;
	}

	public boolean isAuthenticated() {
		return mSmackable.isAuthenticated();
	}

	/**
	 * 登录。在主线程调用时在后台登录，结果经 handler(MSG_REFRESH) 和连接状态回调告知；
	 * 在其他线程调用时登录完成后才返回。
	 */
	public void Login(final String account, final String password, Handler handler) {
		if (handler != null) {
			mRefreshHandler = handler;
		}
		// On the main thread the login moves to a new thread; LoginOutTimeProcess calls from its
		// own thread and so waits for the result.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					doLogin(account, password);
				}
			}).start();
		} else {
			doLogin(account, password);
		}
	}

	/**
	 * Synchronized so overlapping attempts run one at a time; a later one returns at once if the
	 * earlier one succeeded.
	 */
	private synchronized void doLogin(String account, String password) {
		if (isAuthenticated()) {
			return;
		}
		postConnectionStatus(CONNECTING, "");
		String reason = "";
		try {
			mSmackable.login(account, password);
		} catch (Exception e) {
			reason = String.valueOf(e.getMessage());
		}
		// The outcome comes from isAuthenticated, not from whether login threw, so a call that
		// returned without authenticating still reports DISCONNECTED.
		postConnectionStatus(isAuthenticated() ? CONNECTED : DISCONNECTED, reason);
	}

	private void postConnectionStatus(final int state, final String reason) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Read when the task runs, so a callback unregistered after posting gets nothing.
				if (mConnectionStatusCallback != null) {
					mConnectionStatusCallback.connectionStatusChanged(state, reason);
				}
				if (state != CONNECTING && mRefreshHandler != null) {
					mRefreshHandler.sendEmptyMessage(ChatActivity.MSG_REFRESH);
				}
			}
		});
	}

	public void logout() {
		mSmackable.logout();
	}

	/** 连接异常断开；conflict 表示账号在另一台设备登录 */
	public void connectionClosedOnError(boolean conflict, String reason) {
		postConnectionStatus(DISCONNECTED, reason);
		// Setting LOGOUT also ends the LoginOutTimeProcess loop, so no reconnect is tried after
		// being logged in elsewhere.
		if (conflict) {
			App.LOGOUT = true;
			App.showLogout();
		}
	}

	public void sendMessage(Context context, String jid, String text) {
		ContentValues values = newRow(jid, 1, 0);
		values.put("message", text);
		send(jid, text, values, null);
	}

	/** 发送已上传的图片消息，返回所存记录的 Uri */
	public Uri sendImageMessage(BaseMessage message) {
		ContentValues values = newRow(message.getJid(), 1, 1);
		// Image rows carry a fixed placeholder body; the image itself travels in the attribute map
		// sent alongside.
		values.put("message", "[图片]");
		values.put("image_uri", message.getImageUri());
		values.put("thumbnail_uri", message.getThumbnailUri());
		values.put("image_url", message.getImageUrl());
		values.put("thumbnail_url", message.getThumbnailUrl());
		values.put("burn", message.getIsBurn());
		Map<String, String> image = new HashMap<String, String>();
		image.put("url", message.getImageUrl());
		image.put("thumbnail", message.getThumbnailUrl());
		image.put("burn", message.getIsBurn());
		return send(message.getJid(), "[图片]", values, image);
	}

	private Uri send(String jid, String body, ContentValues values, Map<String, String> image) {
		// A null pid means the send failed, so the row gets a random UUID as pid and read 404;
		// otherwise read is 1. The row is stored either way, so a failed message still shows.
		String pid = mSmackable.sendMessage(jid, body, image);
		values.put("pid", pid == null ? UUID.randomUUID().toString() : pid);
		values.put("read", pid == null ? READ_SEND_ERROR : 1);
		return getContentResolver().insert(ChatProvider.CONTENT_URI, values);
	}

	private ContentValues newRow(String jid, int fromMe, int type) {
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("from_me", fromMe);
		values.put("jid", jid);
		values.put("type", type);
		values.put("domain", PreferenceConstants.DOMAIN);
		values.put("whosrecord", SmackImpl.getAccount(this));
		return values;
	}

	/**
	 * 收到消息：小喇叭的系统通知 from_me 记 2 并另存为 Note，服务器(广场)推送记 3，其余记 0。
	 * image 为图片消息的属性，文本消息为 null。
	 */
	public void onMessage(String from, String body, String pid, Map<String, String> image) {
		int fromMe = 0;
		// E.g. a message from the LABA address is stored with from_me 2, one from XMPP_SERVER with
		// 3, and any other sender's with 0.
		if (PreferenceConstants.LABA.equals(from)) {
			fromMe = 2;
		} else if (PreferenceConstants.XMPP_SERVER.equals(from)) {
			fromMe = 3;
		}
		// Only ordinary senders missing from the user table trigger a backend sync; a failed sync
		// is logged and the message is still stored.
		if (fromMe == 0 && queryUser(from) == null) {
			try {
				syncUsers(from);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ContentValues values = newRow(from, fromMe, image == null ? 0 : 1);
		values.put("message", body);
		values.put("pid", pid);
		values.put("read", 0);
		if (image != null) {
			values.put("image_url", image.get("url"));
			values.put("thumbnail_url", image.get("thumbnail"));
			values.put("burn", image.get("burn"));
		}
		Uri uri = getContentResolver().insert(ChatProvider.CONTENT_URI, values);
		// Loudspeaker messages are also copied to the Note provider, whose observer App
		// registered.
		if (fromMe == 2) {
			Note note = new Note(body, from);
			note.timestamp = System.currentTimeMillis();
			getContentResolver().insert(AbsData.getContentUri(Note.class, this), note.putValues());
		}
		if (image != null) {
			// Runs the download on the calling thread; if insert returned null, the resulting
			// exception is caught inside fetchThumbnail and nothing is saved.
			fetchThumbnail(uri, image.get("thumbnail"));
		}
		// Notifies for ordinary senders unless some screen is in front and the bound chat is with
		// this sender; e.g. with every screen paused, each message from another user notifies.
		if (fromMe == 0 && !(mScreenInFront && from.equals(mChatJid))) {
			notifyMessage(from, image == null ? body : "[图片]");
		}
	}

	/** 下载缩略图到缩略图缓存，并记下本地路径 */
	private void fetchThumbnail(Uri row, String url) {
		try {
			// Named after the row id, e.g. row 57 is stored as 57.jpg.
			File file = new File(Utils.getThumbCacheDirFile(this), row.getLastPathSegment() + ".jpg");
			InputStream in = new URL(url).openStream();
			try {
				if (FileUtils.copyToFile(in, file)) {
					ContentValues values = new ContentValues();
					values.put("thumbnail_uri", file.getAbsolutePath());
					getContentResolver().update(row, values, null, null);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 按消息设置(免打扰、声音、震动)提示新消息；点击打开与对方的聊天 */
	private void notifyMessage(String from, String text) {
		if (!MsgSetting.isTip(this)) {
			return;
		}
		boolean bell = MsgSetting.isBell(this);
		boolean vibrator = MsgSetting.isVibrator(this);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel's sound and vibration cannot change after creation, so each combination of
			// settings gets its own id; e.g. bell on and vibration off gives message_true_false.
			String channelId = "message_" + bell + "_" + vibrator;
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_HIGH);
			if (!bell) {
				channel.setSound(null, null);
			}
			channel.enableVibration(vibrator);
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(this, channelId);
		} else {
			builder = new Notification.Builder(this)
					.setDefaults((bell ? Notification.DEFAULT_SOUND : 0) | (vibrator ? Notification.DEFAULT_VIBRATE : 0));
		}
		Intent intent = new Intent(this, ChatActivity.class);
		intent.setData(Uri.parse(from));
		intent.putExtra("from_where", "from_noti");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The sender's hash code is both request code and notification id, so each sender keeps
		// one notification that newer messages replace, with its extras updated.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, from.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.icon).setContentTitle(nickname(from)).setContentText(text)
				.setAutoCancel(true).setContentIntent(pendingIntent);
		manager.notify(from.hashCode(), builder.build());
	}

	private User queryUser(String jid) {
		UserDAO userDAO = new UserDAO(this);
		userDAO.open();
		User user = userDAO.queryByJid(jid);
		userDAO.close();
		return user;
	}

	private String nickname(String jid) {
		User user = queryUser(jid);
		// Without a stored nickname, the title falls back to what XMPPHelper.splitJidAndServer
		// returns for the jid.
		return user != null && user.getNickname() != null ? user.getNickname() : XMPPHelper.splitJidAndServer(jid);
	}

	/** 联系人状态变化，写入 roster 表 */
	public void onPresence(String jid, int statusMode, String statusMessage) {
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("status_mode", statusMode);
		values.put("status_message", statusMessage);
		// Insert acts as an upsert because roster.jid is UNIQUE and TableProvider inserts with
		// CONFLICT_REPLACE.
		getContentResolver().insert(RosterProvider.CONTENT_URI, values);
	}

	/** 从后台取回自己的资料(昵称、头像)存入用户表 */
	public void loadUserInfo() throws Exception {
		syncUsers(SmackImpl.getMyJid(this));
	}

	/** 从后台取回这些 jid(逗号分隔)的资料存入用户表 */
	private void syncUsers(String jid) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(PreferenceConstants.SYNC_USERS_TO_CLIENT)
				.openConnection();
		// Enabling output and writing the body makes this a form POST.
		connection.setDoOutput(true);
		connection.getOutputStream().write(("jids=" + URLEncoder.encode(jid, "UTF-8")).getBytes("UTF-8"));
		// The reply must be a JSON object with a result array. Each entry needs jid, nickName and
		// icon, and any missing key throws a JSONException to the caller.
		JSONArray result = new JSONObject(new String(CacheUtility.read(connection.getInputStream()), "UTF-8"))
				.getJSONArray("result");
		UserDAO userDAO = new UserDAO(this);
		userDAO.open();
		for (int i = 0; i < result.length(); i++) {
			JSONObject user = result.getJSONObject(i);
			userDAO.saveOrUpdate(new User(user.getString("jid"), user.getString("nickName"), user.getString("icon")));
		}
		userDAO.close();
	}
}

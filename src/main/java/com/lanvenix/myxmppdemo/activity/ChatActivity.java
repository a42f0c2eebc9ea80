/*
 * Runs the chat screen for one XMPP contact. It takes the contact's jid from the launching intent,
 * loads that conversation from ChatProvider off the main thread into a LetChatAdapter, and sends
 * text through the shared App.mXxService. It binds ZenviVioService when the window gains focus and
 * unbinds when focus is lost, logging in with the stored account and password if the service is
 * not authenticated, while mRefreshStateHandler keeps the connection label current. Camera or
 * gallery images are normalised, rotated by EXIF, thumbnailed, uploaded by UploadImageTask and
 * then handed to the service. Observers registered in onCreate and removed in finish refresh the
 * title and scroll position.
 */
package com.lanvenix.myxmppdemo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvenix.myxmppdemo.adapter.LetChatAdapter;
import com.lanvenix.myxmppdemo.app.App;
import com.lanvenix.myxmppdemo.chatbiaoqing.FaceRelativeLayout;
import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.db.RosterProvider;
import com.lanvenix.myxmppdemo.db.UserDAO;
import com.lanvenix.myxmppdemo.imagUtil.ImageLoader;
import com.lanvenix.myxmppdemo.imagUtil.ImageShow;
import com.lanvenix.myxmppdemo.model.BaseMessage;
import com.lanvenix.myxmppdemo.model.User;
import com.lanvenix.myxmppdemo.pulltorefresh.Utils;
import com.lanvenix.myxmppdemo.service.IConnectionStatusCallback;
import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.lanvenix.myxmppdemo.smack.SmackImpl;
import com.lanvenix.myxmppdemo.swipeback.SwipeBackActivity;
import com.lanvenix.myxmppdemo.util.LogUtil;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.lanvenix.myxmppdemo.util.ToastUtil;
import com.lanvenix.myxmppdemo.xlistview.MsgListView;
import com.zenvivio.app.R;
import com.zenvivio.plugin.Plugin_network;
import com.zenvivio.util.FileUtil;
import com.testin.agent.TestinAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.camera.CameraLauncher;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own touch, click, list-refresh and connection-status listener. It is added to App in
 * onCreate and removed in finish.
 */
public class ChatActivity extends SwipeBackActivity implements View.OnTouchListener,
		View.OnClickListener, MsgListView.IXListViewListener, IConnectionStatusCallback {

	public static final int THUMB_IMAGE_MAX_WITH_AND_HEIGHT = 100;
	/**
	 * Base address of the upload servlet. getUploadUrl adds action, fromJid and toJid to it, and
	 * uploadImageToServer then adds isBurn.
	 */
	public static final String IMAGE_UPLOAD_URL = PreferenceConstants.DOMAIN_HOST + ":8111/mediaMessageServlet";

	/** 拍照请求码 */
	public static final int REQUEST_CODE_TAKE_PHOTO = 1001;
	/** 选择图片请求码 */
	public static final int REQUEST_CODE_PICK_IMAGE = 1002;
	/** 预览阅后即焚图片请求码 */
	public static final int REQUEST_CODE_VIEW_BURN_IMAGE = 1003;
	// 标题
	private TextView mTitleNameView;

	// 状态
	private TextView mStateTv;
	// 当前聊天人jid
	private String mWithJabberID = null;
	// 最新聊天
	private MsgListView mMsgListView;
	/**
	 * Null until the history query completes in setChatWindowAdapter. Code that scrolls before
	 * then either checks for null (gotoBottom) or catches the failure (the text watcher).
	 */
	private ListAdapter chatAdapter;
	private EditText mChatEditText;
	private Button mSendMsgBtn;
	private InputMethodManager mInputMethodManager;
	public static final String INTENT_EXTRA_USERNAME = ChatActivity.class
			.getName() + ".username";
	private FaceRelativeLayout faceRelativeLayout;
	private ImageButton btnSendImage;
	/**
	 * Set when the camera is launched to the file the camera was told to write. onActivityResult
	 * reads the photo back from here, not from the result intent.
	 */
	private Uri mImageUri;

	/**
	 * Scrolls to the newest message for any message, without looking at what. UploadImageTask
	 * posts here after a parsed upload response, and ChatObserver posts here on every chat
	 * provider change.
	 */
	private Handler mHandlerSendImage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			gotoBottom();
		}
	};


	/**
	 * 聊天记录查询列
	 */
	private static final String[] PROJECTION_FROM = new String[]{
			"_id", "date",
			"from_me", "jid", "message",
			"domain", "whosrecord", "read", "type", "image_uri",
			"burn", "image_url", "thumbnail_uri", "thumbnail_url",
			"pid"};
	/**
	 * MSG_REFRESH means "re-check the connection label" to mRefreshStateHandler but only "scroll
	 * to bottom" to mHandlerSendImage. MSG_CHECK_CONNECTED drives the rebind loop.
	 */
	public static final int MSG_REFRESH = 1;
	public static final int MSG_CHECK_CONNECTED = 2;
	/**
	 * Besides this activity's own posts, this handler is given to the service through Login and
	 * setmRefreshHandler, so the service can message it.
	 */
	private Handler mRefreshStateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				checkState();
				break;
			case MSG_CHECK_CONNECTED:
			{
				// While there is no service or it is not authenticated, this rebinds and schedules
				// the same check 10000 ms later, so it repeats every 10 seconds until
				// authentication succeeds or the activity is finishing. Once authenticated, no
				// further check is queued.
				if (App.mXxService == null
						|| !App.mXxService.isAuthenticated()) {
					if (!isFinishing()) {
						bindXMPPService();
						mRefreshStateHandler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTED, 10000);
					}
				}
			}
			default:
				break;
			}
		};
	};
	// 查询contact信息
	private static final String[] STATUS_QUERY = new String[] {
			"status_mode", "status_message", };
	/**
	 * Filled by initData, from UserDAO or from the intent extras. initView and updateContactStatus
	 * read its nickname for the title.
	 */
	private User chattingFriend = null;
	private ContentObserver mContactObserver = new ContactObserver();
	private ChatObserver mChatObserver = new ChatObserver();
	/**
	 * Stores the bound service in the static App.mXxService, where other code also reads it, and
	 * registers this activity for connection callbacks. A login is started only if the service is
	 * not yet authenticated. When App.LOGOUT is set, the binder is ignored.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (!App.LOGOUT) {	// 如果用户没有退出登录，则连接xmpp服务
				App.mXxService = ((ZenviVioService.ZenvivioBinder) service).getService();
				App.mXxService.registerConnectionStatusCallback(ChatActivity.this);
				if (!App.mXxService.isAuthenticated()){
					String usr = PreferenceUtils.getPrefString(
							ChatActivity.this, "account", "");
					String password = PreferenceUtils.getPrefString(
							ChatActivity.this, "password",
							"");
					App.mXxService.Login(usr, password, mRefreshStateHandler);
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Clearing the shared reference makes checkState show "not connected" and start the
			// retry loop, and makes sendMessageIfNotNull skip sending.
			App.mXxService.unRegisterConnectionStatusCallback();
			App.mXxService = null;
		}
	};

    /**
     * Passed to ImageLoader in onResume and released in onStop. Messages with what
     * ImageLoader.messageWhat carry an ImageShow, which is completed here on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ImageLoader.messageWhat:
                    ImageShow meta = (ImageShow) msg.obj;
                    meta.imageLoaded(meta.drawable,meta.url);
                    break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This only logs in if a service already exists. On a first start with no service nothing
		// happens here, and checkState in onResume queues the bind instead.
		checkXmppService();
		App.addActivity(this);
		setContentView(R.layout.chat_page);
		// view： 正在连接
		mStateTv = (TextView) this.findViewById(R.id.btn_xmpp_state);
		mStateTv.setVisibility(View.VISIBLE);
		mStateTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindXMPPService();
			}
		});
		// The order is required. initData must set mWithJabberID and chattingFriend before
		// initView reads the nickname and setChatWindowAdapter builds its query from the jid, and
		// initView must create mMsgListView before the adapter is attached to it.
		initData();
		initView();
		setChatWindowAdapter();
		// Registered with notifyForDescendants true, so a change to any row under these URIs
		// reaches the observers.
		getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI,
				true, mContactObserver);
		getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI,
				true, mChatObserver);
	}

	/**
	 * Logs in only when a service exists, the network is available and the service is not yet
	 * authenticated. The credentials come from the "account" and "password" preferences, which
	 * default to empty strings.
	 */
	private void checkXmppService() {
		if (null != App.mXxService && Plugin_network.isNetworkAvailable(this)
				&& !App.mXxService.isAuthenticated()) {
			String usr = PreferenceUtils.getPrefString(this,
					"account", "");
			String password = PreferenceUtils.getPrefString(this,
					"password", "");
			App.mXxService.Login(usr, password, mRefreshStateHandler);

		}
	}

	/**
	 * 更新 对方联系人信息
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateContactStatus();
        ImageLoader.initLoader(mHandler);
		// Re-runs the connection check on each resume, so the label reflects changes made while
		// the screen was hidden.
		checkState();
		// 供测试人员使用
		TestinAgent.onResume(this);
	}

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        ImageLoader.releaseHandler();
        super.onStop();
        // 供测试人员使用
        TestinAgent.onStop(this);
    }


    /**
     * Queries the roster row for the current jid. The status mode and message are only logged. The
     * visible effect is resetting the title to chattingFriend's nickname, and only when exactly
     * one row matches; zero or several rows leave the title unchanged.
     */
    private void updateContactStatus() {
		Cursor cursor = getContentResolver().query(RosterProvider.CONTENT_URI,
				STATUS_QUERY, "jid = ?",
				new String[] { mWithJabberID }, null);

		int MODE_IDX = cursor.getColumnIndex("status_mode");
		int MSG_IDX = cursor.getColumnIndex("status_message");

		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			int status_mode = cursor.getInt(MODE_IDX);
			String status_message = cursor.getString(MSG_IDX);
			LogUtil.d("contact status changed: " + status_mode + " "
					+ status_message);
			mTitleNameView.setText(chattingFriend.getNickname());
		}

		cursor.close();
	}

	/**
	 * Marks this conversation's unread rows read on the way out. It unbinds only while the window
	 * still has focus, because losing focus already unbinds in onWindowFocusChanged. A second
	 * unbind is caught in unbindXMPPService either way.
	 */
	@Override
	public void finish() {
		super.finish();
		markAllMessageReaded();
		if (hasWindowFocus()) {
			unbindXMPPService();
		}
		getContentResolver().unregisterContentObserver(mContactObserver);
		getContentResolver().unregisterContentObserver(mChatObserver);
		App.removeActivity(this);
	}

	/**
	 * Binding follows window focus. Each gain calls bindService again with the same connection,
	 * and each loss unbinds it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			bindXMPPService();
		} else {
			unbindXMPPService();
		}
	}
	
	private void unbindXMPPService() {
		try {
			// unbindService throws IllegalArgumentException for a connection that is not bound.
			// That case is only logged.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			LogUtil.e("Service wasn't bound!");
		}
	}
	
	/**
	 * BIND_AUTO_CREATE starts the service if it is not running. The login then happens in
	 * mServiceConnection.onServiceConnected, not here.
	 */
	private void bindXMPPService() {
		// 如果用户没有退出登录，则重新连接xmpp服务
		if (!App.LOGOUT) {
			Intent mServiceIntent = new Intent(this, ZenviVioService.class);
			Uri chatURI = Uri.parse(mWithJabberID);
			mServiceIntent.setData(chatURI);
			bindService(mServiceIntent, mServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}
	
	private void checkState() {
		// Hides the state view while connected and shows it, tappable to reconnect, while not.
		// With no service, a connection check is queued at once.
		mStateTv.setVisibility(View.GONE);
		if (App.mXxService != null) {
			if (App.mXxService.isAuthenticated()) {
				mStateTv.setText("已连接");
			} else {
				// Gives the unauthenticated service this activity's handler. A MSG_REFRESH posted
				// to it later runs checkState again.
				App.mXxService.setmRefreshHandler(mRefreshStateHandler);
				mStateTv.setText("未连接");
				mStateTv.setVisibility(View.VISIBLE);
			}
		} else {
			mStateTv.setText("未连接");
			mStateTv.setVisibility(View.VISIBLE);
			mRefreshStateHandler.sendEmptyMessage(MSG_CHECK_CONNECTED);
		}
	}

	// 初始化传递的数据
	private void initData() {
		// from_where selects the source. "from_recent" and "from_noti" take the lower-cased jid
		// from the intent data and load the user from UserDAO. "from_js" builds the user from the
		// friend_* extras. Any other value leaves mWithJabberID and chattingFriend null.
		Intent intent = getIntent();
		if (intent != null) {
			String from_where = intent
					.getStringExtra("from_where");
			if (from_where.equals("from_recent")) {// 从最近消息界面跳转过来的
				mWithJabberID = intent.getDataString().toLowerCase();
				// 根据jid查询friend
				UserDAO userDao = new UserDAO(this);
				userDao.open();
				chattingFriend = userDao.queryByJid(mWithJabberID);
				userDao.close();
			} else if (from_where.equals("from_js")) {
				mWithJabberID =  intent
						.getStringExtra("friend_jid");
				String iconUrl = intent
						.getStringExtra("friend_iconUrl");
				String nickname = intent
						.getStringExtra("friend_nickname");
				User user = new User();
				user.setJid(mWithJabberID);
				user.setIconurl(iconUrl);
				user.setNickname(nickname);
				// 保存联系人信息
				UserDAO userDAO = new UserDAO(this);
				userDAO.open();
				// Saving the user lets later openings from the recent list or a notification find
				// it with queryByJid.
				userDAO.saveOrUpdate(user);
				userDAO.close();
				chattingFriend = user;
			} else if (from_where
					.equals("from_noti")) {
				mWithJabberID = intent.getDataString().toLowerCase();
				UserDAO userDao = new UserDAO(this);
				userDao.open();
				chattingFriend = userDao.queryByJid(mWithJabberID);
				userDao.close();
			}
		}
	}
	
	private void setChatWindowAdapter() {
		// 把秘书消息过滤掉
		String lid = PreferenceUtils.getMiShu(this,
				PreferenceConstants.ZENVIVIO_MISHU, "");
		// The stored ZENVIVIO_MISHU id is excluded from this chat. When none is stored, lastId stays
		// -1. A stored value that is not a number makes parseInt throw.
		int lastId = -1;
		if (!TextUtils.isEmpty(lid)) {
			lastId = Integer.parseInt(lid);
		}
		// For example, a stored id "42" gives "_id !=42 AND jid=? AND whosrecord=? AND domain=?".
		// With no stored id the clause is "_id !=-1". Rows must also match the chat jid, the
		// account that owns them and the domain.
		String selection = "_id !=" + lastId + " AND "
				+ "jid=? AND "
				+ "whosrecord=?"
				+ " AND " + "domain=?";
		// String.valueOf turns a null jid into the text "null" instead of passing null as an
		// argument.
		String[] selectionArgs = new String[] {
				String.valueOf(mWithJabberID),
				String.valueOf(PreferenceUtils.getPrefString(this, "account", "")),
				String.valueOf(PreferenceConstants.DOMAIN) };
		// The query runs off the main thread. chatAdapter stays null until onQueryComplete, so
		// scrolls before then are skipped or caught.
		new AsyncQueryHandler(getContentResolver()) {

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				// The adapter takes the cursor, the projection and the list view. The list then
				// jumps to the last row so the newest message shows.
				chatAdapter = new LetChatAdapter(ChatActivity.this,
						cursor, PROJECTION_FROM, mMsgListView);// 聊天数据适配器
				mMsgListView.setAdapter(chatAdapter);
				mMsgListView.setSelection(chatAdapter.getCount() - 1);
			}

		}.startQuery(0, null, ChatProvider.CONTENT_URI, PROJECTION_FROM,
				selection, selectionArgs, null);

	}

	/**
	 * Touching the list hides the keyboard and face panel, and touching the input shows the
	 * keyboard. Pull-to-load is turned off, and every text change scrolls the list to the newest
	 * message.
	 */
	private void initView() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mMsgListView = (MsgListView) findViewById(R.id.msg_listView);
		mMsgListView.setOnTouchListener(this);
		mMsgListView.setPullLoadEnable(false);
		mMsgListView.setXListViewListener(this);
		mSendMsgBtn = (Button) findViewById(R.id.btn_send);
		mChatEditText = (EditText) findViewById(R.id.et_sendmessage);
		mChatEditText.setOnTouchListener(this);
		mTitleNameView = (TextView) findViewById(R.id.textView1);
		// Needs chattingFriend from initData. It is null when from_where is unrecognised or the
		// jid is not in UserDAO.
		mTitleNameView.setText(chattingFriend.getNickname());
		mSendMsgBtn.setOnClickListener(this);
		faceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		mChatEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				try {
					// Before the history query completes, chatAdapter is null. The resulting
					// exception is printed and the scroll skipped.
					mMsgListView.setSelection(chatAdapter.getCount() - 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		btnSendImage = (ImageButton) findViewById(R.id.btn_image2);
		btnSendImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 选择相册或照相
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						ChatActivity.this);
				// Index 0 opens the camera and index 1 the gallery, matching the cases of the
				// switch below.
				String[] items = new String[] { "拍摄照片", "选择图片" };
				dialogBuilder.setItems(items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case 0:// 拍摄照片
										try {
											Intent intent = new Intent(
													"android.media.action.IMAGE_CAPTURE");

											// The camera writes to a new timestamped file in the
											// image cache directory. Its Uri is kept in mImageUri
											// for onActivityResult.
											File dirFile = Utils
													.getImageCacheDirFile(ChatActivity.this);
											File file = new File(dirFile,
													System.currentTimeMillis()
															+ "temp.jpg");
											mImageUri = Uri.fromFile(file);
											// Uri.fromFile(path)这个方法能得到文件的URI
											intent.putExtra("output",
													Uri.fromFile(file));
											startActivityForResult(intent,
													REQUEST_CODE_TAKE_PHOTO);
										} catch (Exception e) {
											e.printStackTrace();
										}

										break;
									case 1:// 选择图片
										try {
											Intent intent = new Intent();
											intent.setType("image/*");// 设定文件类型为图片
											intent.setAction(Intent.ACTION_GET_CONTENT);
											startActivityForResult(intent,
													REQUEST_CODE_PICK_IMAGE);
										} catch (ActivityNotFoundException e) {
										}
										break;
								}
							}
						});
				Dialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the face panel; the key is consumed when hideFaceView returns true.
		// Only otherwise does normal back handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& faceRelativeLayout.hideFaceView()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh loads nothing and ends the refresh animation at once.
		mMsgListView.stopRefresh();
	}

	@Override
	public void onLoadMore() {

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			// Uses finish so its cleanup runs: marking messages read, unbinding and unregistering
			// the observers.
			finish();
			break;
		case R.id.btn_send:// 发信息
			sendMessageIfNotNull();
			break;
		}
	}

	// 发送消息
	private void sendMessageIfNotNull() {
		// This only starts a login; the send below does not wait for it to finish.
		checkXmppService();
		int length = mChatEditText.getText().length();
		// Sends only 1 to 200 characters. Longer text shows a toast and is kept for editing. The
		// box is cleared only when a service took the text.
		if (length >= 1) {
			if (length > 200) {
				ToastUtil.showShort(this, "发送消息内容超长，请分条发送");
			} else {
				if(App.mXxService != null){
					App.mXxService.sendMessage(this,mWithJabberID, mChatEditText.getText()
							.toString());
					mChatEditText.setText(null);
				}

			}
		}
	}

	/**
	 * 发送图片消息
	 * @param imageFile
	 */
	private void sendAImageMessage(File imageFile, String isBurn) {
		// Fixes EXIF rotation first, so both the uploaded file and the thumbnail use the corrected
		// image. Then it builds an outgoing, unread type-1 message for the current account, with
		// "2" or "1" as the burn flag from showBurnSelectDialog. UploadImageTask uploads it and,
		// on success, sends it through the service.
		checkXmppService();
		BaseMessage baseMessage = new BaseMessage();
		imageFile = checkFileDegree(ChatActivity.this, imageFile);
		String imageUrl = imageFile.getAbsolutePath();
		baseMessage.setType(1);
		baseMessage.setImageUri(imageUrl);
		//创建缩略图
		String thumbUrl = saveThumbImage(imageFile);
		baseMessage.setThumbnailUri(thumbUrl);
		baseMessage.setJid(mWithJabberID);
		baseMessage.setRead(0);
		baseMessage.setWhoserecord(SmackImpl.getAccount(this));
		baseMessage.setFromMe(1);
		baseMessage.setIsBurn(isBurn);
		baseMessage.setDate(System.currentTimeMillis());
		// 发送图片
		UploadImageTask uploadImageTask = new UploadImageTask(mHandlerSendImage);
		uploadImageTask.execute(baseMessage);
	}
	
	// 滚到最新消息处
	private void gotoBottom() {
		// The history query may not have completed yet, and chatAdapter is still null then.
		if (chatAdapter != null) {
			mMsgListView.setSelection(chatAdapter.getCount() - 1);
		}
	}

	/**
	 * Removes the original image, then the thumbnail if there is one, then the provider row given
	 * by getRowUri. An IOException from any step is printed and skips the steps after it.
	 */
	private void deleteABurnImageMessage(BaseMessage baseMessage) {
		try {
			// 删除原图
			FileUtil.deleteFile(baseMessage.getImageUri());
			// 删除图标
			String thumbnailpath = baseMessage.getThumbnailUri();
			if (!TextUtils.isEmpty(thumbnailpath)) {
				FileUtil.deleteFile(thumbnailpath);
			}
			// 删除消息
			Uri uri = baseMessage.getRowUri();
			getContentResolver().delete(uri, null, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String saveOriginalImage(Bitmap bitmap) {
		File fileUri = new File(Utils.getImageCacheDirFile(this),
				System.currentTimeMillis() + ".jpg");
		OutputStream outputFileStream = null;
		try {
			outputFileStream = new FileOutputStream(fileUri);
			// 压缩
			bitmap.compress(Bitmap.CompressFormat.JPEG, 40, outputFileStream);
			return fileUri.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			if (outputFileStream!=null) {
				try {
					outputFileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	/**
	 * Reads only the dimensions in a first pass, then doubles the sample size while halving still
	 * stays at or above the requested size. A desired value of zero or less leaves that side
	 * unconstrained. When both are zero or less, no bounds pass runs and the image decodes at full
	 * size.
	 */
	public Bitmap safeDecodeStream(Uri uri, int desiredWidth, int desiredHeight) throws FileNotFoundException {
		
        int inWidth = 0;
        int inHeight = 0;

		ContentResolver resolver = this.getContentResolver();

        int scale = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (desiredWidth > 0 || desiredHeight > 0) {

        	options.inJustDecodeBounds = true;
            InputStream is = new BufferedInputStream(resolver.openInputStream(uri), 16384);
           
            BitmapFactory.decodeStream(is, null, options);
            inWidth = options.outWidth;
            inHeight = options.outHeight;
            
            // Example: a 4000x3000 image with desired 1000x700 steps to 2000x1500 (scale 2), then
            // 1000x750 (scale 4). It stops because 500 < 1000, so it decodes with inSampleSize 4
            // at about 1000x750.
            while((desiredWidth <= 0 || inWidth/2 >= desiredWidth) && (desiredHeight <= 0 || inHeight/2 >= desiredHeight)) {
                inWidth /= 2;
                inHeight /= 2;
                scale *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        InputStream is = new BufferedInputStream(resolver.openInputStream(uri), 16384);
        return BitmapFactory.decodeStream(is, null, options);
	}

	/**
	 * The sample size comes from the longer side against a 480x800 target. A 3264x2448 landscape
	 * image gives 3264/480 = 6.8, truncated to 6. A 2448x3264 portrait gives 3264/800 = 4.08, so
	 * 4. Square images and images within the target stay at 1.
	 */
	public static Bitmap getBitmap(Context context, Uri uri) throws IOException {

		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		ContentResolver resolver = context.getContentResolver();
		opts.inJustDecodeBounds = true; //只是得到图片的宽度，高度等参数
		
		InputStream is = new BufferedInputStream(resolver.openInputStream(uri), 16384);

		BitmapFactory.decodeStream(is, null, opts);
		is.close();
       
        int inWidth = opts.outWidth;
        int inHeight = opts.outHeight;
        
        float destWidth = 480f;
        float destHeight = 800f;
        
        //缩放的比例
        int inSampleSize = 1;
        if (inWidth > inHeight && inWidth > destWidth) {
            inSampleSize = (int)(opts.outWidth / destWidth);
        } else if (inWidth < inHeight && inHeight > destHeight) {
            inSampleSize = (int)(opts.outHeight / destHeight);
        }
        
        //缩放比例至少为1
        if (inSampleSize <= 0) {
            inSampleSize = 1;
        }
        
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = inSampleSize;
        
		is = new BufferedInputStream(resolver.openInputStream(uri), 16384);
		
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
		is.close();
       
        return bitmap;
	}

	/**
	 * Returns the input file unchanged when the EXIF angle is 0 or an IOException occurs.
	 * Otherwise it decodes a downsampled copy through getBitmap, rotates it and writes it as a
	 * quality-100 JPEG with a timestamp name in the thumbnail cache directory. So a rotated photo
	 * is sent at getBitmap's reduced size, while an unrotated one keeps its own size.
	 */
	public static File checkFileDegree(Context context, File sourceFile) {
		int degree = readPictureDegree(sourceFile.getAbsolutePath());
		if (degree != 0) {
			try {
				// 需要调整
				Bitmap bitmap = getBitmap(context, Uri.fromFile(sourceFile));
				bitmap = rotaingImageView(degree, bitmap);
				File fileUri = new File(Utils
						.getThumbCacheDirFile(context), System
						.currentTimeMillis() + ".jpg");
				FileOutputStream outputFileStream = null;
				try {
					outputFileStream = new FileOutputStream(fileUri);
					// 压缩
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							outputFileStream);
					// The returned file switches to the rotated copy only after compress ran
					// without FileNotFoundException.
					sourceFile = fileUri;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (bitmap != null) {
						if (bitmap.isRecycled()) {
							bitmap.recycle();
						}
						bitmap = null;
					}
					if (outputFileStream != null) {
						try {
							outputFileStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return sourceFile;
	}
	/**
	 * Decodes at half width and half height and writes a quality-100 JPEG to the thumbnail cache,
	 * so a 1000x750 source gives a 500x375 thumbnail. Any exception, including a null bitmap from
	 * a failed decode, returns null. The finally block closes the stream on both paths.
	 */
	private String saveThumbImage(File sourceFile) {
		OutputStream outputFileStream = null;
		try {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
				File fileUri = new File(Utils.getThumbCacheDirFile(this),
						System.currentTimeMillis() + ".jpg");
				outputFileStream = new FileOutputStream(fileUri);
				// 压缩
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputFileStream);
				return fileUri.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		} finally {
			if (outputFileStream != null) {
				try {
					outputFileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.msg_listView:
			mInputMethodManager.hideSoftInputFromWindow(mChatEditText.getWindowToken(), 0);
			faceRelativeLayout.hideFaceView();
			break;
		case R.id.et_sendmessage:
			mInputMethodManager.showSoftInput(mChatEditText, 0);
			faceRelativeLayout.hideFaceView();
			break;
		default:
			break;
		}
		// Returning false leaves the touch to the view itself, so the list still scrolls and the
		// input still places its cursor.
		return false;
	}

	/**
	 * upload image
	 * @param file
	 * @param isBurn
	 * @return
	 */
	private String uploadImageToServer(File file, String isBurn) {
		// A blocking HTTP POST, run from UploadImageTask.doInBackground off the main thread. The
		// file is sent as one multipart part named after the file. Only a 200 status returns the
		// body. Other statuses and I/O errors return null, which onPostExecute reports as a failed
		// send.
		HttpContext localContext = new BasicHttpContext();
		String url = getUploadUrl();
		// The full address ends like "...mediaMessageServlet?action=sendFile&fromJid=<own
		// jid>&toJid=<chat jid>&isBurn=2".
		url += "&isBurn=";
		url += isBurn;
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(url);

		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		reqEntity.addPart(file.getName(), new FileBody(file));
		httppost.setEntity(reqEntity); 
		String responseJSON = null;
		try {
			HttpResponse response = httpclient.execute(httppost, localContext);
			if (response.getStatusLine().getStatusCode() == 200) {
				responseJSON = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseJSON;
	}

	private String getUploadUrl() {
		// The sender jid comes from SmackImpl and the receiver is the current chat. The caller
		// appends isBurn after toJid.
		String fromJid = SmackImpl.getMyJid(this);
		StringBuffer sb = new StringBuffer();
		sb.append(IMAGE_UPLOAD_URL).append('?');
		sb.append("action=sendFile").append('&');
		sb.append("fromJid=").append(fromJid).append('&');
		sb.append("toJid=").append(mWithJabberID);
		return sb.toString();
	}

	/**
	 * onPreExecute shows a progress dialog on the UI thread and doInBackground uploads the image
	 * file. onPostExecute closes the dialog and parses the JSON. On resultCode "0000" it copies
	 * the first imagesUrl entry into the message, sends the message through the service and then
	 * messages the handler.
	 */
	private class UploadImageTask extends AsyncTask<BaseMessage, Integer, String> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background step has finished.
		 */
		private BaseMessage baseMessage;
		private ProgressDialog progressDialog = null;
		private Handler mHandler;
		
		public UploadImageTask(Handler handler) {
			mHandler = handler;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(
					ChatActivity.this);
			progressDialog.setMessage("发送中,请稍后...");
			// Not cancelable, so the user cannot dismiss it while the upload is running.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(BaseMessage... baseMessages) {
			this.baseMessage = baseMessages[0];
			File file = new File(this.baseMessage.getImageUri());
			// 上传文件
			String jsonResult = uploadImageToServer(file, baseMessage.getIsBurn());

			return jsonResult;
		}
		
		@Override
		protected void onPostExecute(String responseJSON) {
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.cancel();
				} catch (Exception e) {
				}
			}
			super.onPostExecute(responseJSON);
			// An empty or null response means a non-200 status or a network error. This branch
			// shows a toast and does not message the handler.
			if (TextUtils.isEmpty(responseJSON)) {
				Toast.makeText(ChatActivity.this, "图片发送失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jsonObject = new JSONObject(responseJSON);
					String resultCode = jsonObject.optString("resultCode");
					// Only "0000" counts as success; a missing code is read as "". A missing
					// imagesUrl array or an empty array makes getJSONArray or get(0) throw
					// JSONException, which the catch below reports as a failure.
					if ("0000".equals(resultCode)) {
						JSONObject imageUrlJSONObject = (JSONObject) jsonObject.getJSONArray("imagesUrl").get(0);
						if (imageUrlJSONObject != null) {
							String imageThumbnailUrl = imageUrlJSONObject.optString("imageThumbnailUrl", "");
							String imageUrl = imageUrlJSONObject.optString("imageUrl", "");
							baseMessage.setImageUrl(imageUrl);
							baseMessage.setThumbnailUrl(imageThumbnailUrl);
							// The service sends the image message and returns a Uri, which is kept
							// on the message.
							Uri uri = App.mXxService.sendImageMessage(baseMessage);
							baseMessage.setProviderUri(uri);
						}
					} else {
						Toast.makeText(ChatActivity.this, "图片发送失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ChatActivity.this, "图片发送失败", Toast.LENGTH_LONG).show();
				}
				// Posted after any parsed response, success or failure, so the list returns to the
				// newest message.
				mHandler.sendEmptyMessage(MSG_REFRESH);
			}
		}

		private void updateImageUrls(BaseMessage baseMessage) {
			Uri uri = baseMessage.getProviderUri();
			ContentValues contentValues = new ContentValues();
			contentValues.put("image_url", baseMessage.getImageUrl());
			contentValues.put("thumbnail_url", baseMessage.getThumbnailUrl());
			getContentResolver().update(uri, contentValues, null, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and gallery results both pass through CameraLauncher.safeDecodeStream, which
		// yields a File that goes to the burn dialog. A cancelled result or any exception sends
		// nothing.
		switch (requestCode) {
			case REQUEST_CODE_TAKE_PHOTO: // 拍摄照片
				if (resultCode == RESULT_OK) {
					File picture = null;
					try {
						picture = CameraLauncher.safeDecodeStream(ChatActivity.this, mImageUri);
						showBurnSelectDialog(picture);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case REQUEST_CODE_PICK_IMAGE:
				if (resultCode == RESULT_OK) {

					// For the gallery, the picked image's content Uri comes from the result
					// intent.
					Uri pickedUri = data.getData();
					File file = null;
					try {
						file = CameraLauncher.safeDecodeStream(ChatActivity.this, pickedUri);
						showBurnSelectDialog(file);
					} catch (Exception e1) {
						e1.printStackTrace();
					}

				}
				break;
			case REQUEST_CODE_VIEW_BURN_IMAGE:
				// RESULT_BURNED from the burn-image viewer means the message was viewed. Its
				// files and provider row are then removed.
				if (resultCode == ImageBurnActivity.RESULT_BURNED) {
					//	delete the message.
					BaseMessage baseMessage = (BaseMessage) data.getSerializableExtra("message");
					deleteABurnImageMessage(baseMessage);
				}
				break;
		}

	}

	/**
	 * 读取照片exif信息中的旋转角度
	 * 
	 * @param path
	 *            照片路径
	 * @return角度
	 */
	public static int readPictureDegree(String path) {
		// Only the three plain rotation tags map to a nonzero angle. Normal, mirrored or missing
		// orientation, and an IOException while reading the file, all give 0, so checkFileDegree
		// leaves those files as they are.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 旋转图片
	 * 
	 * @param angle
	 * @param bitmap
	 * @return Bitmap
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// createBitmap with this matrix returns a new bitmap sized to the rotated bounds; for
		// example, 480x360 rotated by 90 becomes 360x480. The filter flag smooths the result, and
		// the source bitmap is left as it is.
		matrix.postRotate(angle);
		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;

	}

	/**
	 * The negative button sends with burn flag "2" (burn after reading) and the neutral button
	 * with "1" (send directly). The dialog is cancelable, and dismissing it sends nothing.
	 */
	public void showBurnSelectDialog(final File file){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("温馨提示");
		builder.setMessage("是否选择阅后即焚");
		builder.setNegativeButton("阅后即焚", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendAImageMessage(file, "2");
				dialog.cancel();
			}
		});
		builder.setNeutralButton("直接发送", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendAImageMessage(file, "1");
				dialog.cancel();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * mark all message to readed by provider
	 */
	private void markAllMessageReaded() {
		// Sets read to 1 on this chat's rows for the current account and domain that are still
		// '0'. finish calls it, so leaving the screen clears the unread state.
		Uri uri = ChatProvider.CONTENT_URI;
		ContentValues contentValues = new ContentValues();
		contentValues.put("read", Integer.valueOf(1));
		String selection = "jid = ?"
				+ " AND " + "whosrecord = ?" + " AND "
				+ "read = '0'"
				+ " AND " + "domain = ?";
		String[] selectionArgs = new String[] {
				String.valueOf(mWithJabberID),
				String.valueOf(SmackImpl.getAccount(this)),
				String.valueOf(PreferenceConstants.DOMAIN) };
		getContentResolver().update(uri, contentValues, selection, selectionArgs);
	}

	/**
	 * Its Handler is created on the main thread when the activity is built, so onChange runs
	 * there. That matters because updateContactStatus sets the title text.
	 */
	private class ContactObserver extends ContentObserver {
		public ContactObserver() {
			super(new Handler());
		}

		public void onChange(boolean selfChange) {
			LogUtil.d("ContactObserver.onChange: " + selfChange);
			updateContactStatus();
		}
	}

	private class ChatObserver extends ContentObserver {
		public ChatObserver() {
			super(new Handler());
		}

		/**
		 * Every chat provider change scrolls the list to the newest message through
		 * mHandlerSendImage.
		 */
		public void onChange(boolean selfChange) {
			LogUtil.d("ContactObserver.onChange: " + selfChange);
			mHandlerSendImage.sendEmptyMessage(MSG_REFRESH);
		}
	}

	/**
	 * Left empty; the connection label is kept up to date through checkState and
	 * mRefreshStateHandler instead.
	 */
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {

	}

}

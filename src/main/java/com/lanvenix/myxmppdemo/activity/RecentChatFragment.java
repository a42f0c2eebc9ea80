/*
 * Shows the list of recent chats and keeps it in step with the chat content provider and with a
 * server-side user list. On resume, the adapter is requeried, a content observer is registered,
 * and a user sync is requested. Every chat-table change then requeries again and re-requests the
 * sync. The sync result is written into the local user table through UserDAO and is followed by
 * one more requery. Taps are routed by the row's direction and jid: direction 2 opens a web page
 * inside the app, direction 3 opens a forum page, one fixed jid opens a preset chat, and any other
 * row opens a normal chat.
 */
package com.lanvenix.myxmppdemo.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selnotro.api.RootData;
import com.selnotro.cache.CacheManager;
import com.selnotro.cache.CacheParams;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.network.Netpath;
import com.selnotro.cache.network.ParamPair;
import com.lanvenix.myxmppdemo.adapter.ChatItem;
import com.lanvenix.myxmppdemo.adapter.RecentChatCursorAdapter;
import com.lanvenix.myxmppdemo.app.App;
import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.db.UserDAO;
import com.lanvenix.myxmppdemo.imagUtil.ImageLoader;
import com.lanvenix.myxmppdemo.imagUtil.ImageShow;
import com.lanvenix.myxmppdemo.model.User;
import com.lanvenix.myxmppdemo.smack.SmackImpl;
import com.lanvenix.myxmppdemo.util.LogUtil;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.lanvenix.myxmppdemo.util.XMPPHelper;
import com.lanvenix.myxmppdemo.view.CustomDialog;
import com.zenvivio.app.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recent-chats list. The host activity must implement FragmentCallBack, or attaching fails. Clicks
 * are routed by each row's ChatItem.direction.
 */
public class RecentChatFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private ListView listView;
	private RecentChatCursorAdapter mRecentChatAdapter;
	private ContentResolver mContentResolver;
	private UserDAO userDAO;

	private FragmentCallBack mFragmentCallBack;

	/**
	 * Created when the fragment is constructed, so ChatObserver callbacks are delivered on that
	 * thread's looper.
	 */
	private Handler mainHandler = new Handler();
	private ContentObserver mChatObserver = new ChatObserver();

	/**
	 * Request code passed to CacheManager.load; dataLoaded receives it but does not check it.
	 */
	private static final int CALLBACK_USERLIST = 1;

	/**
	 * Receives the result of checkUserList. Nothing happens when info is null or the RootData is
	 * not a success. Otherwise each entry of the "result" array is upserted as a User, and the
	 * adapter is requeried so rows can pick up the new nicknames and icons.
	 */
	private CacheManager.Callback mCallback = new CacheManager.Callback() {

		@Override
		public void dataLoaded(int requestCode, CacheParams params,
				ICacheInfo info) {
			if (info != null) {
				RootData rootData = (RootData) info.getData();
				if (rootData.isSuccess()) {
					JSONObject json = rootData.getJson();

					if (json != null) {
						try {
							JSONArray array = json.getJSONArray("result");
							// The DAO is opened once around the whole loop. Both the normal path
							// and the JSONException path close it.
							userDAO.open();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jso = array.getJSONObject(i);
								String icon = jso.getString("icon");
								String nickName = jso.getString("nickName");
								String jid = jso.getString("jid");
								User user = new User(jid, nickName, icon);
								userDAO.saveOrUpdate(user);
							}
							userDAO.close();
						} catch (JSONException e) {
							e.printStackTrace();
							// When a later entry is malformed, the users already saved in this
							// loop stay saved.
							userDAO.close();
						}
					}

					// The requery also runs when json is null or parsing failed, as long as the
					// response reported success.
					if (mRecentChatAdapter != null) {
						mRecentChatAdapter.requery();
					}
				}
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is the check; a host that does not implement the interface fails right
			// here, at attach time.
			mFragmentCallBack = (FragmentCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userDAO = new UserDAO(getActivity());
		mContentResolver = getActivity().getContentResolver();
		mRecentChatAdapter = new RecentChatCursorAdapter(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requeries before registering, so changes made while the fragment was paused are shown
		// even though the observer missed them.
		mRecentChatAdapter.requery();
		// notifyForDescendants is true, so changes to child URIs under CONTENT_URI also fire the
		// observer. onPause unregisters it, which keeps the pair balanced.
		mContentResolver.registerContentObserver(ChatProvider.CONTENT_URI,
					true, mChatObserver);
		// Image-load results are delivered to mHandler from now on; onStop releases them.
		ImageLoader.initLoader(mHandler);
		checkUserList();
	}

	private void checkUserList() {
		// The adapter's user-id string (possibly null or empty) becomes the start of the
		// comma-separated jid list sent to the server.
		String jids = mRecentChatAdapter.mUserIds;
		if (TextUtils.isEmpty(jids)) {
			jids = "";
		}

		StringBuffer newJids = new StringBuffer(jids);
		String userName = PreferenceUtils.getPrefString(getActivity(),
				"my_jabberID", "");
		// The own jabber ID is always appended after a comma. For example, "a@x,b@x" becomes
		// "a@x,b@x,me@x", and an empty list gives ",me@x".
		jids = newJids.append("," + userName).toString();
		App app = ((App) getActivity().getApplication());
		CacheManager cacheManager = app.getCacheManager();
		List<NameValuePair> postValues = new ArrayList<NameValuePair>();
		postValues.add(new ParamPair("jids", jids));
		NetworkPath network = new Netpath(
				PreferenceConstants.SYNC_USERS_TO_CLIENT, postValues);
		CacheParams params = new CacheParams(network);
		// The request is asynchronous; its result arrives in mCallback under CALLBACK_USERLIST.
		cacheManager.load(CALLBACK_USERLIST, params, mCallback);
	}

	@Override
	public void onStop() {
		// Pairs with ImageLoader.initLoader in onResume.
		ImageLoader.releaseHandler();
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no chat changes are handled while the
		// fragment is paused.
		mContentResolver.unregisterContentObserver(mChatObserver);
		
	}

	private class ChatObserver extends ContentObserver {
		public ChatObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Each provider change costs a requery plus a network sync request through
			// checkUserList.
			updateRoster();
			LogUtil.i("chatdev","selfChange"+selfChange);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recent_chat_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
	}

	private void initView(View view) {

		listView = (ListView) view.findViewById(R.id.recent_listview);

		listView.setAdapter(mRecentChatAdapter);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

	}

	/**
	 * Receives ImageLoader results; on messageWhat, the ImageShow carried in obj is told its
	 * drawable has loaded, so the view update happens on this handler's thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// image loaded by ImageLoader
			case ImageLoader.messageWhat:
				ImageShow imageShow = (ImageShow) msg.obj;
				imageShow.imageLoaded(imageShow.drawable, imageShow.url);
				break;

			}
		}
	};

	/**
	 * Also called by ChatObserver. It refreshes the cursor first, so checkUserList reads the
	 * adapter's current mUserIds.
	 */
	public void updateRoster() {
		mRecentChatAdapter.requery();
		checkUserList();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		ChatItem clickItem = mRecentChatAdapter.getItem(position);
		int direction = clickItem.direction;
		// Direction 2 marks unread direction-2 rows for the LABA jid in this domain as read, runs
		// a JavaScript call in the application's web view, and closes the host activity.
		if (direction == 2) {
			Uri rowuri = ChatProvider.CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put("read", Integer.valueOf(1));
			String where = "jid = '"
					+ PreferenceConstants.LABA + "'" + " AND "
					+ "from_me = 2" + " AND "
					+ "read = 0"
					+ " AND " + "domain = '"
					+ PreferenceConstants.DOMAIN + "'";
			getActivity().getContentResolver().update(rowuri, values, where,
					null);
			
			App app = ((App) getActivity().getApplication());					
			app.mHelloWorld.webViewShow("javascript:jumpSysMsgPage('FMSG')");
			getActivity().finish();
		} else if (direction == 3) {
			String where = "jid = '"
					+ PreferenceConstants.XMPP_SERVER + "'" + " AND "
					+ "from_me = 3" + " AND " + "read = 0" + " AND "
					+ "domain = '" + PreferenceConstants.DOMAIN+"'";
			// count(pid) is an aggregate, so the cursor has exactly one row and column 0 holds the
			// count, which is 0 when nothing matches.
			Cursor msgcursor = mContentResolver.query(
					ChatProvider.CONTENT_URI, new String[] { "count(pid)",
							"date", "message" }, where,
					null, "date DESC");
			msgcursor.moveToFirst();
			int count = msgcursor.getInt(0);
			msgcursor.close();

			Uri rowuri = ChatProvider.CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put("read", Integer.valueOf(1));
			// Unlike the count query, this update is also limited to rows whose whosrecord equals
			// the current account.
			String withWhere = "jid = '"
					+ PreferenceConstants.XMPP_SERVER + "'" + " AND "
					+ "whosrecord = ?" +" AND "
					+ "from_me = 3" + " AND " + "read = 0" + " AND "
					+ "domain = '" + PreferenceConstants.DOMAIN+"'";
			getActivity().getContentResolver().update(rowuri, values,
					withWhere, new String[] { String.valueOf(SmackImpl.getAccount(getActivity())) });

			Intent toADIntent = new Intent(getActivity(), WebActivity.class);

			Uri toADUri;

			// The count is taken before the update, so it reflects the unread state before this
			// tap: 0 opens the index page, and anything above 0 opens the message page.
			if (count == 0) {
				toADUri = Uri.parse(PreferenceConstants.ZENVIVIO_BBS_INDEX);
			} else {
				toADUri = Uri.parse(PreferenceConstants.ZENVIVIO_BBS_MSG);
			}

			// The user id is appended as a query parameter to whichever page was chosen.
			toADUri = toADUri
					.buildUpon()
					.appendQueryParameter("userid",
							PreferenceUtils.getUserId(getActivity())).build();

			toADIntent.setData(toADUri);

			startActivityForResult(toADIntent, 1001);
		} else if (PreferenceConstants.ZENVIVIO_MISHU.equals(clickItem.jid)) {
			Intent toChatIntent = new Intent(getActivity(), ChatActivity.class);
			toChatIntent.putExtra("from_where", "from_js");
			toChatIntent.putExtra("friend_jid",
					PreferenceConstants.ZENVIVIO_MISHU);
			toChatIntent.putExtra("friend_iconUrl", "");
			toChatIntent.putExtra("friend_nickname", "露台小秘书");
			startActivityForResult(toChatIntent, 1001);
		} else 
		{

			String jid = clickItem.jid;
			// The jid is passed both as the intent data URI and, with its server part split off,
			// as the username extra.
			Uri userNameUri = Uri.parse(jid);

			Intent toChatIntent = new Intent(getActivity(), ChatActivity.class);
			toChatIntent.setData(userNameUri);
			toChatIntent.putExtra("from_where", "from_recent");
			toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,
					XMPPHelper.splitJidAndServer(jid));
			startActivityForResult(toChatIntent, 1001);

		}

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {

		ChatItem clickItem = mRecentChatAdapter.getItem(position);
		int direction = clickItem.direction;

		// The rows for the two special directions and the fixed jid offer no delete dialog.
		if ((direction == 2)
				|| (direction == 3)
				|| PreferenceConstants.ZENVIVIO_MISHU.equals(clickItem.jid)) {
			// 露台小喇叭、邮箱和小秘书不处理
		} else {
			String jid = clickItem.jid;
			UserDAO mUserDAO = new UserDAO(getActivity());
			mUserDAO.open();
			User user = mUserDAO.queryByJid(jid);
			mUserDAO.close();
			removeChatHistoryDialog(jid, user.getNickname());
		}

		// Returning false reports the long press as not consumed to the AdapterView.
		return false;
	}

	void removeChatHistory(String JID) {
		// Deletes every provider row with this jid, whatever its direction or domain.
		mContentResolver.delete(ChatProvider.CONTENT_URI, "jid"
				+ " = ?", new String[] { JID });
	}

	void removeChatHistoryDialog(final String JID, String userName) {
		new CustomDialog.Builder(getActivity())
				.setTitle(R.string.deleteChatHistory_title)
				.setMessage(
						getActivity().getString(R.string.deleteChatHistory_text,
								userName))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							// Runs only on the positive button; the deletion triggers
							// ChatObserver, which refreshes the list.
							public void onClick(DialogInterface dialog,
									int which) {
								removeChatHistory(JID);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create().show();
	}

}

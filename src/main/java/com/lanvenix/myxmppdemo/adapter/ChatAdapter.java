/*
 * Cursor adapter for one conversation. It builds each row itself instead of using
 * SimpleCursorAdapter's column mapping, which is why the layout id and the "to" array are 0 and
 * null. getView reads the row's columns, picks the right-hand layout for from_me 1 and the
 * left-hand layout otherwise, and fills a cached ViewHolder. It then schedules unread incoming
 * rows to be marked read after one second. Avatars are looked up through UserDAO on every bind and
 * loaded asynchronously.
 */
package com.lanvenix.myxmppdemo.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanvenix.myxmppdemo.db.UserDAO;
import com.lanvenix.myxmppdemo.imagUtil.ImageUtil;
import com.lanvenix.myxmppdemo.util.LogUtil;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.lanvenix.myxmppdemo.util.TimeUtil;
import com.lanvenix.myxmppdemo.util.XMPPHelper;
import com.zenvivio.app.R;

public class ChatAdapter extends SimpleCursorAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private UserDAO userDAO;
	private static final int DELAY_NEWMSG = 1000;
	// resource id used as base key for the per-direction view holder tags
	private static final int HOLDER_TAG_BASE = 2130837886;

	private static class ViewHolder {
		TextView content;
		TextView time;
		ImageView avatar;
	}

	public ChatAdapter(Context context, Cursor cursor, String[] from) {
		super(context, 0, cursor, from, null);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		userDAO = new UserDAO(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Moves the shared cursor to this row; every column read below relies on that position.
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);

		long dateMilliseconds = cursor.getLong(cursor.getColumnIndex("date"));

		int _id = cursor.getInt(cursor.getColumnIndex("_id"));

		String time = TimeUtil.getChatTime(dateMilliseconds);

		String message = cursor.getString(cursor.getColumnIndex("message"));

		boolean from_me=false;
		int come = cursor.getInt(cursor.getColumnIndex("from_me"));
        if (come==1) {
        	from_me=true;
		}

		String jid = cursor.getString(cursor.getColumnIndex("jid"));

		int delivery_status = cursor.getInt(cursor.getColumnIndex("read"));

		ViewHolder holder;

		// The holder is stored under a key derived from the from_me value, so a recycled view is
		// reused only if it was built for the same value. For example, a view inflated for come 0
		// carries only key base+0, so getTag(base+1) returns null and a right-hand view is
		// inflated. A view built for come 0 is also not reused for come 2, even though both use
		// the left layout.
		if (convertView == null || convertView.getTag(HOLDER_TAG_BASE + come) == null) {

			if (come==1) {
				convertView = mInflater.inflate(R.layout.chat_item_right, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.chat_item_left, null);
			}

			holder = buildHolder(convertView);

			convertView.setTag(HOLDER_TAG_BASE + come, holder);
			// Also records which key this view was built under, stored under a second tag key.
			convertView.setTag(R.string.app_name, HOLDER_TAG_BASE + come);
		} else {
			holder = (ViewHolder) convertView.getTag(HOLDER_TAG_BASE + come);

		}

		// Only rows with from_me other than 1 and read 0 are marked read, one second after they
		// are first bound.
		if (!from_me && delivery_status == 0) {
			markAsReadDelayed(_id, DELAY_NEWMSG);
		}

		bindViewData(holder, time, from_me, jid, message, delivery_status, convertView);

		return convertView;
	}

	private void markAsReadDelayed(final int id, int delay) {
		// A new Handler is bound to the looper of the thread calling getView, so the update runs
		// there after the delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				markAsRead(id);
			}
		}, delay);
	}

	private void markAsRead(int id) {
		// Updates the single row addressed by _id on the chats path of the provider.
		Uri rowuri = Uri.parse("content://com.lanvenix.myxmppdemo.provider.Chats/chats/" + id);
		LogUtil.d("markAsRead: " + rowuri);
		ContentValues values = new ContentValues();
		values.put("read", Integer.valueOf(1));
		mContext.getContentResolver().update(rowuri, values, null, null);
	}

	private void bindViewData(ViewHolder holder, String time,
			boolean from_me, String from,
			String message, int delivery_status, View convertview) {

		String iconurl;
		// Our own messages look up the avatar under account@XMPP_SERVER; others use the row's
		// jid. With no URL the ImageView is left as it was.
		if (from_me) {
			// The DAO is opened and closed around each single lookup, once per bound row.
			userDAO.open();
			iconurl = userDAO.queryIconUrlByJid(PreferenceUtils.getPrefString(mContext,
					"account", "")
					+ "@" + PreferenceConstants.XMPP_SERVER);
			userDAO.close();
			if (iconurl != null && !"".equals(iconurl)) {

				ImageUtil imageUtil = new ImageUtil(mContext);
				imageUtil.asyncLoadImage(holder.avatar, iconurl,
						convertview, R.drawable.default_headicon);
			}

		} else {
			userDAO.open();
			iconurl = userDAO.queryIconUrlByJid(from);
			userDAO.close();
			if (iconurl != null && !"".equals(iconurl)) {

				ImageUtil imageUtil = new ImageUtil(mContext);
				imageUtil.asyncLoadImage(holder.avatar, iconurl,
						convertview, R.drawable.default_headicon);
			}

		}

		// The message is converted into a spannable before display; time is the formatted value
		// from TimeUtil.getChatTime.
		holder.content.setText(XMPPHelper.convertNormalStringToSpannableString(mContext, message,
				false));
		holder.time.setText(time);

	}

	/**
	 * Both row layouts must contain the textView2, datetime and icon ids, or the holder fields are
	 * null.
	 */
	private ViewHolder buildHolder(View view) {

		ViewHolder holder = new ViewHolder();

		holder.content = (TextView) view.findViewById(R.id.textView2);
		holder.time = (TextView) view.findViewById(R.id.datetime);
		holder.avatar = (ImageView) view.findViewById(R.id.icon);

		return holder;
	}

}

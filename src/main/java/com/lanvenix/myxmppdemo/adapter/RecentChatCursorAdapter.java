/*
 * Builds the recent-chat list. requery queries the chat provider for the current account's rows in
 * this domain whose date equals the newest date of some jid, and turns each row into a ChatItem.
 * It records the comma-joined ordinary jids in mUserIds and puts a placeholder ZENVIVIO_MISHU item
 * first when no such row came back. getView then runs a second provider query per row to count
 * unread messages and fills a recycled view holder, choosing the title and icon by direction and
 * jid. For ordinary contacts it reads the nickname and icon from the icon table through UserDAO.
 * The constructor leaves the list empty, so nothing shows until requery runs.
 */
package com.lanvenix.myxmppdemo.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvenix.myxmppdemo.chatbiaoqing.FaceConversionUtil;
import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.db.UserDAO;
import com.lanvenix.myxmppdemo.imagUtil.ImageUtil;
import com.lanvenix.myxmppdemo.model.User;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.lanvenix.myxmppdemo.util.TimeUtil;
import com.lanvenix.myxmppdemo.util.XMPPHelper;
import com.zenvivio.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 *         最近联系人的adapter
 */
public class RecentChatCursorAdapter extends BaseAdapter {

	/**
	 * Newest first, so after any placeholder the cursor rows keep this order in mChatItems.
	 */
	public static final String SORT_ORDER = "date DESC";
	/**
	 * requery reads _id, date, from_me, jid, type and message from these columns by name.
	 */
	private static final String[] FROM = new String[] { "_id", "date", "from_me", "jid", "type", "message", "domain",
			"read", "whosrecord" };

	private LayoutInflater mLayoutInflater;
	private Activity mContext;
	private List<ChatItem> mChatItems;
	private ContentResolver mContentResolver;
	private UserDAO userDAO;
	/**
	 * The ? is bound to the stored account. The subquery takes each jid's latest date for that
	 * account and domain, and the outer query keeps rows whose date matches one of those values.
	 */
	private static final String SELECT = "date in (select max(date) from chats where "
			+ "whosrecord" + "= ?  AND " + "domain" + " = '"
			+ PreferenceConstants.DOMAIN + "' group by jid having count(*)>0)";
	/**
	 * Rebuilt on each requery; it is an empty string when no ordinary jid was found.
	 */
	public String mUserIds;

	public RecentChatCursorAdapter(Activity context) {
		mContext = context;
		mContentResolver = context.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);
		userDAO = new UserDAO(context);
		mChatItems = new ArrayList<ChatItem>();

	}

	/**
	 * Replaces the whole list and notifies the view through setChatItems. The cursor is used
	 * without a null check.
	 */
	public void requery() {
		ChatItem chatItem;
		// The account preference defaults to "", which matches only rows whose whosrecord is
		// empty.
		Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_URI, FROM, SELECT,
				new String[] { PreferenceUtils.getPrefString(mContext, "account", "") }, SORT_ORDER);
		List<ChatItem> chatItems = new ArrayList<ChatItem>();
		int type;
		long dateMilliseconds;
		String message;
		int direction;
		String jid;
		boolean hasMishu = false;

		// Builds mUserIds from the jids of ordinary chats: ZENVIVIO_MISHU rows and direction 2 or 3
		// rows are left out. For example, jids "a" and "b" give "a,b".
		StringBuffer sb = new StringBuffer();
		while (cursor.moveToNext()) {
			dateMilliseconds = cursor.getLong(cursor.getColumnIndex("date"));
			message = cursor.getString(cursor.getColumnIndex("message"));
			type = cursor.getInt(cursor.getColumnIndex("type"));
			direction = cursor.getInt(cursor.getColumnIndex("from_me"));
			jid = cursor.getString(cursor.getColumnIndex("jid"));
			if (!TextUtils.isEmpty(jid)) {
				if (!PreferenceConstants.ZENVIVIO_MISHU.equals(jid) && direction != 2 && direction != 3) {
					sb.append(jid);
					sb.append(",");
				}
			}
			// Only the first ZENVIVIO_MISHU row is checked. If the id stored in preferences equals
			// that row's _id, its message preview is blanked. A stored id that is not numeric
			// makes parseInt throw NumberFormatException.
			if (!hasMishu) {
				hasMishu = PreferenceConstants.ZENVIVIO_MISHU.equals(jid);
				if (hasMishu) {
					int cid = cursor.getInt(cursor.getColumnIndex("_id"));
					String id = PreferenceUtils.getMiShu(mContext, PreferenceConstants.ZENVIVIO_MISHU, "");
					if (!TextUtils.isEmpty(id)) {
						int mishuId = Integer.parseInt(id);
						if (cid == mishuId) {
							message = "";
						}
					}
				}
			}
			chatItem = new ChatItem(jid, type, dateMilliseconds, message, direction);
			chatItems.add(chatItem);
		}
		// Drops the trailing comma left by the last append.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		mUserIds = sb.toString();
		cursor.close();
		// Clears first, so the generated ZENVIVIO_MISHU item lands at position 0, ahead of the cursor
		// rows appended by setChatItems.
		mChatItems.clear();
		/** 没有小秘书的情况，人为的添加一个 **/
		if (!hasMishu) {
			// Uses the current time, an empty message and direction 0, so it sorts and renders
			// like an ordinary row.
			ChatItem item = new ChatItem(PreferenceConstants.ZENVIVIO_MISHU, 0, System.currentTimeMillis(), "", 0);
			item.isMishu = true;
			mChatItems.add(item);
		}
		setChatItems(chatItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatItem chatItem = getItem(position);
		String dateString = TimeUtil.getChatTime(chatItem.dateMilliseconds);

		String message = chatItem.message;
		int msgType = chatItem.type;
		int direction = chatItem.direction;
		String jid = chatItem.jid;
		// For directions 2 and 3, unread rows are counted with that same from_me value; every
		// other direction counts from_me 0. For example, a row with direction 1 counts unread
		// from_me 0 rows for its jid.
		int read = direction;
		if (direction != 2 && direction != 3) {
			read = 0;
		}
		String selection = "jid" + " = ? AND "
				+ "from_me" + " = " + read + " AND " + "read"
				+ " = 0 AND " + "domain" + " = " + "'" + PreferenceConstants.DOMAIN + "'";
		// count() is an aggregate, so the cursor always has exactly one row and getInt(0) after
		// moveToFirst is valid even when nothing matches.
		Cursor msgcursor = mContentResolver.query(ChatProvider.CONTENT_URI, new String[] { "count(" + "pid"
				+ ")", "date", "message" }, selection, new String[] { String.valueOf(jid) },
				"date" + " DESC");
		msgcursor.moveToFirst();
		int count = msgcursor.getInt(0);
		ViewHolder holder = null;
		// The holder is stored as the view's tag, so recycled views skip the findViewById calls.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.recent_list_item, parent, false);
			holder = buildHolder(convertView, jid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String jidNew = XMPPHelper.splitJidAndServer(jid);
		holder.jidView.setText(jidNew);
		holder.dataView.setText(dateString);

		// The text is set only when the count is positive; the next line hides the badge
		// otherwise, so a recycled view never shows an old number.
		if (msgcursor.getInt(0) > 0) {
			holder.unReadView.setText(msgcursor.getString(0));
		}
		holder.unReadView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

		holder.unReadView.bringToFront();
		msgcursor.close();
		// Opened on every call, but the icon table is read only in the ordinary-contact branch
		// below.
		userDAO.open();
		// Direction 2 and 3 and ZENVIVIO_MISHU get fixed icons and titles. Other rows use the
		// nickname and icon from the icon table.
		if (direction == 2) {
			holder.friendicon.setImageResource(R.drawable.laba);
			holder.jidView.setText("露台小喇叭");
			holder.msgView.setText(message);
		} else if (direction == 3) {
			holder.friendicon.setImageResource(R.drawable.bbs);
			holder.jidView.setText("露台广场");
			holder.msgView.setText(message);
		} else if (PreferenceConstants.ZENVIVIO_MISHU.equals(jid)) {
			holder.friendicon.setImageResource(R.drawable.mishu);
			holder.jidView.setText("露台小秘书");
			holder.msgView.setText(message);
		} else {

			User user = userDAO.queryByJid(jid);
			if (user == null) {
				user = new User("", "", "");
			}
			userDAO.close();
			// Type 1 shows a picture label, and type 0 turns face codes in the text into spans; no
			// other type sets msgView here.
			if (msgType == 1) {
				holder.msgView.setText("[图片]");
			} else if (msgType == 0) {
				SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext,
						message);
				holder.msgView.setText(spannableString);
			}
			if (!TextUtils.isEmpty(user.getIconurl())) {
				ImageUtil imageUtil = new ImageUtil(mContext);
				// The default head icon is passed along so the view has an image while the URL
				// loads.
				imageUtil.asyncLoadImage(holder.friendicon, user.getIconurl(), convertView, R.drawable.default_headicon);
			} else {
				holder.friendicon.setImageResource(R.drawable.default_headicon);
			}
			// A missing nickname leaves the jid without its server part as the title.
			if (!TextUtils.isEmpty(user.getNickname())) {
				holder.jidView.setText(user.getNickname());
			}
		}
		return convertView;
	}

	private ViewHolder buildHolder(View convertView, String from) {
		ViewHolder holder = new ViewHolder();
		holder.jidView = (TextView) convertView.findViewById(R.id.recent_list_item_name);
		holder.dataView = (TextView) convertView.findViewById(R.id.recent_list_item_time);
		holder.msgView = (TextView) convertView.findViewById(R.id.recent_list_item_msg);
		holder.unReadView = (TextView) convertView.findViewById(R.id.unreadmsg);
		holder.friendicon = (ImageView) convertView.findViewById(R.id.icon);
		holder.line = convertView.findViewById(R.id.line);
		return holder;
	}

	public void setChatItems(List<ChatItem> items) {
		mChatItems.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return mChatItems.size();
	}

	@Override
	public ChatItem getItem(int position) {

		return mChatItems.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the id, so ids shift whenever requery reorders the list.
		return position;
	}

	/**
	 * Caches the row's child views, filled once by buildHolder.
	 */
	private static class ViewHolder {
		TextView jidView;
		TextView dataView;
		TextView msgView;
		TextView unReadView;
		ImageView friendicon;
		View line;
	}
}

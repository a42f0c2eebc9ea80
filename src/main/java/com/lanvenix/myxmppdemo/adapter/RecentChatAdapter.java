package com.lanvenix.myxmppdemo.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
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

public class RecentChatAdapter extends SimpleCursorAdapter{
	public static final String SORT_ORDER= "date DESC";
	private static final String SELECT = "date in (select max(date) from chats where "
			+ "whosrecord= ? "
			+ " AND domain = '"+PreferenceConstants.DOMAIN + "' group by "
			+ "jid"
			+ " having count(*)>0)";
	private ContentResolver mContentResolver;
	private UserDAO userDAO;
	private static final String[] FROM = { "_id",
			"date", "from_me", "jid", "type","message",
			"read","whosrecord" };
	private Activity mContext;
	private LayoutInflater mLayoutInflater;

	public RecentChatAdapter(Activity context) {
		super(context, 0, null, FROM, null);
		mContext=context;
		mContentResolver = context.getContentResolver();
		mLayoutInflater=LayoutInflater.from(context);
		userDAO = new UserDAO(context);
	}



	public void requery() {
		Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_URI, FROM,
				SELECT, new String[] { PreferenceUtils.getPrefString(mContext, "account", "") }, SORT_ORDER);
		Cursor oldCursor = getCursor();
		changeCursor(cursor);
		mContext.stopManagingCursor(oldCursor);
	}

	@Override
	public Cursor getCursor() {
		return super.getCursor();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor=getCursor();
		cursor.moveToPosition(position);

		long dateMilliseconds = cursor.getLong(cursor
				.getColumnIndex("date"));
		String date = TimeUtil.getChatTime(dateMilliseconds);
		String message = cursor.getString(cursor
				.getColumnIndex("message"));
		int type = cursor.getInt(cursor
				.getColumnIndex("type"));
		int from_me = cursor.getInt(cursor
				.getColumnIndex("from_me"));
		String jid = cursor.getString(cursor
				.getColumnIndex("jid"));

		// 2:小喇叭推送, 3:广场推送, 其余按普通消息统计
		int countedFromMe = 0;
		if(from_me == 2 || from_me == 3){
			countedFromMe = from_me;
		}

		String countSelection = "jid = ? AND from_me = "+countedFromMe+" AND read = 0 AND domain = '"+PreferenceConstants.DOMAIN+"'";

		
		Cursor msgcursor=mContentResolver.query(ChatProvider.CONTENT_URI,
				new String[]{"count(pid)", "date", "message" },
						countSelection
						,new String[]{ jid },
						"date DESC");
		msgcursor.moveToFirst();
		
		int hasMsgCount = msgcursor.getInt(0);

		ViewHolder viewHolder;
		if (convertView==null) {
			convertView=mLayoutInflater.inflate(R.layout.recent_list_item, parent, false);
			viewHolder=buildHolder(convertView,jid);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		viewHolder.jidView.setText(XMPPHelper.splitJidAndServer(jid));
		viewHolder.dataView.setText(date);

		if(msgcursor.getInt(0)>0){
			viewHolder.unReadView.setText(msgcursor.getString(0));
		}
		viewHolder.unReadView.setVisibility(hasMsgCount>0 ? View.VISIBLE : View.GONE);
		viewHolder.unReadView.bringToFront();
		msgcursor.close();

		userDAO.open();
		if(from_me == 2){
			viewHolder.friendicon.setImageResource(R.drawable.laba);
			viewHolder.jidView.setText("露台小喇叭");
			viewHolder.msgView.setText(message);
		}else
		if(from_me == 3){
			viewHolder.friendicon.setImageResource(R.drawable.bbs);
			viewHolder.jidView.setText("露台广场");
			viewHolder.msgView.setText(message);
		}else
		if(PreferenceConstants.ZENVIVIO_MISHU.equals(jid)){
			viewHolder.friendicon.setImageResource(R.drawable.mishu);
			viewHolder.jidView.setText("露台小秘书");
			viewHolder.msgView.setText(message);
		}
		else{
			User user = userDAO.queryByJid(jid);
			if(user == null) user = new User("","","");
			userDAO.close();
			if(type == 1){
				viewHolder.msgView.setText("[图片]");
			}else if(type == 0){
									// 设置表情
					SpannableString spannableString = FaceConversionUtil
							.getInstace().getExpressionString(mContext, message);
					viewHolder.msgView.setText(spannableString);
			}
			
			if(!TextUtils.isEmpty(user.getIconurl())){
				
				ImageUtil imageUtil = new ImageUtil(mContext);
				imageUtil.asyncLoadImage(viewHolder.friendicon, user.getIconurl(),convertView, R.drawable.default_headicon);
			} else {
				viewHolder.friendicon.setImageResource(R.drawable.default_headicon);
			}
			
			if(user.getNickname() != null){
				viewHolder.jidView.setText(user.getNickname());
			}
		}
		return convertView;
	}

	private ViewHolder buildHolder(View view, String jid) {
		ViewHolder holder = new ViewHolder();
		holder.jidView = (TextView) view
				.findViewById(R.id.recent_list_item_name);
		holder.dataView = (TextView) view
				.findViewById(R.id.recent_list_item_time);
		holder.msgView=(TextView) view.findViewById(R.id.recent_list_item_msg);
		holder.unReadView = (TextView) view.findViewById(R.id.unreadmsg);

		holder.friendicon = (ImageView) view.findViewById(R.id.icon);
		holder.line = view.findViewById(R.id.line);
		return holder;
	}

	private static class ViewHolder {
		TextView jidView;
		TextView dataView;
		TextView msgView;
		TextView unReadView;
		ImageView friendicon;
		View line;
	}
}

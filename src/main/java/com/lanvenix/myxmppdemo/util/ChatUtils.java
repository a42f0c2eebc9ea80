/*
 * Seeds the chat table with one placeholder row each for the XMPP server, LABA and ZENVIVIO_MISHU
 * when the current account has none. checkCharts runs three checks. Each one counts matching rows
 * through ChatProvider.CONTENT_URI and, on zero, inserts through addChatMessageToDB. The queries
 * and the inserted rows are both scoped by the saved "account" preference and DOMAIN, so a later
 * call finds those rows and inserts nothing.
 */
package com.lanvenix.myxmppdemo.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvenix.myxmppdemo.db.ChatProvider;

public class ChatUtils {

	private Context mContext;
	private ContentResolver mContentResolver;

	public ChatUtils(Context context) {
		mContext = context;
		this.mContentResolver = context.getContentResolver();
	}

	/**
	 * Each check inserts at most once per account; on later calls the count is nonzero and nothing
	 * happens.
	 */
	public void checkCharts(){

        checkBbsEmpty();
        checkLabaEmpty();
		checkMishuEmpty();
	}

    private void checkMishuEmpty(){

        // Unlike the other two checks, this count has no from_me filter, so any row for this jid
        // and account, whatever its direction, prevents the insert.
        String selection = "jid='"+ PreferenceConstants.ZENVIVIO_MISHU + "'";
        selection += " AND whosrecord=?";
        selection += " AND domain='"
                + PreferenceConstants.DOMAIN+"'";
        String[] selectionArgs = new String[] { PreferenceUtils.getPrefString(mContext, "account", "") };

        String[] projection = new String[] { "count(pid)","date","message"};

        Cursor msgcursor = mContentResolver.query(ChatProvider.CONTENT_URI, projection,
                selection, selectionArgs, "date DESC");

        // The count(pid) aggregate yields a single row, so column 0 of the first row is the number
        // of matches, 0 when nothing matches.
        msgcursor.moveToFirst();
        int  count = msgcursor.getInt(0);
        msgcursor.close();

        if (count == 0){
           Uri uri = addChatMessageToDB(4,PreferenceConstants.ZENVIVIO_MISHU,"xxxx",
                    1,System.currentTimeMillis(), String.valueOf(System.currentTimeMillis()));
            // The second path segment of the Uri returned by the insert is saved through
            // saveMiShuId as this placeholder's id.
            String id = uri.getPathSegments().get(1);
            PreferenceUtils.saveMiShuId(mContext, PreferenceConstants.ZENVIVIO_MISHU, id);
        }
    }

    private void checkBbsEmpty(){
        String selection = "jid='"+ PreferenceConstants.XMPP_SERVER + "'";
        selection += " AND from_me=3";
        selection += " AND whosrecord=?";
        selection += " AND domain='"
                + PreferenceConstants.DOMAIN+"'";
        String[] selectionArgs = new String[] { PreferenceUtils.getPrefString(mContext, "account", "") };

        String[] projection = new String[] { "count(pid)","date","message"};

        Cursor msgcursor = mContentResolver.query(ChatProvider.CONTENT_URI, projection,
                selection, selectionArgs, "date DESC");

        msgcursor.moveToFirst();
        int  count = msgcursor.getInt(0);
        msgcursor.close();
        if (count == 0){
        // Direction 3 matches the from_me=3 filter above, so the next check counts this row.
        addChatMessageToDB(3,PreferenceConstants.XMPP_SERVER,"",
                1,System.currentTimeMillis(), String.valueOf(System.currentTimeMillis()));
        }
    }

    private void checkLabaEmpty(){
        String selection = "jid='"+ PreferenceConstants.LABA + "'";
        selection += " AND from_me=2";
        selection += " AND whosrecord=?";
        selection += " AND domain='"
                + PreferenceConstants.DOMAIN+"'";
        String[] selectionArgs = new String[] { PreferenceUtils.getPrefString(mContext, "account", "") };

        String[] projection = new String[] { "count(pid)","date","message"};

        Cursor msgcursor = mContentResolver.query(ChatProvider.CONTENT_URI, projection,
                selection, selectionArgs, "date DESC");

        msgcursor.moveToFirst();
        int  count = msgcursor.getInt(0);
        msgcursor.close();
        if (count == 0){
            // Direction 2 matches the from_me=2 filter, so the next check counts this row.
            addChatMessageToDB(2,PreferenceConstants.LABA,"",
                    1,System.currentTimeMillis(), String.valueOf(System.currentTimeMillis()));
        }
    }

	/**
	 * whosrecord and domain come from the same account preference and DOMAIN that the checks
	 * filter on. The Uri returned is the provider's result for the insert.
	 */
	private Uri addChatMessageToDB(int direction, String JID, String message, int delivery_status, long ts,
			String packetID) {
		ContentValues values = new ContentValues();
		values.put("from_me", direction);
		values.put("jid", JID);
		values.put("message", message);
		values.put("domain", PreferenceConstants.DOMAIN);
		values.put("read", delivery_status);
		values.put("date", ts);
		values.put("whosrecord",PreferenceUtils.getPrefString(mContext, "account", ""));
		values.put("pid", packetID);
        return mContentResolver.insert(ChatProvider.CONTENT_URI, values);
    
	}

}

/*
 * A single-table provider for chat history stored in chats.db; appending a row _id to CONTENT_URI
 * addresses one message.
 */
package com.lanvenix.myxmppdemo.db;

import android.content.Context;
import android.net.Uri;

/**
 * 聊天记录。read 为 404 表示发送失败。
 */
public class ChatProvider extends TableProvider {
	public static final String AUTHORITY = "com.lanvenix.myxmppdemo.provider.Chats";
	public static final String TABLE_NAME = "chats";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public ChatProvider() {
		super("chats.db", TABLE_NAME, "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " date INTEGER, from_me INTEGER, jid TEXT, message TEXT, domain TEXT, whosrecord TEXT,"
				+ " read INTEGER DEFAULT 0, type INTEGER DEFAULT 0, image_uri TEXT, burn TEXT, image_url TEXT,"
				+ " thumbnail_uri TEXT, thumbnail_url TEXT, pid TEXT)");
	}

	/** 删除全部聊天记录 */
	public static void deleteAll(Context context) {
		// A null selection removes every row, and observers of CONTENT_URI are notified.
		context.getContentResolver().delete(CONTENT_URI, null, null);
	}
}

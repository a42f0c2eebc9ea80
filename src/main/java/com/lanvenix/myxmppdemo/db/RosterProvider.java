/*
 * Presence table kept in roster.db.
 */
package com.lanvenix.myxmppdemo.db;

import android.net.Uri;

/**
 * 联系人在线状态，每个 jid 一行。
 */
public class RosterProvider extends TableProvider {
	public static final String AUTHORITY = "com.lanvenix.myxmppdemo.provider.Roster";
	public static final String TABLE_NAME = "roster";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public RosterProvider() {
		// Because jid is UNIQUE and inserts use CONFLICT_REPLACE, inserting a known jid replaces
		// its row instead of adding one.
		super("roster.db", TABLE_NAME, "CREATE TABLE " + TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT UNIQUE, status_mode INTEGER, status_message TEXT)");
	}
}

/*
 * Opens icon.db at version 2 and creates the icon table on first use, with rows of jid, nickname,
 * icon URL and domain; open and close manage one writable handle. onUpgrade is empty, so a version
 * change leaves the existing table unchanged.
 */
package com.lanvenix.myxmppdemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "icon.db";
	private SQLiteDatabase db;
	private static final int VERSION = 2;
	/**
	 * Nothing makes jid unique, so callers such as UserDAO.saveOrUpdate look a jid up before
	 * inserting.
	 */
	private static final String iconSql = " CREATE TABLE icon(" + "_ID INTEGER PRIMARY KEY autoincrement," + "jid varchar,"
			+ "nickname varchar," + "iconurl varchar," + "domain varchar)";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(iconSql);
	}

	public void open() {
		db = this.getWritableDatabase();
	}

	public void close() {
		if (db != null) {
			db.close();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

/*
 * Each subclass names its database file, table and CREATE statement, which runs once when the file
 * is first created. Query, update and delete limit themselves to one row when the URI ends in a
 * numeric segment. Insert always targets the whole table with replace-on-conflict, and every write
 * notifies observers.
 */
package com.lanvenix.myxmppdemo.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 单表 ContentProvider：content://authority/表名 为整表，其后加 /_id 为一行。
 * 每次改动都通知观察者。
 */
public abstract class TableProvider extends ContentProvider {

	private final String mDbName;
	private final String mTable;
	private final String mCreateSql;
	private SQLiteOpenHelper mHelper;

	protected TableProvider(String dbName, String table, String createSql) {
		mDbName = dbName;
		mTable = table;
		mCreateSql = createSql;
	}

	@Override
	public boolean onCreate() {
		// The version stays 1 and onUpgrade is empty, so a changed CREATE statement never reaches
		// a database file that already exists.
		mHelper = new SQLiteOpenHelper(getContext(), mDbName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(mCreateSql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(mTable);
		if (isRow(uri)) {
			builder.appendWhere("_id=" + ContentUris.parseId(uri));
		}
		Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);
		// Observers registered this way also hear changes to descendant row URIs, so a table
		// cursor sees per-row inserts.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any row id in the URI is ignored. A UNIQUE clash deletes the old row and inserts a new
		// one with a new _id, and -1 means failure.
		long id = mHelper.getWritableDatabase().insertWithOnConflict(mTable, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		if (id < 0) {
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(mTable, values, where(uri, selection),
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(mTable, where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static boolean isRow(Uri uri) {
		return uri.getPathSegments().size() > 1 && TextUtils.isDigitsOnly(uri.getLastPathSegment());
	}

	private static String where(Uri uri, String selection) {
		if (!isRow(uri)) {
			return selection;
		}
		String row = "_id=" + ContentUris.parseId(uri);
		// E.g. row 5 with selection "read=0 OR read=1" becomes "_id=5 AND (read=0 OR read=1)"; the
		// parentheses keep an OR from widening past the row.
		return TextUtils.isEmpty(selection) ? row : row + " AND (" + selection + ")";
	}
}

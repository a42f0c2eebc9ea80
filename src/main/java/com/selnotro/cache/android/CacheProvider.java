/*
 * ContentProvider over a single table, CacheFiles.TABLE_NAME, in cache.db, created on first open
 * through CacheFiles.createTable. Each operation ignores the URI's path and works on that table
 * directly. Inserts and updates pass through CacheFiles.filterValues. Deleting rows also deletes
 * the cache files whose paths they hold.
 */
package com.selnotro.cache.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;

/**
 * 缓存信息的ContentProvider，提供 cache_content 表。
 */
public class CacheProvider extends ContentProvider {

    private static final String DB_NAME = "cache.db";
    private static final int DB_VERSION = 1;

    private SQLiteOpenHelper mHelper;

    public static Uri getContentUri(Context context) {
        // The authority is the package name plus ".cache"; it must match the provider's manifest
        // entry.
        return Uri.parse("content://" + context.getPackageName() + ".cache");
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        mHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                CacheFiles.createTable(context, db);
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
        // Selection, arguments and order pass straight to SQLite; no grouping is applied.
        return mHelper.getReadableDatabase().query(CacheFiles.TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A null from the filter rejects the row before the database is touched, and the caller
        // gets null.
        ContentValues row = CacheFiles.filterValues(values, false);
        if (row == null) {
            return null;
        }
        long id = mHelper.getWritableDatabase().insert(CacheFiles.TABLE_NAME, null, row);
        // SQLite returns -1 on failure, giving null. Row id 7 gives the given URI with "/7"
        // appended.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(CacheFiles.TABLE_NAME,
                CacheFiles.filterValues(values, true), selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // 删除记录的同时删除其缓存文件
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The same selection is queried first, so exactly the rows about to be deleted have their
        // files removed.
        Cursor cursor = db.query(CacheFiles.TABLE_NAME, new String[] { CacheFiles.FILE_PATH },
                selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        } finally {
            cursor.close();
        }
        // Returns the number of rows deleted.
        return db.delete(CacheFiles.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}

/*
 * Reads and deletes cache rows through the ContentResolver and carries one row's id, file path,
 * handle mode and expiry flag. query looks up the row for a NetworkPath and locale. The two remove
 * methods delete either by path across all locales or by the directory that holds the cached
 * files. Instances are created only by query and never change afterwards.
 */
package com.selnotro.cache.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.android.CacheFiles;
import com.selnotro.cache.android.SQLUtility;

import java.io.File;
import java.util.Locale;

/**
 * 缓存数据库数据，数据的载体。
 */
class CacheDBData {
    /**
     * Used for deletion, so the rows for a path are removed for every locale at once.
     */
    private final static String WHERE_NO_LOCALE = SQLUtility.getSelectionAnd(
            CacheFiles.URL, CacheFiles.POST_HASH, CacheFiles.EXTRA_HASH);
    private final static String WHERE = SQLUtility.getSelectionAnd(
            CacheFiles.URL, CacheFiles.POST_HASH, CacheFiles.EXTRA_HASH, CacheFiles.LOCALE);
    
    final int id;
    final String filePath;
    final int handleMode;
    /**
     * Computed once at query time and not re-evaluated later.
     */
    final boolean expired;
    
    private CacheDBData(int id, String filePath, int handleMode, boolean expired) {
        this.id = id;
        this.filePath = filePath;
        this.handleMode = handleMode;
        this.expired = expired;
    }
    /**
     * 删除路径对应的所有信息
     * @param context
     * @param path
     */
    static void remove(Context context, NetworkPath path) {
        // A null path deletes nothing.
        if (null != path) {
            ContentResolver resolver = context.getContentResolver();
            String[] selectionArgs = {
                    path.getUrl(),
                    String.valueOf(path.getPostHash()),
                    String.valueOf(path.getExtraHash())
            };
            resolver.delete(CacheFiles.getContentUri(context), WHERE_NO_LOCALE, selectionArgs);
        }
    }
    /**
     * 根据文件所在的文件夹，删除对应的所有记录。
     *
     * @param context
     * @param dir 指定的文件夹
     */
    static void remove(Context context, File dir) {

        // A null directory deletes nothing.
        if (null != dir) {
            String path = dir.getAbsolutePath();
            ContentResolver resolver = context.getContentResolver();
            // Prefix match on the absolute path: dir "/data/c" gives "/data/c/%". This matches
            // "/data/c/a.bin" but not "/data/c2/a.bin". "\", "%" and "_" in the path match only
            // themselves.
            path = path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            resolver.delete(CacheFiles.getContentUri(context),
                    CacheFiles.FILE_PATH + " LIKE ? ESCAPE '\\'", new String[] { path + "/%" });
        }
    }
    /**
     * 根据路径，获取本地的数据
     * @param context
     * @param path
     * @param locale
     * @return CacheDBData
     */
    static CacheDBData query(Context context, NetworkPath path, Locale locale) {
        CacheDBData data = null;
        
        ContentResolver resolver = context.getContentResolver();
        // The locale string must match the stored form, for example "en_US".
        String localeStr = locale.toString();
        String[] selectionArgs = {
                path.getUrl(),
                String.valueOf(path.getPostHash()),
                String.valueOf(path.getExtraHash()),
                localeStr
        };

        Cursor cursor = null;
        try{
            // A null projection returns all columns. Only the first matching row is read if
            // several exist.
            cursor = resolver.query(CacheFiles.getContentUri(context), null, WHERE, 
                    selectionArgs, null);
            
            if (null != cursor && cursor.moveToFirst()) {
                int columnIdx = 0;
                
                // id
                columnIdx = cursor.getColumnIndexOrThrow(CacheFiles._ID);
                int id = cursor.getInt(columnIdx);
                
                // filePath
                columnIdx = cursor.getColumnIndexOrThrow(CacheFiles.FILE_PATH);
                String filePath = cursor.getString(columnIdx);
                
                // handle mode
                columnIdx = cursor.getColumnIndexOrThrow(CacheFiles.HANDLE_MODE);
                int handleMode = cursor.getInt(columnIdx);
                
                // expires
                columnIdx = cursor.getColumnIndexOrThrow(CacheFiles.EXPIRES);
                long expires = cursor.getLong(columnIdx);
                // updated time
                columnIdx = cursor.getColumnIndexOrThrow(CacheFiles.UPDATE_TIME);
                long updateTime = cursor.getLong(columnIdx);
                // current time
                long currTime = System.currentTimeMillis();
                
                // expired
                boolean expired = currTime > updateTime + expires;
                
                // The expired check compares now with UPDATE_TIME plus EXPIRES, so EXPIRES acts as
                // a duration. For a row updated at 1000 with expires 500, a query at 1500 is still
                // fresh and one at 1501 is expired.
                data = new CacheDBData(id, filePath, handleMode, expired);
            }
        }finally {
            // The cursor is closed on every path, including when a column lookup throws.
            if (null != cursor) {
                cursor.close();
            }
        }
        // Returns null when no row matches or the provider returned no cursor.
        return data;
    }
}

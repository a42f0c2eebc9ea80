/*
 * Describes the SQLite table that records cached files. Each row ties a URL, a POST-data hash, an
 * extra hash and a locale to a local file path, a handle mode, an expiry, an update time and an
 * access time. createTable builds the schema from the column constants, and getContentUri gives
 * the provider URI that the resolver calls in the cache package use. filterValues turns incoming
 * ContentValues into a row that holds only these columns. Locales are normalized against a set of
 * the platform's available locale strings, which is filled once when the class loads.
 */
package com.selnotro.cache.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Extends BaseColumns so the inherited _ID name serves as the autoincrement primary key column.
 */
public class CacheFiles implements BaseColumns {
    private final static String LOG_TAG = "Cache.CacheFiles";
    
    /** 缓存数据的存储信息--URL */
    public final static String URL = "URL";
    /** 缓存数据的存储信息--POST数据信息哈希值 */
    public final static String POST_HASH = "post_hash";
    /** 缓存数据的存储信息--扩展属性哈希值 */
    public final static String EXTRA_HASH = "extra_hash";
    /** 缓存数据的存储信息--本地化信息 */
    public final static String LOCALE = "locale";
    /** 缓存数据的存储信息--本地存储的文件路径 */
    public final static String FILE_PATH = "file_path";
    /** 缓存数据的存储信息--文件的过期时间 */
    public final static String EXPIRES = "expires";
    /** 缓存数据的存储信息--缓存条目更新时间 */
    public final static String UPDATE_TIME = "update_time";
    /** 缓存数据的存储信息--缓存条目访问时间 */
    public final static String ACCESS_TIME = "access_time";
    /** 缓存数据的存储信息--处理方式 */
    public final static String HANDLE_MODE = "handle_mode";
    

    /** CacheFiles表的表名 */
    final static String TABLE_NAME = "cache_content";
    /** CacheFiles表对应的URI路径名 */
    public final static String CONTENT_NAME = TABLE_NAME;
    /**
     * Built on the first call and then reused for every later context, so it comes from whichever
     * context was passed first.
     */
    private static Uri sContentUri = null;
    // 本地化信息集合
    private final static Set<String> sLocalSet = new HashSet<String>();
    static {
        // 初始化本地信息集合
        Locale[] locales = Locale.getAvailableLocales();
        // Keys are Locale.toString() forms such as "en_US", the same form that getValidLocale
        // compares against.
        for (Locale locale : locales) {
            sLocalSet.add(locale.toString());
        }
    }
    
    /**
     * 获得当前表的URI
     * @param context
     * @return URI
     */
    public static Uri getContentUri(Context context) {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(CacheProvider.getContentUri(context),
                                               CONTENT_NAME);
        }
        return sContentUri;
    }
    /**
     * 创建本表
     * @param context
     * @param db 数据库
     */
    final static void createTable(Context context, SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // The column list is passed to SQLUtility.createTable without the table name. The post and
        // extra hashes default to 0 and the handle mode to 1 when a row omits them.
        sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(URL).append(" TEXT NOT NULL, ");
        sb.append(POST_HASH).append(" INTEGER NOT NULL DEFAULT 0, ");
        sb.append(EXTRA_HASH).append(" INTEGER NOT NULL DEFAULT 0, ");
        sb.append(LOCALE).append(" TEXT NOT NULL, ");
        sb.append(FILE_PATH).append(" TEXT NOT NULL, ");
        sb.append(HANDLE_MODE).append(" INTEGER NOT NULL DEFAULT 1, ");
        sb.append(EXPIRES).append(" LONG NOT NULL, ");
        sb.append(UPDATE_TIME).append(" LONG NOT NULL, ");
        sb.append(ACCESS_TIME).append(" LONG NOT NULL");
        
        SQLUtility.createTable(db, TABLE_NAME, sb.toString());
    }
    /**
     * 过滤需要的数据
     */
    final static ContentValues filterValues(ContentValues values, boolean ignoreFile) {
        // Each getAs call yields null for an absent key, and each field below is copied only when
        // it is non-null, so a partial write touches only the columns it supplies.
        final String url = values.getAsString(URL);
        final Integer postHash = values.getAsInteger(POST_HASH);
        final Integer extraHash = values.getAsInteger(EXTRA_HASH);
        final String locale = values.getAsString(LOCALE);
        final String filePath = values.getAsString(FILE_PATH);
        final Integer handleMode = values.getAsInteger(HANDLE_MODE);
        final Long expires = values.getAsLong(EXPIRES);

        // 检查文件是否存在
        ContentValues newValues = null;
        try {
            // A row is accepted only if its file exists on disk. A null path makes the File
            // constructor throw NullPointerException, which is handled by the catch below.
            if ((new File(filePath)).exists()) {
                newValues = new ContentValues();
                newValues.put(FILE_PATH, filePath);
            }
        } catch (RuntimeException e) {
            Log.e("TAG_EXCEPTION", "exception : ", e);
            // With ignoreFile false the failure is rethrown to the caller; with true the path is
            // dropped and processing goes on.
            if (! ignoreFile) {
                // 如果有缓存文件，而文件本身却出问题了，认为这是一个比较严重的问题。
                Log.e(LOG_TAG, "Cached File path meet some error. path=\"" + filePath+ "\".", e);
                throw e;
            }
        }
        // 文件不存在
        if (null == newValues) {
            // 参数要求忽略这一过程，则继续
            if (ignoreFile) {
                // When the file is missing and ignoreFile is set, the row is built without
                // FILE_PATH.
                newValues = new ContentValues();
            }else{
                // When the file is missing and ignoreFile is false, the caller gets null and
                // nothing is written.
                return null;
            }
        }
        // 如果URL不为空
        if (null != url) {
            newValues.put(URL, url);
        }
        // 如果POST Hash值不为空
        if (null != postHash) {
            newValues.put(POST_HASH, postHash);
        }
        // 扩展属性哈希值不为空
        if (null != extraHash) {
            newValues.put(EXTRA_HASH, extraHash);
        }
        // 本地化信息不为空
        if (null != locale) {
            // Only the normalized form is stored; for example "zz_ZZ" is not an available locale
            // and becomes "en".
            newValues.put(LOCALE, getValidLocale(locale));
        }
        // 过期时间不为空
        if (null != expires) {
            newValues.put(EXPIRES, expires);
        }
        // 处理方式不为空
        if (null != handleMode) {
            newValues.put(HANDLE_MODE, handleMode);
        }
        // 一定更新了指定时间
        newValues.put(UPDATE_TIME, System.currentTimeMillis());
        // 及最后一次访问时间
        newValues.put(ACCESS_TIME, System.currentTimeMillis());
        
        // Both timestamps above are set to now on every call, and CacheDBData.query measures
        // expiry from UPDATE_TIME.
        return newValues;
    }
    
    final static String getValidLocale(Locale locale) {
        // A null Locale is passed on as a null string, which is never in the set, so it maps to
        // English.
        return getValidLocale(null == locale ? null : locale.toString());
    }
    
    final static String getValidLocale(String locale) {
        // This is an exact string match against the available locales. Any unknown or null value
        // falls back to Locale.ENGLISH, whose string form is "en".
        if (sLocalSet.contains(locale)) {
            return locale;
        }
        return Locale.ENGLISH.toString();
    }
}

/*
 * Shared constants: a debug switch, log tags, a package name, the default cache expiry in
 * milliseconds and dialog ids.
 */
package com.selnotro.cache.utility;

public interface Constants {

	public static final boolean DEBUG = true;
	public static final String LOG_TAG = "LOG_TAG";
	public static final String TAG_EXCEPTION = "TAG_EXCEPTION";
    public static final String PACKAGE_NAME = "com.example.app";
    //缓存时间30分钟
    public static final long CACHE_EXPIRY = 30*60*1000;

    public static final int DLG_NETWORK_ERROR = 10001;
    public static final int DLG_DATA_LOADING = 10002;
    public static final int DLG_DATA_SENDING = 10003;
}

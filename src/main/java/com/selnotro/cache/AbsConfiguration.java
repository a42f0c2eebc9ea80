/*
 * Supplies the cache manager's settings: a FileUtils for this configuration, a downloader created
 * on first request, and thread-pool numbers. Subclasses must provide the CacheInfoGenerator and
 * may override the debug flag, the downloader and the pool values, while the version and the file
 * utilities are fixed.
 */
package com.selnotro.cache;

import android.content.Context;

import com.selnotro.cache.utility.FileUtils;
import com.selnotro.cache.utility.SimpleDownloader;

/**
 * CacheManager配置类，通过实现这个类进行CacheManger的相关配置.<br>
 * @see CacheManager
 */
public abstract class AbsConfiguration {

    protected static final String LOG_TAG = "Cache.Configration";

    private static final int MIN_CORE_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 1024;
    private static final int KEEP_ALIVE_TIME = 60;
    private static final int POOL_SCALE = 4;

    protected final Context mContext;
    private final FileUtils mFileUtils;

    private AbsDownloader mDownloader;

    public AbsConfiguration(Context context) {
        mContext = context;
        // FileUtils is built once from the same context and shared by every caller of
        // getFileUtils, including the downloader's temp-file creation.
        mFileUtils = new FileUtils(context);
    }

    public boolean isDebug() {
        return false;
    }

    public final int getVersion() {
        return 1;
    }

    public final FileUtils getFileUtils() {
        return mFileUtils;
    }

    /**
     * 返回CacheInfo创建类，<br>
     * 这个类决定如何根据下载的文件生成对应的CacheInfo.
     * @return Cache Info 创建类
     */
    public abstract CacheInfoGenerator getCacheInfoGenerator();

    /**
     * 返回CacheManger所使用的下载器
     * @return {@link AbsDownloader}
     */
    public AbsDownloader getDownloader() {
        // Created on the first call and kept, so later calls return the same SimpleDownloader
        // unless a subclass overrides this method.
        if (mDownloader == null) {
            mDownloader = new SimpleDownloader(mContext, this);
        }
        return mDownloader;
    }

    public int getMinCoreThreadSize() {
        return MIN_CORE_POOL_SIZE;
    }

    public int getMaxThreadPoolSize() {
        return MAX_POOL_SIZE;
    }

    public int getKeepAliveTime() {
        return KEEP_ALIVE_TIME;
    }

    public int getThreadPoolScale() {
        return POOL_SCALE;
    }
}

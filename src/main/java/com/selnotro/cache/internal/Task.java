/*
 * Groups the cache requests for one network path into a single job that a thread pool runs once,
 * and delivers the result to every request. add and remove keep the task's priority at the lowest
 * priority number among its requests, and its handle mode at the OR of their non-error modes, both
 * under the task's monitor. run downloads through the configured downloader, moves the file into
 * the cache and records it in the cache database for the types needSave accepts, and builds an
 * ICacheInfo. Then, under the parent's write lock, it calls back every request, deletes unsaved
 * files and removes itself from the parent. getPriorityCode feeds the pool's ordering, and
 * generateFutureTask supplies the future that wraps run.
 */
package com.selnotro.cache.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.selnotro.api.CacheResult;
import com.selnotro.api.RootData;
import com.selnotro.cache.AbsConfiguration;
import com.selnotro.cache.AbsDownloader;
import com.selnotro.cache.CacheInfoGenerator;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.android.CacheFiles;
import com.selnotro.cache.android.SQLUtility;
import com.selnotro.cache.network.FileInfo;
import com.selnotro.cache.network.Netpath;
import com.selnotro.cache.utility.Constants;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class Task implements Runnable {

    private static final String LOG_TAG = "Cache.Task";
    /**
     * Selection that matches a cache row by URL, post hash, extra hash and locale; updateDb passes
     * its whereArgs in this same order.
     */
    private static final String WHERE = SQLUtility.getSelectionAnd("URL", "post_hash",
            "extra_hash", "locale");
    /**
     * Cap on how much waiting can raise a task's rank in getPriorityCode: 30 minutes in
     * milliseconds.
     */
    private static final int MAX_WAIT = 30 * 60 * 1000;

    /**
     * HashSet of the requests this task serves, so add ignores a request equal to one already
     * present.
     */
    private final Set<Request> mRequests;
    private final Context mContext;
    private final CacheControler mParent;
    /**
     * 优先级值
     */
    private int mPriority = 100;
    /**
     * 任务创建时间
     */
    private final long createTime;
    /**
     * Path of the first request added; run downloads it and updateDb keys the database row on it.
     */
    private NetworkPath mPath;
    /**
     * Bitwise OR of the handle modes of all requests whose mode lacks the 0x80 bit; it is 0 when
     * there are none.
     */
    private int mHandleMode = 0;
    /**
     * 拥有该任务的Runnable对象
     */
    private CacheFutureTask mFuture;

    Task(Context context, CacheControler parent) {
        mContext = context;
        mParent = parent;
        mRequests = new HashSet<Request>();
        createTime = SystemClock.elapsedRealtime();
    }

    /**
     * 返回任务优先级
     * 
     * @return 优先级
     */
    int getPriority() {
        return mPriority;
    }

    /**
     * Smaller codes run first in ThreadManager's queue. Each priority step is worth MAX_WAIT, and
     * waiting subtracts up to MAX_WAIT. Priority 0 after 10 minutes gives 1*1,800,000-600,000 =
     * 1,200,000 and a fresh priority 1 task gives 3,600,000. Priority 1 after 30 or more minutes
     * reaches 1,800,000, which ties with a fresh priority 0 task but never passes it.
     */
    int getPriorityCode() {
        // Negative differences count as 0, and the cap at MAX_WAIT keeps the value small enough
        // for the int cast.
        final int dur = (int) Math.min(MAX_WAIT, Math.max(0, SystemClock.elapsedRealtime() - createTime));
        return (mPriority + 1) * MAX_WAIT - dur;
    }

    /**
     * 往该任务中增加请求
     * 
     * @param request 请求对象
     */
    public void add(Request request) {
        if (request == null || mRequests.contains(request)) {
            return;
        }
        final int priority = request.params.getPriority();
        synchronized (this) {
            // Only the first request sets the path; later requests leave it unchanged.
            if (mPath == null) {
                mPath = request.params.getPath();
            }
            // A lower number is more urgent, so the task keeps the minimum over its requests; it
            // starts at 100, the same value remove restores when no requests remain.
            if (priority < mPriority) {
                mPriority = priority;
            }
            final int handleMode = request.params.getHandleMode();
            // 0x80 marks an error handle mode, which is not merged
            if ((handleMode & 0x80) == 0) {
                mHandleMode |= handleMode;
            }
            // The back-reference lets a request reach its task; remove clears it.
            request.setParent(this);
            mRequests.add(request);
        }
    }

    /**
     * 从该任务中取消请求
     * 
     * @param request 请求对象
     * @return 被取消的请求
     */
    public Request remove(Request request) {
        // Returns null when the request is null or not in this task; otherwise it returns the same
        // request after detaching it.
        if (request == null || !mRequests.contains(request)) {
            return null;
        }
        synchronized (this) {
            mRequests.remove(request);
            request.setParent(null);
            final int oldPriority = mPriority;
            // Priority and handle mode are rebuilt from the remaining requests, falling back to
            // 100 and 0 when none are left. For example, with requests at 3 and 5, removing the 3
            // leaves 5.
            int newPriority = 100;
            int newHandleMode = 0;
            for (Request req : mRequests) {
                final int priority = req.params.getPriority();
                final int handleMode = req.params.getHandleMode();
                if ((handleMode & 0x80) == 0) {
                    newHandleMode |= handleMode;
                }
                // Another request still holds the old minimum, so the minimum cannot change. The scan
                // goes on to merge the handle modes of the other requests.
                if (oldPriority == priority) {
                    newPriority = priority;
                }
                if (priority < newPriority) {
                    newPriority = priority;
                }
            }
            if (oldPriority != newPriority) {
                mPriority = newPriority;
            }
            if (newHandleMode != mHandleMode) {
                mHandleMode = newHandleMode;
            }
        }
        return request;
    }

    /**
     * 返回该任务中的各请求
     * 
     * @return 请求集
     */
    Request[] getRequests() {
        // A copy of the current members, so the caller iterates the array rather than the live
        // set.
        Request[] requests = new Request[mRequests.size()];
        mRequests.toArray(requests);
        return requests;
    }

    /**
     * 获取任务句柄
     * 
     * @return 句柄
     */
    public CacheFutureTask getFutureTask() {
        return mFuture;
    }

    /**
     * 获取任务句柄,若无则创建
     * 
     * @return 句柄
     */
    public CacheFutureTask generateFutureTask() {
        // A cancelled or finished future cannot run again, so a fresh one wrapping this task is
        // made; otherwise the existing one is reused.
        if (mFuture == null || mFuture.isCancelled() || mFuture.isDone()) {
            mFuture = new CacheFutureTask(this);
        }
        return mFuture;
    }

    /**
     * 更新缓存对应文件信息数据库
     * 
     * @param file 文件句柄
     * @param data 数据对象
     */
    private void updateDb(File file, ICacheInfo data) {
        // Upserts the cache row for mPath in the current locale. When CacheDBData finds no row,
        // the key columns are added and a row is inserted; otherwise only file_path, handle_mode
        // and expires are updated on the row matched by WHERE.
        final ContentResolver resolver = mContext.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put("file_path", file.getAbsolutePath());
        values.put("handle_mode", data.getHandleMode());
        values.put("expires", data.getExpiry());
        // The locale is part of the key, so the same URL cached under two locales keeps two rows.
        final Locale locale = mContext.getResources().getConfiguration().locale;
        final CacheDBData dbData = CacheDBData.query(mContext, mPath, locale);
        if (dbData == null) {
            values.put("URL", mPath.getUrl());
            values.put("locale", locale.toString());
            values.put("post_hash", mPath.getPostHash());
            values.put("extra_hash", mPath.getExtraHash());
            resolver.insert(CacheFiles.getContentUri(mContext), values);
        } else {
            final String[] whereArgs = new String[] { mPath.getUrl(), String.valueOf(mPath.getPostHash()),
                    String.valueOf(mPath.getExtraHash()), locale.toString() };
            resolver.update(CacheFiles.getContentUri(mContext), values, WHERE, whereArgs);
        }
    }

    /**
     * Delivers the result to each request. A null info is reported with server mode 128, the 0x80
     * bit that add and remove treat as an error mode. Each request's getHandleMode is given the
     * server mode, and the 2 bit of what it returns becomes the callback's flag.
     */
    private void callbacks(ICacheInfo info) {
        int servHandleMode = 128;
        if (info != null) {
            servHandleMode = info.getHandleMode();
        }
        for (Request req : mRequests) {
            final int handleMode = req.getHandleMode(servHandleMode);
            req.callback(info, (handleMode & 2) != 0);
        }
    }

    @Override
    public void run() {
        // Runs on a pool thread through the future. A RuntimeException is logged and rethrown, but
        // the finally block still runs, so requests are called back and the task leaves the parent
        // even on failure.
        final AbsConfiguration config = mParent.getConfig();
        final AbsDownloader downloader = config.getDownloader();
        ICacheInfo info = null;
        FileInfo fileInfo = null;
        File cacheFile = null;
        Netpath netpath = null;
        try {
            // If downloading throws, info stays null and the finally block reports a RootData
            // built from whatever fileInfo holds, possibly null.
            fileInfo = downloader.downloadFile(mPath);
            cacheFile = fileInfo.getFile();
            if (mPath instanceof Netpath) {
                netpath = (Netpath) mPath;
                // Only Netpath types that needSave accepts are moved into the cache directory.
                // moveToCache returns null on failure, which skips info generation below.
                if (needSave(netpath.getType())) {
                    cacheFile = config.getFileUtils().moveToCache(cacheFile);
                    fileInfo.setFile(cacheFile);
                }
            }
            // A missing file leaves info null.
            if (cacheFile != null && cacheFile.exists()) {
                final CacheInfoGenerator cacheGenerator = config.getCacheInfoGenerator();
                info = cacheGenerator.getCacheInfo(mPath, fileInfo);
            }
            // Results that report isErrorData, and types that needSave rejects, get no database
            // row.
            if (info != null && !info.isErrorData() && netpath != null && needSave(netpath.getType())) {
                updateDb(cacheFile, info);
            }
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "Meet error when load cache from network.", ex);
            Log.e(Constants.TAG_EXCEPTION , "exception : " , ex);
            throw ex;
        } finally {
            // Callbacks, temp-file deletion and removal from the parent all happen under one hold
            // of the parent's write lock. The removal and the unlock also happen when a callback
            // throws.
            final ReentrantReadWriteLock.WriteLock locker = mParent.getLocker();
            locker.lock();
            try {
                // Callbacks always get a non-null info. A missing result becomes a RootData around
                // fileInfo. A BinaryResult always gets the FileInfo attached, and a RootData gets
                // it only when it has none yet.
                if (info == null) {
                    RootData rootData = new RootData(fileInfo);
                    info = rootData;
                } else {
                    if (info instanceof RootData) {
                        RootData rootData = (RootData) info;
                        if (rootData.getFileInfo() == null) {
                            rootData.setFileInfo(fileInfo);
                        }
                        info = rootData;
                    } else if (info instanceof CacheResult.BinaryResult) {
                        CacheResult.BinaryResult rootData = (CacheResult.BinaryResult) info;
                        rootData.setFileInfo(fileInfo);
                        info = rootData;
                    }
                }
                callbacks(info);
                // Files that were not moved into the cache, including every download for a
                // non-Netpath path, are deleted once all requests have been called back.
                if ((netpath == null || !needSave(netpath.getType())) && cacheFile != null && cacheFile.exists()) {
                    cacheFile.delete();
                }
            } finally {
                mParent.remove(this);
                locker.unlock();
            }
        }
    }

    NetworkPath getPath() {
        return mPath;
    }
	/**
	 * Returns true for each of the seven type constants declared in Netpath. Any other value makes
	 * run treat the download as temporary, skip the database and delete the file after the
	 * callbacks.
	 */
	private boolean needSave(final int type) {
        boolean needSave;
        switch (type) {
            case Netpath.TYPE_API:
            case Netpath.TYPE_IMAGE:
            case Netpath.TYPE_BINARY:
            case Netpath.TYPE_IMAGE_AES:
            case Netpath.TYPE_IMAGE_AES_PREPARE:
            case Netpath.TYPE_WEBVIEW:
            case Netpath.TYPE_SECURITY:
                needSave = true;
                break;
            default:
                needSave = false;
        }
        return needSave;
    }
}

/*
 * Coordinates cache loads. Each load call becomes a Request that is queued, checked against the
 * cache database on one background looper thread, and handed to a Task in the thread pool only
 * when the database cannot fully answer it. Requests for the same NetworkPath share one Task
 * through mTaskMap, while mRequestMap records which Task holds each dispatched request. The queue
 * and both maps are guarded by one fair read-write lock. Cancel methods drop subscriptions without
 * stopping running work, clean methods wipe rows and files, and insert stores downloaded data as a
 * cache file plus a database row.
 */
package com.selnotro.cache.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.selnotro.cache.AbsConfiguration;
import com.selnotro.cache.CacheManager.Callback;
import com.selnotro.cache.CacheParams;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.android.CacheFiles;
import com.selnotro.cache.android.SQLUtility;
import com.selnotro.cache.network.FileInfo;
import com.selnotro.cache.utility.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

public class  CacheControler {
    final static private String LOG_TAG = "Cache.CacheControler";
    /**
     * Matches one row by URL, POST hash, extra hash and locale, so selection arguments must come
     * in that order, as they do in updateDb.
     */
    private final static String WHERE = SQLUtility.getSelectionAnd(
            CacheFiles.URL, CacheFiles.POST_HASH, CacheFiles.EXTRA_HASH, CacheFiles.LOCALE);
    
    final private Context mContext;
    final private AbsConfiguration mConfig;
    /**
     * Requests waiting for their database check; CacheTaskHandler takes them off one at a time.
     */
    final private LinkedList<Request> mRequestQueue;
    /**
     * Requests that the database could not satisfy, each mapped to the Task fetching its path.
     */
    final private Map<Request, Task> mRequestMap;
    /**
     * Holds one Task per NetworkPath, so requests for the same path share a single fetch.
     */
    final private Map<NetworkPath, Task> mTaskMap;
    final private ReentrantReadWriteLock mLocker;
    final private ThreadManager mThreadManager;
    final private WriteLock mWriteLocker;
    final private ReadLock mReadLocker;
    private CacheThread mCacheThread;
    
    /**
     * Both arguments are required. The pool's core and maximum sizes, keep-alive time and scale
     * come from the configuration.
     */
    public CacheControler(Context context, AbsConfiguration config) {
        if (null == context || null == config) {
            throw new NullPointerException();
        }
        // Fair mode hands out the lock in roughly arrival order among caller threads, the cache
        // thread and other lock users.
        mLocker = new ReentrantReadWriteLock(true);
        mReadLocker = mLocker.readLock();
        mWriteLocker = mLocker.writeLock();
        
        mContext = context;
        mConfig = config;
        mRequestQueue = new LinkedList<Request>();
        mRequestMap = new HashMap<Request, Task>();
        mTaskMap = new HashMap<NetworkPath, Task>();
        mThreadManager = new ThreadManager(mConfig.getMinCoreThreadSize(),
                mConfig.getMaxThreadPoolSize(), mConfig.getKeepAliveTime(),
                mConfig.getThreadPoolScale());
    }
    
    public void load(int id, CacheParams params, Callback callback) {
        // The locale comes from the current resources configuration. The Request is built on the
        // caller's thread, so its results return to that thread's looper when the thread has one.
        Request newRequest = new Request(id, params, callback, mContext.getResources()
                .getConfiguration().locale);
        mWriteLocker.lock();
        try {
            mRequestQueue.offer(newRequest);
        } finally {
            mWriteLocker.unlock();
        }
        
        // One message is posted per load, and each message makes the cache thread poll one
        // request.
        handleRequest();
    }
    
    AbsConfiguration getConfig() {
        return mConfig;
    }
    
    /**
     * 添加一个请求，创建或者调整它对应的Task
     */
    private boolean addRequest(Request request) {
        mWriteLocker.lock();
        try {
            // Request.equals is identity, so only the very same Request object counts as already
            // added.
            if (mRequestMap.containsKey(request)) {
                return false;
            }
            final NetworkPath path = request.params.getPath();
            
            Task task = mTaskMap.get(path);
            if (null == task) {
                task = new Task(mContext, this);
                mTaskMap.put(path, task);
            }
            // The priority is read before adding so that _adjestTask can tell whether the new
            // request changed it.
            final int oldPriority = task.getPriority();
            task.add(request);
            mRequestMap.put(request, task);
            
            _adjestTask(task, oldPriority);
        } finally {
            mWriteLocker.unlock();
        }

        return true;
    }
    
    /**
     * 移除一个请求，同时调整相对应的Task的节点。
     */
    private void removeRequest(Request request) {
        mWriteLocker.lock();
        try {
            // Handles both queued and dispatched requests, so the queue entry is cleared first. A
            // request found in neither place is ignored.
            mRequestQueue.remove(request);
            if (! mRequestMap.containsKey(request)) {
                return;
            }
            
            Task task = mRequestMap.remove(request);
            if (null == task) {
                return;
            }
            final int oldPriority = task.getPriority();
            // The Task stays in mTaskMap here even after losing its last request; only
            // remove(Task) drops it.
            task.remove(request);
            
            _adjestTask(task, oldPriority);
        } finally {
            mWriteLocker.unlock();
        }
    }
    
    /**
     * 调整一个节点，提交一个新的FutureTask或者调整现有的FutureTask优先级。
     */
    private void _adjestTask(Task task, int oldPriority) {
        // A Task gets one future task, which is submitted the first time. Later calls only ask the
        // pool to reorder it, and only when the request change moved its priority. Every caller
        // already holds the write lock.
        CacheFutureTask futureTask = task.getFutureTask();
        final int newPriority = task.getPriority();
        
        boolean isNew = (null == futureTask);
        
        if (isNew) {
            futureTask = task.generateFutureTask();
            mThreadManager.exec(futureTask);
        }else if (oldPriority != newPriority) {
            mThreadManager.adjuest(futureTask);
        }
    }
    
    /**
     * 移除一个订阅，但是不会中止已经执行的Task。
     */
    public void cancel(Callback cb) {
        if (null == cb) {
            return;
        }
        // Matches are gathered under the read lock and removed afterwards. removeRequest takes the
        // write lock, and a ReentrantReadWriteLock cannot upgrade a held read lock, so calling it
        // inside would block forever.
        List<Request> removeList = new ArrayList<Request>();
        mReadLocker.lock();
        try {
            Iterator<Request> iterator = mRequestQueue.iterator();
            while (iterator.hasNext()) {
                Request request = iterator.next();
                if (cb.equals(request.callback)) {
                    removeList.add(request);
                }
            }
            Iterator<Request> iter = mRequestMap.keySet().iterator();
            while (iter.hasNext()) {
                Request request = iter.next();
                if (cb.equals(request.callback)) {
                    removeList.add(request);
                }
            }
        } finally {
            mReadLocker.unlock();
        }
        
        // A request listed twice is harmless, because the second removeRequest finds it in neither
        // the queue nor the map and returns.
        final int size = removeList.size();
        for (int i = 0; i < size; i++) {
            removeRequest(removeList.get(i));
        }
    }
    
    /**
     * 移除一个订阅，但是不会停止已经执行的Task。
     */
    public void cancel(CacheParams params) {
        if (null == params) {
            return;
        }
        List<Request> removeList = new ArrayList<Request>();
        mReadLocker.lock();
        try {
            Iterator<Request> iterator = mRequestQueue.iterator();
            while (iterator.hasNext()) {
                Request request = iterator.next();
                if (request.params.equals(params)) {
                    removeList.add(request);
                }
            }
            // Dispatched requests are searched only in the Task for this path, since addRequest
            // groups requests into Tasks by their path.
            Task task = mTaskMap.get(params.getPath());
            if (null != task) {
                Request[] requests = task.getRequests();
                for (Request request : requests) {
                    if (request.params.equals(params)) {
                        removeList.add(request);
                    }
                }
            }
        } finally {
            mReadLocker.unlock();
        }
        
        final int size = removeList.size();
        for (int i = 0; i < size; i++) {
            removeRequest(removeList.get(i));
        }
    }
    
    /**
     * 移除一个订阅和请求，但是不会停止任务
     */
    public void cancel(int id, CacheParams params, Callback cb) {
        if (null == cb || null == params) {
            return;
        }
        List<Request> removeList = new ArrayList<Request>();
        mReadLocker.lock();
        try {
            Iterator<Request> iterator = mRequestQueue.iterator();
            while (iterator.hasNext()) {
                Request request = iterator.next();
                // A request matches only when its id, callback and params all agree.
                if (request.id != id) {
                    continue;
                }
                if (cb.equals(request.callback) && request.params.equals(params)) {
                    removeList.add(request);
                }
            }
            Iterator<Request> iter = mRequestMap.keySet().iterator();
            while (iter.hasNext()) {
                Request request = iter.next();
                if (request.id != id) {
                    continue;
                }
                if (cb.equals(request.callback) && request.params.equals(params)) {
                    removeList.add(request);
                }
            }
        } finally {
            mReadLocker.unlock();
        }
        
        final int size = removeList.size();
        for (int i = 0; i < size; i++) {
            removeRequest(removeList.get(i));
        }
    }
    
    /**
     * 清除所有数据，包括正在执行的Task
     */
    public void clean() {
        // The in-memory queue, maps and pool are cleared first. Then every row is deleted, along
        // with the children of both the internal and external cache and temp directories, all
        // under the write lock.
        mWriteLocker.lock();
        try {
            mRequestQueue.clear();
            mRequestMap.clear();
            mTaskMap.clear();
            mThreadManager.clear();
            
            // clear cache files
            // remove all records
            ContentResolver resoverl = mContext.getContentResolver();
            // A null selection deletes every row of the table.
            resoverl.delete(CacheFiles.getContentUri(mContext), null, null);
            
            // remove inside cache files
            FileUtils fileUtils = mConfig.getFileUtils();
            File cacheDir = fileUtils.getCacheDir(false);
            FileUtils.deleteChildren(cacheDir);
            
            // remove outside cache files
            cacheDir = fileUtils.getCacheDir(true);
            FileUtils.deleteChildren(cacheDir);
            
            // remove inside temp files
            File tmpDir = fileUtils.getTempDir(false);
            FileUtils.deleteChildren(tmpDir);
            
            // remove outside temp files
            tmpDir = fileUtils.getTempDir(true);
            FileUtils.deleteChildren(tmpDir);
        } finally {
            mWriteLocker.unlock();
        }
    }
    
    public void cleanInternal() {
        this.clean(false);
    }
    
    public void cleanExternal() {
        this.clean(true);
    }
    
    private void clean(boolean external) {
        mWriteLocker.lock();
        try {
            FileUtils fileUtils = mConfig.getFileUtils();
            // Deletes only the rows whose file path lies under this cache directory, and deletes
            // them before the files, so the other storage's rows and files stay.
            File cacheDir = fileUtils.getCacheDir(external);
            
            // remove records
            CacheDBData.remove(mContext, cacheDir);
            
            // remove files
            FileUtils.deleteChildren(cacheDir);
            
            // remove temp files
            File tmpDir = fileUtils.getTempDir(external);
            FileUtils.deleteChildren(tmpDir);
        } finally {
            mWriteLocker.unlock();
        }
    }
    
    /**
     * Gives package code the same write lock that guards the queue and the maps.
     */
    WriteLock getLocker() {
        return mWriteLocker;
    }
    
    void remove(Task task) {
        mWriteLocker.lock();
        try {
            // Each request goes through removeRequest, which locks the write lock again; this
            // works because the write lock is reentrant.
            Request[] requests = task.getRequests();
            for (Request request : requests) {
                removeRequest(request);
            }
            // The Task is dropped by its path so that a later load for that path creates a new
            // Task.
            mTaskMap.remove(task.getPath());
        } finally {
            mWriteLocker.unlock();
        }
    }
    
    /**
     * 插入一条缓存数据
     *
     * @param path    NetworkPath
     * @param locale  本地化参数
     * @param in      已经初始化的InputStream
     */
    public void insert(NetworkPath path, Locale locale, InputStream in) {
        
        // 文件名
        String fileRedix = null;
        try{
            // The last URL path segment becomes the file name hint. If parsing throws, null is
            // passed to copyToCache instead.
            Uri uri = Uri.parse(path.getUrl());
            fileRedix = uri.getLastPathSegment();
        }catch(Exception t){
            Log.e("TAG_EXCEPTION", "exception : ", t);
            Log.w(LOG_TAG, "Meet error when get file name from NetworkPath:"
                            + path.toString(), t);
        }
        FileUtils fileUtils = mConfig.getFileUtils();
        File file = fileUtils.copyToCache(in, fileRedix);
        // A null file is only logged; no cache info is generated and no row is written.
        if(null == file){
            Log.w(LOG_TAG, "Failed init file for URL=" + path);
        }
        
        // 获取缓存信息
        ICacheInfo data = null;
        try {
            // A row is written only when the generator returns info that is not marked as error
            // data.
            if (null != file && file.exists()) {
                data = mConfig.getCacheInfoGenerator().getCacheInfo(path,
                        new FileInfo(file, path.getUrl(), path.getPostValues(), null));
            }
            // 能生成缓存信息且不是错误数据时，更新数据库
            if (null != data && ! data.isErrorData()) {
                updateDb(path, locale, file, data);
            }
        } catch (RuntimeException e) {
            Log.e("TAG_EXCEPTION", "exception : ", e);
            // 异常向上续抛
            throw e;
        }
    }
    
    /**
     * 删除路径对应的所有数据库记录
     *
     * @param path
     */
    public void remove(NetworkPath path) {
        // Deletes the rows for every locale of this path; files on disk are not touched here.
        mWriteLocker.lock();
        try {
            CacheDBData.remove(mContext, path);
        } finally {
            mWriteLocker.unlock();
        }
    }
    
    private class CacheThread extends HandlerThread{
        /**
         * Written on the cache thread in onLooperPrepared and read by handleRequest on other
         * threads; volatile makes that write visible to the polling loop.
         */
        private volatile Handler mHandler;
        public CacheThread(){
            super("Cache Main Thread", Process.THREAD_PRIORITY_BACKGROUND);
        }
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // Created here so the handler binds to this thread's looper and not the caller's.
            mHandler = new CacheTaskHandler();
        }

        public Handler getHandler() {
            return mHandler;
        }
    }

    private class CacheTaskHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            mWriteLocker.lock();
            try {
                // Takes one request per message. The result is null when a cancel or clean has
                // already emptied the queue.
                Request request = mRequestQueue.poll();
                boolean ret = null != request;
                if(ret) {
                    // A request that the database fully answered is dropped here; any other
                    // request is dispatched to a Task. addRequest locks the reentrant write lock
                    // that is already held.
                    ret = request.handleByDb(mContext, mConfig);
                    if (! ret) {
                        addRequest(request);
                    }
                }
            } finally {
                mWriteLocker.unlock();
            }
        }
    }

    /**
     * synchronized so that concurrent load calls start at most one CacheThread. A thread that has
     * died is replaced with a new one.
     */
    private synchronized void handleRequest(){
        if(null == mCacheThread || !mCacheThread.isAlive()){
            mCacheThread = new CacheThread();
            mCacheThread.start();
        }
        // 等待线程的Handler准备好
        while (true) {
            Handler handler = mCacheThread.getHandler();
            if(null != handler){
                handler.sendEmptyMessage(0);
                break;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Log.e("TAG_EXCEPTION", "exception : ", e);
            }
        }
    }
    
    private void updateDb(NetworkPath path, Locale locale, File file, ICacheInfo data) {
        // An existing row for the same path and locale only has its file, handle mode and expiry
        // replaced. A new row also carries the four key columns.
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CacheFiles.FILE_PATH, file.getAbsolutePath());
        values.put(CacheFiles.HANDLE_MODE, data.getHandleMode());
        values.put(CacheFiles.EXPIRES, data.getExpiry());
        
        CacheDBData dbData = CacheDBData.query(mContext, path, locale);
        if (null == dbData) {
            values.put(CacheFiles.URL, path.getUrl());
            values.put(CacheFiles.LOCALE, locale.toString());
            values.put(CacheFiles.POST_HASH, path.getPostHash());
            values.put(CacheFiles.EXTRA_HASH, path.getExtraHash());

            resolver.insert(CacheFiles.getContentUri(mContext), values);
        } else {
            // The argument order matches WHERE: URL, POST hash, extra hash, locale.
            String[] selectionArgs = {
                    path.getUrl(),
                    String.valueOf(path.getPostHash()),
                    String.valueOf(path.getExtraHash()),
                    locale.toString()
            };
            resolver.update(CacheFiles.getContentUri(mContext), values, WHERE, selectionArgs);
        }
    }
}

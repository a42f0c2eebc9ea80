/*
 * Represents one load call: its id, parameters, callback and locale, plus a handler that routes
 * results back to the looper of the thread that created it. handleByDb first tries to answer from
 * the cache database and reports whether a server fetch is still needed. getHandleMode merges the
 * server's handle mode with the caller's to decide whether expired data is delivered, whether
 * callbacks may repeat and whether the server must be asked. Results pass through callback, which
 * delivers at most once unless the chosen mode allows repeats.
 */
package com.selnotro.cache.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selnotro.cache.AbsConfiguration;
import com.selnotro.cache.CacheManager.Callback;
import com.selnotro.cache.CacheParams;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.network.FileInfo;

import java.io.File;
import java.util.Locale;

import org.apache.http.util.LangUtils;

/**
 * 请求
 */
class Request {
    private final static String LOG_TAG = "Cache.Request";
    
    final int id;
    final CacheParams params;
    final Callback callback;
    final Locale locale;
    /**
     * Set after the first delivery and checked so that a non-recallable result is not delivered
     * twice.
     */
    boolean callbacked;
    private final RequestHandler handler;

    private Task mParent;

    public Request(int id, CacheParams params, Callback callback,
            Locale locale) {
        if (null == params) {
            throw new IllegalArgumentException("CacheParams can't be null.");
        }
        this.id = id;
        this.params = params;
        this.callback = callback;
        this.locale = locale;
        this.callbacked = false;
        
        // When the creating thread has no looper, results are delivered directly on whichever
        // thread calls callback.
        final Looper looper = Looper.myLooper();
        if (null != looper) {
            handler = new RequestHandler();
        }else {
            handler = null;
        }
    }

    void setParent(Task parent) {
        mParent = parent;
    }

    Task getParent() {
        return mParent;
    }

    @Override
    public boolean equals(Object o) {
        // Uses identity equality, so two Requests with equal fields stay distinct map keys and
        // each load call is tracked separately. hashCode mixes the fields and stays consistent
        // with this, because only identical objects are equal.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        int ret = 17;
        ret = LangUtils.hashCode(ret, id);
        ret = LangUtils.hashCode(ret, params);
        ret = LangUtils.hashCode(ret, callback);
        ret = LangUtils.hashCode(ret, locale);
        ret = LangUtils.hashCode(ret, handler);
        return ret;
    }
    
    /**
     * synchronized so the check and the set of callbacked happen together when several threads
     * deliver at once.
     */
    synchronized void callback(ICacheInfo info, boolean recallable) {
        if (! recallable && callbacked) {
            return;
        }
        callbacked = true;
        if (null != handler) {
            // Posts message 0 carrying the info; RequestHandler turns it back into a handle call
            // on the creating thread.
            handler.obtainMessage(0, info).sendToTarget();
        }else {
            handle(info);
        }
    }
    
    /**
     * 处理数据
     */
    void handle(ICacheInfo info) {
        if (null != callback) {
            callback.dataLoaded(id, params, info);
        }
    }
    
    /**
     * 在Request被添加到队列前或后台线程中时，尝试检查对应的数据库中是否存在缓存数据，
     * 以实现APP启动时，从数据库中快速读取显示的目的。
     *
     * @param context
     * @param config
     *
     * @return <ul>
     *     <li>true表示在数据库中有相对应的值，且不过期，同时处理方式不要求再请求服务器。</li>
     *     <li>false包括：<br>
     *     强制由服务器获取；不在数据库中；在数据库中有值，但是已经过期；
     *     处理方式要求再请求服务器。<br>
     *     这种情况，有另外的线程进行获取。</li>
     * </ul>
     */
    boolean handleByDb(Context context, AbsConfiguration config) {
        boolean hadCallback = false;
        if ((params.getHandleMode() & 0x10) != 0) {
            // force server
            hadCallback = false;
        }else {
            // query DB
            CacheDBData dbData = CacheDBData.query(context, params.getPath(), locale);
            
            ICacheInfo info = null;
    
            // 文件是否存在
            File file = null;
            try {
                if (null != dbData && null != dbData.filePath) {
                    file = new File(dbData.filePath);
                }
                // Info is built only from a file that still exists, so a row whose file is gone
                // counts as a miss.
                if (file != null && file.exists()) {
                    // 生成缓存信息
                    info = config.getCacheInfoGenerator().getCacheInfo(
                            params.getPath(),
                            new FileInfo(file, params.getPath().getUrl(),
                                    params.getPath().getPostValues(), null));
                }
            } catch(Exception t){
                // Any parse failure counts as no cached data, and the request then needs a server
                // fetch.
                Log.e("TAG_EXCEPTION", "exception : ", t);
                info = null;
                Log.w(LOG_TAG, "Failed parser cached data.", t);
            }
            int handleMode = 0;
            // info is non-null only when dbData was found, so dbData.expired below is always
            // readable. In the merged mode, bit 1 allows delivering expired data, bit 2 allows
            // repeated callbacks and bit 4 asks for a server fetch even on a fresh hit.
            if (null != info) {
                // 获取处理方式
                handleMode = getHandleMode(info.getHandleMode());
                
                // 过期且不要求回调过期数据时，不回调用户。
                if (dbData.expired && (handleMode & 1) == 0) {
                    // nothing to do here.
                }else {
                    // 回调用户,以便在前端显示
                    callback(info, (handleMode & 2) != 0);
                }
            }
            // 有未过期的缓存且不需要再请求服务器时，视为已处理。
            hadCallback = null != info && ! dbData.expired
                    && (handleMode & 4) == 0;
        }
        // A fresh hit with merged mode 5 is delivered but still returns false, so CacheControler
        // also dispatches it; with mode 1 it returns true and no fetch happens. An expired hit
        // with mode 0 is not delivered and returns false.
        return hadCallback;
    }
    
    /**
     * 根据服务器返回的二进制数据或者本地数据库中的对应数据属性，计算出正确的本次调用应有的行为模式。
     *
     * @param servHandleMode 服务器返回的处理模式
     * @return 服务器与本地预设的综合优化，返回的行为模式。
     */
    int getHandleMode(int servHandleMode) {
        int handleMode;
        
        // When the server value lacks 0x80, the server mode wins only if the caller's mode has
        // 0x80 or 0x40; otherwise the caller's mode is used. When the server value has 0x80, the
        // caller's mode is used unless it also has 0x80, and then the result is 1. For example,
        // server 0x05 with caller 0x03 gives 0x03, and server 0x85 with caller 0x81 gives 1.
        if ((servHandleMode & 0x80) == 0) {
            if ((params.getHandleMode() & 0x80) != 0 ||
                    (params.getHandleMode() & 0x40) != 0) {
                handleMode = servHandleMode;
            }else {
                // 本地的行为模式优先
                handleMode = params.getHandleMode();
            }
        }else {
            if ((params.getHandleMode() & 0x80) == 0) {
                // 服务器要求不统一处理方式，使用本地的行为模式
                handleMode = params.getHandleMode();
            }else {
                // 由于两者都有显示主动要求不统一处理方式的请求，
                // 由于这是一个随时可回调的请求，保险起见，这里仅回调一次。
                handleMode = 1;
            }
        }
        
        return handleMode;
    }
    
    private class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 with a null or ICacheInfo payload is handled; anything else goes to
            // the default Handler behavior.
            if (msg.what == 0 && (msg.obj == null || msg.obj instanceof ICacheInfo)) {
                handle((ICacheInfo) msg.obj);
                return;
            }
            super.handleMessage(msg);
        }
    }
}

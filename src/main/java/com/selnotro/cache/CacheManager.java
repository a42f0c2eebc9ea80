package com.selnotro.cache;

import android.content.Context;
import android.util.Log;

import com.selnotro.cache.internal.CacheControler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Thin facade: every operation is delegated to a CacheControler owned by this manager.
 */
public final class CacheManager {

    /**
     * One manager per configuration, matched by the configuration's equals and hashCode. Entries
     * are never removed, so managers live as long as the class.
     */
    private static final Map<AbsConfiguration, CacheManager> instances = new HashMap<AbsConfiguration, CacheManager>();

    public static CacheManager getInstance(Context context, AbsConfiguration config) {
        if (context == null || config == null) {
            throw new NullPointerException("Cache Configration and Context could not be NULL.");
        }
        // Only the first call for a configuration uses its context. Later calls with the same
        // configuration get the existing manager, whatever context they pass.
        CacheManager instance = instances.get(config);
        if (instance == null) {
        	Log.e("CacheManager","getInstance");
            // A configuration object not yet in the map gets a new manager and therefore a
            // separate CacheControler.
            instance = new CacheManager(context, config);
            instances.put(config, instance);
        }
        return instance;
    }

    private final CacheControler mControler;

    private CacheManager(Context context, AbsConfiguration config) {
        mControler = new CacheControler(context, config);
    }

    /**
     * @see CacheControler#load(int, CacheParams, Callback)
     */
    public void load(int msgId, CacheParams params, Callback callback) {
        mControler.load(msgId, params, callback);
    }

    /**
     * @see CacheControler#cancel(Callback)
     */
    public void cancel(Callback callback) {
        mControler.cancel(callback);
    }

    /**
     * @see CacheControler#cancel(CacheParams)
     */
    public void cancel(CacheParams params) {
        mControler.cancel(params);
    }

    /**
     * @see CacheControler#cancel(int, CacheParams, Callback)
     */
    public void cancel(int msgId, CacheParams params, Callback callback) {
        mControler.cancel(msgId, params, callback);
    }

    public void clean() {
        mControler.clean();
    }

    public void cleanInternal() {
        mControler.cleanInternal();
    }

    public void cleanExternal() {
        mControler.cleanExternal();
    }

    public void insert(NetworkPath path, Locale language, InputStream in) {
        mControler.insert(path, language, in);
    }

    public void remove(NetworkPath path) {
        mControler.remove(path);
    }

//    ################################ inner class ################################
    /**
     * Callback interface used to report a {@link NetworkPath} loaded into memory.
     */
    public interface Callback {

        /**
         * <p>
         * Note that the content resolution may have resulted in an error, in
         * which case {@code cacheData} may be missing information.
         * {@link ICacheInfo#isErrorData()} can be called to determine whether
         * there has been an error.
         *
         * @param msgId - The message id which call the {@link CacheManager#load(int, CacheParams, Callback)}.
         * @param params - The parameters of the request.
         * @param cacheData - cached data with information.
         */
        void dataLoaded(int msgId, CacheParams params, ICacheInfo cacheData);
    }
}

package com.selnotro.cache;

import org.apache.http.util.LangUtils;

/**
 * This class hold the network path information and hold how to handle the data which load from server or local.
 */
public class CacheParams {
    /** The value of highest priority, the highest is 0, and higher priority with the value even lower. */
    public static final int PRIORITY_HIGHEST = 0;
    /** The value of normal priority, which is between highest and lowest. */
    public static final int PRIORITY_NORMAL = 10;
    /** The value of lowest priority, which is the maximum value. */
    public static final int PRIORITY_LOWEST = 100;

    /**
     * When this flag is set, the pre-expired information's CacheData will be callback if it exist.
     * And then the callback of correct data all will be after it.
     */
    public static final int MODE_FLAG_EXPIRED_FIRST = 0x00000001;
    /**
     * When this flag is set, the callback CacheData will be correct data which request from the server and filled by the parameters' NetworkPath.
     * So either it is used to know the lastest data and present on screen, or manage the local cache data.
     */
    public static final int MODE_FLAG_FORCE_CALLBACK = 0x00000002;
    /**
     * When this flag is set, the request will force download the network data, and ignoring the local cache of this NetworkPath.
     * Whether it use the exist pre-expired data, it depend on the flag #MODE_FLAG_EXPIRED_FIRST.
     */
    public static final int MODE_FLAG_FORCE_REFRESH = 0x00000004;
    /**
     * When this flag is set, the request will try to download the data first. If download failed, then using local data.
     * But if the expiry date meet, and the more data server responded, it will ignore the server first flag.
     */
    public static final int MODE_FLAG_REF_SERV_FIRST = 0x00000040;
    /**
     * Flag for ignoring the local cache data of the request.
     */
    public static final int MODE_FLAG_FORCE_IGNORE_LOCAL = 0x00000010;
    /**
     * When this flag is set, the request will be ignore.
     */
    public static final int MODE_FLAG_INVALID = 0x00000080;

    /** Default mode flags for handle the request: {@link #MODE_FLAG_EXPIRED_FIRST}. */
    public static final int MODE_DEFAULT = MODE_FLAG_EXPIRED_FIRST;

    private int priority;
    private NetworkPath path;
    private int handleMode;

    /**
     * Normal priority and MODE_FLAG_INVALID, not MODE_DEFAULT, are used when only a path is given.
     */
    public CacheParams(NetworkPath path) {
        this(PRIORITY_NORMAL, path, MODE_FLAG_INVALID);
    }

    public CacheParams(int priority, NetworkPath path, int handleMode) {

        if (path == null) {
            throw new IllegalArgumentException("NetworkPath can't be null.");
        }

        // Clamps priority into 0..100. For example, -5 becomes 0 and 250 becomes 100.
        this.priority = Math.min(PRIORITY_LOWEST, Math.max(PRIORITY_HIGHEST, priority));
        this.path = path;
        this.handleMode = handleMode;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Stores the value as given, without the clamping the constructor applies.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public NetworkPath getPath() {
        return path;
    }

    public void setPath(NetworkPath path) {
        this.path = path;
    }

    public int getHandleMode() {
        return handleMode;
    }

    /**
     * Mode is a bit set of the MODE_FLAG_* constants. Flags combine with OR, e.g. EXPIRED_FIRST |
     * FORCE_REFRESH gives 0x5.
     */
    public void setHandleMode(int mode) {
        handleMode = mode;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // The hash covers priority, path and handleMode, so changing any of them through the
        // setters changes the hash.
        int hash = 17;

        hash = LangUtils.hashCode(hash, priority);
        hash = LangUtils.hashCode(hash, path);
        hash = LangUtils.hashCode(hash, handleMode);

        return hash;
    }
}

package com.selnotro.cache;

import com.selnotro.cache.network.FileInfo;

/**
 * An info is never both error data and correct data. Check isErrorData before reading getData;
 * correct data may still hold a null object.
 */
public interface ICacheInfo {

    /**
     * Check whether this CacheInfo is a incorrect information.
     * If it return {@code true}, it means the CacheInfo#getData returned data is not we expected,
     * that tell us the expected data may downloaded failed, or the local cache restored from memory is not interact with disk local cache data.<br>
     * <br>
     * For example, when it is just want a <b>String</b> data after download a image, while it download failed and without any data content.
     * So this CacheInfo just contain error reason, and expiry time successfully, but not CacheInfo#getData().<br>
     *
     * @return {@code true} means there is something wrong when load the data from cache process. else return {@code false}.
     */
    boolean isErrorData();

    /**
     * Check whether this CacheInfo is a correct data.
     * It is different with {@link #isErrorData()}.
     * If this method return {@code true}, that means the CacheInfo#getData is correct transferred from some locate source. (maybe it is a null Object)
     * <br>
     * One CacheInfo can not be a error data and a correct data.<br>
     * When a CacheInfo is a correct data, that means the CacheInfo#getData returned object is exactly what we want,
     * but it maybe null. (for example it want to ignore a data type which want to valid when return a specific type Object).
     * So when we respond to the throughput information, we should check {@link #isErrorData()} first.
     * And when {@link #isErrorData()} do not happen, we could get the data use #getData directly and prevent any exception happen.
     *
     * @return Return {@code true} if it is a correct data.
     */
    boolean isCorrectData();

    /**
     * Get the objectData transferred by {@link CacheInfoGenerator#getCacheInfo(NetworkPath, FileInfo)}.
     * It maybe some data parsed from the local file, or directly transferred from file input stream.
     * <p>
     * In anyway, we could convert this objectData to the specific type object by "(XXX) obj".
     * <p>
     * Note, #getData is null does not mean it is a incorrect data,
     * and when the data is report incorrect data, you should check it's error reason by {@link #getFileInfo()}.
     */
    Object getData();

    /**
     * Get the FileInfo which restored from local file system.
     * Even the data download failed, the FileInfo also is available, and it should carry the http response code.
     * If you are concerning the file actual storage path, then you could use the {@link FileInfo#getPath()}
     *
     * @return the downloaded file information.
     */
    FileInfo getFileInfo();

    /**
     * Get the expiry time of this data.<br>
     * It is depend on the last cached time.
     *
     * @return The time of expiry.
     */
    long getExpiry();

    /**
     * Return the current handle mode with customed flag.<br>
     * The customed flag means, which flag the user defined itself, such as {@link CacheParams#MODE_FLAG_EXPIRED_FIRST},
     * {@link CacheParams#MODE_FLAG_FORCE_CALLBACK}.<br>
     * <br>
     * It not means this flag really do the similar action, CacheManager will change the flag when handle the request.<br>
     * For example, error data always not cached, then if the {@link CacheParams#MODE_FLAG_EXPIRED_FIRST} is not it,
     * maybe the {@link CacheParams#MODE_FLAG_REF_SERV_FIRST} exist.<br>
     *
     * @return handleMode.
     */
    int getHandleMode();
}

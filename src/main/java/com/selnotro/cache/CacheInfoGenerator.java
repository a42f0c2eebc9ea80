package com.selnotro.cache;

import com.selnotro.cache.network.FileInfo;

/**
 * The path given here is the request's own path, so its extraData reaches the generator.
 */
public interface CacheInfoGenerator {

    /**
     * 根据下载的文件，处理相关Cache Info.
     * @param path 请求时使用的路径
     * @param fileInfo 下载所得文件信息
     * @return {@link ICacheInfo}
     */
    public ICacheInfo getCacheInfo(NetworkPath path, FileInfo fileInfo);
}

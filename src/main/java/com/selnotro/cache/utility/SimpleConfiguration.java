/*
 * Configuration that pairs one SimpleDownloader, created with the configuration and reused on
 * every call, with a new SimpleCacheInfoGenerator for each getCacheInfoGenerator call; Task reads
 * both in run.
 */
package com.selnotro.cache.utility;

import android.content.Context;

import com.selnotro.cache.AbsConfiguration;
import com.selnotro.cache.AbsDownloader;
import com.selnotro.cache.CacheInfoGenerator;

public class SimpleConfiguration extends AbsConfiguration {
    /** The context passed in by the caller */
    private Context mContext;
    /** The network download connector */
    private AbsDownloader downloader;

    public SimpleConfiguration(Context context) {
        super(context);
        this.mContext = context;
        downloader = new SimpleDownloader(context, this);
    }

    @Override
    public CacheInfoGenerator getCacheInfoGenerator() {
        return new SimpleCacheInfoGenerator(mContext);
    }

    @Override
    public AbsDownloader getDownloader() {
        return downloader;
    }
}

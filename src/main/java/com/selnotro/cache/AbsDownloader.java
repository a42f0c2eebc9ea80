/*
 * Base for downloaders: the one-argument downloadFile picks a temp output file and hands off to
 * the two-argument overload, which subclasses must implement because the base version throws.
 */
package com.selnotro.cache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.selnotro.cache.network.FileInfo;
import com.selnotro.cache.network.Netpath;

import java.io.File;

public abstract class AbsDownloader {

    protected static final String LOG_TAG = "Cache.Downloader";

    protected final Context mContext;
    protected final AbsConfiguration mConfig;

    public AbsDownloader(Context context, AbsConfiguration config) {
        mContext = context;
        mConfig = config;
    }

    public FileInfo downloadFile(NetworkPath url) {
        String suffix = null;
        try {
            suffix = Uri.parse(url.url).getLastPathSegment();
        } catch (Exception e) {
        	Log.e("TAG_EXCEPTION","exception : ",e);
            Log.w(LOG_TAG, "Meet error when get file name from NetworkPath:" + url.toString(), e);
        }
        
        File output = null;
        // Only Netpath requests get a temp file; other paths reach the overload with a null output
        // file.
        if (url instanceof Netpath) {
            output = mConfig.getFileUtils().generateTempFile(suffix, 0);
        }

        return downloadFile(url, output);
    }

    public FileInfo downloadFile(NetworkPath url, File outputFile) {
        throw new UnsupportedOperationException("The #downloadFile(NetworkPath) not be override correct.");
    }
}

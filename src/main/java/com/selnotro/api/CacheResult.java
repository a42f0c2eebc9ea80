/*
 * A cache entry backed by a downloaded file. It is valid exactly when that file exists. The nested
 * subclasses decide what getData returns: a Drawable, the File, or the page text. Expiry and
 * handling mode default to the library constants.
 */
package com.selnotro.api;

import android.graphics.drawable.Drawable;

import com.selnotro.cache.CacheParams;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.network.FileInfo;
import com.selnotro.cache.utility.CacheUtility;
import com.selnotro.cache.utility.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 缓存结果。图片、二进制文件和网页由下载所得的文件生成，接口数据见 RootData。
 */
public abstract class CacheResult implements ICacheInfo {

    protected final File file;
    private FileInfo fileInfo;

    CacheResult(File file) {
        this.file = file;
    }

    @Override
    public boolean isErrorData() {
        // An entry with no file, or whose file has been deleted from disk, counts as error data.
        return file == null || !file.exists();
    }

    @Override
    public boolean isCorrectData() {
        return !isErrorData();
    }

    @Override
    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    @Override
    public long getExpiry() {
        return Constants.CACHE_EXPIRY;
    }

    @Override
    public int getHandleMode() {
        return CacheParams.MODE_DEFAULT;
    }

    /** 图片：数据为Drawable */
    public static class ImageResult extends CacheResult {
        public ImageResult(File file) {
            super(file);
        }

        @Override
        public Object getData() {
            // Decoded on every call; returns null when the file is not a decodable image.
            return Drawable.createFromPath(file.getAbsolutePath());
        }
    }

    /** 二进制：数据为文件本身 */
    public static class BinaryResult extends CacheResult {
        public BinaryResult(File file) {
            super(file);
        }

        @Override
        public Object getData() {
            return file;
        }
    }

    /** 网页：数据为页面文本 */
    public static class WebViewResult extends CacheResult {
        public WebViewResult(File file) {
            super(file);
        }

        @Override
        public Object getData() {
            try {
                // Reads the whole file into memory and decodes it as UTF-8. CacheUtility.read
                // closes the stream, and a missing or unreadable file yields null.
                return new String(CacheUtility.read(new FileInputStream(file)), "UTF-8");
            } catch (IOException e) {
                return null;
            }
        }
    }
}

/*
 * Holds a file to upload with its form field name.
 */
package com.selnotro.cache.network;

import java.io.File;

/**
 * 上传的文件及其表单字段名。
 */
public class FilePair {

    private final String key;
    private final File file;

    public FilePair(String key, File file) {
        this.key = key;
        this.file = file;
    }

    public String getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }
}

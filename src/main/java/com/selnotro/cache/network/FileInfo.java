/*
 * Describes one download: its target file, the URL and POST fields, and on failure a message and
 * error code. The error code stays 0 until set; only the file, exception, code and result can
 * change after construction.
 */
package com.selnotro.cache.network;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 下载所得文件的信息。下载失败时，exception 记录原因，errorCode 记录错误码。
 */
public class FileInfo {

    private File file;
    private final String url;
    private final List<NameValuePair> postValues;
    private String exception;
    private int errorCode;
    private String result;

    public FileInfo(File file, String url, List<NameValuePair> postValues, String exception) {
        this.file = file;
        this.url = url;
        this.postValues = postValues;
        this.exception = exception;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setResult(String result) {
        this.result = result;
    }
}

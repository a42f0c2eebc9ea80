package com.selnotro.api;

import com.selnotro.cache.CacheParams;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.network.FileInfo;
import com.selnotro.cache.utility.Constants;

import org.json.JSONObject;

/**
 * 接口返回的JSON数据。只有解析成功(success)的数据才是正确数据，才会被缓存。
 */
public class RootData implements ICacheInfo {

    private boolean success;
    private JSONObject json;
    private String code;
    private String message;
    private FileInfo fileInfo;

    public RootData() {
    }

    public RootData(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    RootData(JSONObject json) {
        this.json = json;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean isErrorData() {
        return !success;
    }

    @Override
    public boolean isCorrectData() {
        return success;
    }

    @Override
    public Object getData() {
        return this;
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
}

/*
 * A CacheResult without a file: validity comes from the success flag, and getData returns the
 * object itself. The constructors set either the FileInfo or the raw JSON; success, code and
 * message are filled in later through setters.
 */
package com.selnotro.api;

import com.selnotro.cache.network.FileInfo;

import org.json.JSONObject;

/**
 * 接口返回的JSON数据。只有解析成功(success)的数据才是正确数据，才会被缓存。
 */
public class RootData extends CacheResult {

    private boolean success;
    private JSONObject json;
    private String code;
    private String message;

    public RootData() {
        // No file, so the file-based validity check is replaced below.
        super(null);
    }

    public RootData(FileInfo fileInfo) {
        super(null);
        setFileInfo(fileInfo);
    }

    /**
     * Package-private; JsonDataFactory creates instances through it.
     */
    RootData(JSONObject json) {
        super(null);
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
        // Ignores the file entirely; data is valid only after setSuccess(true).
        return !success;
    }

    @Override
    public Object getData() {
        return this;
    }
}

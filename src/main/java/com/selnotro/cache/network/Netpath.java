/*
 * Network path that adds a service type to NetworkPath. The type decides how
 * SimpleCacheInfoGenerator turns a downloaded file into a result, and whether Task keeps the file
 * in the cache and records it in the database. Constructors without a type use TYPE_API. Every
 * constructor ends in the five-argument one, which hands the URL, post values and extra parameters
 * to NetworkPath.
 */
package com.selnotro.cache.network;

import com.selnotro.cache.NetworkPath;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 网络地址
 * 
 */
public class Netpath extends NetworkPath {
	
    /**
     * 未知
     */
    public static final int TYPE_API = 0;

    /**
     * 图片
     */
    public static final int TYPE_IMAGE = 1;

    /**
     * 二进制
     */
    public static final int TYPE_BINARY = 2;
    /**
     * 远程解析 图片
     */
    public static final int TYPE_IMAGE_AES = 6;
    /**
     * 网页
     */
    public static final int TYPE_WEBVIEW = 5;
    /**
     * 远程解析 图片
     */
    public static final int TYPE_IMAGE_AES_PREPARE = 7;
    /**
     * 带安全中心逻辑的请求
     */
    public static final int TYPE_SECURITY = 10;
    /**
     * Set by the constructors and setType. A value outside the constants makes Task delete the
     * download instead of caching it, and SimpleCacheInfoGenerator parses it as JSON.
     */
    private int type;

    /**
     * 获取服务类型
     * @see #TYPE_API
     * @see #TYPE_IMAGE
     * 
     * @return 类型，默认为 TYPE_API
     */
    public int getType() {
        return type;
    }

    /**
     * 设置服务类型
     * @see #TYPE_API
     * @see #TYPE_IMAGE
     * 
     * @param type 类型，默认为 TYPE_API
     */
    public void setType(int type) {
        this.type = type;
    }

    public Netpath(String url) {
        this(url, (List<NameValuePair>) null);
    }

    public Netpath(String url, int type) {
        this(url);
        this.type = type;
    }

    public Netpath(String url, List<NameValuePair> postValues) {
        this(url, postValues, null);
    }

    public Netpath(String url, List<NameValuePair> postValues, int type) {
        this(url, postValues, null);
        this.type = type;
    }

    public Netpath(String url, List<NameValuePair> postValues, Object extraParams) {
        this(url, postValues, extraParams, TYPE_API);
    }

    public Netpath(String url, List<NameValuePair> postValues, Object extraParams, int type) {
    	this(url, postValues, extraParams, type, true);
    }
    public Netpath(String url, List<NameValuePair> postValues, Object extraParams, int type, boolean singedTid) {
        super(url, postValues, extraParams);
        this.type = type;
    }
}

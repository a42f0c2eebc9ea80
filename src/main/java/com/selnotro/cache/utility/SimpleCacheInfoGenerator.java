/*
 * Turns a downloaded file into the ICacheInfo that Task delivers to requests, choosing the result
 * class from the Netpath type. Image, binary and web page types wrap the file directly. Every
 * other type, TYPE_IMAGE_AES included, is parsed as JSON into a RootData. A path that is not a
 * Netpath, or any other exception, gives null, which Task replaces with a RootData around the
 * FileInfo.
 */
package com.selnotro.cache.utility;

import android.content.Context;
import android.util.Log;

import com.selnotro.api.CacheResult;
import com.selnotro.api.JsonDataFactory;
import com.selnotro.api.RootData;
import com.selnotro.cache.CacheInfoGenerator;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.network.FileInfo;
import com.selnotro.cache.network.Netpath;

import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class SimpleCacheInfoGenerator implements CacheInfoGenerator {

	public static final String LOG_TAG = "SimpleCacheInfoGenerator";

    public SimpleCacheInfoGenerator(Context context) {
    }

    @Override
    public ICacheInfo getCacheInfo(NetworkPath path, FileInfo info) {
        ICacheInfo result = null;
        try {
            Netpath netpath = (Netpath) path;
            switch (netpath.getType()) {
                case Netpath.TYPE_IMAGE:
                    result = new CacheResult.ImageResult(info.getFile());
                    break;
                case Netpath.TYPE_BINARY:
                    result = new CacheResult.BinaryResult(info.getFile());
                    break;
                case Netpath.TYPE_WEBVIEW:
                	result = new CacheResult.WebViewResult(info.getFile());
                	break;
                case Netpath.TYPE_IMAGE_AES_PREPARE:
                case Netpath.TYPE_API:
                case Netpath.TYPE_SECURITY:
                default:
                    result = parserAPIData(info , netpath);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Meet exception when generate CacheInfo.", e);

            Log.w(LOG_TAG, "Return Unknow Error.");
            result = null;
        }
        return result;
    }

    /**
     * Reads the whole file as text in the platform charset and lets JsonDataFactory build the
     * data. On failure, a nonzero download error code from FileInfo is reported as it is.
     * Otherwise the failure is treated as bad data: code 203, the exception text and the raw text
     * are written to FileInfo, and FileInfo is attached to the returned data.
     */
    private RootData parserAPIData(FileInfo info , Netpath netpath) {
    	String result = null;
    	RootData data = null;
        try {

        	InputStream is = new FileInputStream(info.getFile());
            result = new String(CacheUtility.read(is));
            JSONObject json = new JSONObject(result);
            data = JsonDataFactory.getData(json);
            // A null from JsonDataFactory makes this call throw, which lands in the same fallback
            // with a fresh RootData.
            data.setSuccess(true);
        } catch (Exception e) {
        	if (data == null) {
				data = new RootData();
			}
        	
        	int errorCode = info.getErrorCode();
            if (errorCode != 0) {
                data.setCode(String.valueOf(errorCode));
                data.setMessage("后台服务器异常");
            } else {
                info.setException(e + "");
                info.setErrorCode(203);
                info.setResult(result);
                data.setCode("203");
                data.setMessage("后台数据异常");
                data.setFileInfo(info);
            }
        	
        }
        return data;
    }
}

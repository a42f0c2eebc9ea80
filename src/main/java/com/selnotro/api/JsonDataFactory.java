/*
 * Wraps a JSONObject in a RootData without parsing; success stays false until setSuccess is
 * called.
 */
package com.selnotro.api;

import org.json.JSONObject;

/**
 * 由服务器返回的JSON生成RootData。
 */
public class JsonDataFactory {

    public static RootData getData(JSONObject json) {
        return new RootData(json);
    }
}

/*
 * Name-value pair that stores String.valueOf of any value, with null stored as an empty string.
 */
package com.selnotro.cache.network;

import org.apache.http.message.BasicNameValuePair;

public class ParamPair extends BasicNameValuePair {

    public ParamPair(String name, Object value) {
        super(name, value == null ? "" : String.valueOf(value));
    }

}

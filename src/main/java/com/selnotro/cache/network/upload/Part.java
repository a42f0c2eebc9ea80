/*
 * Base for a named multipart part that adds itself to a MultipartEntityBuilder.
 */
package com.selnotro.cache.network.upload;

import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * multipart 请求体中的一部分。
 */
public abstract class Part {

    protected final String name;

    protected Part(String name) {
        this.name = name;
    }

    /**
     * Package-private, so only classes in this package can add parts.
     */
    abstract void addTo(MultipartEntityBuilder builder);
}

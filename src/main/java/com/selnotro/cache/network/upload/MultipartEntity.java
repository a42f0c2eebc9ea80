/*
 * An HttpEntity whose content is built once from the given parts, in array order, by httpmime's
 * MultipartEntityBuilder.
 */
package com.selnotro.cache.network.upload;

import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * multipart/form-data 请求体，编码交给 httpmime；Content-Type 中带有 boundary。
 */
public class MultipartEntity extends HttpEntityWrapper {

    public MultipartEntity(Part[] parts) {
        // A static helper builds the entity, because the super call must come first in a
        // constructor.
        super(build(parts));
    }

    private static org.apache.http.HttpEntity build(Part[] parts) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Part part : parts) {
            part.addTo(builder);
        }
        return builder.build();
    }
}

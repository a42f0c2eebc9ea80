/*
 * A multipart text field.
 */
package com.selnotro.cache.network.upload;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class StringPart extends Part {

    private final String value;
    private final ContentType contentType;

    public StringPart(String name, String value, String charset) {
        super(name);
        this.value = value;
        // Always text/plain; only the charset varies.
        this.contentType = ContentType.create("text/plain", charset);
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addTextBody(name, value, contentType);
    }
}

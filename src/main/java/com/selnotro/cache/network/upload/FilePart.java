/*
 * A multipart part holding a file, sent with the given content type and charset.
 */
package com.selnotro.cache.network.upload;

import java.io.File;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FilePart extends Part {

    private final File file;
    private final ContentType contentType;

    public FilePart(String name, File file, String contentType, String charset) {
        super(name);
        this.file = file;
        // ContentType.create parses the charset name, so an unknown name throws here, not at send
        // time.
        this.contentType = ContentType.create(contentType, charset);
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        // The file's own name becomes the part's filename.
        builder.addBinaryBody(name, file, contentType, file.getName());
    }
}

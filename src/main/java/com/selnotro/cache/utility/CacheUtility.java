/*
 * Helper that drains a stream into a byte array.
 */
package com.selnotro.cache.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheUtility {

    /**
     * 读出输入流的全部内容，读完后关闭该流。
     */
    public static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole stream is held in memory; the 4096-byte buffer only sets the chunk size.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream even when a read throws, so callers need not close it.
            in.close();
        }
    }
}

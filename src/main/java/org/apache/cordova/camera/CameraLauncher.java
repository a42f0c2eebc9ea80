/*
 * Copies a picked or captured image URI byte for byte into the image cache as a timestamped .jpg.
 * It then checks the copy by decoding only its bounds, and deletes it if it does not decode as an
 * image.
 */
package org.apache.cordova.camera;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanvenix.myxmppdemo.pulltorefresh.Utils;
import com.selnotro.cache.utility.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CameraLauncher {

    /**
     * 把拍摄或选择的图片原样(保留 EXIF)复制到图片缓存，返回该文件；不是图片时抛出异常。
     */
    public static File safeDecodeStream(Context context, Uri uri) throws IOException {
        File file = new File(Utils.getImageCacheDirFile(context), System.currentTimeMillis() + ".jpg");
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            FileUtils.copyToFile(in, file);
        } finally {
            // Closing in finally releases the content stream even when the copy throws.
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the header and allocates no pixels, so large photos cost no
        // bitmap memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A failed decode leaves outWidth non-positive; the bad copy is removed before the URI is
        // reported as not found.
        if (options.outWidth <= 0) {
            file.delete();
            throw new FileNotFoundException("Not an image: " + uri);
        }
        return file;
    }
}

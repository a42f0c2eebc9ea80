/*
 * File helpers: directory removal goes to the cache library, and a failed single-file delete is
 * reported as an exception.
 */
package com.zenvivio.util;

import com.selnotro.cache.utility.FileUtils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/** 删除文件夹及其中的全部文件 */
	public static boolean deleteDir(File dir) {
		return FileUtils.delete(dir);
	}

	/** 删除一个文件；文件存在却删不掉时抛出 IOException */
	public static void deleteFile(String path) throws IOException {
		File file = new File(path);
		// A path that does not exist is not an error; nothing happens.
		if (file.exists() && !file.delete()) {
			throw new IOException("Failed to delete " + path);
		}
	}
}

/*
 * Picks cache and temp directories on external or internal storage, creates collision-free file
 * names in them, and copies, moves and recursively deletes files. Directory paths are computed
 * lazily and kept in fields, and each request creates the directory again if it is missing.
 * moveToCache and copyToCache build a name with generateCacheFile, which goes through
 * generateFile, and then write the bytes with copyToFile. generateFile falls back to the internal
 * temp directory when the chosen directory is unusable.
 */
package com.selnotro.cache.utility;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class FileUtils {
	

    private static final String LOG_TAG = "FileUtils";
	private static final String FILENAME_SEQUENCE_SEPARATOR = "_";
	
	private final Context mContext;
	
	private File mExternalCacheDir;
    private File mInternalCacheDir;
    private File mExternalTempDir;
    private File mInternalTempDir;
    /**
     * Seeded from uptime; generateFile uses it for the random steps between numeric suffixes.
     */
    private Random sRandom = new Random(SystemClock.uptimeMillis());
	
	public FileUtils(Context context) {
		mContext = context;
	}

	/**
	 * External storage gives <external root>/Android/data/<package>/cache/network; internal gives
	 * network under the app cache directory. Only an exception from exists or mkdirs yields null.
	 * A mkdirs that returns false still returns the missing directory, so callers check exists
	 * again.
	 */
	public File getCacheDir(boolean isExternal) {
        File result = null;
        if (isExternal) {
            if (mExternalCacheDir == null) {
                String packageName = mContext.getPackageName();
                mExternalCacheDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile()
                        + File.separator + "Android" + File.separator + "data" + File.separator + packageName
                        + File.separator + "cache" + File.separator + "network");
            }
            result = mExternalCacheDir;
        } else {
            if (mInternalCacheDir == null) {
                mInternalCacheDir = new File(mContext.getCacheDir(), "network");
            }
            result = mInternalCacheDir;
        }
        try {
            if (!result.exists()) {
                result.mkdirs();
            }
        } catch (Exception e) {
        	Log.e(Constants.TAG_EXCEPTION , "exception : " , e);
            Log.w(LOG_TAG, "Meet error when get cache directory.", e);
            result = null;
        }
        return result;
    }

	/**
	 * Works like getCacheDir but for temp files: <external root>/Android/data/<package>/temp, or
	 * the private app directory that getDir creates for the name temp.
	 */
	public File getTempDir(boolean isExternal) {
        File result = null;
        if (isExternal) {
            if (mExternalTempDir == null) {
                String packageName = mContext.getPackageName();
                mExternalTempDir = new File(Environment.getExternalStorageDirectory()
                        .getAbsoluteFile() + File.separator + "Android" + File.separator
                        + "data" + File.separator + packageName + File.separator + "temp");
            }
            result = mExternalTempDir;
        } else {
            if (mInternalTempDir == null) {
                mInternalTempDir = mContext.getDir("temp", Context.MODE_PRIVATE);
            }
            result = mInternalTempDir;
        }
        try {
            if (!result.exists()) {
                result.mkdirs();
            }
        } catch (Exception e) {
        	Log.e(Constants.TAG_EXCEPTION , "exception : " , e);
            Log.w(LOG_TAG, "Meet error when get cache directory.", e);
            result = null;
        }
        return result;
    }

    /**
     * Generates a cache file for an internet file.
     * 
     * @param fileName file name of the internet file
     * @param mode 1 forces internal storage, otherwise external storage is used when mounted.
     */
	private File generateCacheFile(String fileName, int mode) {
        File result = null;
        if (fileName == null) {
            result = null;
        } else {
            File dir = null;
            // Context.MODE_WORLD_READABLE is the value 1 the javadoc refers to. moveToCache and
            // copyToCache pass MODE_PRIVATE, so they use external storage whenever it is mounted.
            if (mode == Context.MODE_WORLD_READABLE
                    || !Environment.MEDIA_MOUNTED.equals(Environment
                            .getExternalStorageState())) {
                dir = getCacheDir(false);
            } else {
                dir = getCacheDir(true);
            }
            // If the external directory could not be made, internal storage is used instead.
            if (dir == null || !dir.exists()) {
                dir = getCacheDir(false);
            }
            result = generateFile(dir, fileName);
        }
        return result;
    }

    /**
     * Generates a temp file. This directory for internel storage is not allow to auto-delete.
     * 
     * @param fileName
     *            Support full file name.
     * @param mode
     *            1 forces internal storage, otherwise external storage is used when mounted.
     * @return Generated Temp File
     */
	public File generateTempFile(String fileName, int mode) {
        // A null name becomes empty, so the result is just _<millis> in the temp directory.
        if (fileName == null) {
            fileName = "";
        }
        File dir = null;
        if (mode == Context.MODE_WORLD_READABLE
                || !Environment.MEDIA_MOUNTED.equals(Environment
                        .getExternalStorageState())) {
            dir = getTempDir(false);
        } else {
            dir = getTempDir(true);
        }
        if (dir == null || !dir.exists()) {
            dir = getTempDir(false);
        }
        return generateFile(dir, fileName);
    }

    private File generateFile(File dir, String fileName) {
        // A missing directory passes this check and is created below; one that exists but is not a
        // writable directory is replaced by the internal temp directory.
        if (dir == null || dir.exists() && (!dir.isDirectory() || !dir.canWrite())) {
            // Fall back to the internal temp dir.
            dir = getTempDir(false);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File result = null;
        // For example, photo.jpg becomes photo_<millis>.jpg and data becomes data_<millis>. Only
        // the last dot splits the name, so a.tar.gz keeps .gz as its extension.
        int dotPos = TextUtils.lastIndexOf(fileName, '.');
        String filename = null;
        String filenameCategorize = null;
        if (dotPos >= 0) {
            filename = fileName.substring(0, dotPos) + FILENAME_SEQUENCE_SEPARATOR
                    + System.currentTimeMillis();
            filenameCategorize = fileName.substring(dotPos);
        } else {
            filename = fileName + FILENAME_SEQUENCE_SEPARATOR
                    + String.valueOf(System.currentTimeMillis());
            filenameCategorize = "";
        }
        result = new File(dir, filename + filenameCategorize);
        // On a clash the name gets a second separator and a number. Suffixes 1 to 9 are tried
        // first, then steps of 1 to 10, then up to 100, and so on. That is 9 tries per magnitude
        // over 9 magnitudes, 81 in all, and null is returned if every try exists.
        if (result.exists()) {
            // File name is duplicate.
            filename = filename + FILENAME_SEQUENCE_SEPARATOR;
            int magnitude = 1;
            int nextFilenameSuffix = 1;
            for (; magnitude < 1000000000; magnitude *= 10) {
                for (int i = 0; i < 9; i++) {
                    result = new File(dir, filename + nextFilenameSuffix + filenameCategorize);
                    if (!result.exists()) {
                        return result;
                    } else {
                        // increase rand is much more random than
                        // increase nextFilenameSuffix++.
                        nextFilenameSuffix += sRandom.nextInt(magnitude) + 1;
                    }
                }
            }
            return null;
        }
        return result;
    }

    /**
     * 
     * @param src Move the file from param src.
     */
    public final File moveToCache(File src) {
        // Copies and then deletes, so the source is removed only after a full copy; on any failure
        // this returns null and the source stays. Task stores the returned file back into
        // FileInfo.
        File result = null;
        if (src != null) {
            final String fileName = src.getName();
            final File tmp = generateCacheFile(fileName, Context.MODE_PRIVATE);
            if (tmp == null) {
                Log.w(LOG_TAG, "Cache File generate failed.");
                return result;
            }
            final boolean success = copyFile(src, tmp);
            if (success) {
                result = tmp;
                src.delete();
            }
        }
        return result;
    }

    /**
     * Closes the source stream it opens; any IOException, including a missing source, gives false.
     */
    public static boolean copyFile(File srcFile, File destFile) {
        try {
            final InputStream is = new FileInputStream(srcFile);
            try {
                return copyToFile(is, destFile);
            } finally {
                is.close();
            }
        } catch (IOException localIOException) {
        	Log.e(Constants.TAG_EXCEPTION , "exception : " , localIOException);
            return false;
        }
    }

    /**
     * 
     * @param isSource Copy file from param isSource.
     * @param fileName The file name, which defaults to an empty name.
     */
    public final File copyToCache(InputStream isSource, String fileName) {
        // The stream is not closed here, so the caller keeps ownership of it. Returns null for a
        // null stream, a failed name or a failed copy.
        File result = null;
        if (isSource != null) {
            if (fileName == null) {
                fileName = "";
            }
            final File tmp = generateCacheFile(fileName, Context.MODE_PRIVATE);
            if (tmp == null) {
                Log.w(LOG_TAG, "Cache File generate failed.");
                return result;
            }
            final boolean success = copyToFile(isSource, tmp);
            if (success) {
                result = tmp;
            }
        }
        return result;
    }

    /**
     * 
     * @param isSource
     *            The inputstream that content copyed from.
     * @param desFile
     *            The output File.
     * @return If export successful return true, else return false.
     */
    public static boolean copyToFile(InputStream isSource, File desFile) {
        // Deletes any existing file first, then copies in 4 KB chunks until read returns -1. It
        // flushes and syncs the descriptor so the bytes reach storage before close. A sync failure
        // is only logged; any other IOException, even from a write, makes the result false.
        boolean rtn = false;
        try {
            if (desFile.exists()) {
                desFile.delete();
            }
            final FileOutputStream os = new FileOutputStream(desFile);
            try {
                final byte[] b = new byte[1024*4];
                while (true) {
                    final int n = isSource.read(b);
                    if (n < 0) {
                        break;
                    }
                    os.write(b, 0, n);
                }
            } finally {
            	os.flush();
                try {
					os.getFD().sync();
				} catch (IOException e) {
					Log.e(Constants.TAG_EXCEPTION , "exception : " , e);
				}
                os.close();
            }
            rtn = true;
        } catch (IOException ex) {
            Log.e(Constants.TAG_EXCEPTION , "exception : " , ex);
            rtn = false;
        }
        return rtn;
    }

	public static boolean delete(File f) {
        // Depth first: children are removed before the file or directory itself. A null or missing
        // file counts as success, and any failure below makes the result false without stopping
        // the other deletions.
        boolean result = true;
        if (f != null && f.exists()) {
            try {
                result &= deleteChildren(f);
                if (!f.delete()) {
                    result = false;
                    Log.w(LOG_TAG, "Failed on delete File/Dir:" + f.getAbsolutePath());
                }
            } catch (Exception e) {
                result = false;
            	Log.e(Constants.TAG_EXCEPTION , "exception : " , e);
                Log.e(LOG_TAG, "Meet error when delete File/Dir:" + f.getAbsolutePath(), e);
            }
        }
        return result;
    }

    /**
     * A plain file, or a directory whose listing is null, has nothing to delete and yields true.
     */
    public static boolean deleteChildren(File f) {
        boolean result = true;
        if (f != null && f.exists() && f.isDirectory()) {
            final File[] files = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    boolean success = delete(file);
                    if (!success) {
                        result = false;
                        Log.w(LOG_TAG, "Not delete Dir:" + f.getAbsolutePath());
                    }
                }
            }
        }
        return result;
    }
}

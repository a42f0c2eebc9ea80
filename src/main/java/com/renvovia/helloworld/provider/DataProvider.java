/*
 * TableProvider backed by data.db with the Note table. It also serves downloaded APKs read-only
 * through openFile.
 */
package com.renvovia.helloworld.provider;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lanvenix.myxmppdemo.db.TableProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 系统通知(systemMessage 表)；另以 content://包名.provider/apk/文件名 提供下载的安装包给安装程序读取。
 */
public class DataProvider extends TableProvider {

	public DataProvider() {
		// Database file name, single table name, and its CREATE statement passed to TableProvider.
		super("data.db", Note.TABLE_NAME, Note.createTable());
	}

	/** 安装包所在的文件夹 */
	public static File getApkDir(Context context) {
		File dir = new File(context.getCacheDir(), "apk");
		// Created if absent on every call, so callers can write into it directly.
		dir.mkdirs();
		return dir;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getApkDir(getContext()), uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
}

/*
 * Base for a DataProvider row, with its table name and its ContentValues.
 */
package com.renvovia.helloworld.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * DataProvider 中一张表的一行。表的 Uri 为 content://包名.provider/表名。
 */
public abstract class AbsData {
	public int _id;
	public long timestamp;

	public abstract String getTableName();

	public abstract ContentValues putValues();

	public static Uri getContentUri(Class<? extends AbsData> clazz, Context context) {
		try {
			return Uri.parse("content://" + context.getPackageName() + ".provider/"
					+ clazz.newInstance().getTableName());
		} catch (Exception e) {
			throw new IllegalArgumentException(clazz.getName(), e);
		}
	}
}

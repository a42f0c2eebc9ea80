/* Stand-in for the Testin SDK (outside code): keeps crash records in SQLite until uploaded. */
package com.testin.agent.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.testin.agent.db.CrashRecord;

public class DatabaseHandler extends SQLiteOpenHelper {

	public DatabaseHandler(Context context) {
		super(context, "testin_crash.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CrashRecord.createTable("crashtable"));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insert(String table, CrashRecord record) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return db.insert(table, null, record.values());
		} finally {
			db.close();
		}
	}
}

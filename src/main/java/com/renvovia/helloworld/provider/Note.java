/*
 * Maps rows of the systemMessage table to Note objects. createTable gives the schema and putValues
 * turns a Note into ContentValues. The static query methods read through the URI that
 * getContentUri returns for Note, and setValues fills each Note from its row.
 */
package com.renvovia.helloworld.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class Note extends AbsData {
	public static final String TABLE_NAME = "systemMessage";
	private static final String ACTION_CONTENT = "content";
	private static final String ACTION_MSG = "msg";

	public Note() {
	};

	public Note(String actionMsg, String content) {
		this.actionMsg = actionMsg;
		this.content = content;

	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Produces CREATE TABLE systemMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, msg STRING,
	 * content STRING, timestamp LONG ); these column names must match the ones read in setValues.
	 */
	public static String createTable() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append(TABLE_NAME).append("(")
				.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(ACTION_MSG).append(" STRING, ")
				.append(ACTION_CONTENT).append(" STRING, ")
				.append("timestamp").append(" LONG ").append(");");
		return builder.toString();
	}

	/**
	 * Reads every row in the provider's default order; the cursor is used without a null check, so
	 * the provider must return one.
	 */
	public static ArrayList<Note> query(Context context) {

		ArrayList<Note> histeryList = new ArrayList<Note>();
		Uri uri = getContentUri(Note.class, context);
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(uri, null, null, null, null);
		while (c.moveToNext()) {
			Note note = new Note();
			setValues(c, note);
			histeryList.add(note);
		}
		c.close();
		return histeryList;
	}

	/**
	 * Sorting by timestamp descending puts the newest row first, so only that row is read. The
	 * method returns null when the table is empty and closes the cursor on both branches.
	 */
	public static Note queryLastNote(Context context) {
		Note note=null;
		Uri uri = getContentUri(Note.class, context);
		ContentResolver resolver = context.getContentResolver();
		String sortOrder="timestamp desc";
		Cursor cursor = resolver.query(uri, null, null, null,sortOrder);
		if(cursor.moveToNext()){
			note=new Note();
			setValues(cursor, note);
			cursor.close();
		}else{
			cursor.close();
		}
		return note;
	}
	/**
	 * Runs the same unfiltered query as query and returns all rows.
	 */
	public static ArrayList<Note> queryByUrl(Context context) {

		ArrayList<Note> histeryList = new ArrayList<Note>();
		Uri uri = getContentUri(Note.class, context);
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(uri, null, null, null, null);
		while (c.moveToNext()) {
			Note note = new Note();
			setValues(c, note);
			histeryList.add(note);
		}
		c.close();
		return histeryList;
	}

	public String actionMsg;
	public String content;

	@Override
	public ContentValues putValues() {
		ContentValues values = new ContentValues();
		values.put(ACTION_MSG, actionMsg);
		values.put(ACTION_CONTENT, content);
		values.put("timestamp", timestamp);
		return values;
	}

	/**
	 * Fills _id, msg, content and timestamp from the current row and returns the same Note. The
	 * cursor must already sit on a row and hold all four columns, since getColumnIndex returns -1
	 * for a missing column.
	 */
	public static Note setValues(Cursor c, Note histery) {
		histery._id = c.getInt(c.getColumnIndex("_id"));
		histery.actionMsg = c.getString(c.getColumnIndex(ACTION_MSG));
		histery.content = c.getString(c.getColumnIndex(ACTION_CONTENT));
		histery.timestamp = c.getLong(c.getColumnIndex("timestamp"));
		return histery;

	}

}

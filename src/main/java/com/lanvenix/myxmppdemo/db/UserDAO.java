/*
 * Reads and writes the icon table, always matching on jid together with
 * PreferenceConstants.DOMAIN. open must run before any query or write, since this class's db is
 * set only there; close releases it. saveOrUpdate looks the jid up first and then either inserts a
 * row or updates the existing one.
 */
package com.lanvenix.myxmppdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvenix.myxmppdemo.model.User;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;

public class UserDAO extends DBHelper {

	private static final String tableName = "icon";
	/**
	 * This separate handle hides DBHelper's private field, so DBHelper.open and this class's open
	 * keep separate handles.
	 */
	private SQLiteDatabase db;

	public UserDAO(Context context) {
		super(context);
	}

	@Override
	public void open() {
		db = getWritableDatabase();
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	@Override
	public void close() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * If queryByJid finds no row in this domain, a new row is inserted; otherwise the nickname and
	 * icon URL of every matching row are overwritten.
	 */
	public void saveOrUpdate(User user) {
		User oldUser = queryByJid(user.getJid());
		if (oldUser == null) {
			save(user);
		} else {
			updateByJid(user);
		}
	}

	public void updateByJid(User user) {
		ContentValues values = new ContentValues();
		values.put("nickname", user.getNickname());
		values.put("iconurl", user.getIconurl());
		values.put("domain", PreferenceConstants.DOMAIN);
		String selection = "jid = ? AND " + "domain = '" + PreferenceConstants.DOMAIN + "'";
		// String.valueOf turns a null jid into the text "null", so that update matches only a row
		// stored with that literal jid.
		db.update(tableName, values, selection, new String[] { String.valueOf(user.getJid()) });
	}

	public void save(User user) {
		ContentValues values = new ContentValues();
		values.put("jid", user.getJid());
		values.put("nickname", user.getNickname());
		values.put("iconurl", user.getIconurl());
		values.put("domain", PreferenceConstants.DOMAIN);
		db.insert(tableName, null, values);
	}

	public String queryIconUrlByJid(String jid) {
		Cursor c = db.query(tableName, null, "jid = ? AND domain = '" + PreferenceConstants.DOMAIN + "'", new String[] { jid }, null, null, null);
		String iconurl = null;
		// Returns null when there is no match; with duplicate rows only the first row's URL is
		// returned.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			iconurl = c.getString(c.getColumnIndex("iconurl"));
		}
		if (c != null) {
			c.close();
		}
		return iconurl;
	}

	public User queryByJid(String jid) {
		Cursor c = db.query(tableName, null, "jid = ? AND domain = '" + PreferenceConstants.DOMAIN + "'", new String[] { jid }, null, null, null);
		User user = null;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			// Only the icon URL and nickname are filled in; the returned User carries no jid.
			user = new User();
			String iconurl = c.getString(c.getColumnIndex("iconurl"));
			String nickname = c.getString(c.getColumnIndex("nickname"));
			user.setIconurl(iconurl);
			user.setNickname(nickname);
		}
		if (c != null) {
			c.close();
		}
		return user;
	}

	public void deleteUserByName(String user) {
		// Removes every row for that jid in this domain, including duplicates.
		db.delete(tableName, "jid = ? AND domain = '" + PreferenceConstants.DOMAIN + "'", new String[] { user });
	}

	public void upIconByName(String user, String iconurl) {
		ContentValues values = new ContentValues();
		values.put("iconurl", iconurl);
		db.update(tableName, values, "jid = ? AND domain = '" + PreferenceConstants.DOMAIN + "'", new String[] { user });
	}
}

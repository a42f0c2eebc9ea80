/*
 * Mutable holder through which a Cursor reference can be shared and replaced.
 */
package com.lanvenix.myxmppdemo.activity;

import android.database.Cursor;

public class ChatCursor {
	public Cursor cursor;
}

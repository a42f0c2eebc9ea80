/*
 * Reacts to each content change by pushing the newest Note's message into the web page through
 * App.mHelloWorld.showMessage. It does nothing when no activity is registered or that activity is
 * finishing.
 */
package com.renvovia.helloworld.provider;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lanvenix.myxmppdemo.app.App;

public class DataContentObserver extends ContentObserver {
	private Context mContext;

	public DataContentObserver(Handler handler, Context context) {
		super(handler);
		this.mContext = context;
	}

	@Override
	public synchronized void onChange(boolean selfChange) {
		App app=(App)mContext.getApplicationContext();
		if(app.mHelloWorld!=null&&!app.mHelloWorld.isFinishing()){
			Note lastNote = Note.queryLastNote(mContext);
			if (lastNote != null) {

				app.mHelloWorld.showMessage(lastNote.actionMsg);
			}
		}
		
	}

}

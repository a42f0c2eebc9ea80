/*
 * Forwards each connectivity-change broadcast (App registers it for that action) to every
 * EventHandler in the shared static list.
 */
package com.lanvenix.myxmppdemo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * 网络状态变化时通知各监听者。
 */
public class ZenvivioBroadcastReceiver extends BroadcastReceiver {
	public static ArrayList<EventHandler> mListeners = new ArrayList<EventHandler>();

	public interface EventHandler {
		public void onNetChange();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Iterating a copy lets a handler add or remove listeners from inside onNetChange without
		// breaking the loop.
		for (EventHandler handler : new ArrayList<EventHandler>(mListeners)) {
			handler.onNetChange();
		}
	}
}

/*
 * Stand-in for the Testin SDK (outside code): the members this app calls, written from its callers.
 * onResume/onStop are analytics calls and only remember the context; setUserInfo names the user
 * in crash reports.
 */
package com.testin.agent;

import android.content.Context;

import com.testin.agent.base.AgentContext;

public class TestinAgent {

	public static void onResume(Context context) {
		AgentContext.getInstance().setContext(context.getApplicationContext());
	}

	public static void onStop(Context context) {
	}

	public static void setUserInfo(String userName) {
		AgentContext.getInstance().userName = userName;
	}
}

/*
 * Callback that an activity implements to be told its account was forced offline.
 */
package com.lanvenix.myxmppdemo.activity;

/**
 * 下线监听
 * 
 */
public interface LogOutListener {
	public void showLogout();
}

/*
 * Lets hosted fragments reach the running service and the MainActivity host.
 */
package com.lanvenix.myxmppdemo.activity;

import com.lanvenix.myxmppdemo.service.ZenviVioService;

/**
 * 与fragment来交互
 *  
 * 
 */
public interface FragmentCallBack {
	public ZenviVioService getService();

	public MainActivity getMainActivity();
}

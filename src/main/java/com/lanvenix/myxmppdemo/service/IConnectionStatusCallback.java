/*
 * ZenviVioService calls this on the main thread whenever its connection state changes.
 */
package com.lanvenix.myxmppdemo.service;

/**
 * 连接状态回调，状态值见 ZenviVioService 的 CONNECTED、CONNECTING、DISCONNECTED。
 */
public interface IConnectionStatusCallback {
	public void connectionStatusChanged(int connectedState, String reason);
}

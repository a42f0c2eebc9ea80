/*
 * Holds the endpoints as constants: the XMPP domain, two system-account JIDs built from it, and
 * four HTTP endpoints on port 8111 under DOMAIN_HOST. The server domain read at login can be
 * overridden by the "server" preference.
 */
package com.lanvenix.myxmppdemo.util;

/**
 * 服务器地址与系统账号。XMPP 服务器和后台均指向本机(localhost)，部署时在此修改。
 */
public class PreferenceConstants {
	/** 聊天记录所属的域 */
	public static final String DOMAIN = "localhost";
	/** XMPP 服务器域名，同时是广场推送消息的 jid */
	public static final String XMPP_SERVER = "localhost";
	/** 后台 HTTP 地址 */
	public static final String DOMAIN_HOST = "http://localhost";
	/** 露台小喇叭(系统通知)账号 */
	public static final String LABA = "laba@" + XMPP_SERVER;
	/** 露台小秘书账号 */
	public static final String ZENVIVIO_MISHU = "mishu@" + XMPP_SERVER;

	/**
	 * Each endpoint is DOMAIN_HOST plus port 8111 and a path, so changing DOMAIN_HOST moves all
	 * four. These are compile-time constants, so classes that use them need recompiling.
	 */
	public static final String SYNC_USERS_TO_CLIENT = DOMAIN_HOST + ":8111/syncUsersToClient";
	public static final String UPDATE_URL = DOMAIN_HOST + ":8111/checkUpdate";
	public static final String ZENVIVIO_BBS_INDEX = DOMAIN_HOST + ":8111/bbs/index.html";
	public static final String ZENVIVIO_BBS_MSG = DOMAIN_HOST + ":8111/bbs/message.html";
}

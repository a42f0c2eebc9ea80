/*
 * One recent-chat row. RecentChatFragment routes taps by direction, treating 2 and 3 specially.
 * The constructor never sets isMishu, so it stays false unless assigned.
 */
package com.lanvenix.myxmppdemo.adapter;

public class ChatItem {
	public String jid;
	public int type;
	public boolean isMishu;
	public long dateMilliseconds;
	public String message;
	public int direction;


	public ChatItem(String jid, int type,  long dateMilliseconds, String message,
			int direction) {
		super();
		this.jid = jid;
		this.type = type;
		this.dateMilliseconds = dateMilliseconds;
		this.message = message;
		this.direction=direction;
	}
}

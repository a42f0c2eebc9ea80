/*
 * Contact profile (jid, nickname, icon address) saved through UserDAO from the backend sync; the
 * no-argument constructor leaves every field null.
 */
package com.lanvenix.myxmppdemo.model;

public class User {
	private String jid;
	private String nickname;
	private String iconurl;

	public User() {
	}

	public User(String jid, String nickname, String iconurl) {
		this.jid = jid;
		this.nickname = nickname;
		this.iconurl = iconurl;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIconurl() {
		return iconurl;
	}

	public void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}
}

/*
 * A plain data holder for one chats row whose fields match columns (fromMe is from_me, whoserecord
 * is whosrecord, isBurn is burn). It travels between screens as a Serializable Intent extra, as
 * ImageBurnActivity uses it. whoserecord, pid and read have setters but no getters here.
 */
package com.lanvenix.myxmppdemo.model;

import android.content.ContentUris;
import android.net.Uri;

import com.lanvenix.myxmppdemo.db.ChatProvider;

import java.io.Serializable;

/**
 * 一条聊天消息(chats 表的一行)。可序列化，以便放入 Intent 传递。
 */
public class BaseMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private long date;
	/** 0 文本，1 图片 */
	private int type;
	/** 1 自己发出，0 收到，2 小喇叭，3 广场 */
	private int fromMe;
	private String jid;
	private String message;
	private String whoserecord;
	private String pid;
	private int read;
	/**
	 * Held only in this object; no column of the chats table stores it.
	 */
	private boolean sendError;
	/** "1" 普通图片，"2" 阅后即焚 */
	private String isBurn;
	private String imageUri;
	private String imageUrl;
	private String thumbnailUri;
	private String thumbnailUrl;
	/** Uri 不可序列化，以字符串保存 */
	private String providerUri;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/** 本消息在聊天记录 provider 中的行 */
	public Uri getRowUri() {
		return ContentUris.withAppendedId(ChatProvider.CONTENT_URI, id);
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFromMe() {
		return fromMe;
	}

	public void setFromMe(int fromMe) {
		this.fromMe = fromMe;
	}

	/**
	 * Only 1 counts; received (0), loudspeaker (2) and square (3) messages all return false.
	 */
	public boolean isFromMe() {
		return fromMe == 1;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setWhoserecord(String whoserecord) {
		this.whoserecord = whoserecord;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setRead(int read) {
		this.read = read;
	}

	/**
	 * Writes the same read field as setRead; 404 there marks a failed send.
	 */
	public void setDeliveryStatus(int read) {
		this.read = read;
	}

	public boolean isSendError() {
		return sendError;
	}

	public void setSendError(boolean sendError) {
		this.sendError = sendError;
	}

	public String getIsBurn() {
		return isBurn;
	}

	public void setIsBurn(String isBurn) {
		this.isBurn = isBurn;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getThumbnailUri() {
		return thumbnailUri;
	}

	public void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public Uri getProviderUri() {
		// null round-trips as null in both directions.
		return providerUri == null ? null : Uri.parse(providerUri);
	}

	public void setProviderUri(Uri uri) {
		this.providerUri = uri == null ? null : uri.toString();
	}
}

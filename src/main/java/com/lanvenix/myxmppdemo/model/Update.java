package com.lanvenix.myxmppdemo.model;

/**
 * 版本更新
 * */
public class Update {
	/**
	 * Plain update record. All fields are public and nothing is validated.
	 */
	public int focus;
	/**
	 * app版本名称
	 */
	public String appVersionName;
	/**
	 * app 版本
	 */
	public String appVersion;
	/**
	 * 更新日志
	 */
	public String publishDescription;
	/**
	 * 发布时间
	 */
	public String publishTime;
	/**
	 * 下载链接
	 */
	public String downloadUrl;
}

/*
 * Formats epoch milliseconds in the device's time zone, either with a fixed pattern or with one
 * chosen by how recent the time is.
 */
package com.lanvenix.myxmppdemo.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/**
	 * 最近聊天列表的时间：今天显示时分，今年显示月日，更早显示年月日。
	 */
	public static String getChatTime(long time) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		String pattern = "yyyy-MM-dd";
		// Day of year is compared only after the year matches. A message from yesterday shows as
		// "MM-dd", and one from last year shows the full date.
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			pattern = now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "MM-dd";
		}
		return format(pattern, time);
	}

	/** 聊天窗口中每条消息的时间 */
	public static String getTime(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}

	private static String format(String pattern, long time) {
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
		// across callers.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}
}

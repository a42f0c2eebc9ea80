/*
 * JID string helper, plus a bridge to FaceConversionUtil for turning emoticon codes into images.
 */
package com.lanvenix.myxmppdemo.util;

import android.content.Context;
import android.text.SpannableString;

import com.lanvenix.myxmppdemo.chatbiaoqing.FaceConversionUtil;

public class XMPPHelper {

	/** 去掉 jid 的服务器部分：a@b 得到 a */
	public static String splitJidAndServer(String jid) {
		if (jid == null || !jid.contains("@")) {
			return jid;
		}
		// For "a@b/res" this returns "a". A null or @-less input is returned unchanged.
		return jid.split("@")[0];
	}

	/** 把消息中的表情代码换成表情图片 */
	public static SpannableString convertNormalStringToSpannableString(Context context, String message,
			boolean small) {
		// The result comes entirely from the FaceConversionUtil singleton.
		return FaceConversionUtil.getInstace().getExpressionString(context, message);
	}
}

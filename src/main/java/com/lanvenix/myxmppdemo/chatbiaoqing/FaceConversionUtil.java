/*
 * A lazily created singleton whose getExpressionString finds every face code in a string and
 * covers it with an ImageSpan. The span shows the image at the same index of face_images, drawn as
 * a square 20 density-independent pixels wide.
 */
package com.lanvenix.myxmppdemo.chatbiaoqing;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.zenvivio.app.R;

/**
 * 表情转换：文本中的表情代码(如 [微笑])显示为对应的表情图片。
 * 代码与图片由资源 face_codes、face_images 按顺序一一对应。
 */
public class FaceConversionUtil {

	private static FaceConversionUtil mFaceConversionUtil;

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	public SpannableString getExpressionString(Context context, String str) {
		// A null input gives an empty spannable.
		SpannableString spannable = new SpannableString(str == null ? "" : str);
		if (str == null) {
			return spannable;
		}
		Resources res = context.getResources();
		String[] codes = res.getStringArray(R.array.face_codes);
		TypedArray images = res.obtainTypedArray(R.array.face_images);
		// E.g. density 2.0 gives 40 px per side.
		int size = (int) (res.getDisplayMetrics().density * 20);
		for (int i = 0; i < codes.length; i++) {
			// Searching again from start + 1 finds every occurrence, e.g. code "[x]" in "[x][x]"
			// matches at 0 and 3.
			for (int start = str.indexOf(codes[i]); start >= 0; start = str.indexOf(codes[i], start + 1)) {
				Drawable drawable = images.getDrawable(i);
				drawable.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(drawable), start, start + codes[i].length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// Released once all spans are set.
		images.recycle();
		return spannable;
	}
}

/*
 * Shows a burn-after-reading image full screen from the message in the Intent extra "message".
 * When finish is called, it returns that same message with result code 2001 so the chat screen can
 * delete it.
 */
package com.lanvenix.myxmppdemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.lanvenix.myxmppdemo.model.BaseMessage;

/**
 * 阅后即焚图片查看。离开时返回 2001 和该消息，由聊天窗口删除它。
 */
public class ImageBurnActivity extends Activity {
	/** 已查看，聊天窗口据此删除该消息 */
	public static final int RESULT_BURNED = 2001;

	private BaseMessage mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessage = (BaseMessage) getIntent().getSerializableExtra("message");
		ImageView imageView = new ImageView(this);
		// decodeFile yields null for an unreadable path, which leaves the view blank.
		imageView.setImageBitmap(BitmapFactory.decodeFile(mMessage.getImageUri()));
		setContentView(imageView);
	}

	@Override
	public void finish() {
		setResult(RESULT_BURNED, new Intent().putExtra("message", mMessage));
		super.finish();
	}
}

/*
 * A Dialog whose nested Builder collects a title resource, a message, and two button labels with
 * listeners. create inflates R.layout.dialog, fills the message view, and binds the positive and
 * negative buttons. Each button click calls its listener with the matching DialogInterface
 * constant and then dismisses the dialog.
 */
package com.lanvenix.myxmppdemo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvivio.app.R;

/**
 * 带标题、内容和两个按钮的对话框，按钮点击后对话框关闭。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Fields stay at their defaults (0 or null) until the matching setter is called; create reads
	 * whatever is set at that moment.
	 */
	public static class Builder {
		private final Context context;
		private int title;
		private String message;
		private int positiveText;
		private int negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		/**
		 * Each call builds a new dialog; the builder can be reused.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			dialog.setContentView(R.layout.dialog);
			dialog.setTitle(title);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			// Both buttons are bound every time, so both button setters must be called with a
			// string resource id and a listener before create.
			bind(dialog, (Button) dialog.findViewById(R.id.positiveButton), positiveText, positiveListener,
					DialogInterface.BUTTON_POSITIVE);
			bind(dialog, (Button) dialog.findViewById(R.id.negativeButton), negativeText, negativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void bind(final CustomDialog dialog, Button button, int text,
				final DialogInterface.OnClickListener listener, final int which) {
			// setText(int) resolves a string resource id, not a number.
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs while the dialog is still showing; dismiss follows.
					listener.onClick(dialog, which);
					dialog.dismiss();
				}
			});
		}
	}
}

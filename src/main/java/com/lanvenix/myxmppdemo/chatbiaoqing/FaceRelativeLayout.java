/*
 * An input bar whose face panel is a grid built from the same face_codes and face_images arrays,
 * so grid position i is code i. The face button toggles the panel, and a tapped face inserts its
 * code, already rendered as an image, at the cursor. hideFaceView lets the owner close the panel
 * and learn whether it was open. The layout must contain children with the ids et_sendmessage,
 * ll_facechoose and btn_face.
 */
package com.lanvenix.myxmppdemo.chatbiaoqing;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvivio.app.R;

/**
 * 聊天输入栏：表情按钮(btn_face)打开/关闭表情面板(ll_facechoose)，选中的表情代码插入输入框。
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private EditText mEditText;
	private GridView mFaceView;
	private String[] mCodes;

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mEditText = (EditText) findViewById(R.id.et_sendmessage);
		mFaceView = (GridView) findViewById(R.id.ll_facechoose);
		mCodes = getResources().getStringArray(R.array.face_codes);
		// Kept open for the adapter's lifetime because getView loads each drawable from it on
		// demand, so it is not recycled here.
		final TypedArray images = getResources().obtainTypedArray(R.array.face_images);
		mFaceView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mCodes.length;
			}

			@Override
			public Object getItem(int position) {
				return mCodes[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused and only its image is replaced.
				ImageView imageView = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
				imageView.setImageDrawable(images.getDrawable(position));
				return imageView;
			}
		});
		mFaceView.setOnItemClickListener(this);
		findViewById(R.id.btn_face).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		mFaceView.setVisibility(mFaceView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getSelectionStart is -1 when the field has no cursor; clamping to 0 then inserts at the
		// beginning.
		int start = Math.max(mEditText.getSelectionStart(), 0);
		// The inserted text is the spannable itself, so the face shows as an image at once while
		// the underlying text is still the code.
		mEditText.getText().insert(start,
				FaceConversionUtil.getInstace().getExpressionString(getContext(), mCodes[position]));
	}

	/**
	 * 隐藏表情面板。
	 * @return 面板原来是打开的
	 */
	public boolean hideFaceView() {
		if (mFaceView.getVisibility() == View.VISIBLE) {
			mFaceView.setVisibility(View.GONE);
			return true;
		}
		return false;
	}
}

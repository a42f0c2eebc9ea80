package com.lanvenix.myxmppdemo.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvenix.myxmppdemo.chatbiaoqing.FaceConversionUtil;
import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.db.UserDAO;
import com.lanvenix.myxmppdemo.imagUtil.ImageUtil;
import com.lanvenix.myxmppdemo.model.BaseMessage;
import com.lanvenix.myxmppdemo.pulltorefresh.Utils;
import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.lanvenix.myxmppdemo.util.TimeUtil;
import com.zenvivio.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LetChatAdapter extends SimpleCursorAdapter implements View.OnClickListener{

	private static final int DELAY_NEWMSG = 1000;
	private LayoutInflater mInflater;
	private UserDAO userDAO;
	private Context mContext;
	private ImageCacheManager mImageCacheManager;
	private ListView mListView;
	
	public LetChatAdapter(Context context, Cursor c,String[] from,ListView lv) {
		super(context, 0, c, from,null);
		mContext=context;
		mInflater = LayoutInflater.from(context);
		userDAO = new UserDAO(context);
		mImageCacheManager = new ImageCacheManager(context);
		mListView=lv;
    }

	@Override
	public View getView(int position,View convertView,ViewGroup parent) {
		Cursor cursor=getCursor();

		ViewHolder mViewHolder=null;
		if(position==cursor.getCount()-1){
			mListView.setSelection(position);
		}
		cursor.moveToPosition(position);
		BaseMessage mBaseMessage = parseCursorToObject(cursor);// 解析成模型对象
		int type=mBaseMessage.getType();
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.chartting_item, null);
			mViewHolder = new ViewHolder();
			
			mViewHolder.tvTime=(TextView)convertView.findViewById(R.id.tv_sendtime);
	           
			mViewHolder.leftView=convertView.findViewById(R.id.left_view);
			mViewHolder.leftUserIcon=(ImageView)convertView.findViewById(R.id.iv_userhead_left);
			mViewHolder.leftChatMsg=(TextView)convertView.findViewById(R.id.tv_chatcontent_left);
			mViewHolder.leftChatImg=(ImageView)convertView.findViewById(R.id.iv_image_content_left);
			mViewHolder.rightView=convertView.findViewById(R.id.right_view);
			mViewHolder.sendError=convertView.findViewById(R.id.send_error);
			mViewHolder.rightUserIcon=(ImageView)convertView.findViewById(R.id.iv_userhead_right);
			mViewHolder.rightChatMsg=(TextView)convertView.findViewById(R.id.tv_chatcontent_right);
			mViewHolder.rightChatImg=(ImageView)convertView.findViewById(R.id.iv_image_content_right);
			convertView.setTag(mViewHolder);
		}else {

			mViewHolder=(ViewHolder)convertView.getTag();
		}
		String time=TimeUtil.getTime(mBaseMessage.getDate());
		mViewHolder.tvTime.setText(time);
		//重置各视图为隐藏
		mViewHolder.setVisibilityGone();
		
		if(type == 0){//文本消息
			if(mBaseMessage.getFromMe()==1){//发送消息
				if(mBaseMessage.isSendError()){
					//发送失败
					mViewHolder.sendError.setVisibility(View.VISIBLE);
				}
				mViewHolder.rightView.setVisibility(View.VISIBLE);
				mViewHolder.rightChatMsg.setVisibility(View.VISIBLE);
				mViewHolder.rightUserIcon.setVisibility(View.VISIBLE);
				bindTextMsgData(mViewHolder,convertView, mBaseMessage, mViewHolder.rightChatMsg,mViewHolder.rightUserIcon);
			}else{//接收消息
				mViewHolder.leftView.setVisibility(View.VISIBLE);
				mViewHolder.leftChatMsg.setVisibility(View.VISIBLE);
				mViewHolder.leftUserIcon.setVisibility(View.VISIBLE);
				bindTextMsgData(mViewHolder,convertView, mBaseMessage, mViewHolder.leftChatMsg,mViewHolder.leftUserIcon);
			}
		}else if(type == 1){//图片消息
			if(mBaseMessage.getFromMe()==1){
				if(mBaseMessage.isSendError()){
					//发送失败
					mViewHolder.sendError.setVisibility(View.VISIBLE);
				}
				mViewHolder.rightView.setVisibility(View.VISIBLE);
				mViewHolder.rightUserIcon.setVisibility(View.VISIBLE);
				mViewHolder.rightChatImg.setVisibility(View.VISIBLE);
				bindImageMsgData(convertView, mBaseMessage, mViewHolder.rightChatImg,mViewHolder.rightUserIcon);
			}else{
				mViewHolder.leftView.setVisibility(View.VISIBLE);
				mViewHolder.leftUserIcon.setVisibility(View.VISIBLE);
				mViewHolder.leftChatImg.setVisibility(View.VISIBLE);

				bindImageMsgData(convertView, mBaseMessage,mViewHolder.leftChatImg,mViewHolder.leftUserIcon);
			}
		}
		return convertView;
	}

	/**
	 * 绑定文本消息数据
	 * @param baseMessage
	 * @param tv
	 */
	public void bindTextMsgData(ViewHolder ViewHolder,View cView, BaseMessage baseMessage, TextView tv,ImageView iv) {
		SpannableString spannableString = FaceConversionUtil.getInstace()
				.getExpressionString(mContext, baseMessage.getMessage());
		tv.setText(spannableString);
		bindUserHead(cView, baseMessage, iv);
		
	}
	/**
	 * 绑定头像数据
	 * @param convertView
	 * @param baseMessage
	 * @param iv
	 */
	private void bindUserHead(View convertView,BaseMessage baseMessage,
			ImageView iv) {
		// 设置用户头像 
		
		if(baseMessage.getFromMe() == 1)
		{
			//从数据库获得该用户对应的头像URL
			userDAO.open();
			String iconurl = userDAO.queryIconUrlByJid(PreferenceUtils.getPrefString(mContext, "my_jabberID", ""));
			userDAO.close();
			if(iconurl != null && !"".equals(iconurl)){
				ImageUtil imageUtil = new ImageUtil(mContext);
				imageUtil.asyncLoadImage(iv, iconurl,convertView, R.drawable.default_headicon);
			}
			
		}else{
			//小秘书使用固定头像
			if(PreferenceConstants.ZENVIVIO_MISHU.equals(baseMessage.getJid())){
				iv.setImageResource(R.drawable.mishu);
			}else{
				//从数据库获得该用户对应的头像URL
				userDAO.open();
				String iconurl = userDAO.queryIconUrlByJid(baseMessage.getJid());
				userDAO.close();
				if(iconurl != null && !"".equals(iconurl)){
					ImageUtil imageUtil = new ImageUtil(mContext);
					imageUtil.asyncLoadImage(iv, iconurl,convertView, R.drawable.default_headicon);
				}else{
					iv.setImageResource(R.drawable.default_headicon);
				}
			}
		}
	}
	/**
	 * 绑定图片消息数据
	 * @param convertView
	 * @param baseMessage
	 * @param conIv
	 * @param userIv
	 */
	public void bindImageMsgData(View convertView, BaseMessage baseMessage, ImageView conIv,ImageView userIv) {
		if("2".equals(baseMessage.getIsBurn())){
			//发送时显示图片，接收时显示阅后即焚占位图
			if(baseMessage.isFromMe()){
				Drawable d = mImageCacheManager.getDrawable(baseMessage.getThumbnailUri());
				conIv.setImageDrawable(d);
			}else{
				
				conIv.setImageResource(R.drawable.burn_message);
			}
			
		}else{
			//设置图片 从SDCard读缩略图
			String thumb_uri = baseMessage.getThumbnailUri();
			if(!TextUtils.isEmpty(thumb_uri) && new File(thumb_uri).exists()){
				//如果存在SDCard 则加载出缩略图
				
				Drawable d = mImageCacheManager.getDrawable(baseMessage.getThumbnailUri());
				conIv.setImageDrawable(d);
				
			}else{
				//如果不存在，则说明还未下载
				conIv.setImageResource(R.drawable.image_load_error);
			}
		}
		

		TextView tvTime = (TextView)convertView.findViewById(R.id.tv_sendtime);
		String time = TimeUtil.getTime(baseMessage.getDate());
		tvTime.setText(time);

		//绑定点击事件
		conIv.setTag(baseMessage);
		conIv.setOnClickListener(this);
		
		//绑定头像
		bindUserHead(convertView, baseMessage, userIv);
	}
	/**
	 * 解析Cursor数据
	 * @param cursor
	 * @return
	 */
	private BaseMessage parseCursorToObject(Cursor cursor) {
		// 直接解析Cursor数据,转换为Message实体
		BaseMessage mBaseMessage = new BaseMessage();
		mBaseMessage.setId(cursor
				.getLong(cursor.getColumnIndex("_id")));
		mBaseMessage.setDate(cursor.getLong(cursor.getColumnIndex("date")));
		mBaseMessage.setType(cursor.getInt(cursor.getColumnIndex("type")));
		mBaseMessage.setFromMe(cursor.getInt(cursor.getColumnIndex("from_me")));
		mBaseMessage.setJid(cursor
				.getString(cursor.getColumnIndex("jid")));
		
		mBaseMessage.setImageUri(cursor
				.getString(cursor.getColumnIndex("image_uri")));
		mBaseMessage.setImageUrl(cursor
				.getString(cursor.getColumnIndex("image_url")));
		mBaseMessage.setThumbnailUrl(cursor
				.getString(cursor.getColumnIndex("thumbnail_url")));
		
		mBaseMessage.setThumbnailUri(cursor
				.getString(cursor.getColumnIndex("thumbnail_uri")));
		mBaseMessage.setWhoserecord(cursor
				.getString(cursor.getColumnIndex("whosrecord")));
		mBaseMessage.setPid(cursor
				.getString(cursor.getColumnIndex("pid")));
		mBaseMessage.setIsBurn(cursor.getString(cursor.getColumnIndex("burn")));
		mBaseMessage.setMessage(cursor.getString(cursor
				.getColumnIndex("message")));
		mBaseMessage.setDeliveryStatus(cursor.getInt(cursor
				.getColumnIndex("read")));
		// 状态值READ_SEND_ERROR表示发送失败
		mBaseMessage.setSendError(cursor.getInt(cursor
				.getColumnIndex("read"))==ZenviVioService.READ_SEND_ERROR);
		return mBaseMessage;
	}
	public class ViewHolder {
		private TextView tvTime;
		//左面item
		private View leftView;
		private ImageView leftUserIcon;
		private TextView leftChatMsg;
		private ImageView leftChatImg;
		//右面item
		private View rightView;
		private View sendError;
		private ImageView rightUserIcon;
		private TextView rightChatMsg;
		private ImageView rightChatImg;
		
		public void setVisibilityGone() {
			leftView.setVisibility(View.GONE);
			leftUserIcon.setVisibility(View.GONE);
			leftChatMsg.setVisibility(View.GONE);
			leftChatImg.setVisibility(View.GONE);
			
			rightView.setVisibility(View.GONE);
			sendError.setVisibility(View.GONE);
			rightUserIcon.setVisibility(View.GONE);
			rightChatMsg.setVisibility(View.GONE);
			rightChatImg.setVisibility(View.GONE);
		}
	 }
	

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.iv_image_content_left || v.getId() == R.id.iv_image_content_right){

			BaseMessage msg = (BaseMessage)v.getTag();
			if("2".equals(msg.getIsBurn())){
				//阅后即焚要特殊处理
				if(!TextUtils.isEmpty(msg.getImageUri())){
					//如果不为空,检查文件是否存在
					File imgFile = new File(msg.getImageUri());
					if(imgFile.exists()){

						if(msg.isFromMe()){
							//如果是自己发送的，直接查看
							Utils.toViewImage(mContext, msg.getImageUri());
						}else{
							//查看该图片后，就删除该图片
							Utils.toViewBurnImage((Activity)mContext, msg);
						}
						
					}else{
						Toast.makeText(mContext, "该图片已被删除", Toast.LENGTH_LONG).show();
					}
				}else{
					//如果ImageUri为空,则执行下载任务
					new ImageLoadTask(mContext).execute(msg);
				}
			}else{

				if(!TextUtils.isEmpty(msg.getImageUri())){
					//如果不为空,检查文件是否存在
					File imgFile = new File(msg.getImageUri());
					if(imgFile.exists()){
						Utils.toViewImage(mContext, msg.getImageUri());
					}else{
						Toast.makeText(mContext, "该图片已被删除", Toast.LENGTH_LONG).show();
					}
				}else{
					//如果ImageUri为空,则执行下载任务
					new ImageLoadTask(mContext).execute(msg);
				}
			}
		}
	}


	private class ImageLoadTask extends AsyncTask<BaseMessage,Integer,String>{
		private static final String RESULT_FAIL = "result_fail";
		private static final String RESULT_SUCCESS = "result_success";
		private Context context;
		private ProgressDialog dialog = null;
		private BaseMessage baseMessage;
		public ImageLoadTask(Context context){
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(dialog == null){
				dialog = new ProgressDialog(context);
				dialog.setMessage("加载中,请稍后...");
				dialog.setCancelable(false);
			}
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(dialog != null)
				dialog.cancel();
			if(result.equals(RESULT_SUCCESS)){
				//最后修改数据库
				String url = ChatProvider.CONTENT_URI.toString()+"/"+baseMessage.getId();
				Uri uri = Uri.parse(url);
				ContentValues values = new ContentValues();
				values.put("image_uri", baseMessage.getImageUri());
				context.getContentResolver().update(uri, values, null, null);
				//然后显示图片
				if("2".equals(baseMessage.getIsBurn())){
					if(baseMessage.isFromMe()){
					//如果是自己发送的，直接查看
					Utils.toViewImage(mContext, baseMessage.getImageUri());
					}else{
						Utils.toViewBurnImage((Activity)mContext, baseMessage);
					}
				}else{
					Utils.toViewImage(context, baseMessage.getImageUri());
				}
			}else{
				Toast.makeText(mContext, "图片加载失败", Toast.LENGTH_LONG).show();
			}

		}
		
		@Override
		protected String doInBackground(BaseMessage... params) {

				baseMessage = params[0];
				String imgUrl = baseMessage.getImageUrl();
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(imgUrl);
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					HttpResponse response = client.execute(get);
					if(response.getStatusLine().getStatusCode() == 200){
						is = response.getEntity().getContent();
						//下载成功后保存到SDCard
						File imgFile = new File(Utils.getImageCacheDirFile(mContext),System.currentTimeMillis()+".jpg");
						fos = new FileOutputStream(imgFile);
						byte[] buffer = new byte[1024];
						int len = -1;
						while ((len=is.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						//记录本地路径
						baseMessage.setImageUri(imgFile.getAbsolutePath());

					}else{
						return RESULT_FAIL;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return RESULT_FAIL;
				} catch (IOException e) {
					e.printStackTrace();
					return RESULT_FAIL;
				} finally{
					client.getConnectionManager().shutdown();
					if(fos != null){
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(is != null){
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			
			return RESULT_SUCCESS;
		}

	}

}

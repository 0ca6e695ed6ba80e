/*
 * Lets the user compose a post of text with emoji, up to three photos from the camera or gallery,
 * and a list of mentioned friends, then publishes it. Photos returned to onActivityResult are
 * appended to imgs, and updateImg redraws the three image slots from the size of that list. On
 * submit, saveImg compresses each photo into upImgPaths on the UI thread, then uploadPic posts
 * everything from a background thread. That thread reports back through MyHandler (what 1 for
 * success, 4 for failure), which also receives keyboard show and hide events (what 5) from the
 * resize listener. isUploading blocks a second submit until the handler clears it.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.facedemo.ChatEmoji;
import com.example.facedemo.FaceConversionUtil;
import com.example.facedemo.FaceRelativeLayout;
import com.loopj.android.image.SmartImageView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.fragment.FriendDongtaiFragment;
import com.jalnorio.jpushdemo.domain.Dynamic;
import com.jalnorio.jpushdemo.domain.Friend;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.FileUtils;
import com.jalnorio.jpushdemo.util.ImageUtil;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.PictureUtils;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.view.PhotoDialog;
import com.jalnorio.jpushdemo.view.PromptDialog;
import com.jalnorio.jpushdemo.view.ResizeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendDynamicActivity extends Activity implements View.OnClickListener {

	private final static String TAG = "SendDynamicActivity";
	private EditText et_share;
	private SmartImageView iv_send3, iv_send2, iv_send1;
	private TextView tv_atUser, tv_wx,tvface;
	private LinearLayout ll_atuser;
	private LinearLayout llSend;
	// 拍照保存的路径
	private String takePath;
	/**
	 * Slots 1 to 3 in showUpDialog map to camera codes 10 to 12 and gallery codes 20 to 22.
	 * onActivityResult handles every code in a group the same way and appends the photo to the end
	 * of imgs whatever slot was tapped.
	 */
	private int REQUEST_IMAGE_CAPTURE1 = 10;
	private int REQUEST_IMAGE_CAPTURE2 = 11;
	private int REQUEST_IMAGE_CAPTURE3 = 12;
	private int REQUEST_IAMGE_SELECT_1 = 20;
	private int REQUEST_IAMGE_SELECT_2 = 21;
	private int REQUEST_IAMGE_SELECT_3 = 22;
	/**
	 * 33 is the mention picker (ContactsActivity), whose result replaces atFriends. 34 is the
	 * image editor (ImagePagerLocalActivity), whose result replaces imgs.
	 */
	private int REQUEST_ATFRIENDS = 33;
	private int REQUEST_EDIT_IMG = 34;
	// 各图片位置是否已显示图片
	private boolean firShow = false, secShow = false, thrShow = false;
	// 选择的图片路径
	private ArrayList<String> imgs = new ArrayList<String>();
	// 压缩之后并且上传的图片路径
	private ArrayList<String> upImgPaths = new ArrayList<String>();
	// 有@的好友
	private ArrayList<Friend> atFriends;
	/**
	 * Set by the submit click and cleared only by MyHandler cases 1 and 4. While it is set, a
	 * further submit tap only shows a toast.
	 */
	private boolean isUploading = false;// 第一次点击才会发送图片
	private PhotoDialog dialog;
	/**
	 * Toggled by tv_wx. MyHandler case 1 reads it to choose between showing the share dialog and
	 * returning the new post to the caller.
	 */
	private boolean shareWx = false;

	private IWXAPI api;
	/**
	 * Taken from the launching intent's "requestCode" extra, defaulting to 0. After a successful
	 * post without sharing, only 11 or 12 lead to setResult and finish.
	 */
	private int requestCode;
	private FaceRelativeLayout rlchat;
	private InputMethodManager mInputMethodManager;
	/**
	 * Full display height in pixels. The touch listener subtracts the raw Y of a touch from it to
	 * get the distance from the bottom edge.
	 */
	private int winHeight;
	private ResizeLayout rlsend;
	private ProgressBar bar;
	/**
	 * True while the emoji panel is open. showface flips it, while the touch listener and
	 * MyHandler case 5 reset it or read it.
	 */
	private boolean isFace=false;
	/**
	 * uploadPic and shareWx read GloableParameters.login, so it is rebuilt here whenever it is
	 * null before the page becomes active. Analytics page tracking starts here and is closed in
	 * onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (GloableParameters.login == null)
			GloableParameters.initLogin(this);
		MobclickAgent.onPageStart("SendDynamicActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SendDynamicActivity");
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_dynamic);
		api = ((CrashApplication) getApplication()).getIwxApi();

		tv_atUser = (TextView) findViewById(R.id.tv_atuser);
		// This is the caller's tag read from the intent, not one of the request codes this
		// activity uses for its own startActivityForResult calls.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		// takePath has to survive recreation because the camera app writes the photo to that file
		// while this activity may be destroyed. The camera branches of onActivityResult then
		// append takePath to imgs.
		if (savedInstanceState != null) {
			imgs = (ArrayList<String>) savedInstanceState
					.getSerializable("imgs");
			takePath = savedInstanceState.getString("takePath");
			MyLog.i(TAG, "销毁之前保存的数据,数目为" + imgs.size());
		}
		
		// Created before initView so that messages from the resize listener have a target. The
		// handler is bound to the main thread's looper because it is built on the UI thread.
		handler = new MyHandler(this);
		initView();
		// updateImg draws into the slot views, so it must run after initView has looked them up.
		if (savedInstanceState != null) {
			// 图片控件初始化之后再显示恢复的图片
			try {
				updateImg();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// atFriends is not part of the saved state, so on any creation it is null here and this
		// hides the mention row.
		updateAtFriends();
		if (GloableParameters.login == null)
			GloableParameters.initLogin(this);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);        
		winHeight = wm.getDefaultDisplay().getHeight();
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		MyLog.i(TAG, "onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		MyLog.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The image list and the camera photo path are saved. onCreate reads them back before
		// updateImg redraws the slots.
		outState.putSerializable("imgs", imgs);
		outState.putString("takePath", takePath);
	}

	@Override
	protected void onDestroy() {
		MyLog.i(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Looks up the views and wires up the listeners. The GloableParameters feature flags are
	 * applied only when isDetailSetting is true; otherwise the layout's own visibility is kept.
	 */
	private void initView() {
		llSend = (LinearLayout) findViewById(R.id.ll_send);
		rlsend=(ResizeLayout) findViewById(R.id.rlsend);
		
		rlsend.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Example: if winHeight is 1920 and dip2px(145) yields 435, a touch at rawY 1400
				// gives 520 and closes an open panel. A touch at rawY 1600 gives 320, lands inside
				// the panel area, and is ignored.
				float rawY = event.getRawY();
				// 点击位置在表情面板之上时，收起表情面板
				if(winHeight-rawY>DensityUtil.dip2px(SendDynamicActivity.this, 145)){
					if (rlchat!=null&&rlchat.getVisibility() == android.view.View.VISIBLE) {
						rlchat.setVisibility(View.GONE);
						isFace=false;
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvface.getLayoutParams();
						params.setMargins(0, 0, 0, 0);
						tvface.setLayoutParams(params);
						tvface.setVisibility(View.GONE);
						
					}
				}
				// Returning false leaves the touch unconsumed, so child views still receive it.
				return false;
			}
		});
		rlsend.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A shrinking height is taken as the keyboard opening (0), and anything else as
				// closing (1). The view change is deferred through the handler as message 5
				// instead of being done inside the layout callback.
				int change = h < oldh ? 0 : 1;//0软键盘弹出，1软键盘收回
				Message msg = Message.obtain();
				msg.what = 5;
				msg.arg1 = change;
				if(handler != null)
				handler.sendMessage(msg);
			
			}
		});
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView view2 = (TextView) findViewById(R.id.title);
		ImageView iv_ok = (ImageView) findViewById(R.id.iv_ok);
		iv_ok.setOnClickListener(this);

		iv_send1 = (SmartImageView) findViewById(R.id.iv_send1);
		iv_send1.setOnClickListener(this);
		iv_send2 = (SmartImageView) findViewById(R.id.iv_send2);
		iv_send2.setOnClickListener(this);
		iv_send3 = (SmartImageView) findViewById(R.id.iv_send3);
		iv_send3.setOnClickListener(this);
		et_share = (EditText) findViewById(R.id.et_share);
		TextView tv_at = (TextView) findViewById(R.id.tv_at);
		tv_at.setOnClickListener(this);

		tv_wx = (TextView) findViewById(R.id.tv_wx);
		tv_wx.setOnClickListener(this);
		bar=(ProgressBar) findViewById(R.id.bar);
		ll_atuser = (LinearLayout) findViewById(R.id.ll_atuser);
		rlchat=(FaceRelativeLayout)findViewById(R.id.rlchat);
		rlchat.setEtBtGone();
		rlchat.setOnCorpusSelectedListener(new FaceRelativeLayout.OnCorpusSelectedListener() {

			@Override
			public void onCorpusSelected(ChatEmoji emoji) {
				// The delete key removes an emoji code as one unit. substring(selection - 1) runs
				// to the end of the text, so it equals "]" only when the cursor is at the end.
				// Example: "hi[smile]" with the cursor at 9 deletes from index 2 to 9, leaving
				// "hi". With the cursor anywhere else, one character before it is removed.
				if (emoji.getId() == R.drawable.face_del_icon) {
					int selection = et_share.getSelectionStart();
					String text = et_share.getText().toString();
					if (selection > 0) {
						String text2 = text.substring(selection - 1);
						if ("]".equals(text2) && text.lastIndexOf("[") >= 0) {
							int start = text.lastIndexOf("[");
							int end = selection;
							et_share.getText().delete(start, end);
							return;
						}
						et_share.getText().delete(selection - 1, selection);
					}
				}
				// addFace builds a span that shows the emoji image for its code. The span is
				// appended at the end of the text, not at the cursor.
				if (!TextUtils.isEmpty(emoji.getCharacter())) {
					// 加载图片
					SpannableString spannableString = FaceConversionUtil
							.getInstace().addFace(SendDynamicActivity.this,
									emoji.getId(), emoji.getCharacter());
					et_share.append(spannableString);
				}

			}

			@Override
			public void onCorpusDeleted() {
				
			}

		});
		 tvface= (TextView) findViewById(R.id.tvface);
		 
		 tvface.setOnClickListener(this);
		if (GloableParameters.isDetailSetting == true) {
			if (GloableParameters.dynamic_uploadPhoto == true) {
				llSend.setVisibility(View.VISIBLE);
			} else {
				llSend.setVisibility(View.GONE);
			}
			if (GloableParameters.dynamic_specifyFriends == true) {
				tv_at.setVisibility(View.VISIBLE);
			} else {
				tv_at.setVisibility(View.GONE);
			}
			if (GloableParameters.dynamic_sharWx == true) {
				tv_wx.setVisibility(View.VISIBLE);
			} else {
				tv_wx.setVisibility(View.GONE);
			}
			
			if(GloableParameters.dynamic_emoji==true){
				tvface.setVisibility(View.VISIBLE);
			}else{
				tvface.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the label by joining the names with "、" and then dropping the last separator.
	 * Example: names A and B give "A、B、", which is trimmed to "A、B".
	 */
	private void updateAtFriends() {

		if (atFriends != null && !atFriends.isEmpty()) {
			ll_atuser.setVisibility(View.VISIBLE);
			StringBuffer sb = new StringBuffer();
			for (Friend fr : atFriends) {
				sb.append(fr.userName).append("、");
			}
			sb.deleteCharAt(sb.lastIndexOf("、"));
			tv_atUser.setText("已选择@" + sb.toString());
		} else {
			ll_atuser.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.myFinish();// 主页面返回按键
			break;
		// saveImg finishes filling upImgPaths on the UI thread before uploadPic starts its thread,
		// so the thread reads a completed list. Blank content is rejected even when photos are
		// attached.
		case R.id.iv_ok: {
			// 发表动态
			String content = et_share.getText().toString();
			if (StringUtils.isNotBlank(content)) {
				if (isUploading == false) {
					isUploading = true;
					bar.setVisibility(View.VISIBLE);
					saveImg();
					//把表情替换成imghtml标签。
					uploadPic(GloableParameters.login.id,
							FaceConversionUtil.getInstace().getImgHtml(content,this));

				} else {
					Toast.makeText(this, "状态正在提交中", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "提交内容不能为空哦", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.iv_send1:
			// An empty slot opens the camera or gallery dialog. A filled slot opens the editor at
			// index 0, 1 or 2.
			if (firShow == false) {
				showUpDialog(1);
			} else {
				// 进入编辑图片页面
				editImg(0);
			}
			break;
		case R.id.iv_send2:
			if (secShow == false) {
				showUpDialog(2);
			} else {
				editImg(1);
			}
			break;
		case R.id.iv_send3:
			if (thrShow == false) {
				showUpDialog(3);
			} else {
				editImg(2);
			}
			break;
		case R.id.tv_at:
			// 跳转到选择@对象页面
			Intent intent = new Intent(this, ContactsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("atFriends", atFriends);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_ATFRIENDS);
			break;
		case R.id.tv_wx: {
			shareWx = !shareWx ? true : false;
			updateShare();
			break;
		}
		 case R.id.tvface:
			showface();
	        break;

		}
	}
	/**
	 * Switches between the emoji panel and the keyboard. While the panel is open, tvface gets a
	 * 145 dp bottom margin so it sits above the panel; the margin is reset to 0 when the panel
	 * closes. The flag value 2 passed to showSoftInput is InputMethodManager.SHOW_FORCED.
	 */
	private void showface() {
		if(isFace){
			rlchat.setVisibility(View.GONE);
			mInputMethodManager.showSoftInput(et_share, 2);
			isFace=false;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvface.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			tvface.setLayoutParams(params);
			setTextDrawableLeft(R.drawable.tongue_out);
			
		}else{
			rlchat.setVisibility(View.VISIBLE);
			rlchat.setFaceVisible();
			isFace=true;
			mInputMethodManager.hideSoftInputFromWindow(et_share.getWindowToken(), 0);  
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvface.getLayoutParams();
			params.setMargins(0, 0, 0, DensityUtil.dip2px(this, 145));
			tvface.setLayoutParams(params);
			setTextDrawableLeft(R.drawable.tongue20);
			
		}
	}
	 /**
	  * setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to its
	  * minimum size first.
	  */
	 private void setTextDrawableLeft(int drawableResId) {
	        Drawable topDrawable = getResources().getDrawable(drawableResId);
	        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),topDrawable.getMinimumHeight());
	        tvface.setCompoundDrawables(topDrawable, null, null, null);
	        
	    }

	/**
	 * Restyles tv_wx to match shareWx: a highlighted background, icon and white text when on, and
	 * grey styling when off.
	 */
	private void updateShare() {
		if (shareWx == true) {
			tv_wx.setBackgroundResource(R.drawable.share_over_bg);
			Drawable drawable = getResources().getDrawable(
					R.drawable.share_ico_over);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tv_wx.setCompoundDrawables(drawable, null, null, null);
			tv_wx.setTextColor(Color.WHITE);

		} else {
			tv_wx.setBackgroundResource(R.drawable.share_bg);
			Drawable drawable = getResources().getDrawable(R.drawable.share_ico);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tv_wx.setCompoundDrawables(drawable, null, null, null);
			tv_wx.setTextColor(0xFF858585);

		}
	}

	/**
	 * Clears the previous attempt's paths so that a resubmit does not upload duplicates. Each
	 * entry of imgs is compressed, rotated and written out by FileUtils.saveImage. A failing image
	 * is skipped, so upImgPaths can end up shorter than imgs.
	 */
	private void saveImg() {
		// 重新提交时不保留上一次保存的路径
		upImgPaths.clear();
		for (int i = 0; i < imgs.size(); i++) {
			try {
				String filePath = saveImg(getBitmap(imgs.get(i)));
				upImgPaths.add(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 压缩图片，存到本地。
	 * 
	 * @return
	 * @throws Exception
	 */
	private String saveImg(Bitmap bit) throws Exception {
		// Delegates the write to FileUtils.saveImage and returns the path it reports; saveImg()
		// adds that path to upImgPaths.
		return FileUtils.saveImage(bit);
	}

	/**
	 * Runs the publish request off the UI thread. Every outcome reaches the UI through handler
	 * messages, except the branch where the server answers success false.
	 */
	private void uploadPic(final String studentID, final String content) {
		new Thread() {
			JSONArray arr=null;
			@Override
			public void run() {
				String filePath1 = "", filePath2 = "", filePath3 = "";
				int len = upImgPaths.size();
				// Only the first three compressed paths are sent as file fields; any slot without
				// a photo stays "".
				for (int i = 0; i < len; i++) {
					if (i == 0) {
						filePath1 = upImgPaths.get(i);
					} else if (i == 1) {
						filePath2 = upImgPaths.get(i);
					} else if (i == 2) {
						filePath3 = upImgPaths.get(i);
					}
				}
				String toFr = ""; // 要@的好友
				try {
					// Mentions are sent as a JSON array of objects with userId and a URL-encoded
					// userName. arr is kept so the local Dynamic can be given the same list.
					if(atFriends != null && atFriends.size() > 0) {
						arr = new JSONArray();
						for(Friend f : atFriends) {
							JSONObject obj = new JSONObject();
							obj.put("userId", f.id);
							obj.put("userName", URLEncoder.encode(f.userName,"UTF-8"));
							arr.put(obj);
						}
						toFr = arr.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				MyLog.i(TAG, "@的好友：" + toFr);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("studentID", studentID));
				try {
					// The text sent here already has emoji replaced by HTML tags, and it is
					// URL-encoded in UTF-8 like the names.
					params.add(new BasicNameValuePair("dynamicContent",URLEncoder.encode(content,"UTF-8")));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				params.add(new BasicNameValuePair("toFriends", toFr));
				params.add(new BasicNameValuePair("loginType",GloableParameters.login.type));
				try {
					String uploadPic = SendData.uploadPic(
							GlobalUrl.PUBLISH_DYNAMIC_URL, filePath1, filePath2,
							filePath3, params, SendDynamicActivity.this);
					MyLog.i(TAG, "filePath1="+filePath1+" filePath2="+filePath2+" filePath3="+filePath3);
					MyLog.i(TAG, "上传文件响应结果：" + uploadPic);
					// A blank body is reported as failure message 4. getBoolean and getString
					// throw when a key is missing, and that exception ends in the generic catch
					// below.
					if (StringUtils.isNotBlank(uploadPic)) {
						JSONObject jo = new JSONObject(uploadPic);
						
						boolean suc = jo.getBoolean("success");
						String id = jo.getString("dynamicId");
						String shareUrl = jo.getString("shareUrl");
						String shareDesc = jo.getString("shareDesc");
						// Builds the post for local display without refetching it. The time is the
						// device clock at this moment, and the images are matched from imgs and
						// upImgPaths.
						if (suc) {
							Dynamic dy = new Dynamic();
							if(arr !=null ) dy.initAtFriend2(arr);
							Date date = new Date();
							String time = DateUtil.format(date,
									DateUtil.FORMAT_LONG);// 日期才是当前日期
							dy.id = id;
							dy.time = time;
							dy.userId = GloableParameters.login.id;
							dy.nick = GloableParameters.login.nick;
							dy.content = content;
							dy.initLocalImages(imgs, upImgPaths);
							dy.userPic = GloableParameters.login.headphotoURL;
							dy.isLocal = true;
							dy.isCanDel = true;
							dy.shareUrl = shareUrl;
							dy.shareDesc = shareDesc;
							Message msg = new Message();
							msg.what = 1;
							msg.obj = dy;
							handler.sendMessage(msg);
						} else {
							// 上传失败
							Toast.makeText(SendDynamicActivity.this,
									"发表动态失败，请您重新发送", Toast.LENGTH_SHORT).show();
						}
					} else {
						Message msg = new Message();
						msg.what = 4;
						msg.obj = "服务器返回为空";
						handler.sendMessage(msg);
					}
				} catch (ConnectTimeoutException e) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = "网络超时，请稍后重试";
					handler.sendMessage(msg);
				} catch (SocketTimeoutException e) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = "网络超时，请稍后重试";
					handler.sendMessage(msg);
				}catch (Exception e) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = "获取数据失败，请稍后重试, " + e.toString();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Hands the whole list and the tapped index to the editor. Its result comes back under
	 * REQUEST_EDIT_IMG.
	 */
	private void editImg(int positon) {
		Intent intent = new Intent(this, ImagePagerLocalActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("imgs", imgs);
		bundle.putInt("position", positon);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_EDIT_IMG);
	}

	/**
	 * request is the slot number, 1 to 3; any other value leaves the code at 0. For the camera, a
	 * new takePath is chosen and its parent folder is created with mkdir, which creates one level
	 * only. EXTRA_OUTPUT makes the camera write the full image there, so the result is read from
	 * takePath rather than from the returned intent.
	 */
	private void showUpDialog(final int request) {
		dialog = new PhotoDialog(this, R.style.dialog);
		dialog.setOnBtClickListener(new PhotoDialog.OnBtClickListner() {

			@Override
			public void onClick1() {
				dialog.dismiss();
				takePath = FileUtils.getTakePhotoPath();
				File file = new File(takePath);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdir();
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(takePath)));
				int code = 0;
				switch (request) {
				case 1:
					code = REQUEST_IMAGE_CAPTURE1;
					break;
				case 2:
					code = REQUEST_IMAGE_CAPTURE2;
					break;
				case 3:
					code = REQUEST_IMAGE_CAPTURE3;
					break;
				default:
					break;
				}
				startActivityForResult(intent, code);
			}

			@Override
			public void onClick2() {
				// 选择图片点击事件
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				int code = 0;
				switch (request) {
				case 1:
					code = REQUEST_IAMGE_SELECT_1;
					break;
				case 2:
					code = REQUEST_IAMGE_SELECT_2;
					break;
				case 3:
					code = REQUEST_IAMGE_SELECT_3;
					break;
				default:
					break;
				}
				// 再去接收图片
				startActivityForResult(intent, code);
			}
		});
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		this.myFinish();
	}

	/**
	 * Asks for confirmation if there are any mentions, any images or any non-blank text. Otherwise
	 * it leaves through the normal back handling.
	 */
	private void myFinish() {
		// 判断内容是否都空了
		if (!(atFriends == null ||atFriends.size() <= 0)
				|| imgs.size() > 0
				|| !StringUtils.isBlank(et_share.getText().toString().trim())) {
			showExitDialog();
		} else {
			super.onBackPressed();
		}
	}

	private void showExitDialog() {
		final PromptDialog dialog = new PromptDialog(this, R.style.dialog);
		dialog.setTitle("提示");
		dialog.setMessage("您确定取消这次编辑吗？");
		dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {

			@Override
			public void onClick() {
				SendDynamicActivity.this.finish();
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();

	}

	/**
	 * Single-button dialog whose confirm action runs shareWx, which finishes the activity. On this
	 * path no result is set for the caller.
	 */
	private void showShareDialog(final String shareUrl, final String shareDesc,
			final String dynamicId) {
		final PromptDialog dialog = new PromptDialog(this, R.style.dialog);
		dialog.setTitle("提示");
		dialog.setMessage("分享到微信朋友圈");
		dialog.setBtCount(1);
		dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {

			@Override
			public void onClick() {
				try {
					shareWx(shareUrl, shareDesc, dynamicId);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		dialog.show();

	}

	/**
	 * Static class holding only a weak reference, so queued messages do not keep a destroyed
	 * activity alive. Messages that arrive after the activity is collected are dropped. Any
	 * exception while handling a message is only logged.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<SendDynamicActivity> mActivity;

		MyHandler(SendDynamicActivity activity) {
			mActivity = new WeakReference<SendDynamicActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final SendDynamicActivity activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				Dynamic dy;
				try {
					switch (msg.what) {
					case 1:
						activity.isUploading = false;
						activity.bar.setVisibility(View.GONE);
						dy = (Dynamic) msg.obj;
						Toast.makeText(activity, "提交成功", Toast.LENGTH_SHORT).show();
						if (activity.shareWx) {
							activity.showShareDialog(dy.shareUrl, dy.shareDesc, dy.id);
		
						} else {
							// Both caller tags return the post under "dy" with RESULT_OK. For any
							// other tag the activity stays open after the success toast, with
							// isUploading already cleared.
							if (activity.requestCode == 11) {
								// 从动态过来的
								Intent data = new Intent(activity,
										FriendDongtaiFragment.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("dy", dy);
								data.putExtras(bundle);
								activity.setResult(Activity.RESULT_OK, data);
								activity.finish();
							} else if (activity.requestCode == 12) {
								// 从主页过来
								Intent data = new Intent(activity,
										HomePageActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("dy", dy);
								data.putExtras(bundle);
								activity.setResult(Activity.RESULT_OK, data);
								activity.finish();
							}
		
						}
						break;
					case 4:
						activity.isUploading = false;
						MyLog.e(TAG, msg.obj.toString());
						activity.bar.setVisibility(View.GONE);
						Toast.makeText(activity, "对不起,本次提交未成功",
								Toast.LENGTH_SHORT).show();
						break;
					// Runs only when emoji are enabled. When the keyboard closes (1), tvface is
					// hidden unless the panel is open. When it opens (0), tvface is shown and an
					// open panel is closed, with the margin and isFace reset, so that the panel
					// and the keyboard are never both up.
					case 5:
						if(GloableParameters.dynamic_emoji==true){
						if(msg.arg1==1){
							//软键盘收回
							//是否点击过表情，如果点击，则不让显示出来。
							if(!activity.isFace){
								activity.tvface.setVisibility(View.GONE);
							}else{
								activity.setTextDrawableLeft(R.drawable.tongue20);
							}
							MyLog.i(TAG, "软键盘收回");
							
						}else if(msg.arg1==0){
							MyLog.i(TAG, "软键盘弹出");
							activity.tvface.setVisibility(View.VISIBLE);
							activity.setTextDrawableLeft(R.drawable.tongue_out);
							if(activity.rlchat!=null&&activity.rlchat.getVisibility()==android.view.View.VISIBLE){
								MyLog.i(TAG, "软键盘弹出2");
								activity.rlchat.setVisibility(View.GONE);
								activity.isFace=false;
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.tvface.getLayoutParams();
								params.setMargins(0, 0, 0, 0);
								activity.tvface.setLayoutParams(params);
							}
						}
						}
					}
				} catch (Exception e) {
					Log.e("tag", e.toString());
				}

			}
		}

	};

	/**
	 * Shares the new post to the WeChat moments target of the Umeng social library. shareDesc is
	 * split on ":" into title and body, so "Title:Body" gives title "Title" and body "Body". The
	 * thumbnail is the first uploaded image cropped to 150 by 150, or the ic57 resource when there
	 * are no images. The URL joins site[0].JGURL, shareUrl and query parameters for loginType, the
	 * encoded app name and dynamicId. The activity finishes right after postShare, without waiting
	 * for the listener callbacks.
	 */
	private void shareWx(String shareUrl, String shareDesc, String dynamicId)
			throws IOException {
		UMSocialService mController = UMServiceFactory
				.getUMSocialService("com.umeng.share");

		UMWXHandler wxCircleHandler = new UMWXHandler(this,
				getResources().getString(R.string.wxID));
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 支持微信朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		
		String[] split = shareDesc.split(":");
		
		Bitmap thumb;
		
		if (upImgPaths.size() > 0) {
			thumb = ImageUtil.createScaledBitmap(getBitmap(upImgPaths.get(0)), 150, 150,
					ImageUtil.ScalingLogic.CROP);
		} else {
			thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic57);

		}
		try {
			String url = GloableParameters.login.site[0].JGURL + shareUrl
					+ "?loginType=" + GloableParameters.login.type
					+ "&appName=" + URLEncoder.encode("学历在线", "UTF-8")
					+ "&dynamicId=" + dynamicId;
			circleMedia.setTargetUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		circleMedia.setShareContent(split[1]);
		circleMedia.setTitle(split[0]);

		circleMedia.setShareImage(new UMImage(this,thumb));
		mController.setShareMedia(circleMedia);
		mController.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE,
				new SocializeListeners.SnsPostListener() {

					@Override
					public void onStart() {

					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {

					}
				});

		finish();

	}

	/**
	 * Appends the current time in milliseconds to type, or returns the milliseconds alone when
	 * type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}


	private Bitmap compressImage(String path) throws IOException {
		
		// Delegates to PictureUtils.compressImage, passing 800.
		Bitmap bitmap = PictureUtils.compressImage(path, 800);
		
		return bitmap;
	}
	private Handler handler;

	/**
	 * 选择图片回调事件
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery results are resolved from the returned URI to a file path, while camera results
		// use takePath. If decoding in updateImg throws, the path that was just appended is
		// removed, so imgs keeps only images that were displayed.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IAMGE_SELECT_1) {
			if (resultCode == RESULT_OK) {
				String filePath = "";
				MyLog.i(TAG, "从相册选择的图片回来了");
				try {
					Uri uri = data.getData();
					filePath = getFilePath(uri);
					imgs.add(filePath);
					updateImg();
				} catch (Exception e) {
					e.printStackTrace();
					// 如果有异常，则下面的方法不会保存，所以要确保不出异常。
					imgs.remove(filePath);
					Toast.makeText(this, "未找到该图片", Toast.LENGTH_SHORT).show();
				}

			}
		} else if (requestCode == REQUEST_IAMGE_SELECT_2) {
			if (resultCode == RESULT_OK) {
				String filePath = "";
				MyLog.i(TAG, "从相册选择的图片回来了2");
				try {
					Uri uri = data.getData();
					filePath = getFilePath(uri);
					imgs.add(filePath);
					updateImg();
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, e.toString());
					imgs.remove(filePath);
					Toast.makeText(this, "未找到该图片", Toast.LENGTH_SHORT).show();

				}
			}
		} else if (requestCode == REQUEST_IAMGE_SELECT_3) {
			if (resultCode == RESULT_OK) {
				String filePath = "";
				MyLog.i(TAG, "从相册选择的图片回来了3");
				try {
					Uri uri = data.getData();
					filePath = getFilePath(uri);
					imgs.add(filePath);
					updateImg();
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, e.toString());
					imgs.remove(filePath);
					Toast.makeText(this, "未找到该图片", Toast.LENGTH_SHORT).show();

				}
			}
		}

		else if (requestCode == REQUEST_IMAGE_CAPTURE1) {
			if (resultCode == RESULT_OK) {

				MyLog.i(TAG, "拍照的路径：" + "1");
				try {
					imgs.add(takePath);
					updateImg();
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, e.toString());
					imgs.remove(takePath);
					Toast.makeText(this, "拍照获取图片失败", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE2) {
			if (resultCode == RESULT_OK) {
				
				MyLog.i(TAG, "拍照的路径：" + "2");
				try {
					imgs.add(takePath);
					updateImg();
				} catch (Exception e) {
					MyLog.e(TAG, e.toString());
					imgs.remove(takePath);
					Toast.makeText(this, "拍照获取图片失败", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE3) {
			if (resultCode == RESULT_OK) {
				
				MyLog.i(TAG, "拍照的路径：" + "3");
				try {
					imgs.add(takePath);
					updateImg();
				} catch (Exception e) {
					MyLog.e(TAG, e.toString());
					imgs.remove(takePath);
					Toast.makeText(this, "拍照获取图片失败", Toast.LENGTH_SHORT).show();
				}

			}
		} else if (requestCode == REQUEST_ATFRIENDS) {
			if (resultCode == RESULT_OK) {
				// 得到@的用户列表
				Bundle extras = data.getExtras();
				atFriends = (ArrayList<Friend>) extras
						.getSerializable("atFriends");
				updateAtFriends();

				MyLog.i(TAG, "@好友数量" + atFriends.size());
			}
		} else if (requestCode == REQUEST_EDIT_IMG) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> images = (ArrayList<String>) data
						.getExtras().getSerializable("imgs");
				MyLog.i(TAG, "从编辑页面回来吗，数量为:"+images.size());
				// 更新显示图片
				if (images.size() == 0) {
					imgs.removeAll(imgs);
				} else {
					imgs = images;
				}
				try {
					updateImg();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 重新显示图片
	 * 
	 * @throws Exception
	 */
	private void updateImg() throws Exception {
		// With n images, the first n slots show them, the next slot shows the photo2 placeholder,
		// and later slots are hidden. The flags mark the filled slots. Example: with 2 images,
		// slots 1 and 2 show bitmaps, slot 3 shows the placeholder, and thrShow is false. A size
		// above three matches no case and leaves the views unchanged.
		MyLog.i(TAG, "图片数组的数目：" + imgs.size());
		switch (imgs.size()) {
		case 0:
			iv_send1.setImageResource(R.drawable.photo2);
			iv_send2.setVisibility(View.GONE);
			iv_send3.setVisibility(View.GONE);
			firShow = false;
			secShow = false;
			thrShow = false;
			break;
		case 1:
			iv_send1.setImageBitmap(getBitmap(imgs.get(0)));
			iv_send2.setVisibility(View.VISIBLE);
			iv_send2.setImageResource(R.drawable.photo2);
			iv_send3.setVisibility(View.GONE);
			firShow = true;
			secShow = false;
			thrShow = false;
			break;
		case 2:
			iv_send1.setImageBitmap(getBitmap(imgs.get(0)));
			iv_send2.setVisibility(View.VISIBLE);
			iv_send2.setImageBitmap(getBitmap(imgs.get(1)));
			iv_send3.setVisibility(View.VISIBLE);
			iv_send3.setImageResource(R.drawable.photo2);
			firShow = true;
			secShow = true;
			thrShow = false;
			break;
		case 3:
			iv_send1.setImageBitmap(getBitmap(imgs.get(0)));
			iv_send2.setVisibility(View.VISIBLE);
			iv_send2.setImageBitmap(getBitmap(imgs.get(1)));
			iv_send3.setVisibility(View.VISIBLE);
			iv_send3.setImageBitmap(getBitmap(imgs.get(2)));
			firShow = true;
			secShow = true;
			thrShow = true;
			break;
		}
	}
	/**
	 * 将图片压缩，并按照片的方向旋转之后返回。
	 * 
	 * @param filePath 图片的原路径
	 * @return 旋转之后的图片
	 * @throws IOException
	 */
	private Bitmap getBitmap(String filePath) throws IOException {
		// Used both for the slot previews and by saveImg before upload. The image is compressed
		// first, then rotated by the orientation PictureUtils reads from the file.
		Bitmap compressImage = compressImage(filePath);

		int orientation = PictureUtils.getImageOrientation(filePath);
		MyLog.i(TAG, "路径：" + filePath);
		Bitmap bitmap = PictureUtils.rotateBitmap(compressImage, orientation);
		return bitmap;
	}

	/**
	 * 根据返回的uri获取path
	 * 
	 * @param uri
	 * @return
	 */
	private String getFilePath(Uri uri) {
		// A file URI gives its path directly, and any other scheme is looked up in the media
		// store. A FileNotFoundException from that lookup results in null.
		String path = null;
		try {
			if (uri.getScheme().equals("file")) {
				path = uri.getPath();
			} else {
				path = getFilePathByUri(uri);
			}
		} catch (FileNotFoundException e) {

		}
		return path;
	}

	private String getFilePathByUri(Uri mUri) throws FileNotFoundException {
		ContentResolver contentResolver = getContentResolver();
		// Asks the resolver for just the media store DATA column of the given URI.
		Cursor cursor = contentResolver.query(mUri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		// The path is taken from the data column of the first row.
		String imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)); // 图片文件路径
		cursor.close();
		return imgPath;
	}

}

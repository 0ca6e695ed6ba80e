/*
 * Displays a user's profile, loaded on a background thread. When the intent marks the profile as
 * the viewer's own, the phone, QQ and email fields can be edited and the head photo replaced.
 * Network calls go through UserInfoUtil on new threads, and results come back as numbered messages
 * to MyHandler, which updates the views on the main thread. A photo change runs as a chain of
 * activity results: gallery pick or camera capture, then a square crop, then saving and uploading
 * the bitmap. Field edits must pass vertify and a confirm dialog before setUsrInfo sends them.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnorio.jpushdemo.domain.User;
import com.jalnorio.jpushdemo.util.FileUtils;
import com.jalnorio.jpushdemo.util.RegexValidateUtil;
import com.jalnorio.jpushdemo.util.UserInfoUtil;
import com.jalnorio.jpushdemo.view.PhotoDialog;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

/**
 * 个人资料页面
 * @ClassName: PersonInfoActivity 
 */
public class PersonInfoActivity extends Activity implements View.OnClickListener{
	private Handler handler;
	private TextView  edit,tvName,tv_zy,tv_xxzx,tv_cc,tv_nj;
	private EditText tv_phonenum,tv_qq,tv_yx;
	private ImageView image,iv_ph;
	private TextView iv_ok;
	private ProgressBar bar;
	private String userId;
	private UserInfoUtil userUtil;
	/**
	 * Profile most recently delivered by message 0; vertify compares the edited fields against it
	 * and fills its blank values with the placeholder.
	 */
	private User usr=new User();
	private DisplayImageOptions headerOption;
	private PhotoDialog dialog;
	/**
	 * photoPath is the saved cropped image and stays empty until a crop succeeds; takePath is
	 * where the camera writes its capture.
	 */
	private String photoPath="",takePath="";
	private boolean isSelf; //是否自己的资料
	private boolean isEdit=false; //是否在编辑状态
	
	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished activity alive;
	 * messages that arrive after it has been collected are dropped.
	 */
	private static class MyHandler extends Handler {
	    private WeakReference<PersonInfoActivity> mActivity;
	 
	    MyHandler(PersonInfoActivity activity) {
	        mActivity = new WeakReference<PersonInfoActivity>(activity);
	    }
	    @Override
        public void handleMessage(Message msg) {
	    	final PersonInfoActivity service = mActivity.get();
	        if (service != null) {
	            super.handleMessage(msg);
	            try{
	            switch (msg.what) {
				case 1://修改信息结果
					service.bar.setVisibility(View.GONE);
					Toast.makeText(service, "修改成功", Toast.LENGTH_SHORT).show();
					service.onBackPressed();
					break;
				case 0://个人信息数据
					service.bar.setVisibility(View.GONE);
					User usr=(User) msg.obj;
					service.usr=usr;
					service.setAdapter(usr);
					break;	
				case 11://弹出软键盘
					service.toggleSoftInput();
					break;
				case 2://上传头像
					Toast.makeText(service, "修改成功", Toast.LENGTH_SHORT).show();
					service.bar.setVisibility(View.GONE);
					// The new photo is shown from the local cropped file rather than reloaded from
					// the server, and the same file URI is broadcast.
					String uri = "file://" + service.photoPath;
					ImageLoader.getInstance().displayImage(uri, service.image);
					service.sendBroadCast(uri);
					break;
				case 4://更新失败
					service.bar.setVisibility(View.GONE);
					Toast.makeText(service, "修改失败", Toast.LENGTH_SHORT).show();
					break;
				case 7://获取个人资料失败
					service.bar.setVisibility(View.GONE);
					Toast.makeText(service, "获取个人资料失败", Toast.LENGTH_SHORT).show();
					break;
				}
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
	        }
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personinfo);
		// Restores the camera target path, so a capture result can still find its file after the
		// activity is recreated while the camera was in front.
		if(savedInstanceState!=null){
			takePath=savedInstanceState.getString("takePath");
		}
		handler=new MyHandler(this);
		// Shared by every avatar load: placeholder image1 for empty, loading and failed URIs, a
		// one-second delay before loading, and both memory and disk caching.
		if (headerOption == null)
			headerOption = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image1) 
				.showImageOnLoading(R.drawable.image1)  
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) 
				.showImageOnFail(R.drawable.image1) 
				.bitmapConfig(Bitmap.Config.ARGB_8888) 
				.displayer(new SimpleBitmapDisplayer())
				.resetViewBeforeLoading(false) 
				.considerExifParams(false) 
				.delayBeforeLoading(1000)
				.cacheInMemory(true) 
				.cacheOnDisk(true) 
				.handler(new android.os.Handler())
				.build();
		initView();
		// UserInfoUtil receives the handler here, so MyHandler must be created before this line.
		userUtil=new UserInfoUtil(this, handler);
		userId=getIntent().getStringExtra("userId");
		isSelf=getIntent().getBooleanExtra("isSelf", false);
		// The bar stays visible until message 0 or 7 hides it.
		bar.setVisibility(View.VISIBLE);
		getUserInfo(userId);
		// Only the owner gets the edit button; refresh applies the same rule again once the data
		// arrives.
		if(isSelf){
			edit.setVisibility(View.VISIBLE);
		}else{
			edit.setVisibility(View.GONE);
		}
	}
	public void getUserInfo(final String userId){		
		if(userUtil==null){
			userUtil=new UserInfoUtil(this, handler);
			}
		// The call runs off the main thread, and the profile reaches the screen through the
		// handler, not through a return value.
		new Thread(){public void run() {userUtil.getUserInfo(userId,"");};}.start();	
	}
	private void initView() {
		tvName = (TextView) findViewById(R.id.name);
		tv_zy = (TextView) findViewById(R.id.tv_zy);
		tv_xxzx = (TextView) findViewById(R.id.tv_xxzx);
		tv_cc = (TextView) findViewById(R.id.tv_cc);
		tv_nj = (TextView) findViewById(R.id.tv_nj);
		tv_phonenum = (EditText) findViewById(R.id.tv_phonenum);
		tv_qq = (EditText) findViewById(R.id.tv_qq);
		tv_yx = (EditText) findViewById(R.id.tv_yx);
		image = (ImageView) findViewById(R.id.image);
		image.setOnClickListener(this);
		ImageButton back =(ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		edit = (TextView) findViewById(R.id.edit);
		edit.setOnClickListener(this);
		bar = (ProgressBar) findViewById(R.id.bar);
		iv_ok = (TextView) findViewById(R.id.iv_ok);
		iv_ok.setOnClickListener(this);
		iv_ph = (ImageView) findViewById(R.id.iv_ph);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: //返回
			super.onBackPressed();
			break;
		case R.id.iv_ok: //确认修改
			if(vertify()){
				showUpdateDialog();
			}
			break;
		case R.id.edit: //编辑个人资料			
		// Switches to edit mode and focuses the phone field; 100 ms later, message 11 toggles the
		// soft keyboard from the handler.
		isEdit=true;
			refresh();
			tv_phonenum.requestFocus();
			handler.sendEmptyMessageDelayed(11, 100);
			break;
		case R.id.image: //修改头像
			// Avatar changes are offered only on the user's own profile.
			if(isSelf){
				showPickDialog();
			}
			break;
		default: break;
		}
	}
	
	private void toggleSoftInput() {
	     InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	     if(tv_phonenum != null){
	          // This is a toggle: it shows the keyboard if it is hidden and hides it if it is
	          // already shown.
	          imm.toggleSoftInputFromWindow(tv_phonenum.getWindowToken(), 0,InputMethodManager.HIDE_NOT_ALWAYS);
	     }
	}
	@SuppressWarnings("deprecation")
	private void refresh(){
		// The fields are enabled only while editing. In edit mode the placeholder text is cleared
		// so typing starts in an empty field, and the text color marks the editable state.
		tv_phonenum.setEnabled(isEdit);
		tv_qq.setEnabled(isEdit);
		tv_yx.setEnabled(isEdit);
		if(isSelf){
			iv_ph.setVisibility(View.VISIBLE);
			if(isEdit){
				if("暂无".equals(tv_phonenum.getText().toString().trim())) tv_phonenum.setText("");
				if("暂无".equals(tv_qq.getText().toString().trim())) tv_qq.setText("");
				if("暂无".equals(tv_yx.getText().toString().trim())) tv_yx.setText("");
				edit.setVisibility(View.GONE);
				iv_ok.setVisibility(View.VISIBLE);
				tv_phonenum.setTextColor(0xFF3ABCD4);
				tv_qq.setTextColor(0xFF3ABCD4);
				tv_yx.setTextColor(0xFF3ABCD4);
			}else{
				edit.setVisibility(View.VISIBLE);
				iv_ok.setVisibility(View.GONE);
				tv_phonenum.setTextColor(0xFF565656);
				tv_qq.setTextColor(0xFF565656);
				tv_yx.setTextColor(0xFF565656);
			}
		}else{
			// Other users' profiles never show the edit or confirm buttons; INVISIBLE hides the
			// photo hint but keeps its layout space.
			iv_ph.setVisibility(View.INVISIBLE);
			edit.setVisibility(View.GONE);
			iv_ok.setVisibility(View.GONE);
		}
	}
	/**
	 * 确认修改信息提示
	 */
	private void showUpdateDialog() {
		PromptDialog dialog = new PromptDialog(this, R.style.dialog);
		dialog.setTitle("修改个人资料");
		dialog.setMessage("确定要保存个人资料的修改吗？");
		dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner(){

			@Override
			public void onClick() {
				// Saving starts only after the user confirms.
				setUsrInfo();
			}});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}
	/**
	 * 修改头像
	 */
	private void showPickDialog(){
		dialog = new PhotoDialog(this, R.style.dialog);
		dialog.setOnBtClickListener(new PhotoDialog.OnBtClickListner(){

			@Override
			public void onClick1() {
				dialog.dismiss();
				// Case 2 of onActivityResult reopens the capture from this path rather than from
				// the result intent, which is why the path is kept in a field and in the saved
				// state.
				takePath=FileUtils.getTakePhotoPath();
				File file = new File(takePath);
				// Only the immediate parent directory is created; mkdir does not create missing
				// ancestors.
				if(!file.getParentFile().exists()){
					file.getParentFile().mkdir();
				}
				Intent intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intents.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePath)));
				startActivityForResult(intents, 2);
			}

			@Override
			public void onClick2() {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 1);
			}});
		dialog.show();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("takePath", takePath);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes chain the photo flow: 1 (gallery pick) and 2 (camera capture) both go to
		// the crop, and 3 (the crop result) is saved and then uploaded.
		switch (requestCode) {
			case 1://本地相册
				if(resultCode == RESULT_OK){
					startPhotoZoom(data.getData());
				}
				break;
			case 2://拍照
				if(resultCode == RESULT_OK){
					File file = new File(takePath);
					startPhotoZoom(Uri.fromFile(file));
				}
				break;
			case 3:
				// Runs only when the crop succeeded and returned the bitmap in the "data" extra.
				if (resultCode == RESULT_OK && data != null && data.getExtras() != null
						&& data.getExtras().getParcelable("data") != null) {
					try{
	               setPicToView(data);
	               updateHeadPho();
					} catch (FileNotFoundException e) {
	               e.printStackTrace();
				   } catch (IOException e) {
		         	 e.printStackTrace();
				   }
				}
				break;
			default:
				break;
			}
		super.onActivityResult(requestCode, resultCode, data);
	}
	//裁剪
	public void startPhotoZoom(Uri uri){
		// Requests a 1:1 crop scaled to 150 by 150 pixels and returned inline in the result's
		// "data" extra, which case 3 checks for.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true"); //设置裁剪
		intent.putExtra("aspectX", 1); //设置裁剪框的宽和高的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);  //设置裁剪照片宽度和高度
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true); //裁剪后返回到当前Activity
		startActivityForResult(intent, 3);
	}
	private void setPicToView(Intent picdata) throws FileNotFoundException, IOException{
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// The cropped bitmap is written out through FileUtils, and the returned path is kept
			// in photoPath for display and upload.
			Bitmap photo = extras.getParcelable("data"); 
			// With no extras, photoPath keeps its earlier value.
			photoPath=FileUtils.saveImage(photo);
		}
	}
	/**
	 * 修改信息
	 */
	private void setUsrInfo(){
		if(userUtil == null){
			userUtil=new UserInfoUtil(this, handler);
			}
		// Sends the trimmed phone, email and QQ values together with the current photoPath on a
		// background thread; the bar stays visible until a handler message hides it.
		bar.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				userUtil.setUserInfo( userId, photoPath,
						tv_phonenum.getText().toString().trim(),tv_yx.getText().toString().trim(), 
						tv_qq.getText().toString().trim());
			};}.start();
	}
	/**
	 * 更新头像
	 */
	private void updateHeadPho(){
		if(userUtil == null){
			userUtil = new UserInfoUtil(this, handler);
		}
		bar.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				// Uploads under the logged-in user's id from GloableParameters, not the userId
				// taken from the intent.
				userUtil.updateHeadPho(GloableParameters.login.id, photoPath);
			};}.start();
	}
	//修改信息判断
	private boolean vertify(){
		// Blank stored values become "暂无" before comparing. Every changed field among phone, QQ
		// and email is validated; a new photo alone also allows saving.
		boolean isvertify = false;
		String tPhone = tv_phonenum.getText().toString().trim();
		String tQq = tv_qq.getText().toString().trim();
		String tYx = tv_yx.getText().toString().trim();
		// These assignments rewrite the loaded user in place, so later calls also compare against
		// the placeholder.
		if(StringUtils.isBlank(usr.phone)){
			usr.phone = "暂无";
		}
		if(StringUtils.isBlank(usr.QQ)){
			usr.QQ = "暂无";
		}
		if(StringUtils.isBlank(usr.email)){
			usr.email = "暂无";
		}
		// Example: phone unchanged, QQ changed to a valid number, email changed to an invalid one.
		// The chain passes on QQ, then the second check below fails on email, shows its toast and
		// returns false.
		if(!usr.phone.equals(tPhone)){
			if(!RegexValidateUtil.checkMobileNumber(tPhone)){
				Toast.makeText(this, "手机号码不合法", Toast.LENGTH_SHORT).show();
			}else{
				isvertify = true;
			}
		}else if(!usr.QQ.equals(tQq)){
			if(!RegexValidateUtil.checkQQ(tQq)){
				Toast.makeText(this, "qq号码不合法", Toast.LENGTH_SHORT).show();
			}else{
				isvertify = true;
			}
		}else if(!usr.email.equals(tYx)){
			if(!RegexValidateUtil.checkEmail(tYx)){
				Toast.makeText(this, "邮箱地址不合法", Toast.LENGTH_SHORT).show();
			}else{
				isvertify = true;
			}
		}else if(StringUtils.isNotBlank(photoPath)){
			isvertify = true;
		}else{
			Toast.makeText(this, "信息未改变", Toast.LENGTH_SHORT).show();
		}
		// The if-else chain above tests only the first changed field, so these checks catch an
		// invalid QQ or email that was changed alongside it.
		if(isvertify && !usr.QQ.equals(tQq) && !RegexValidateUtil.checkQQ(tQq)){
			Toast.makeText(this, "qq号码不合法", Toast.LENGTH_SHORT).show();
			isvertify = false;
		}else if(isvertify && !usr.email.equals(tYx) && !RegexValidateUtil.checkEmail(tYx)){
			Toast.makeText(this, "邮箱地址不合法", Toast.LENGTH_SHORT).show();
			isvertify = false;
		}
		return isvertify;
	}
	public void setAdapter(User usr){
		tvName.setText(getStr(usr.userName));
		tv_zy.setText(getStr(usr.major));
		tv_xxzx.setText(getStr(usr.site));
		tv_cc.setText(getStr(usr.edu));
		tv_nj.setText(getStr(usr.grade));
		// Other users see a masked phone number; the owner sees it in full.
		if(isSelf){
			tv_phonenum.setText(getStr(usr.phone));
		}else{
			tv_phonenum.setText(replaceNum(usr.phone));
		}
		tv_qq.setText(getStr(usr.QQ));
		tv_yx.setText(getStr(usr.email));
		ImageLoader.getInstance().displayImage(getStr(usr.photo), image, headerOption, null);
		// refresh reapplies the edit-mode state to the freshly filled fields.
		refresh();
	}
	/**
	 * Example: 12345678901 (11 characters) becomes 123****8901; null or blank gives the
	 * placeholder with a leading space; any other length is returned unchanged.
	 */
	private static String replaceNum(String str){
		String phonenum = "";
		if(str != null && str.length() == 11){
			phonenum = str.substring(0, 3)+"****"+str.substring(7, str.length());
		}else if(!StringUtils.isNotBlank(str)){
			phonenum = " 暂无";
		}else{
			phonenum = str;
		}
		return phonenum;
	}
	/**
	 * Null, empty or whitespace-only values are shown as the placeholder.
	 */
	private String getStr(String str){
		if(!StringUtils.isNotBlank(str)){
			str="暂无";
		}
		return str;
	}
	/**
	 * Broadcasts the new photo URI under the action com.jalnorio.headphoto, with the URI in the
	 * "uri" extra.
	 */
	private void sendBroadCast(String uri){
		Intent intent=new Intent("com.jalnorio.headphoto");
		intent.putExtra("uri",uri);
		sendBroadcast(intent);
	}
}

/*
 * Runs a screen for composing a question with a title, an optional description and up to three
 * images, then submitting it. Gallery picks and camera shots come back through onActivityResult,
 * which appends each file path to imgs; updateImg then redraws the three image slots and sets the
 * show flags that onClick uses. On submit with images, saveImg writes re-encoded copies into
 * upImgPaths and sendQuestionPic uploads them on a worker thread. MyHandler then gets message 8
 * with the reply, parses image paths into doImgPaths and posts the question through sendQuestion.
 * Without images the question is posted directly. Message 1 closes the screen, while 4 and 14
 * report failure; isUploading blocks a second submit in the meantime.
 */
package com.jalnorio.jpushdemo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.jalnorio.fragment.FragmentMyQuestion;
import com.jalnorio.fragment.FragmentNewQuestion;
import com.jalnorio.jpushdemo.util.FileUtils;
import com.jalnorio.jpushdemo.util.HeperJson;
import com.jalnorio.jpushdemo.util.PictureUtils;
import com.jalnorio.jpushdemo.util.QuestionUtil;
import com.jalnorio.jpushdemo.view.PhotoDialog;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SendQuestionActivity extends FragmentActivity implements View.OnClickListener{
	private EditText etQus,etDesc;//问题
	private SmartImageView iv_send1,iv_send2,iv_send3;//上传图片
	private PhotoDialog dialog;
	private QuestionUtil qusUtil;
	/**
	 * Path the camera writes the next photo to. It is kept in the saved instance state because the
	 * activity may be recreated while the camera app is in front.
	 */
	private String takePath;
	/**
	 * Slot numbers 1 to 3 map to capture codes 10 to 12 and gallery codes 20 to 22. All six
	 * results append to the end of imgs, whichever slot was tapped.
	 */
	private int REQUEST_IMAGE_CAPTURE1=10;
	private int REQUEST_IMAGE_CAPTURE2=11;
	private int REQUEST_IMAGE_CAPTURE3=12;
	private int REQUEST_IAMGE_SELECT_1 =20;
	private int REQUEST_IAMGE_SELECT_2 =21;
	private int REQUEST_IAMGE_SELECT_3 =22;
	private int REQUEST_EDIT_IMG= 34;
	private Handler handler;
	private String courseId;
	/**
	 * Whether slots one to three hold an image. Only updateImg sets these, and onClick reads them
	 * to choose between adding and editing.
	 */
	private boolean firShow=false,secShow=false,thrShow=false;
	
	/**
	 * Source paths of the chosen images, in slot order. updateImg only handles sizes 0 to 3.
	 */
	private ArrayList<String> imgs=new ArrayList<String>();
	/**
	 * Paths of the re-encoded copies to upload, rebuilt by saveImg on every submit.
	 */
	private ArrayList<String> upImgPaths=new ArrayList<String>();
	/**
	 * Filled by HeperJson.parseJson from the upload reply and then sent along with the question.
	 */
	private ArrayList<String> doImgPaths=new ArrayList<String>();
	
	private ProgressBar bar;
	private final int MAX_LEN=30;
	private int Rest_Len=MAX_LEN;
	private TextView tv_count;
	
	/**
	 * Set on submit and cleared by MyHandler on success, failure or a blank title.
	 */
	private boolean isUploading=false;
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_question);
		
		initView();
		// sendQuestion reads the login's id, nick and first site, so the login must be loaded
		// before any submit.
		if(GloableParameters.login == null) GloableParameters.initLogin(this);
		handler = new MyHandler(this);
		
		Intent intent = getIntent();
		courseId=intent.getStringExtra("courseId");
		// After recreation, restores the image list and camera path and redraws the slots. A
		// decode failure here is only logged.
		if(savedInstanceState!=null)
		{
			imgs=(ArrayList<String>) savedInstanceState.getSerializable("imgs");
			takePath=savedInstanceState.getString("takePath");
			try {
				updateImg();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		etQus.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(Rest_Len>=0)
					Rest_Len=MAX_LEN-etQus.getText().toString().length();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int input_len=etQus.getText().toString().length();
				tv_count.setText(input_len+"/"+MAX_LEN);
				if(input_len<MAX_LEN){
					tv_count.setTextColor(0xffafafaf);
				}else{
					tv_count.setTextColor(0xffd80001);
				}
					
			}
		});
	}
	
	private void initView() {
		ImageButton back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);
		
		etQus=(EditText) findViewById(R.id.et_question);
		etDesc=(EditText) findViewById(R.id.et_desc);
		
		ImageView iv_ok=(ImageView) findViewById(R.id.iv_ok);
		iv_ok.setOnClickListener(this);
		
		iv_send1 = (SmartImageView) findViewById(R.id.iv_send1);
		iv_send1.setOnClickListener(this);
		
		iv_send2 = (SmartImageView) findViewById(R.id.iv_send2);
		iv_send2.setOnClickListener(this);
		
		iv_send3 = (SmartImageView) findViewById(R.id.iv_send3);
		iv_send3.setOnClickListener(this);	
		
		bar = (ProgressBar) findViewById(R.id.bar);
		tv_count=(TextView) findViewById(R.id.tv_count);
		
		LinearLayout llSend = (LinearLayout) findViewById(R.id.ll_send);
		// Only when detail settings are present do the two flags decide whether the image row and
		// description field show; otherwise the layout's own visibility stays.
		if(GloableParameters.isDetailSetting)
		{
			if(GloableParameters.doubt_photo)
			{
				llSend.setVisibility(View.VISIBLE);
			}
			else
			{
				llSend.setVisibility(View.GONE);
			}
			if(GloableParameters.doubt_supplementaryQuestion)
			{
				etDesc.setVisibility(View.VISIBLE);
			}
			else
			{
				etDesc.setVisibility(View.GONE);
			}
		}
	}
	
	//弹出上传菜单
	private void showUpDialog(final int request)
	{
		// A request value outside 1 to 3 leaves the request code at 0.
		dialog=new PhotoDialog(this, R.style.dialog);
		dialog.setOnBtClickListener(new PhotoDialog.OnBtClickListner() {
			
			@Override
			public void onClick2() {
				dialog.dismiss();
				// Gallery choice: the picked image comes back as a content or file Uri in the
				// result's data.
				Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				int whichCode=0;
				switch(request)
				{
				case 1:whichCode=REQUEST_IAMGE_SELECT_1;
					break;
				case 2:whichCode=REQUEST_IAMGE_SELECT_2;
					break;
				case 3:whichCode=REQUEST_IAMGE_SELECT_3;
					break;
				}
				startActivityForResult(intent,whichCode);
			}
			
			@Override
			public void onClick1() {
				dialog.dismiss();
				// A fresh target path is made for each shot, and its parent folder is created one
				// level deep if missing. The capture result is read from takePath, not from the
				// returned intent.
				takePath= FileUtils.getTakePhotoPath();
				File file=new File(takePath);
				if(!file.getParentFile().exists())
					file.getParentFile().mkdir();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePath)));
				int whichCode=0;
				switch(request)
				{
				case 1:whichCode=REQUEST_IMAGE_CAPTURE1;
					break;
				case 2:whichCode=REQUEST_IMAGE_CAPTURE2;
					break;
				case 3:whichCode=REQUEST_IMAGE_CAPTURE3;
					break;
				}
				startActivityForResult(intent, whichCode);
			}
		});
		dialog.show();
	}
	//根据uri获取保存在SDCARD中的文件地址
	private String getFilePath(Uri uri)
	{
		String filePath=null;
		try {
			// File Uris already carry the path; other Uris are resolved through the media store.
			// The exception is swallowed, giving null.
			if(uri.getScheme().equals("file")) filePath=uri.getPath();
			else filePath=getFilePathByUri(uri);    
		} catch (FileNotFoundException e) {}
		return filePath;
	}
	
	//根据uri获取文件存放地址
	private String getFilePathByUri(Uri mUri)throws FileNotFoundException
    {
    	// Reads the DATA column of the first row as the file path, and closes the cursor in
    	// finally even when the column is absent.
    	Cursor cursor = getContentResolver().query(mUri, null, null, null, null);
    	try {
    		cursor.moveToFirst();   
    		String imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));     // 图片文件路径
    		return imgPath;
    	} finally {
    		cursor.close();
    	}
    }
	//更新图片
	private void updateImg() throws Exception{
		// Each filled slot shows its image, the next slot shows the photo2 placeholder for adding,
		// and later slots are hidden. For example, with size 1, slot one shows the image, slot two
		// the placeholder and slot three is gone. A decode error propagates so callers can drop
		// the new path.
		switch(imgs.size())
		{
		case 0:iv_send1.setImageResource(R.drawable.photo2);
			iv_send2.setVisibility(View.GONE);
			iv_send3.setVisibility(View.GONE);	
			firShow=false;secShow=false;thrShow=false;
				break;
		case 1:iv_send1.setImageBitmap(getBitmap(imgs.get(0)));
			iv_send2.setVisibility(View.VISIBLE);
			iv_send2.setImageResource(R.drawable.photo2);
			iv_send3.setVisibility(View.GONE);	
			firShow=true;secShow=false;thrShow=false;
			break;
		case 2:iv_send1.setImageBitmap(getBitmap(imgs.get(0)));
			iv_send2.setVisibility(View.VISIBLE);
			iv_send2.setImageBitmap(getBitmap(imgs.get(1)));
			iv_send3.setVisibility(View.VISIBLE);
			iv_send3.setImageResource(R.drawable.photo2);	
			firShow=true;secShow=true;thrShow=false;
			break;
		case 3:iv_send1.setImageBitmap(getBitmap(imgs.get(0)));
			iv_send2.setVisibility(View.VISIBLE);
			iv_send2.setImageBitmap(getBitmap(imgs.get(1)));
			iv_send3.setVisibility(View.VISIBLE);
			iv_send3.setImageBitmap(getBitmap(imgs.get(2)));	
			firShow=true;secShow=true;thrShow=true;
			break;
		}
	}
	//根据文件保存地址，转化为Bitmap
	private Bitmap getBitmap(String filePath) throws IOException{
		// Decodes a reduced bitmap, then turns it by the orientation angle PictureUtils reads from
		// the file, so camera photos display upright.
		Bitmap bit = compressImage(filePath);
        int degree = PictureUtils.getImageOrientation(filePath);
        bit = PictureUtils.rotateBitmap(bit, degree);
        return bit;
	}
	//压缩图片
	private Bitmap compressImage(String path) throws IOException {
		//设置压缩参数
		Bitmap bit = PictureUtils.compressImage(path, 800);
		return bit;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQUEST_IAMGE_SELECT_1)
		{
			if(resultCode==RESULT_OK)
			{
				// The path is added before decoding. On any failure it is removed again so imgs
				// stays in step with the slots.
				String filePath="";
				try{		
					Uri uri = data.getData();	
					filePath = getFilePath(uri);				
					imgs.add(filePath);
					updateImg();
				}catch (Exception e) {
					e.printStackTrace();
					imgs.remove(filePath);
					Toast.makeText(this, "未找到该图片", Toast.LENGTH_SHORT).show();
				}				
			}
		}else if(requestCode==REQUEST_IAMGE_SELECT_2)
		{
			if(resultCode==RESULT_OK)
			{
				String filePath="";
				try{
					Uri uri = data.getData();
					filePath = getFilePath(uri);
					imgs.add(filePath);
					updateImg();
				}catch (Exception e) {
					e.printStackTrace();
					imgs.remove(filePath);
					Toast.makeText(this, "未找到该图片", Toast.LENGTH_SHORT).show();
				}
			}
		}else if(requestCode==REQUEST_IAMGE_SELECT_3)
		{
			if(resultCode==RESULT_OK)
			{
				String filePath="";
				try{
					Uri uri = data.getData();
					filePath = getFilePath(uri);
					imgs.add(filePath);
					updateImg();
				}catch (Exception e) {
					e.printStackTrace();
					imgs.remove(filePath);
					Toast.makeText(this, "未找到该图片", Toast.LENGTH_SHORT).show();
				}
			}
		}else if(requestCode==REQUEST_IMAGE_CAPTURE1)
		{
			if (resultCode==RESULT_OK) {  
				try {
					// The photo path comes from takePath, set before launching the camera or
					// restored after recreation.
					imgs.add(takePath);
					updateImg();
				} catch (Exception e) {
					e.printStackTrace();
					imgs.remove(takePath);
					Toast.makeText(this, "拍照获取图片失败", Toast.LENGTH_SHORT).show();
				}
				
				
			}
		}else if(requestCode==REQUEST_IMAGE_CAPTURE2)
		{
			if(resultCode==RESULT_OK)
			{
				try {
					imgs.add(takePath);
					updateImg();
				} catch (Exception e) {
					imgs.remove(takePath);
					Toast.makeText(this, "拍照获取图片失败", Toast.LENGTH_SHORT).show();
				}
				
			}
		}else if(requestCode==REQUEST_IMAGE_CAPTURE3)
		{
			if(resultCode==RESULT_OK)
			{
				try {
					imgs.add(takePath);
					updateImg();
				} catch (Exception e) {
					imgs.remove(takePath);
					Toast.makeText(this, "拍照获取图片失败", Toast.LENGTH_SHORT).show();
				}
				
			}
		}else if(requestCode==REQUEST_EDIT_IMG)
		{
			if(resultCode==RESULT_OK)
			{
				// The pager's list replaces the current one. An empty result clears the existing
				// list instead of swapping it.
				ArrayList<String> imgs_tmp=(ArrayList<String>) data.getExtras().getSerializable("imgs");
				if(imgs_tmp.size()==0)
					imgs.removeAll(imgs);
				else
					imgs=imgs_tmp;
				try {
					updateImg();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("imgs", imgs);
		outState.putString("takePath", takePath);
	}
	
	private void editImg(int positon)
	{
		// Opens the image pager on the tapped position with the current list; its edited list
		// returns under REQUEST_EDIT_IMG.
		Intent intent=new Intent(this,ImagePagerLocalActivity.class);
		Bundle bundle=new Bundle();
		bundle.putSerializable("imgs", imgs);
		bundle.putInt("position", positon);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_EDIT_IMG);
	}
	//onBackPressed
	@Override
	public void onBackPressed() {
		myFinish();
	}
	private void myFinish()
	{
		// Asks for confirmation only if there is unsent input: any image, or a non-blank title or
		// description.
		if(imgs.size()>0||!StringUtils.isBlank(etQus.getText().toString())||!StringUtils.isBlank(etDesc.getText().toString()))
		{
			showExitDialog();
		}else
		{
			// Calls the superclass directly because onBackPressed here routes back into this
			// method.
			super.onBackPressed();
		}
	}
	private void showExitDialog()
	{
		PromptDialog dialog = new PromptDialog(this, R.style.dialog);
		dialog.setTitle("提示");
		dialog.setMessage("您确定取消这次编辑吗？");
		dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {
			
			@Override
			public void onClick() {
				finish();
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}
	
	//存储图片到本地，并记录其存储路径方便上传
	private void saveImg()
	{	
		// Each image is decoded, rotated and saved through FileUtils. Failures are logged and
		// skipped, so upImgPaths can end up shorter than imgs.
		upImgPaths.clear();
		for(int i=0;i<imgs.size();i++)
		{
			
			try {
				Bitmap bit=getBitmap(imgs.get(i));
				
				String filePath=saveImg(bit);
				upImgPaths.add(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	//保存图片到本地
	private String saveImg(Bitmap bit) throws Exception
	{
		return FileUtils.saveImage(bit);
	}
	
	//提交问题中的图片
	private void sendQuestionPic()
	{
		// Uploads on a worker thread with type "pic" and the allowed extensions. If nothing was
		// saved, it posts message 4 at once so the failure path resets the screen.
		if(qusUtil==null) qusUtil = new QuestionUtil(SendQuestionActivity.this,handler);
		if(upImgPaths!=null&&upImgPaths.size()>0)
		new Thread() {
			@Override
			public void run() {
				qusUtil.saveUploadFile(upImgPaths, "pic", "jpg,jpeg", "1");
			};
		}.start();
		else
			handler.sendEmptyMessage(4);
		
	}
	//提交问题的名字、内容、图片信息
	private void sendQuestion(final String title,final String content,final String groupId,final ArrayList<String> doImgPaths)
	{
		
		// Posts on a worker thread using the login's id, nick, first site and the courseId from
		// the launching intent. QuestionUtil reports back through the handler it was built with.
		new Thread(){
			public void run() {
				try {
					if(qusUtil==null) qusUtil = new QuestionUtil(SendQuestionActivity.this,handler);
					qusUtil.sendQuestion(
							GloableParameters.login.id ,GloableParameters.login.nick ,"1" ,GloableParameters.login.site[0].JGID ,
							courseId ,title, content,groupId,doImgPaths);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			};
		}.start();
		
	
	}
	
	//handler
	private static class MyHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a finished activity alive. Messages for a
         * collected activity are dropped.
         */
        private WeakReference<SendQuestionActivity> mActivity; 
        MyHandler(SendQuestionActivity activity){
        	mActivity = new WeakReference<SendQuestionActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SendQuestionActivity service = mActivity.get();
            if(service!=null) {
    			super.handleMessage(msg);
    			try {
    				switch (msg.what) {
    				// Success: reset the busy state, ask both question-list fragments to refresh
    				// with message 10, and close.
    				case 1:
    					service.isUploading=false;
    					service.bar.setVisibility(View.GONE);
    					Toast.makeText(service, "提交成功", Toast.LENGTH_SHORT).show();
    					if(FragmentMyQuestion.handler!=null)
    						FragmentMyQuestion.handler.sendEmptyMessage(10);
    					if(FragmentNewQuestion.handler!=null)
    						FragmentNewQuestion.handler.sendEmptyMessage(10);
    					service.finish();
    					break;
    				// Both codes are treated as a failed submit: reset the busy state and show a
    				// toast.
    				case 14:
    				case 4:
    					service.isUploading=false;
    					service.bar.setVisibility(View.GONE);
    					Toast.makeText(service, "对不起,本次提交未成功", Toast.LENGTH_SHORT).show();
    					break;
    				// Upload reply: msg.obj holds the server text. The title is read again at this
    				// point, and if it is now blank the busy state is cleared without sending.
    				case 8:
    					String str = (String) msg.obj;
    					@SuppressWarnings("unused")
    					JSONObject jsonObject = new JSONObject();
    					HeperJson.parseJson(str, service.doImgPaths);
    					
    					String title=service.etQus.getText().toString();
    					String content=service.etDesc.getText().toString();
    					if(StringUtils.isNotBlank(title))
    					{
    						service.sendQuestion(title, content, "", service.doImgPaths);
    					}
    					else
    					{
    						service.isUploading=false;
    						service.bar.setVisibility(View.GONE);
    					}
    					
    					break;
    				}
    			} catch (Exception e) {
    				// Any error while handling a message is only logged, so the progress bar may
    				// stay visible.
    				Log.e("tag", e.toString());
    			}
            }
        }
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.back:
				myFinish();
				break;
			case R.id.iv_ok:
				
				String title=etQus.getText().toString();
				// Ignored while a submit is in progress or when the title is blank.
				if(StringUtils.isNotBlank(title)&&!isUploading)
				{
					bar.setVisibility(View.VISIBLE);
					isUploading=true;
					if(imgs!=null&&imgs.size()>0){
						saveImg();
						sendQuestionPic();
					}else{
						sendQuestion(title, etDesc.getText().toString(), "", null);
					}
				}
				
				break;
			case R.id.iv_send1:
				// An empty slot opens the add dialog; a filled one opens the pager at that slot's
				// index.
				if(!firShow)
					showUpDialog(1);
				else
					editImg(0);
				break;
			case R.id.iv_send2:
				if(!secShow)
					showUpDialog(2);
				else
					editImg(1);
				break;
			case R.id.iv_send3:
				if(!thrShow)
					showUpDialog(3);
				else
					editImg(2);
				break;
			default:break;	
		}
		
	}

}

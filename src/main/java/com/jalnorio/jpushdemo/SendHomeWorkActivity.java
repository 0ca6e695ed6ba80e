/*
 * Shows one homework item as a chat-style list and lets the student add text or photo answers to
 * it. The teacher's question appears on the left and the student's answer fragments on the right.
 * Network work runs on plain threads through HomeworkUtil, which holds the MyHandler instance.
 * Replies come back to the main thread as message codes and update homework, myAnswers and the
 * adapter. The answer is kept as one HTML string: each text adds a <p>, each uploaded image adds
 * an <img>, and every send posts the whole accumulated string as a draft. myAnswers is the single
 * row list shared by the builders, the send methods, the handler and the adapter.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImageSmall;
import com.jalnorio.jpushdemo.domain.HomeWork;
import com.jalnorio.jpushdemo.domain.MyAnswer;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.FileUtils;
import com.jalnorio.jpushdemo.util.HomeworkUtil;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.PictureUtils;
import com.jalnorio.jpushdemo.view.PhotoDialog;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 提交作业
 *
 */
@SuppressWarnings("deprecation")
public class SendHomeWorkActivity extends Activity implements View.OnClickListener {
	
	private TextView title;
	private boolean isUploading=false;
	private EditText etAnswer;
	private ListView lv_answer;
	private boolean isSelf;
	/**
	 * Read from the "itemId" intent extra and passed to the detail request; it becomes null if the
	 * extra is absent.
	 */
	private String itemId="";

	private MyAnswerAdapter adapter;
	/**
	 * Rows in display order. The adapter reads this list directly, and a row's index is what
	 * sendHomework passes to HomeworkUtil and what returns as msg.arg1.
	 */
	private ArrayList<MyAnswer> myAnswers=new ArrayList<>();

	private Handler handler;

	/**
	 * Request codes that onActivityResult uses to tell gallery results from camera results.
	 */
	protected static final int REQUEST_IAMGE_SELECT = 20;
	protected static final int REQUEST_IMAGE_CAPTURE = 10;
	private PhotoDialog dialog;
	/**
	 * Output file the camera writes to. It is saved in onSaveInstanceState so the path survives if
	 * the activity is recreated while the camera app is in front.
	 */
	private String takePath;
	protected static final String TAG = "SendHomeWorkActivity";
	private String failPah="";
	/**
	 * Index of the image row waiting for its upload reply; -1 until sendImg adds one.
	 */
	private int imgPositon=-1;

	private HomeworkUtil util;
	/**
	 * Filled in place by parseHomeworkDetail when message 0 arrives; the send methods read its
	 * ids, names and photos.
	 */
	private HomeWork homework=new HomeWork();
	/**
	 * Last HTML string submitted. It is the base for the next submission and is copied into
	 * homework.stuAnswer when message 2 confirms a save.
	 */
	private String sentAnswer;

	private ProgressBar bar;
	private RelativeLayout rl_bottom;

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.actvity_sendanswer);
		// Restores the camera path so a REQUEST_IMAGE_CAPTURE result after recreation still finds
		// its file.
		if(savedInstanceState!=null){
			takePath=savedInstanceState.getString("takePath");
		}
		initView();
		// The handler must exist before HomeworkUtil is built, because the util is given it to
		// post its replies.
		handler=new MyHandler(this);
		util=new HomeworkUtil(this,handler);
		// Later code reads login.id and login.site[0], so login must be loaded before any request
		// or row binding.
		if(GloableParameters.login==null){
			GloableParameters.initLogin(this);
		}
		if(getIntent()!=null){
			itemId=getIntent().getStringExtra("itemId");
		}
		title.setText("作业详情");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The detail request runs in the background. The progress bar shown here is hidden again
		// by message 0, or by 4 or 14 on failure.
		refresh();
		bar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Keeps the network call off the main thread; the result returns as message 0.
	 */
	private void refresh() {
		new Thread(){
			public void run() {
				getHomeworkDetail();
			};
		}.start();
	}

	//获取作业详情
	private void getHomeworkDetail() {
		if(util==null){
			util=new HomeworkUtil(this,handler);
		}
		util.getHomeworkDetail(itemId,GloableParameters.login.id);
	}

	/**
	 * Builds the rows from the loaded homework. The question and note become a left text row, then
	 * stuAnswer is parsed as HTML. Jsoup walks all elements in document order, including html,
	 * head and body, which match neither branch. Each <p> becomes a right text row and each <img>
	 * becomes a right image row.
	 */
	private void  setHomework(){
		if(homework!=null){
			MyAnswer qt=new MyAnswer();
			qt.isLeft=true;
			qt.isText=true;
			String content;
			if(StringUtils.isNotBlank(homework.note)){
				content="作业题目:"+homework.title+"\n作业简介:"+homework.note;
			}else{
				content="作业题目:"+homework.title;
			}
			qt.content=content;
			qt.userName=homework.teaName;
			qt.userPic=homework.teaPhoto;
			myAnswers.add(qt);

			if(StringUtils.isNotBlank(homework.stuAnswer)){
				Document doc=Jsoup.parse(homework.stuAnswer);
				Elements links = doc.getAllElements();

				for (Element link : links) {
					if(link.tagName().equals("p")){
						MyAnswer q=new MyAnswer();
						q.isLeft=false;
						q.isText=true;
						q.content=link.text();
						q.userName=homework.stuName;
						q.userPic=homework.stuPhoto;
						myAnswers.add(q);
					}else if(link.tagName().equals("img")){
						String resource=link.attr("src");
						MyAnswer q=new MyAnswer();
						q.isLeft=false;
						q.isText=false;
						String pic;
						// sendHomework writes images as unquoted <img src=PATH/>, so the parsed
						// src keeps the slash. For example, "/upload/a.jpg/" becomes
						// "/upload/a.jpg", and then JGURL + "/learning/upload/a.jpg".
						if(resource.endsWith("/")){
							pic=resource.substring(0, resource.lastIndexOf("/"));
						}else{
							pic=resource;
						}
						// Absolute links are used as they are. Relative ones are the part after
						// "learning" that message 8 extracted, so the prefix is put back.
						if(pic.startsWith("http")){
							q.answerPic=pic;
						}else{
							q.answerPic=GloableParameters.login.site[0].JGURL+"/learning"+pic;
						}
						q.userName=homework.stuName;
						q.userPic=homework.stuPhoto;
						myAnswers.add(q);
					}
				}
			}
		}
	}


	/**
	 * The first call creates the adapter and attaches it; later calls only redraw from myAnswers.
	 */
	private void setAdapter() {
		if(adapter==null){
			adapter = new MyAnswerAdapter(this);
			lv_answer.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	
	/**
	 * Must run before anything touches bar, title or etAnswer, because those fields are only
	 * assigned here.
	 */
	private void initView() {

		ImageButton back=(ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		lv_answer= (ListView) findViewById(R.id.lv_answer);

		ImageView iv_pho= (ImageView) findViewById(R.id.iv_pho);
		iv_pho.setOnClickListener(this);
		etAnswer= (EditText) findViewById(R.id.et_comment);
		Button bt_sub= (Button) findViewById(R.id.bt_sub);
		bt_sub.setOnClickListener(this);
		rl_bottom= (RelativeLayout) findViewById(R.id.rl_bottom);
		// 进度
		bar = (ProgressBar) findViewById(R.id.bar);
		title = (TextView) this.findViewById(R.id.title);
	}

	/**
	 * 点击大图跳转
	 */
	private void jumpToBigImg(boolean isLocal,String[] pics,String[] pos) {
		Intent i=new Intent(SendHomeWorkActivity.this,ImagePagerActivity.class);
		i.putExtra("isLocal",isLocal);
		i.putExtra("images", pics);
		i.putExtra("scaleImages",pos);
		i.putExtra("image_index",0);
		startActivity(i);
	}
	

	/**
	 * Option 1 takes a photo into a new file and option 2 picks one from the gallery. Both report
	 * back through onActivityResult.
	 */
	private void showUpDialog() {
		dialog=new PhotoDialog(this,R.style.dialog);
		dialog.setOnBtClickListener(new PhotoDialog.OnBtClickListner() {

			@Override
			public void onClick1() {
				dialog.dismiss();
				// 拍照返回的文件路径
				takePath = FileUtils.getTakePhotoPath();
				File f=new File(takePath);
				if(!f.getParentFile().exists()){
					f.getParentFile().mkdir();
				}
				Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent1.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(takePath)));
				startActivityForResult(intent1, REQUEST_IMAGE_CAPTURE);
			}

			@Override
			public void onClick2() {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_IAMGE_SELECT);
			}
		});
		dialog.show();
	}

	/**
	 * 获取图片的真实路径
	 */
	private String getFilePath(Uri uri) {
		String mPath = null;
		try {
			if (uri.getScheme().equals("file")) {
				mPath = uri.getPath();
			} else {
				mPath = getFilePathByUri(uri);
			}
		} catch (FileNotFoundException e) {
		}
		return mPath;
	}
	
	/**
	 * Reads the DATA column of the first row. The finally block closes the cursor on both return
	 * and exception.
	 */
	private String getFilePathByUri(Uri mUri) throws FileNotFoundException {
		Cursor cursor = getContentResolver().query(mUri, null, null, null,
				null);
		try {
		cursor.moveToFirst();
		// Reads the data column of the first row by name.
		String imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)); 
		return imgPath;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Decodes a downscaled bitmap, then rotates it by the image's stored orientation so the saved
	 * and displayed image is upright.
	 */
	private Bitmap getBitmap(String imgPath) throws IOException{
        Bitmap bitmap=compressImage(imgPath);
		int degree = PictureUtils.getImageOrientation(imgPath);
		bitmap = PictureUtils.rotateBitmap(bitmap, degree);
		return bitmap;
	}

	private Bitmap compressImage(String picPath) throws IOException {
		Bitmap bitmap=PictureUtils.compressImage(picPath, 800);
		return bitmap;
	}
	

	/**
	 * Gallery result: any failure while resolving or saving shows the "not found" toast. Camera
	 * result: uses takePath, set before launch or restored in onCreate.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_IAMGE_SELECT) {
			if (resultCode == RESULT_OK) {
				try {
					Uri uri = intent.getData();
					String file=getFilePath(uri);
					sendImg(file);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(SendHomeWorkActivity.this, "未找到该图片", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				if (StringUtils.isNotBlank(takePath)) {
						sendImg(takePath);
				}
			}
		}
	}

	/**
	 * Adds the picture as a right-side local row with status 1 (uploading) before uploading it.
	 * The row shows the re-encoded copy from saveImg, and answerPicBig keeps the source path. The
	 * upload reply comes back as message 8 on success or 14 on failure.
	 */
	private void sendImg(String takePath) {
		final MyAnswer qt=new MyAnswer();
		qt.isLeft=false;
		qt.userId=	GloableParameters.login.id;
		qt.userName=homework.stuName;
		qt.userPic=homework.stuPhoto;
		qt.isLocal=true;
		// Returns "" if decoding or saving fails; nothing is added or uploaded then.
		String file=saveImg(takePath);
		if(StringUtils.isBlank(file)){
			Toast.makeText(this, "未找到该图片", Toast.LENGTH_SHORT).show();
			return;
		}
		qt.isText=false;
		qt.answerPic=file;
		qt.answerPicBig=takePath;
		qt.uploadStatus=1;

		myAnswers.add(qt);
		setAdapter();
		// Set on the UI thread to the index of the row just added. Only one
		// pending image is tracked, so a second image sent before the reply replaces
		// it. Case 14 reads this index.
		imgPositon=myAnswers.size()-1;

		// The upload runs off the main thread. Only the re-encoded file is sent, with type "pic"
		// and the allowed extensions listed.
		new Thread(){
			public void run() {
					ArrayList<String> paths=new ArrayList<String>();
					paths.add(qt.answerPic);
					//先上传文件
					if(util!=null){
						util.saveUploadFile(paths, "pic", "jpg,jpeg", "1");
					}
			};
		}.start();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("takePath", takePath);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Asks whether to discard the edit; the positive button finishes the activity and the negative
	 * one only closes the dialog.
	 */
	private void showExitDialog() {
		final PromptDialog dialog = new PromptDialog(this, R.style.dialog);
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

	private String saveImg(Bitmap bit) throws Exception{
		return FileUtils.saveImage(bit);
	}

	/**
	 * The back button calls the superclass directly. The submit button sends only non-blank text,
	 * with an empty image path that selects the text branch of sendHomework.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			super.onBackPressed();
			break;
		
		case R.id.iv_pho:
			showUpDialog();
			break;
		case R.id.bt_sub:
			String answer= etAnswer.getText().toString();
			if(StringUtils.isNotBlank(answer)){
				sendHomework(answer,"");
			}else{
				Toast.makeText(this,"回复的内容不能为空哦",Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles two kinds of fragment. Text (blank imgPath) adds its own row with status 1 here. An
	 * image path comes from message 8 for an image row that sendImg already added, so no row is
	 * created for it. Either way, the fragment is appended to the HTML base and the whole string
	 * is posted.
	 */
	private void sendHomework(String content,String imgPath){
		if(util==null){
			util=new HomeworkUtil(this,handler);
		}
		etAnswer.setText("");
		if(StringUtils.isBlank(imgPath)){
			MyAnswer q=new MyAnswer();
			q.isLeft=false;
			q.isText=true;
			q.content=content;
			q.userName=homework.stuName;
			q.userPic=homework.stuPhoto;
			q.uploadStatus=1;
			myAnswers.add(q);
			setAdapter();
		}
		// The last sent answer already holds any fragment still waiting for its reply.
		String base=sentAnswer!=null?sentAnswer:homework.stuAnswer;
		final String c;
		if(StringUtils.isNotBlank(imgPath)){
			c=base+"<img src="+imgPath+"/>";
		}else{
			c=base+"<p>"+content+"</p>";
		}
		sentAnswer=c;
		new Thread(){
			public void run() {
			try {
				// Saved with status "draft". The last parameter is the index of the last row when
				// the thread runs; for a text send that is the row added above, and it returns as
				// msg.arg1 in message 2 or 4.
				util.sendHomework(homework.id,GloableParameters.login.id,homework.stuHwId,c,"draft",myAnswers.size()-1);
			}catch (Exception e) {
				e.printStackTrace();
			}
			};
		}.start();
	}

	/**
	 * Decodes, rotates and re-saves the picture through FileUtils. Any exception is printed and ""
	 * is returned, which sendImg treats as "not found".
	 */
	private String saveImg(String imgPath){
		String path="";
		try {
			Bitmap bit=getBitmap(imgPath);
			path=saveImg(bit);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Holds the activity weakly so queued replies do not keep a closed activity alive; messages
	 * that arrive after it is collected are dropped. Any exception while handling a message, such
	 * as bad JSON or a bad index, is logged and the rest of that case is skipped.
	 */
	private static class MyHandler extends Handler{
		
		private WeakReference<SendHomeWorkActivity> mActivity;
        
		MyHandler(SendHomeWorkActivity activity){
			mActivity =new  WeakReference<SendHomeWorkActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final SendHomeWorkActivity theActivity = mActivity.get();
			if (theActivity != null) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {

					// msg.obj is the detail JSON string. It is parsed into homework first, because
					// setHomework reads those fields to build the rows.
					case 0://作业详情
						theActivity.bar.setVisibility(View.GONE);
						String str=(String)msg.obj;
						JSONObject obj=new JSONObject(str);
						if(theActivity.util!=null){
							theActivity.util.parseHomeworkDetail(obj,theActivity.homework);
						}
						theActivity.setHomework();
						theActivity.setAdapter();
						break;
					// Stores the hand-in id if the reply carries one, then shows success and
					// closes the screen.
					case 1://保存答案
						theActivity.isUploading=false;
						theActivity.bar.setVisibility(View.GONE);
						String s=(String)msg.obj;
						JSONObject ob=new JSONObject(s);
						if(!ob.isNull("homeworkHandInId")){
							theActivity.homework.stuHwId=ob.getString("homeworkHandInId");
						}
						Toast.makeText(theActivity, "提交成功", Toast.LENGTH_SHORT).show();
						theActivity.finish();
						break;
					// The fragment at arg1 is saved. Its row goes to status 0, and the submitted
					// HTML becomes the confirmed answer.
					case 2:
						// 已保存的内容作为下次提交的开头
						theActivity.homework.stuAnswer=theActivity.sentAnswer;
						int position1 = msg.arg1;
						theActivity.adapter.setUploading(position1, 0);//更改状态
						break;
					case 4://上传失败
						theActivity.isUploading=false;
						int p = msg.arg1;
						theActivity.adapter.setUploading(p, 2);//失败状态
						theActivity.bar.setVisibility(View.GONE);
						Toast.makeText(theActivity, "对不起,本次提交未成功",Toast.LENGTH_SHORT).show();
						break;
					case 8://图片上传结果
						String ss = (String)msg.obj;
						if(StringUtils.isNotBlank(ss)){
							JSONObject obj1 = new JSONObject(ss);
							JSONObject page = obj1.getJSONObject("page");
							JSONArray array = page.getJSONArray("items");
							JSONObject item = array.getJSONObject(0);
							String suc = item.getString("success");
							if("1".equals(suc)){
								String link = item.getString("link");
								//取"learning"之后的相对路径
								theActivity.sendHomework("",link.split("learning")[1]);
							}
						}
						break;
					// Marks the pending image row as failed and records takePath on it as
					// failPath.
					case 14://上传作品失败
						theActivity.isUploading=false;
						theActivity.adapter.setUploading(theActivity.imgPositon, 2);//失败状态
						theActivity.bar.setVisibility(View.GONE);
						Toast.makeText(theActivity, "对不起,本次提交未成功",Toast.LENGTH_SHORT).show();
						MyAnswer q=	theActivity.myAnswers.get(theActivity.imgPositon);
						q.failPath=theActivity.takePath;
						break;

				}
			} catch (Exception e) {
				Log.e("tag", e.toString());
			}
		}
		}
	}


	/**
	 * An inner class, so it reads myAnswers directly; the list and the row count always match.
	 */
	private class MyAnswerAdapter extends BaseAdapter{
		//状态:0正常 1上传中 2失败
		public void setUploading(int position, int i) {
			MyAnswer myAnswer=myAnswers.get(position);
			myAnswer.uploadStatus=i;
			MyAnswerAdapter.this.notifyDataSetChanged();
		}

		private Context context;

		public MyAnswerAdapter(Context context) {
			this.context=context;
		}
		@Override
		public int getCount() {
			return myAnswers.size();
		}

		@Override
		public Object getItem(int position) {
			return myAnswers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each bind sets the visibility of both the left and right layouts and of the content
		 * views, because a recycled view may have held the other kind of row.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final MyAnswer myAnswer=myAnswers.get(position);
			boolean isLeft=myAnswer.isLeft;
			ViewHolder holder;
			if(convertView==null){
				holder=new ViewHolder();
				convertView=View.inflate(context, R.layout.chatting_item_msg_all, null);
				holder.tv_chatcontent=(TextView) convertView.findViewById(R.id.tv_chatcontent);
				holder.tv_chatcontent2=(TextView)  convertView.findViewById(R.id.tv_chatcontent2);
				holder.ivHead=(SmartImageView) convertView.findViewById(R.id.iv_userhead);
				holder.ivHead2=(SmartImageView) convertView.findViewById(R.id.iv_userhead2);
				holder.rl_left=	(RelativeLayout) convertView.findViewById(R.id.rl_left);
				holder.rl_right=(RelativeLayout) convertView.findViewById(R.id.rl_right);
				holder.smallbar=(ProgressBar) convertView.findViewById(R.id.smallbar);
				holder.iv_content=(SmartImageView) convertView.findViewById(R.id.iv_content);
				holder.iv_content2=(SmartImageView) convertView.findViewById(R.id.iv_content2);
				holder.tv_sendtime=(TextView)  convertView.findViewById(R.id.tv_sendtime);
				holder.tv_sendtime2=(TextView)  convertView.findViewById(R.id.tv_sendtime2);
				holder.iv_fail= (ImageView) convertView.findViewById(R.id.iv_fail);
				convertView.setTag(holder);
			}else{
					holder=(ViewHolder) convertView.getTag();
			}

			// A left row shows a date header when the row before it has no time or its time falls
			// on another day.
			if(isLeft){
				holder.rl_left.setVisibility(View.VISIBLE);
				holder.rl_right.setVisibility(View.GONE);
				holder.ivHead.setImageUrl(GloableParameters.login.site[0].JGURL+"/learning"+myAnswer.userPic);
				String time=myAnswer.time;
				String LastTime = "";
				if((position-1)>=0){
					LastTime=myAnswers.get(position-1).time;
				}
				Date lastTime = null;
				if(StringUtils.isNotBlank(LastTime)){
					lastTime=DateUtil.parse(LastTime,DateUtil.FORMAT_FULL);
				}
				Date thisTime=DateUtil.parse(time,DateUtil.FORMAT_FULL);
				if(lastTime!=null){
					if(DateUtils.isSameDay(thisTime, lastTime)){
						holder.tv_sendtime.setVisibility(View.GONE);
					}else{
						String title=DateUtil.format(thisTime,DateUtil.FORMAT_NOS);
						holder.tv_sendtime.setVisibility(View.VISIBLE);
						holder.tv_sendtime.setText(title);
					}
				}else {
					String title=DateUtil.format(thisTime,DateUtil.FORMAT_NOS);
					holder.tv_sendtime.setVisibility(View.VISIBLE);
					holder.tv_sendtime.setText(title);
				}
				if(myAnswer.isText){
					holder.iv_content.setVisibility(View.GONE);
					holder.tv_chatcontent.setVisibility(View.VISIBLE);
					String content;
					try {
						// Content is URL-decoded before display, so "a%20b" shows as "a b" and
						// "1+1" shows as "1 1". Text that is not valid encoding is shown
						// unchanged.
						content = URLDecoder.decode(myAnswer.content,"UTF-8");
						holder.tv_chatcontent.setText(content);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						// 内容不是合法的URL编码时按原文显示
						holder.tv_chatcontent.setText(myAnswer.content);
					}

				}else{
					holder.tv_chatcontent.setVisibility(View.GONE);
					holder.iv_content.setVisibility(View.VISIBLE);
					holder.iv_content.setImageUrl(myAnswer.answerPic);//本地的字符串刚好能用
					holder.iv_content.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View vw) {
							String[] big=new String[]{myAnswer.answerPic};
							String[] small=new String[]{myAnswer.answerPic};
							jumpToBigImg(myAnswer.isLocal,big,small);
						}
					});
				}
			}else{
				// A local row's userPic is used as it is; a server row's userPic gets the site URL
				// plus "/workspace" in front.
				holder.rl_left.setVisibility(View.GONE);
				holder.rl_right.setVisibility(View.VISIBLE);
				if(myAnswer.isLocal){
					holder.ivHead2.setImageUrl(myAnswer.userPic);
				}else{
					holder.ivHead2.setImageUrl(GloableParameters.login.site[0].JGURL+"/workspace"+myAnswer.userPic);
				}
				String time=myAnswer.time;
				// A right-side row at index 0 has no row before it and is treated as following a
				// right row. setHomework puts the question row at index 0.
				boolean lastIsLeft=position>0 && myAnswers.get(position-1).isLeft;
				Date thisTime=DateUtil.parse(time, DateUtil.FORMAT_FULL);

				// A right row that follows a left row always shows its time. Otherwise the time is
				// hidden when DateUtil.isInTenMinute reports the two times as close, and shown
				// when the previous row has no time.
				if(lastIsLeft){
					String title=DateUtil.format(thisTime,DateUtil.FORMAT_NOS);
					holder.tv_sendtime2.setVisibility(View.VISIBLE);
					holder.tv_sendtime2.setText(title);
				}else{
					String  LastTime="";
					if((position-1)>=0){
						LastTime=myAnswers.get(position-1).time;
					}
					Date lastTime=null;
					if(StringUtils.isNotBlank(LastTime)){
						lastTime=DateUtil.parse(LastTime, DateUtil.FORMAT_FULL);
					}
					if(lastTime!=null){
						boolean isInTenTime=DateUtil.isInTenMinute(thisTime, lastTime);
						if(isInTenTime){
							holder.tv_sendtime2.setVisibility(View.GONE);
						}else{
							String title=DateUtil.format(thisTime,DateUtil.FORMAT_NOS);
							holder.tv_sendtime2.setVisibility(View.VISIBLE);
							holder.tv_sendtime2.setText(title);
						}
					}else{
						String title=DateUtil.format(thisTime, DateUtil.FORMAT_NOS);
						holder.tv_sendtime2.setVisibility(View.VISIBLE);
						holder.tv_sendtime2.setText(title);
					}

				}
				if(myAnswer.isText){
					holder.iv_content2.setVisibility(View.GONE);
					holder.tv_chatcontent2.setVisibility(View.VISIBLE);
					String content;
					try {
						content = URLDecoder.decode(myAnswer.content,"UTF-8");
						holder.tv_chatcontent2.setText(content);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						// 内容不是合法的URL编码时按原文显示
						holder.tv_chatcontent2.setText(myAnswer.content);
					}
				}else{
					holder.tv_chatcontent2.setVisibility(View.GONE);
					holder.iv_content2.setVisibility(View.VISIBLE);
					// A local image is decoded from its file on each bind through getBitmap; a
					// server image is loaded from its URL through WebImageSmall.
					if(myAnswer.isLocal){
						try {
							holder.iv_content2.setImageBitmap(getBitmap(myAnswer.answerPic));
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					else{
						WebImageSmall image = new WebImageSmall(myAnswer.answerPic);
						holder.iv_content2.setImage(image);
					}

					holder.iv_content2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View vw) {
							String[] big=new String[]{myAnswer.answerPic};
							String[] small=new String[]{myAnswer.answerPic};
							jumpToBigImg(myAnswer.isLocal,big,small);
						}
					});
				}

				// Matches the status codes set by setUploading and the send methods. Other values
				// leave the spinner and failure icon as the recycled view had them.
				switch (myAnswer.uploadStatus){
					case 0://正常状态,不要显示progressbar
						holder.smallbar.setVisibility(View.GONE);
						holder.iv_fail.setVisibility(View.GONE);
						break;
					case 1://正在上传状态
						holder.smallbar.setVisibility(View.VISIBLE);
						holder.iv_fail.setVisibility(View.GONE);
						break;
					case 2://上传失败状态
						holder.smallbar.setVisibility(View.GONE);
						holder.iv_fail.setVisibility(View.VISIBLE);
						break;
					default:
						break;
				}
				// A listener is attached on every bind, whatever the status; the icon is only
				// visible in status 2.
				holder.iv_fail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyLog.i(TAG, "失败的地方被点击了，位置为:");
						final PromptDialog dialog = new PromptDialog(context, R.style.dialog);
						dialog.setTitle("提示");
						dialog.setMessage("确定要重发该消息");
						dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {
							@Override
							public void onClick() {
							}
						});
						dialog.setNegativeButton("取消", null);
						dialog.show();
					}
				});
			}
			return convertView;
		}


		/**
		 * Caches the looked-up views of one inflated row and is stored as the view's tag, so
		 * recycled views skip findViewById.
		 */
		private class ViewHolder {
			private TextView tv_chatcontent;
			private SmartImageView ivHead;
			private RelativeLayout rl_right;
			private RelativeLayout rl_left;
			private TextView  tv_chatcontent2;
			private SmartImageView ivHead2;
			private ProgressBar smallbar;
			private SmartImageView iv_content,iv_content2;
			private ImageView iv_fail;
			private TextView tv_sendtime,tv_sendtime2;
		}
	}
}

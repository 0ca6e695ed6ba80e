/*
 * Loads one homework's detail on a background thread through HomeworkUtil, which answers with code
 * 0 on MyHandler. The handler parses the JSON into homework and then calls updataUI with its note
 * HTML. updataUI cleans that HTML, styles the body, and adds a script that stretches images to
 * full width. It loads the page into the web view against the first site's base URL, then fills in
 * the teacher comment, status and dates. id, desc, bar, webview, tv_title and tv_desc are
 * inherited, since this class does not declare them.
 */
package com.jalnorio.jpushdemo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnorio.jpushdemo.domain.HomeWork;
import com.jalnorio.jpushdemo.util.HomeworkUtil;
import com.jalnorio.jpushdemo.util.MyLog;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkDetailActivity extends BaseWebDownActivity{
	private HomeWork homework;
	private HomeworkUtil util;
	private Handler handler;
	private static final String TAG="WorkDetailActivity";
	private TextView tv_teasay;
	private TextView tv_status;
	private TextView tv_start;
	private TextView tv_end;
	private RelativeLayout rl_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homework=new HomeWork();
		handler=new MyHandler(this);
		tv_title.setText("作业详情");
		tv_desc.setText(desc);
		tv_teasay=(TextView)this.findViewById(R.id.tv_teasay);
		tv_status=(TextView)this.findViewById(R.id.tv_status);
		tv_start=(TextView)this.findViewById(R.id.tv_start);
		tv_end=(TextView)this.findViewById(R.id.tv_end);
		rl_title=(RelativeLayout)this.findViewById(R.id.rl_desc);
		// 点作业状态栏进入提交作业
		rl_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes this screen's intent extras on to SendHomeWorkActivity.
				startActivity(new Intent(WorkDetailActivity.this, SendHomeWorkActivity.class).putExtras(getIntent()));
			}
		});
		request();
	}
	/**
	 * Creates util lazily on the worker thread and reads GloableParameters.login.id, so login must
	 * be set.
	 */
	private void request(){
		new Thread(){
			public void run() {
				if(util==null)
					util=new HomeworkUtil(WorkDetailActivity.this,handler);
				util.getHomeworkDetail(id, GloableParameters.login.id);
			};
		}.start();
	}
	public void updataUI(String htm){
		HtmlCleaner hc=new HtmlCleaner();   
        TagNode clean = null;
		try {
	        clean = hc.clean(new ByteArrayInputStream(htm.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}  
		String document=hc.getInnerHtml(clean);
		String tmp="<body style=\"background-color:#f8f8f8;font-size:18px;word-break:break-all;line-height:150%\">";
		// The replacements match the literal "<body>" and "</body>" text of the cleaned markup; a
		// body tag with attributes would not be restyled.
		String html = document.replace("<body>", tmp);
		// The appended script removes height and style from every img and sets width:100%.
		html=html.replace("</body>", "</body><script type=\"text/javascript\">var imgs=document.getElementsByTagName(\"img\");var cssText=\"width:100%\";for(i=0;i<imgs.length; i++){imgs[i].removeAttribute(\"height\");imgs[i].removeAttribute(\"style\");imgs[i].setAttribute(\"style\",cssText);}</script>");
		MyLog.d("_request_xl", GloableParameters.login.site[0].JGURL+"  <--"+html);
		bar.setVisibility(View.GONE);
		webview.setVisibility(View.VISIBLE);
		rl_title.setVisibility(View.VISIBLE);
		// Relative links and images in the note resolve against the first site's JGURL.
		webview.loadDataWithBaseURL(GloableParameters.login.site[0].JGURL, html, "text/html", "utf-8", null);
		if(StringUtils.isNotBlank(homework.teaComment)){
			tv_teasay.setText("教师评语: "+homework.teaComment);
		}else{
			tv_teasay.setText("暂无");
			tv_teasay.setTextColor(Color.parseColor("#dd434b"));
		}
		try {
			String statStr="";
			// Maps the numeric status to a label; for example "2" picks the graded label. Numbers
			// outside -1..3 leave the label empty, and a null or non-numeric status throws
			// NumberFormatException, which hides the status view.
			int status=Integer.valueOf(homework.status);
			switch (status) {
			case -1:
				statStr="未参与";
				break;
			case 0:
				statStr="保存";
				break;
			case 1:
				statStr="已提交";
				break;
			case 2:
				statStr="已批改";
				break;
			case 3:
				statStr="已退回";
				break;
			default:
				break;
			}
			tv_status.setText("作业状态: "+statStr);
		} catch (NumberFormatException e) {
			tv_status.setVisibility(View.GONE);
			e.printStackTrace();
		}
		tv_start.setText("开始时间: "+homework.startDate);
		tv_end.setText("结束时间: "+homework.enddate);
		 Log.d(TAG, homework.startDate+"----"+homework.enddate);
	}
	/**
	 * Static with a weak reference, so it ignores messages once the activity is gone. Only code 0
	 * is handled, and updataUI runs even when JSON parsing fails, using whatever note homework
	 * already holds.
	 */
	private static class MyHandler extends Handler{
		private WeakReference<WorkDetailActivity> mActivity;
		MyHandler(WorkDetailActivity activity){
			mActivity=new WeakReference<WorkDetailActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			WorkDetailActivity activity=mActivity.get();
			if(activity==null)return;
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				JSONObject obj;
				try {
					obj = new JSONObject(msg.obj.toString());
					if(activity.util!=null)
						activity.util.parseHomeworkDetail(obj,activity.homework);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				activity.updataUI(activity.homework.note);
				break;
			default:
				break;
			}
		}
	}
}

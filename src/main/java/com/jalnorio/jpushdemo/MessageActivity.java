/*
 * Shows one message's title, date and HTML body in a WebView. The message is either fetched from
 * the server by push id on a background thread, or taken directly from the launching intent's
 * extras. The fetch thread posts what=0 to the handler, which renders the detail, starts a
 * mark-read request, saves or updates the message in the per-user MessageDao, and notifies the
 * notice and message list fragments through their static handlers. Mark-read replies return as
 * what=6 or 7 and are retried at most once per id. Tapped links are either downloaded into a
 * folder and opened, or passed to an external viewer.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.MessageInfo;
import com.jalnorio.fragment.MessageListFragment;
import com.jalnorio.fragment.NoticeListFragment;
import com.jalnorio.jpushdemo.db.CookieDao;
import com.jalnorio.jpushdemo.db.MessageDao;
import com.jalnorio.jpushdemo.domain.MessageDetail;
import com.jalnorio.jpushdemo.domain.MyCookie;
import com.jalnorio.jpushdemo.engine.BaseEngine;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.MyDownload;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.xlzx.utils.IntentUtil;

public class MessageActivity extends Activity {

	private static final String TAG = "MessageActivity";
	private TextView tv_title, tv_date, tv_content,tv_none;
	private ProgressBar bar;
	private LinearLayout ll_empty;
	private MessageDetail messageDetail;
	/**
	 * msgPush is sent to the server as "msgId". loginType from the intent is replaced by the
	 * logged-in session's type whenever one exists.
	 */
	private String msgPush, loginType, msgType;
	private ProgressDialog pd;
	private SharedPreferences sp;
	/**
	 * path is the download folder from the "down" preferences and is empty until one is chosen.
	 * curDownUrl holds the last tapped link so the default-path choice can still download it after
	 * the dialog.
	 */
	private String path, curDownUrl;
	private WebView wb_article;
	/**
	 * Set from the intent extra or by a login result. It decides whether back() goes to the main
	 * screen or finishes.
	 */
	private boolean fromLogin = false;
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MessageActivity"); 
		MobclickAgent.onResume(this);
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MessageActivity");
		MobclickAgent.onPause(this);
	};

	private MessageDao dao;
	/**
	 * Created on the main thread, so every branch below runs on the UI thread. Codes: 0 means the
	 * detail fetch ended (the detail may be null), 4 a fetch error, 6 a mark-read reply, 7 a
	 * mark-read exception, and 11 a download failure.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
			switch (msg.what) {
			case 0:
				bar.setVisibility(View.GONE);
				if (messageDetail != null) {
					ll_empty.setVisibility(View.GONE);
					tv_title.setText(messageDetail.getMsgTitle());
					if (StringUtils.isNotBlank(messageDetail.getMsgContent())) {
						// The stored session cookies are copied into the WebView's CookieManager
						// before loading, so resources under the first site's base URL are
						// requested with the user's session.
						synCookies(MessageActivity.this, GloableParameters.login.site[0].JGURL);
						wb_article.loadDataWithBaseURL(GloableParameters.login.site[0].JGURL,formatHtml(messageDetail
								.getMsgContent()), "text/html", "utf-8", null);						
					}else {
						ll_empty.setVisibility(View.VISIBLE);
						tv_none.setText("暂无内容");
						tv_content.setText("");
					}
					tv_date.setText(messageDetail.getMsgDate());
					final String msgId = messageDetail.getMsgId();
					// Mark-read is started even when no dao exists, so the server learns of the
					// read independently of local storage.
					markReadThread(msgId, MessageActivity.this);

					if (dao != null) {
						// This return leaves handleMessage entirely, so a detail without an id
						// also skips the fragment notifications below.
						if (StringUtils.isBlank(messageDetail.getMsgId())) {
							return;
						}
						boolean isExist = dao.isMessageExist(messageDetail
								.getMsgId());
						// An existing row is updated as read. A new row is inserted already marked
						// read, with the type taken from the launching intent.
						if (isExist) {
							dao.updateMessageInfo(messageDetail, true);
						} else {
							MessageInfo info = new MessageInfo();
							info.id = messageDetail.getMsgId();
							String date = messageDetail.getMsgDate();
							// A missing date is replaced by the current time in FORMAT_LONG so
							// that formatDate can parse it.
							if(StringUtils.isBlank(date)){
								date = DateUtil.format(new Date(), DateUtil.FORMAT_LONG);
							}
							
							String lDate = formatDate(date);
							
							info.date = lDate;
							info.author = messageDetail.getMsgAuthor();
							info.content = messageDetail.getMsgContent();
							info.isRead = true;
							info.title = messageDetail.getMsgTitle();
							info.typeId = msgType;
							dao.insert(info);
						}
					}

					// The notice list receives the whole detail as what=5. The message list below
					// receives only the id as what=7.
					if (NoticeListFragment.handler != null) {
						android.os.Message msg2 = android.os.Message.obtain();
						msg2.what = 5;
						msg2.obj = messageDetail;
						NoticeListFragment.handler.sendMessage(msg2);
					}
					
					android.os.Message mesg = android.os.Message.obtain();
					mesg.what = 7;
					mesg.obj = messageDetail.getMsgId();
					// The news broadcast is sent only when the message list handler exists.
					if (MessageListFragment.handler != null) {
						MessageListFragment.handler.sendMessage(mesg);
						Intent reIntent = new Intent(
								"com.jalnorio.whatyschool.news");
						sendBroadcast(reIntent);
					}
				} else {
					// A null detail comes from a blank response or from a caught error. An error
					// has already queued what=4, which is handled before this what=0.
					ll_empty.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), "当前网络不给力哦",
							Toast.LENGTH_SHORT).show();

					if (NoticeListFragment.handler != null) {
						android.os.Message msg3 = android.os.Message
								.obtain();
						msg3.what = 8;
						// what=8 passes the unresolved push id to the notice list.
						msg3.obj = msgPush;
						NoticeListFragment.handler.sendMessage(msg3);
					}
				}
				break;
			case 7:
				retryMarkRead(msg.obj.toString());
				break;
			case 6:
				// obj is {serverResult, msgId} built by markRead. A blank result or one containing
				// "false" triggers a single retry. Any other result is treated as success.
				String[] split = (String[]) msg.obj;
				if (split.length > 1) {
					MyLog.i(TAG, "MarkRead:" + split[0] + "&" + split[1]);
					if (StringUtils.isBlank(split[0])) {
						retryMarkRead(split[1]);
					} else {
						if (split[0].contains("false")) {
							retryMarkRead(split[1]);
						}
					}
				}
				break;
			case 4:
				 ll_empty.setVisibility(View.VISIBLE);
				 bar.setVisibility(View.GONE);
				 String obj = (String) msg.obj;
				 // A duration of 0 is LENGTH_SHORT.
				 Toast.makeText(MessageActivity.this,"连接出错了,请您重试！",0).show() ;
				break;
			case 11:
				Toast.makeText(MessageActivity.this, "下载失败", 0).show();
				break;
			
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		sp = getSharedPreferences("down", Context.MODE_PRIVATE);
		path = sp.getString("path", "");
		tv_title = ((TextView) findViewById(R.id.title));
		tv_date = ((TextView) findViewById(R.id.date));
		tv_content = ((TextView) findViewById(R.id.content));
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		bar = (ProgressBar) findViewById(R.id.bar);
		tv_none = (TextView) findViewById(R.id.text);

		wb_article = (WebView) findViewById(R.id.wb_article);
		wb_article.getSettings().setSaveFormData(true);
		wb_article.getSettings().setLoadsImagesAutomatically(true);
		wb_article.getSettings().setSupportMultipleWindows(true);
		wb_article.getSettings().setAllowFileAccess(true);
		wb_article.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wb_article.getSettings().setUseWideViewPort(false);
		wb_article.getSettings().setLoadWithOverviewMode(true);
		wb_article.getSettings().setJavaScriptEnabled(true);
		wb_article.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
		wb_article.setWebViewClient(new MyWebViewClient());
	
		// The extras choose one of three paths. With push id, login type and message type, the
		// detail is fetched. With a push id but no login type, the splash screen is shown for
		// login. With no push id, the content comes from the extras. A push id and login type with
		// a blank message type match no branch, so nothing loads.
		Bundle extras = getIntent().getExtras();
		msgPush = extras.getString("msgPush");
		loginType = extras.getString("loginType");
		msgType = extras.getString("msgType");
		fromLogin = extras.getBoolean("fromLogin");
		if (fromLogin) {
			GloableParameters.setNotiNull();
		}
		// The dao exists only when a username is known. Without it the handler shows the message
		// but stores nothing locally.
		if (GloableParameters.login != null) {
			if (StringUtils.isNotBlank(GloableParameters.usrName)) {
				dao = new MessageDao(this, GloableParameters.usrName);
			}

			if (StringUtils.isNotBlank(GloableParameters.login.type)) {
				loginType = GloableParameters.login.type;
			}
		}
		if (StringUtils.isNotBlank(msgPush) && StringUtils.isNotBlank(loginType)
				&& StringUtils.isNotBlank(msgType)) {
			bar.setVisibility(View.VISIBLE);
			Thread temT = new Thread() {
				// The Message is obtained when the thread object is built and sent once from
				// run().
				Message msg = Message.obtain();

				public void run() {
					messageDetail = getMessageDetail(msgPush, loginType,
							msgType, GlobalUrl.NOTIFY_CLICK_URL,
							MessageActivity.this);
					msg.what = 0;
					handler.sendMessage(msg);
				}
			};
			temT.start();
		} else if (StringUtils.isNotBlank(msgPush)
				&& StringUtils.isBlank(loginType)) {
			// The splash screen gets the push id and type so the message can be reopened after
			// login. onActivityResult handles result code 1 for that case.
			Intent intent = new Intent(this, SplashActivity.class);
			intent.putExtra("message", true);
			intent.putExtra("msgPush", msgPush);
			intent.putExtra("msgType", msgType);

			startActivityForResult(intent, 0);
			finish();
		} else if(StringUtils.isBlank(msgPush)){
			tv_title.setText(extras.getString("title"));
			tv_date.setText(extras.getString("date"));
			String html = extras.getString("content");
			// Without a session the base URL is null, so no cookies are synced and the HTML loads
			// with no base.
			String baseUrl = GloableParameters.login != null ? GloableParameters.login.site[0].JGURL : null;
			if (baseUrl != null) {
				synCookies(this, baseUrl);
			}
			wb_article.loadDataWithBaseURL(baseUrl,formatHtml(html), "text/html", "utf-8", null);
			Log.i(TAG, Html.fromHtml(html).toString());
			bar.setVisibility(View.GONE);
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

	}
	//获取cookie
		  private String getCookie() throws Exception {

			  // Builds "name=value;" for each stored cookie of the current user. For example,
			  // cookies a=1 and b=2 give "a=1;b=2;". Without a username it returns an empty
			  // string.
			  String cookie = "";
				if(StringUtils.isNotBlank(GloableParameters.usrName)){
					CookieDao dao = new CookieDao(this,GloableParameters.usrName);
					ArrayList<MyCookie> myCookies = dao.getCookies();
					StringBuffer sb = new StringBuffer(); 
					for (MyCookie c : myCookies) {
						sb.append(c.getName()+"=");
						sb.append(c.getValue()+";");				
					}
					cookie = sb.toString();
				}
				return cookie;
	   }
		
	    //cookie同步
	    private void synCookies(Context context, String url) {   
	        // createInstance must run before getInstance().sync() at the end of this method.
	        CookieSyncManager.createInstance(context);
	        CookieManager cookieManager = CookieManager.getInstance();   
	        cookieManager.setAcceptCookie(true);    
	        try {
				String c = getCookie();
				MyLog.i(TAG, "cookie="+c);
				// Each pair is set on its own because setCookie takes one cookie per call. Blank
				// parts, such as after a trailing ";", are skipped.
				for (String part : c.split(";")) {
					if (StringUtils.isNotBlank(part)) {
						cookieManager.setCookie(url, part);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.e(TAG, e.toString());
			}
	        String cookie=cookieManager.getCookie(url);
	        MyLog.i(TAG, "cookie2="+cookie);
	        CookieSyncManager.getInstance().sync();    
	    }
	// 判断是否有文件下载标识
	private boolean isDown(List<String> list) {
		// Returns true unless some entry contains "text/html". An empty list also gives true.
		Boolean b = true;
		for (String s : list) {
			if (s.contains("text/html")) {
				b = false;
				break;
			}
		}
		return b;
	}

	private void showChoosePathDialog() {
		PromptDialog dialog = new PromptDialog(this, R.style.dialog);
		dialog.setTitle("提示");
		dialog.setMessage("请选择存放文件的路径");
		// "Default path" uses the fixed external folder. "Change path" opens FileBrowser with
		// request code 2.
		dialog.setPositiveButton("默认路径", new PromptDialog.OnBtClickListner() {

			@Override
			public void onClick() {
				defaultDownPath();
			}
		});
		dialog.setNegativeButton("修改路径", new PromptDialog.OnBtClickListner() {

			@Override
			public void onClick() {
				Intent intent = new Intent();
				intent.putExtra("from", 0);
				intent.setClass(MessageActivity.this, FileBrowser.class);
				MessageActivity.this.startActivityForResult(intent, 2);
			}
		});
		dialog.show();
	}

	private void defaultDownPath() {
		File f = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/jalnorio/");
		if (!f.exists()) {
			f.mkdirs();
		}

		// The folder becomes <external storage>/jalnorio/jalnorioFile. It is saved under "path" in
		// the preferences before the pending link is downloaded.
		String p = f.getAbsolutePath() + "/jalnorioFile";
		File ff = new File(p);
		if (!ff.exists()) {
			ff.mkdirs();
		}

		SharedPreferences.Editor edit = sp.edit();
		edit.putString("path", ff.getAbsolutePath());
		edit.commit();
		downFile(curDownUrl, ff.getAbsolutePath());
	}

	private void downFile(final String Url, final String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		
		// The local name drops everything from "?valid" on, then keeps the last path segment. For
		// example, ".../files/a.pdf?valid=x" gives "a.pdf". Other URLs keep the whole last
		// segment, including any query.
		String tmp;
		if(Url.contains("?valid")){
			tmp = Url.substring(0,Url.lastIndexOf("?valid"));
			tmp = tmp.substring(tmp.lastIndexOf("/") + 1, tmp.length());
		}else {
			tmp = Url.substring(Url.lastIndexOf("/") + 1, Url.length());
		}
		
		String filePath = path+"/"+tmp;
		// downName keeps the query, for example "a.pdf?valid=x". It is the name the download is
		// written to, while filePath is only used to look for an existing file.
		final String downName = Url.substring(Url.lastIndexOf("/") + 1, Url.length());
		// Both candidate names are canonicalized and must resolve inside the folder. A segment
		// such as ".." fails the check and reports what=11 without downloading.
		if (!isInsideDir(dir, new File(filePath))
				|| !isInsideDir(dir, new File(path + "/" + downName))) {
			handler.sendEmptyMessage(11);
			return;
		}
		File f = new File(filePath);
		// An already-downloaded file is opened directly with no network request.
		if(f.exists() && f.isFile()){
			IntentUtil.startIntent(f , MessageActivity.this);
		}else {
			pd.show();
			new Thread() {
				public void run() {
				try {
					File f;
					// loginType is appended with "&" when the URL already has a query and with "?"
					// otherwise. For example, ".../a.pdf?valid=x" becomes
					// ".../a.pdf?valid=x&loginType=<type>".
					f = MyDownload.myDown2(MessageActivity.this, Url+(Url.contains("?") ? "&" : "?")+"loginType="+GloableParameters.login.type, pd, path+"/"
							+ downName);
					if (f != null) {
						IntentUtil.startIntent(f , MessageActivity.this);
						pd.dismiss();
					} else {
						pd.dismiss();
						handler.sendEmptyMessage(11);
					}
				} catch (Exception e) {
					e.printStackTrace();
					pd.dismiss();
					handler.sendEmptyMessage(11);
				}
				
				}
			}.start();
		}
		
	}

	private boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as "/x/dirOther" from passing as inside
			// "/x/dir". An IOException counts as outside.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private String formatHtml(String content) {
		HtmlCleaner hc = new HtmlCleaner();
		TagNode clean = null;
		try {
			// HtmlCleaner wraps fragments into a full html/head/body tree. The inner HTML of the
			// root is therefore head plus body markup.
			clean = hc.clean(new ByteArrayInputStream(content.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String doc = hc.getInnerHtml(clean);
		String tmp = "<body style=\"background-color:#f8f8f8;font-size:18px;word-break:break-all;line-height:150%\">";
		// Only a literal "<body>" tag is replaced. That replacement gives the page its light
		// background, 18px text, forced word breaking and 150% line height.
		String substring = doc.replace("<body>", tmp);
		return substring;
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			curDownUrl = url;
			/*下载文件共用方法*/
			final String Url = url;
			// temStr runs from the last "." to the end of the URL. For example, ".../a.pdf" gives
			// ".pdf" (4 chars, downloaded), and ".../news.html" contains ".htm" (opened
			// externally). ".../b.doc?valid=k" is longer than 6 but contains "?valid", so it is
			// downloaded.
			final String temStr = url.substring(url.lastIndexOf(".") , url.length());
			// 短扩展名或带 ?valid 的链接视为文件下载，其余交给浏览器打开
			if(!temStr.contains(".htm") && !temStr.contains(".cn") && !temStr.contains(".com")
					&& (temStr.length()<=6 || temStr.contains("?valid"))){
				// With no saved folder, the user chooses one first. curDownUrl keeps this link for
				// that choice.
				if (StringUtils.isNotBlank(path)) {
					downFile(Url, path);
				} else {
					showChoosePathDialog();
				}
			}else {
				Intent intent = new Intent();        
			    intent.setAction("android.intent.action.VIEW");    
			    Uri content_url = Uri.parse(url);   
			    intent.setData(content_url);  
			    startActivity(intent);
			}
			// Returning true means the WebView never navigates by itself. Every link is either
			// downloaded or sent to another app.
			return true;
		}
	}

	private void back() {
		// After a login started from this screen, the main screen is opened with the session's
		// type, id, password and token. Otherwise the login screen is opened only when neither
		// main activity is running.
		if(fromLogin && GloableParameters.login !=null){
			Intent inten = new Intent(this,MainFragmentActivity.class);
			inten.putExtra("type", GloableParameters.login.type);
			inten.putExtra("id", GloableParameters.login.id);
			inten.putExtra("pass", GloableParameters.pass);
			inten.putExtra("token", GloableParameters.login.token);
			startActivity(inten);
			finish();
		}else {
			if(!MainFragmentActivity.run && !LeftAndRightActivity.run){
				Intent inten = new Intent(this,LoginActivity.class);
				startActivity(inten);
			}
			finish();
		}
	
	}

	
    public void markReadThread(final String msgId,final Context context){
		new Thread() {
			public void run() {
				// Without a session the request is silently skipped and no retry is queued.
				if(GloableParameters.login != null){
					markRead(msgId, GloableParameters.login.type,
							context);
				}
			};
		}.start();
	}
	
	
	
	
	private String markRetried;

	/** A failed mark-read is sent once more only, so an offline device does not loop. */
	private void retryMarkRead(String msgId) {
		// Only the last retried id is remembered, so the same id cannot be retried twice in a row.
		// An id can be retried again after a different id has been retried.
		if (!msgId.equals(markRetried)) {
			markRetried = msgId;
			markReadThread(msgId, MessageActivity.this);
		}
	}

	public void markRead(String msgId, String loginType,
			Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msgId", msgId));
		params.add(new BasicNameValuePair("loginType", loginType));
		try {
			// A reply of any content goes back as what=6. Any exception goes back as what=7 with
			// the id. Both paths end in retryMarkRead.
			final String result = SendData.sendData(
					GlobalUrl.MARK_READ_URL, params, context, true);

			android.os.Message msg = android.os.Message.obtain();
			msg.what = 6;
			msg.obj = new String[] { result, msgId };
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			android.os.Message msg = android.os.Message.obtain();
			msg.what = 7;
			msg.obj = msgId;
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}

	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is taken. Auto-repeat events fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private MessageDetail getMessageDetail(String messageId, String loginType,
			String msgType, String url, Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msgId", messageId));
		params.add(new BasicNameValuePair("loginType", loginType));
		params.add(new BasicNameValuePair("msgType", msgType));
		try {
			String result = SendData.sendData(url, params, context, true);
			// Returns null for a blank reply. After an exception it also returns null, and the
			// error toast is queued as what=4.
			return StringUtils.isBlank(result) ? null : BaseEngine
					.getObjFromJson(result, MessageDetail.class);
		} catch (ConnectTimeoutException | SocketTimeoutException e) {
			handler.obtainMessage(4, "网络超时，请稍后重试").sendToTarget();
		} catch (Exception e) {
			handler.obtainMessage(4, "获取数据失败，请稍后重试, ").sendToTarget();
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on the result code, not the request code. 1 means the login started from
		// the splash screen succeeded.
		switch (resultCode) {
		case 1:
			fromLogin = true;
			bar.setVisibility(View.VISIBLE);
			if (GloableParameters.login != null
					&& StringUtils.isNotBlank(GloableParameters.login.type)) {
				loginType = GloableParameters.login.type;
			}

			if (data.getExtras() != null) {
				// When the result has extras, their loginType replaces the session's type. If that
				// key is missing, loginType becomes null and no fetch starts.
				this.loginType = data.getExtras().getString("loginType");
			}

			// Unlike onCreate, this path does not require msgType before fetching.
			if (StringUtils.isNotBlank(msgPush)
					&& StringUtils.isNotBlank(loginType)) {
				Thread temT = new Thread() {
					Message msg = Message.obtain();

					public void run() {
						Log.i(TAG, "msgType=" + msgType);
						messageDetail = getMessageDetail(msgPush, loginType,
								msgType, GlobalUrl.NOTIFY_CLICK_URL,
								MessageActivity.this);
						msg.what = 0;
						handler.sendMessage(msg);
					}
				};
				temT.start();
			}
			break;

		}
	}
	
	private String formatDate(String date){
	  // The FORMAT_LONG date is rewritten as "yyyy-MM-dd HH:mm". When the original text contains
	  // the current year, the year is dropped, leaving "MM-dd HH:mm".
	  String lDate = DateUtil.format(DateUtil.parse(date, DateUtil.FORMAT_LONG), "yyyy-MM-dd HH:mm");
	  
	  if(date.contains(DateUtil.getYear(new Date()))){
		  lDate = DateUtil.format(DateUtil.parse(lDate,"yyyy-MM-dd HH:mm"),"MM-dd HH:mm");
	  }
	  return lDate;
	}
	
}

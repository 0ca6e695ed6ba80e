/*
 * Shows the study content for one menu entry. A worker thread posts the server's JSON to a handler
 * that holds the activity weakly. The handler caches the JSON per menu id in MenuDao and renders
 * it either as a clickable list of records (resultType "1") or as one article in a WebView
 * (resultType "0"). When the request fails, the last cached JSON for that menu is shown instead.
 * Links tapped in the article either open in an external viewer or are downloaded into a folder
 * kept in the "down" preferences, and the user is asked for a folder first when none is stored or
 * it no longer exists.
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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.jpushdemo.db.CookieDao;
import com.jalnorio.jpushdemo.db.MenuDao;
import com.jalnorio.jpushdemo.domain.MyCookie;
import com.jalnorio.jpushdemo.domain.StudyItem;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.MyDownload;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xlzx.utils.IntentUtil;

public class StudyItemsActivity extends Activity {
	protected static final String TAG = "StudyItemsActivity";
	/**
	 * Used both as the request parameter and as the cache key in MenuDao, so one menu maps to one
	 * cached row.
	 */
	private String menuId;
	private String menuName;
	/** 课程简介列表 */
	private ListView lv_items;
	private LinearLayout ll_info;
	private TextView title;
	private TextView date;
	/**
	 * Replaced as a whole by the handler on each result; setAdapter, the list click listener and
	 * the adapter all read from it.
	 */
	private StudyItem studyItem;
	private WebView wb;
	private Handler handler;
	/** 进度条 */
	private ProgressBar bar;
	/** 菜单数据库 */
	private MenuDao dao;
	private StudyItemAdapter itemAdapter;
	/** 无数据 */
	private TextView tv_none;
	private CookieDao cookieDao;
	/** 文件下载路径 */
	private String path;
	/** 下载地址url */
	private String  curDownUrl = "";

	/**
	 * A new dialog is created on each downFile call; message 11 dismisses whichever one is
	 * current.
	 */
	public ProgressDialog pd;

	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_items);
		sp = getSharedPreferences("down", MODE_PRIVATE);
		path = sp.getString("path", "");

		// getItems and the download URL read login.type, so login must be set before the request
		// thread starts.
		if (GloableParameters.login==null) {
			GloableParameters.initLogin(this);
		}
		// dao stays null when no user name is set, which turns off both caching and the offline
		// fallback in the handler.
		if (StringUtils.isNotBlank(GloableParameters.usrName)) {
			if (dao == null) {
				dao = new MenuDao(this,GloableParameters.usrName);
			}else if (!GloableParameters.usrName.equals(dao.getName())) {
				dao = new MenuDao(this,GloableParameters.usrName);
			}
		}
		// Must exist before getItems, because the worker thread posts to it. It is created on the
		// main thread, so handleMessage runs there and may touch views.
		handler = new MyHandler(this);
		menuId = getIntent().getStringExtra("menuId");
		menuName = getIntent().getStringExtra("menuName");
		bar = (ProgressBar) findViewById(R.id.bar);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(menuName);
		lv_items = (ListView) findViewById(R.id.lv_studyItems);
		ll_info = (LinearLayout) findViewById(R.id.ll_info);
	    title = (TextView) findViewById(R.id.title);
		date = (TextView) findViewById(R.id.date);
		// Stays visible until the handler receives message 4 or 6.
		bar.setVisibility(View.VISIBLE);
		wb = (WebView) findViewById(R.id.wb_article);
		wb.setWebChromeClient(webChromeClient);
		lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes resultList directly; this listener is only reachable while
				// the list is shown, that is for resultType "1".
				String itemId = studyItem.resultList[position].recordId;
				String recordContent = studyItem.resultList[position].recordContent;
				
				// Records without content open their sub-records by id; records with content open
				// as an article, with the title passed both as title and top_title.
				if (StringUtils.isBlank(recordContent)) {
					Intent intent = new Intent(StudyItemsActivity.this, StudyRecordsActivity.class);
					intent.putExtra("itemId", itemId);
					intent.putExtra("menuname", menuName);
					startActivity(intent);
				}else {
					String recordDate = studyItem.resultList[position].recordDate;
					String recordTitle = studyItem.resultList[position].recordTitle;
					Intent intent = new Intent(StudyItemsActivity.this, ArticleDetailActivity.class);
					intent.putExtra("title", recordTitle);
					intent.putExtra("top_title", recordTitle);
					intent.putExtra("date", recordDate);
					intent.putExtra("content", recordContent);
					startActivity(intent);
				}
			}
		});
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		tv_none = (TextView) findViewById(R.id.tv_none);
		// Called last, after every view the handler touches has been bound.
		getItems();
	}
	/**
	 * 请求数据
	 */
	private void getItems() {
		new Thread(){
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("menuId", menuId));
				params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
				try {
					String str = SendData.sendData(GlobalUrl.STUDY_GETIITEMS_URL, params, StudyItemsActivity.this,true);
					MyLog.i(TAG, str);
					Message msg = new Message();
					// Code 6 means a response arrived; the handler decides from its text whether
					// it holds data.
					msg.what = 6;
					msg.obj = str;
					handler.sendMessage(msg);
				} catch(ConnectTimeoutException e){
					Message msg = new Message();
					// Both timeout kinds and any other exception use code 4; the handler shows its
					// own fixed toast for 4 and does not read msg.obj.
					msg.what = 4;
					msg.obj = "请求超时，请稍后重试";
					handler.sendMessage(msg);
				} catch (SocketTimeoutException e) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = "请求超时，请稍后重试";
					handler.sendMessage(msg);
				}catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 4;
					msg.obj = e.toString();
					handler.sendMessage(msg);
				}
			};
		}.start();
	}
	/**
	 * 更新Adapter
	 */
	private void setAdapter() {
		// Any resultType other than "1" or "0" leaves the views as they were.
		if ("1".equals(studyItem.resultType)) {
			lv_items.setVisibility(View.VISIBLE);
			ll_info.setVisibility(View.GONE);
			// The empty hint is shown over the list, but the adapter is still set.
			if (studyItem.resultList.length<=0) {
				tv_none.setVisibility(View.VISIBLE);
			}else {
				tv_none.setVisibility(View.GONE);
			}
			// The adapter is reused; since it reads studyItem on each call, setting it again shows
			// the new data.
			if (itemAdapter == null) {
				itemAdapter = new StudyItemAdapter(this);
			}
			lv_items.setAdapter(itemAdapter);
		}else if ("0".equals(studyItem.resultType)) {
			ll_info.setVisibility(View.VISIBLE);
			lv_items.setVisibility(View.GONE);
			title.setText(studyItem.resultInfo.recordTitle);
			String rDate = studyItem.resultInfo.recordDate;
			// Text after the last dot, such as a fraction-of-second part, is dropped so that the
			// rest can be parsed with FORMAT_LONG.
			if (rDate.contains(".")) {
				rDate = rDate.substring(0, rDate.lastIndexOf("."));
			}
			String nDate = DateUtil.format(DateUtil.parse(rDate,DateUtil.FORMAT_LONG), "yyyy-MM-dd HH:mm");
			// When reformatting yields nothing, the raw date text is shown instead.
			if (StringUtils.isNotBlank(nDate)) {
				date.setText(nDate);
			}else {
				date.setText(studyItem.resultInfo.recordDate);
			}
			if (StringUtils.isBlank(studyItem.resultInfo.recordContent)) {
				tv_none.setVisibility(View.VISIBLE);
			}else {
				tv_none.setVisibility(View.GONE);
			}
			
			// HtmlCleaner wraps the fragment in html, head and body elements, so the body tags
			// targeted by the replacements below exist in its output.
			HtmlCleaner hc = new HtmlCleaner();
			TagNode clean = null;
			try {
				clean = hc.clean(new ByteArrayInputStream(studyItem.resultInfo.recordContent.getBytes("UTF-8")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String doc=hc.getInnerHtml(clean);
			// 设置保存表单数据
			wb.getSettings().setSaveFormData(true);
			// 设置支持自动加载图片 
			wb.getSettings().setLoadsImagesAutomatically(true);
			wb.getSettings().setSupportMultipleWindows(true); 
			// 设置是否允许 WebView 使用File协议
			wb.getSettings().setAllowFileAccess(true);
			// 设置允许JS自动打开新窗口
			wb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			wb.getSettings().setUseWideViewPort(false);
        wb.getSettings().setLoadWithOverviewMode(true);     //适应屏幕，加载页面
			wb.getSettings().setJavaScriptEnabled(true);	// 设置执行JS脚本
			wb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
			 String html = doc.toString();
			// Only matches a body tag without attributes, which is how the cleaned output writes
			// it.
			html = html.replace("<body>", "<body style=\"background-color:#f8f8f8;font-size:18px;word-break:break-all;line-height:150%\">");
			// 图片宽度适应屏幕
			html = html.replace("</body>", "</body><script type=\"text/javascript\">var imgs=document.getElementsByTagName(\"img\");var cssText=\"width:100%\";for(i=0;i<imgs.length; i++){imgs[i].removeAttribute(\"height\");imgs[i].removeAttribute(\"style\");imgs[i].setAttribute(\"style\",cssText);}</script>");
			//加了cookies
			synCookies(this, GloableParameters.login.site[0].JGURL+"/learning");
            wb.setWebViewClient(new MyWebViewClient());
			MyLog.d(TAG, html+"");
			// The base URL lets relative links and images in the content resolve against the first
			// site's learning path.
			wb.loadDataWithBaseURL(GloableParameters.login.site[0].JGURL+"/learning", html, "text/html", "utf-8", null);
		}
	}
	
	/**
	 * Clears every cookie in the WebView store and then adds each name=value pair stored for the
	 * user; if reading them fails, the store is left empty.
	 */
	private  void synCookies(Context context, String url) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		String cookieStr = "";
		try {
			cookieStr = getCookie();
			// For example, "a=1;b=2;" splits into "a=1", "b=2" and a trailing empty piece, which
			// is skipped.
			for (String c : cookieStr.split(";")) {
				if (StringUtils.isNotBlank(c)) {
					cookieManager.setCookie(url, c.trim());//cookies取自本地数据库
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(TAG, e.toString());
		}
		cookieManager.getCookie(url);
		CookieSyncManager.getInstance().sync();
	}
	/**
	 * 获得Cookie
	 * @return
	 * @throws Exception 
	 */
	private String getCookie() throws Exception {
		// Builds one "name=value;" entry per stored cookie; with no user name it returns an empty
		// string.
		String cookie = "";
		if (StringUtils.isNotBlank(GloableParameters.usrName)) {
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
	/**
	 * Handles full-screen content such as video by putting the supplied view into the WebView's
	 * parent in place of the WebView, and back again on hide.
	 */
	private WebChromeClient webChromeClient = new WebChromeClient() {
		private View myView = null;
		private CustomViewCallback myCallback = null;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			Thread.currentThread().getId();

			// Only one custom view is allowed at a time; a second request is refused at once
			// through its callback.
			if (myView != null) {
				callback.onCustomViewHidden();
				return;
			}

			ViewGroup parent = (ViewGroup) wb.getParent();
			parent.getClass().getName();
			parent.removeView(wb);
			// The custom view is appended to the parent after the WebView is removed, not inserted
			// at the WebView's old index.
			parent.addView(view);
			myView = view;
			myCallback = callback;
			webChromeClient = this;
		}

		@Override
		public void onHideCustomView() {
			Thread.currentThread().getId();

			// The callback is told before the views are swapped back; the WebView returns to the
			// parent that held the custom view.
			if (myView != null) {
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}

				ViewGroup parent = (ViewGroup) myView.getParent();
				parent.removeView(myView);
				parent.addView(wb);
				myView = null;
			}
		}
	};
	/**
	 * Holds the activity weakly so that queued messages don't keep a finished activity alive; a
	 * message arriving after it was collected is dropped.
	 */
	private static class MyHandler extends Handler{
		 
	    private final WeakReference<StudyItemsActivity> mActivity;
	 
	    MyHandler(StudyItemsActivity mActivity) {
	        this.mActivity = new WeakReference<StudyItemsActivity>(mActivity);
	    }
	 
	    @Override
	    public void handleMessage(Message msg) {
	        StudyItemsActivity service = mActivity.get();
	        if (service != null) {
	            super.handleMessage(msg);
	            try {
		      switch (msg.what) {
		      // Network failure: the last cached JSON for this menu is parsed the same way as in
		      // case 6, but nothing is written back to the cache.
		      case 4:
		      	service.bar.setVisibility(View.GONE);
		      	Toast.makeText(service, "网络不给力哦...", Toast.LENGTH_SHORT).show();
		      	if (service.dao != null && service.dao.isItemExist(service.menuId)) {
		      		String items = service.dao.getItem(service.menuId);
		      		JSONObject obj;
		      		obj = new JSONObject(items);
		      		
		      		String resultType = obj.getString("resultType");
		      		StudyItem studyItem = new StudyItem();
		      		studyItem.resultType = resultType;
		      		if ("1".equals(resultType)) {
		      			JSONArray array = obj.getJSONArray("resultList");
		      			studyItem.initRecord(array);
		      		}else if ("0".equals(resultType)) {
		      			String str = obj.getString("resultInfo");
		      			studyItem.initResultInfo(new JSONObject(str));
		      		}
		      		service.studyItem = studyItem;
		      		service.setAdapter();
		      	}
		      	break;
		      case 6:
		      	service.bar.setVisibility(View.GONE);
		      	
		      	String items = (String) msg.obj;
		      	// A blank body or "{}" counts as no data: the empty hint is shown and the cache is
		      	// left unchanged.
		      	if (StringUtils.isNotBlank(items) && !"{}".equals(items)) {
		      		service.tv_none.setVisibility(View.GONE);
		      		JSONObject obj = new JSONObject(items);
		      		String resultType = obj.getString("resultType");
		      		// Insert or update keyed by menuId. This runs after resultType was read, so
		      		// only responses parsed that far are cached.
		      		if (service.dao != null) {
		      			if (!service.dao.isItemExist(service.menuId)) {
		      				service.dao.insertItem(service.menuId, items);
		      			}else {
		      				service.dao.updateItem(service.menuId, items);
		      			}
		      		}
		      		StudyItem studyItem = new StudyItem();
		      		studyItem.resultType = resultType;
		      		if ("1".equals(resultType)) {
		      			JSONArray array = obj.getJSONArray("resultList");
		      			studyItem.initRecord(array);
		      		}else if ("0".equals(resultType)) {
		      			String str = obj.getString("resultInfo");
		      			studyItem.initResultInfo(new JSONObject(str));
		      		}
		      		service.studyItem = studyItem;
		      		service.setAdapter();
		      	}else {
		      		service.tv_none.setVisibility(View.VISIBLE);
		      	}
		      	break;
		      // Only downFile sends 11, and it creates pd first, so pd is set here.
		      case 11:
		          //下载失败
		          service.pd.dismiss();
		          Toast.makeText(service, "下载失败...", Toast.LENGTH_SHORT).show();
		          break;
		      default:
		      	break;
		      }
	            } catch (Exception e) {
	            	// Any parsing or cache error ends with the empty hint shown.
	            	MyLog.i(TAG, e.toString());
				service.tv_none.setVisibility(View.VISIBLE);
	            }
	            
	        }
	    }
	}

	  /**
	   * Takes over every link in the article; returning true keeps the WebView from navigating
	   * anywhere.
	   */
	  private class MyWebViewClient extends WebViewClient {

	       //处理网页中的a标签
	       @Override
	       public boolean shouldOverrideUrlLoading(WebView view, String url) {
	           MyLog.i(TAG,"下载地址="+url);
			   curDownUrl = url;
				String Url = url;
			   	// The extension is taken from the last dot: a URL ending in "notes.pdf" gives
			   	// ".pdf" and is downloaded, one ending in "index.html" matches ".htm" and opens
			   	// externally, and a URL without a dot gives "" and is downloaded.
			   	int dotIndex = url.lastIndexOf(".");
			   	String temStr = dotIndex >= 0 ? url.substring(dotIndex, url.length()) : "";

				// 网页链接交给浏览器打开，其他链接作为文件下载
				if (temStr.contains(".htm")||temStr.contains(".cn")||temStr.contains(".com")) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);

					startActivity(intent);
				}else {
					// A stored folder that no longer exists is handled the same as no folder: the
					// user is asked again.
					if (StringUtils.isNotBlank(path)) {
						File f = new File(path);
						if (!f.exists()) {
							showChoosePathDialog();
						}else {
							downFile(Url, path);
						}
					}else {
						showChoosePathDialog();
					}
				}


				return true;
	       }

	   }
	/**
	 * 弹出选择存放文件的路径
	 */
	private void showChoosePathDialog() {
		// "默认路径" downloads into the default folder right away; "修改路径" opens FileBrowser with
		// request code 2, which onActivityResult handles.
		PromptDialog  dialog = new PromptDialog(this,R.style.dialog);
		dialog.setTitle("提示");
		dialog.setMessage("请选择存放文件的路径");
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
				intent.setClass(StudyItemsActivity.this, FileBrowser.class);
				startActivityForResult(intent, 2);
			}
		});
		dialog.show();
	}
	/**
	 * 默认路径
	 */
	private void defaultDownPath() {
		//默认路径
		File f = new File(Environment.getExternalStorageDirectory().getPath()+"/jalnorio/");
		// Creates jalnorio/jalnorioFile under external storage when missing, stores it as the
		// download path with a synchronous commit, and then downloads the pending URL there.
		if (!f.exists()) {
			f.mkdirs();
		}
		String p = f.getAbsolutePath()+"/jalnorioFile";
		File ff = new File(p);
		if (!ff.exists()) {
			ff.mkdirs();
		}
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("path", ff.getAbsolutePath());
		edit.commit();

		downFile(curDownUrl, ff.getAbsolutePath());
	}

	/**
	 * pd is created before any check because an early failure sends message 11, and the handler
	 * dismisses pd.
	 */
	private void downFile(String Url, String path) {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(true);
		pd.setMessage("正在下载更新");

		// The name is everything after the last "/", query included: a URL ending in
		// "files/a.pdf?x=1" gives "a.pdf?x=1".
		String fileName = Url.substring(Url.lastIndexOf("/")+1);
		// Rejects ".", ".." and names holding a separator, so the file cannot land outside the
		// chosen folder.
		if (!isPlainFileName(fileName)) {
			handler.sendEmptyMessage(11);
			return;
		}
		String filePath = path+"/"+fileName;
		File f = new File(filePath);
		// A file already downloaded under the same name is opened without a new download.
		if (f.exists()&&f.isFile()) {//本地已存在则直接打开
			IntentUtil.startIntent(f, this);
		}else{
			pd.show();
			new Thread(){
				public void run() {
					try {
						// loginType is joined with "&" when the URL already has a query and with
						// "?" otherwise; a null result is reported as a failure.
						File f = MyDownload.myDown2(StudyItemsActivity.this,Url+(Url.contains("?") ? "&" : "?")+"loginType="+ GloableParameters.login.type, pd, path+"/"+fileName);
						if (f != null) {
							IntentUtil.startIntent(f, StudyItemsActivity.this);
							pd.dismiss();
						}else {
							handler.sendEmptyMessage(11);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(11);
					}
				}
			}.start();
		}
	}

	/**
	 * Only a name that is neither "." nor ".." and holds neither '/' nor the platform separator
	 * counts as plain.
	 */
	private static boolean isPlainFileName(String name) {
		return !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 10 means FileBrowser stored a new path in preferences, so it is read again. Any
		// other result, cancelling included, falls back to the default folder and downloads there.
		if (requestCode == 2) {
			if (resultCode == 10) {//自定义路径
				path = sp.getString("path", "");
				downFile(curDownUrl, path);
			}else {
				defaultDownPath();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 同步一下cookie
	 * @param context
	 * @param url
	 * @param cookies
	 */
	public  static  void synCookies(Context context, String url, String cookies) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
	}
	/**
	 * 学习项的适配器
	 */
	private class StudyItemAdapter extends BaseAdapter {
		private Context context;
		
		public StudyItemAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return studyItem.resultList.length;
		}
		@Override
		public Object getItem(int position) {
			return studyItem.resultList[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_study, null);
			}
			// Rows are recycled through convertView, and the child views are looked up again on
			// each call.
			TextView tv_menuItem = (TextView) convertView.findViewById(R.id.tv_menuItem);
			ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			StudyItem.Record record = studyItem.resultList[position];
			tv_menuItem.setText(record.recordTitle);
			// Icons repeat every three rows: position 4 gives 4 % 3 = 1, so the second icon.
			int i = position%3;
			if (i==0) {
				iv_icon.setImageResource(R.drawable.courseprofile_ico1_50_50);
			}else if(i==1){
				iv_icon.setImageResource(R.drawable.courseprofile_ico2_50_50);
			}else{
				iv_icon.setImageResource(R.drawable.courseprofile_ico3_50_50);
			}
			return convertView;
		}
	}
}

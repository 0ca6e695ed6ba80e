/*
 * Base activity for screens that show HTML in a WebView and download the files its links point to.
 * onCreate reads the saved download folder from the "down" preferences. A subclass must set wb
 * before calling configWebview and loadContent; loadContent restyles the HTML and installs
 * MyWebViewClient. A link click records the address in curDownUrl, then either opens it externally
 * or downloads it, asking for a folder when none is saved or the saved one is gone. Both folder
 * choices, defaultDownPath and onActivityResult, end in downFile, which downloads on a background
 * thread and then opens the file.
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
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnorio.jpushdemo.util.MyDownload;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.xlzx.utils.IntentUtil;

/**
 * 内容页
 */
public abstract class BaseWebviewActivity extends Activity {
	
	/**
	 * loadContent calls this without a null check, so the subclass must assign it first.
	 */
	protected WebView wb;
	protected SharedPreferences sp;
	/**
	 * Empty when no folder has been saved, which sends every download link to the folder dialog.
	 */
	protected String path;//下载的路径
	/**
	 * Optional; when set, it receives message 11 after a failed or crashed download.
	 */
	protected Handler handler;
	/**
	 * downFile creates a new dialog on each call, and the worker thread dismisses it.
	 */
	protected ProgressDialog pd;
	
	/**
	 * 当前的下载地址
	 */
	protected String curDownUrl = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//初始化登录相关的数据
		if(GloableParameters.login == null){
			// Loaded once here, because loadContent and downFile both read
			// GloableParameters.login.
			GloableParameters.initLogin(this);
		}
		sp = this.getSharedPreferences("down",MODE_PRIVATE);
		path = sp.getString("path", "");
	}
	
	/**
	 * 配置webview
	 */
	protected void configWebview() {
		if (wb != null) {
			wb.getSettings().setSaveFormData(true);//保存表单信息变量 
			wb.getSettings().setLoadsImagesAutomatically(true);
			wb.getSettings().setSupportMultipleWindows(true);  
			wb.getSettings().setAllowFileAccess(true);//是否允许访问文件
			wb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  
			wb.getSettings().setUseWideViewPort(false);//是否使用宽视口  
			wb.getSettings().setLoadWithOverviewMode(true);  
			wb.getSettings().setJavaScriptEnabled(true);//是否可以执行js
			wb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
	}

	
	/**
	 * 加载数据
	 */
	protected void loadContent(String content) {
		//设置正文的样式
		String tmp = "<body style=\"background-color:#f8f8f8;font-size:18px;word-break:break-all;line-height:150%\">";  
		// Only the bare "<body>" tag is replaced, so a body tag with attributes keeps its own
		// style.
		String substring = content.replace("<body>", tmp);  
		  
		// Appended after </body>, this script sets every image to full width and removes its
		// height and inline style.
		String js="<script type=\"text/javascript\">" +  
		"var imgs=document.getElementsByTagName(\"img\");" +  
		"var cssText=\"width:100%\";" +  
		"for(i=0;i<imgs.length; i++){" +  
		  "imgs[i].removeAttribute(\"height\");" +  
		  "imgs[i].removeAttribute(\"style\");" +  
		  "imgs[i].setAttribute(\"style\",cssText);" +  
		"}" +  
		"</script>";  
		  
		substring = substring.replace("</body>", "</body>"+js);  
		// Removing target="_blank" lets these links reach MyWebViewClient as normal navigations.
		substring=substring.replaceAll("target=\"_blank\"", "");  
		
		// Relative links resolve against the first site's JGURL, or against no base when login
		// data is missing.
		wb.loadDataWithBaseURL(GloableParameters.login == null ? null : GloableParameters.login.site[0].JGURL, substring, "text/html", "utf-8", null);
		wb.setWebViewClient(new MyWebViewClient());  
	}

	/**
	 * 下载文件的时候显示选择路径的对话框
	 */
	protected void showChoosePathDialog() {
		final PromptDialog d = new PromptDialog(this, R.style.dialog);
		d.setTitle("提示");
		d.setMessage("请选择存放文件的路径");
		d.setPositiveButton("默认路径", new PromptDialog.OnBtClickListner() {
			@Override
			public void onClick() {
				defaultDownPath();
			}
		});
		d.setNegativeButton("修改路径", new PromptDialog.OnBtClickListner() {
			public void onClick() {
				Intent intent = new Intent();
				intent.putExtra("from", 0);
				intent.setClass(BaseWebviewActivity.this, FileBrowser.class);
				// Request code 2 is the one onActivityResult handles.
				startActivityForResult(intent, 2);
			}
		});
		d.show();
	}

	/**
	 * 默认的下载路径
	 */
	protected void defaultDownPath() {
		File destDir = new File(Environment.getExternalStorageDirectory().getPath() + "/jalnorio/");

		if (!destDir.exists())
			destDir.mkdirs();
		
		File file = null;
		
		String absolutePath = destDir.getAbsolutePath() + "/jalnorioFile";
		file = new File(absolutePath);
		
		if (!file.exists()) 
			file.mkdirs();
		
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("path", file.getAbsolutePath());//默认的下载的路径
		// commit writes synchronously, so the next read of "path" sees the new folder.
		edit.commit();
		
		//使用默认路径开始下载
		downFile(curDownUrl,file.getAbsolutePath());
	}
	

	/**
	 * 根据路径下载文件
	 */
	protected void downFile(final String Url, final String path) {
		File destDir = new File(path);
		
		if (!destDir.exists())
			destDir.mkdirs();
		
		pd = new ProgressDialog(this);
		
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		
		String tmp ;
		
		if(Url.contains("?valid")){
			tmp = Url.substring(0,Url.lastIndexOf("?valid"));
			tmp = tmp.substring(tmp.lastIndexOf("/")+1,tmp.length());
		}else{
			tmp = Url.substring(Url.lastIndexOf("/")+1,Url.length());
		}
		
		String filePath = path+"/"+tmp;
		File file = new File(filePath);
		
		// An existing file of that name is opened at once, with no download.
		if(file.exists() && file.isFile()){
			IntentUtil.startIntent(file, this);
		}else{
			pd.show();
			new Thread() {
				public void run() {
					try {
						// The request gets loginType appended with "&" or "?" as needed, and the
						// save name keeps the query: "…/a.pdf?valid=1" is saved as
						// "a.pdf?valid=1".
						File file = MyDownload.myDown2(
								BaseWebviewActivity.this,
								Url + (Url.contains("?") ? "&" : "?") + "loginType="+GloableParameters.login.type,
								pd,
								path	+ "/"+ Url.substring(Url.lastIndexOf("/") + 1,Url.length()));
						if (file != null) {
							IntentUtil.startIntent(file, BaseWebviewActivity.this);
							pd.dismiss();
						} else {
							pd.dismiss();
							if (handler != null)
								handler.sendEmptyMessage(11);
						}
					} catch (Exception e) {
						// An exception is handled the same way as a null result: close the dialog,
						// then report 11.
						e.printStackTrace();
						pd.dismiss();
						if (handler != null)
							handler.sendEmptyMessage(11);
					}
				}
			}.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			// Result 10 means the browser stored a folder under "path", so it is read again; any
			// other result falls back to the default folder.
			if (resultCode == 10) {
				path = sp.getString("path", "");
				downFile(curDownUrl, path);
			} else {//默认的下载路径
				defaultDownPath();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Clears session cookies, then sets each non-blank piece of the ';'-separated string for url.
	 * For example, "a=1; b=2" sets "a=1" and " b=2".
	 */
	public  static void synCookies(Context context, String url, String cookies) {

		  CookieSyncManager.createInstance(context);
		  CookieManager cookieManager = CookieManager.getInstance();
		  cookieManager.setAcceptCookie(true);
		  cookieManager.removeSessionCookie();
		  
		  for (String part : cookies.split(";")) {
			  if (StringUtils.isNotBlank(part)) {
				  cookieManager.setCookie(url, part);
			  }
		  }
		  
		  // Flushes the cookies just set so the WebView can use them.
		  CookieSyncManager.getInstance().sync();
		}

	
	
	/**
	 * Webview的监听器
	 */
	protected class MyWebViewClient extends WebViewClient {
		private static final String TAG = "MyWebViewClient";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			MyLog.i(TAG, "下载地址="+url);
			
			// Recorded for every click, even external ones, so the folder-dialog callbacks know
			// what to download.
			curDownUrl = url;
			
			final String Url = url;
			
			// Takes the text from the last dot to the end: "…/a.doc?valid=x1" gives
			// ".doc?valid=x1", and "…/p.html" gives ".html".
			String temStr = url.substring(url.lastIndexOf("."), url.length());
			
			// The link goes to the external viewer if the suffix looks like a page or domain, or
			// if it is over six characters and has no "?valid". So ".html" opens externally,
			// ".pdf" downloads, and ".doc?valid=x1" is long but has "?valid", so it downloads.
			if(temStr.contains(".htm") || temStr.contains(".cn") || temStr.contains(".com") || (temStr.length() > 6 && !temStr.contains("?valid"))){
				 Intent intent = new Intent();      
			     intent.setAction("android.intent.action.VIEW");    
			     Uri content_url = Uri.parse(url);   
			     intent.setData(content_url);  
			     startActivity(intent);
			}else{
				//后缀名满足。
				if(StringUtils.isNotBlank(path) ){
					//判断下载地址是否存在
					File file = new File(path);
					
					// A saved folder that has since been deleted also brings up the folder dialog.
					if(!file.exists()){
						showChoosePathDialog();
					}else{
						downFile(Url, path);
					}
					
				}else{
					showChoosePathDialog();
				}
			}
			
			// Returning true means the WebView never navigates by itself.
			return true;
		}

	}
}

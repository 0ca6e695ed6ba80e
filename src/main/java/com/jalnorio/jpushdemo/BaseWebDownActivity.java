/*
 * Base activity for screens that show web content and download the files linked from it. onCreate
 * sets up the shared views and a WebView whose client intercepts every link: page-like addresses
 * go to an external viewer, and anything else takes the download path. The target folder is kept
 * in the "down" preferences under "path". When it is empty, the user picks the default folder or
 * one chosen in FileBrowser, and either choice leads to startDownload. startDownload opens an
 * existing file at once or fetches it on a worker thread, reporting failure through handler
 * message 11.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.jpushdemo.util.MyDownload;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.xlzx.utils.IntentUtil;

public abstract class BaseWebDownActivity extends Activity {

	protected WebView webview;
	protected String id;
	private Handler handler;
	public ProgressDialog pd;
	protected String desc;
	protected TextView tv_desc;
	private String whatypath;
	protected TextView tv_title;
	protected ProgressBar bar;
	private SharedPreferences sp;
	/**
	 * Holds the link while FileBrowser is open, because onActivityResult gets no URL back.
	 */
	private String curDownUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webdisplay);
		sp = getSharedPreferences("down", Context.MODE_PRIVATE);
		// An empty string means no folder has been chosen yet, which brings up the path dialog on
		// the first download.
		whatypath = sp.getString("path", "");
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 11) {
					Toast.makeText(BaseWebDownActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		id = getIntent().getStringExtra("id");
		desc = getIntent().getStringExtra("title");
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bar = (ProgressBar) findViewById(R.id.bar);
		tv_title = (TextView) findViewById(R.id.tv_title);
		bar.setVisibility(View.VISIBLE);
		webview = (WebView) findViewById(R.id.rl_wv);
		webview.getSettings().setSaveFormData(true);
		webview.getSettings().setAllowFileAccess(true);
		webview.setWebViewClient(new MyWebViewClient());
		webview.getSettings().setUseWideViewPort(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setSupportMultipleWindows(true);
		webview.getSettings().setLoadsImagesAutomatically(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Cached copies are used whenever present, even when expired; the network is used only on
		// a cache miss.
		webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Only the text from the last '.' is checked. "report.pdf" gives ".pdf" and is
			// downloaded, while "index.html" gives ".html", matches ".htm" and opens externally.
			// Returning true in both cases keeps the WebView itself from navigating.
			String temStr = url.substring(url.lastIndexOf("."), url.length());
			// Web pages open in the system browser, anything else is downloaded
			if (temStr.contains(".htm") || temStr.contains(".cn") || temStr.contains(".com")) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				startActivity(intent);
				return true;
			}
			if (StringUtils.isNotBlank(whatypath)) {

				startDownload(url, whatypath);
			} else {
				showPathDialog(url);
			}
			return true;
		}
	};
	private void showPathDialog(final String uri) {
		curDownUrl = uri;
		PromptDialog dialog = new PromptDialog(this, R.style.dialog);
		dialog.setTitle("提示");
		dialog.setMessage("请选择存放文件的路径");
		dialog.setPositiveButton("默认路径", new PromptDialog.OnBtClickListner() {

			@Override
			public void onClick() {
				defaultDown(uri);
			}
		});
		dialog.setNegativeButton("修改路径", new PromptDialog.OnBtClickListner() {

			@Override
			public void onClick() {
				Intent intent = new Intent();
				intent.putExtra("from", 0);
				intent.setClass(BaseWebDownActivity.this, FileBrowser.class);
				startActivityForResult(intent, 2);
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 2 is the request code used for FileBrowser, and 10 is the result code treated here as a
		// chosen folder. The new path is read back from preferences, and then the remembered URL
		// is downloaded.
		if (requestCode == 2 && resultCode == 10) {// 自定义路径
			whatypath = sp.getString("path", "");
			startDownload(curDownUrl, whatypath);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void defaultDown(String uri) {
		// If no external storage is mounted, nothing happens and no path is stored.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/jalnorio/jalnorioFile");
			if (!file.exists()) {
				file.mkdirs();
			}
			SharedPreferences.Editor edit = sp.edit();
			// Once saved, the path lets later links skip the dialog and download straight into
			// this folder.
			edit.putString("path", file.getAbsolutePath());
			edit.commit();
			startDownload(uri, file.getAbsolutePath());
		}
	}

	private void startDownload(final String URL, String path) {

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String tmp = "";
		// The file name is the last path segment before any "?valid" query, so
		// ".../docs/a.pdf?valid=1" yields "a.pdf". Without "?valid", everything after the last '/'
		// is kept, including any query.
		if (URL.contains("?valid")) {
			tmp = URL.substring(0, URL.lastIndexOf("?valid"));
			tmp = tmp.substring(tmp.lastIndexOf("/") + 1, tmp.length());
		} else {

			tmp = URL.substring(URL.lastIndexOf("/") + 1, URL.length());
		}
		final String absolutePath = path + "/" + tmp;
		File f = new File(absolutePath);
		// A file that was already downloaded is opened directly, and the progress dialog is never
		// shown.
		if (f.exists() && f.isFile()) {
			IntentUtil.startIntent(f, BaseWebDownActivity.this);
		} else {

			pd.show();
			new Thread() {

				public void run() {
					try {
						// loginType is appended with '&' when the URL already has a query, and
						// with '?' otherwise. For example, "a.pdf?valid=1" becomes
						// "a.pdf?valid=1&loginType=" followed by GloableParameters.login.type.
						File f = MyDownload.myDown2(BaseWebDownActivity.this, URL + (URL.contains("?") ? "&" : "?") + "loginType=" + GloableParameters.login.type, pd,
								absolutePath);
						// A null result and a thrown exception both dismiss the dialog and post
						// message 11, which the handler turns into a failure toast on the main
						// thread.
						if (f != null) {
							IntentUtil.startIntent(f, BaseWebDownActivity.this);
							pd.dismiss();
						} else {
							pd.dismiss();
							if (handler != null)
								handler.sendEmptyMessage(11);

						}
					} catch (Exception e) {
						e.printStackTrace();
						pd.dismiss();
						if (handler != null)
							handler.sendEmptyMessage(11);
					}
				};
			}.start();
		}
	}
}

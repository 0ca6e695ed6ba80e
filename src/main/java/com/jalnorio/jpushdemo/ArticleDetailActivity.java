/*
 * Displays a single article passed in the intent extras: a title, an optional top title, a date
 * string and HTML content. HtmlCleaner normalises the content before it goes to the inherited
 * configWebview and loadContent. Umeng analytics records page start and end around resume and
 * pause. The back button and the hardware back key both go through back(), which may open the
 * login screen before closing.
 */
package com.jalnorio.jpushdemo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.MyLog;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class ArticleDetailActivity extends BaseWebviewActivity {
	private final static String TAG = "ArticleDetailActivity";

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airticle_detial);
		// handler is an inherited field. MyHandler holds the activity weakly and shows toasts only
		// for what 11 and 4.
		handler = new MyHandler(this); // 绑定Handler
		ImageButton imageButton = (ImageButton) findViewById(R.id.back);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		Bundle bundle = getIntent().getExtras();

		TextView tv_title = (TextView) findViewById(R.id.title);
		TextView tv_date = (TextView) findViewById(R.id.date);
		wb = (WebView) findViewById(R.id.wb_article);
		TextView tv_toptitle = (TextView) findViewById(R.id.tv_title);

		String title = bundle.getString("title");
		String top_title = bundle.getString("top_title");

		String date = bundle.getString("date");

		String content = bundle.getString("content");
		// Drops a fractional-seconds tail, so "...12:30:45.0" becomes "...12:30:45". The string
		// can then be parsed with DateUtil.FORMAT_LONG and shown again without seconds as
		// yyyy-MM-dd HH:mm.
		if (date.contains("."))
			date = date.substring(0, date.lastIndexOf("."));
		Date mDate = DateUtil.parse(date, DateUtil.FORMAT_LONG);
		String nDate = DateUtil.format(mDate, "yyyy-MM-dd HH:mm");
		// A non-blank top_title only switches the bar caption to a fixed label; its own text is
		// not shown.
		if (StringUtils.isNotBlank(top_title)) {
			tv_toptitle.setText("文章正文");
		} 
		tv_title.setText(title);
		// When formatting gives a blank result, the trimmed raw date is shown instead.
		if (StringUtils.isNotBlank(nDate)) {
			tv_date.setText(nDate);
		} else {
			tv_date.setText(date);
		}
		HtmlCleaner hc = new HtmlCleaner();
		TagNode clean = null;
		try {
			// The content is encoded as UTF-8 bytes for the cleaner; getInnerHtml then keeps only
			// the inner markup of the cleaned root for loading.
			clean = hc.clean(new ByteArrayInputStream(content.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String doc = hc.getInnerHtml(clean);
		configWebview();
		String html = doc.toString();
		loadContent(html);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press event is handled here; repeats from a held key fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		// When neither MainFragmentActivity.run nor LeftAndRightActivity.run is set, the login
		// screen is started before this activity finishes.
		if (!MainFragmentActivity.run && !LeftAndRightActivity.run) {
			Intent intent = new Intent(ArticleDetailActivity.this,
					LoginActivity.class);
			startActivity(intent);
		}
		finish();
	}

	private static class MyHandler extends Handler {
		private final WeakReference<ArticleDetailActivity> mActivity;

		MyHandler(ArticleDetailActivity activity) {
			mActivity = new WeakReference<ArticleDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ArticleDetailActivity service = mActivity.get();
			if (service != null) {
				// Messages that arrive after the activity was collected are dropped.
				super.handleMessage(msg);
			} else {
				return;
			}

			try {

				switch (msg.what) {

				case 11:
					Toast.makeText(service, "下载失败...", Toast.LENGTH_SHORT)
							.show();
					break;

				case 4:
					Toast.makeText(service, "网络不给力哦...", Toast.LENGTH_SHORT)
							.show();
					break;
				}
			} catch (Exception e) {
				MyLog.i(TAG, e.toString());
			}
		}
	}

}

/*
 * Uses the same page layout as LoadHtmlActivity, but on BaseWebviewActivity, whose wb field,
 * configWebview, MyWebViewClient and synCookies it relies on. configWebview runs once wb is
 * assigned, and synCookies runs before loadUrl.
 */
package com.jalnorio.jpushdemo;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnorio.jpushdemo.db.CookieDao;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务页：打开站点的服务网页（extras url、title），needCookie 时带上登录后保存的 cookie
 */
public class ServiceWebviewActivity extends BaseWebviewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);
		String url = getIntent().getStringExtra("url");
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final View bar = findViewById(R.id.bar);
		wb = (WebView) findViewById(R.id.web);
		configWebview();
		// Overrides only onPageFinished; the other MyWebViewClient methods apply unchanged.
		wb.setWebViewClient(new MyWebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				bar.setVisibility(View.GONE);
			}
		});
		// needCookie defaults to true, so cookies are synced unless the caller passes false, and
		// only when a user name is stored; a failure while reading or syncing them is printed, and
		// the page loads anyway.
		if (getIntent().getBooleanExtra("needCookie", true) && StringUtils.isNotBlank(GloableParameters.usrName)) {
			try {
				synCookies(this, url, new CookieDao(this, GloableParameters.usrName).getCookieString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		wb.loadUrl(url);
	}
}

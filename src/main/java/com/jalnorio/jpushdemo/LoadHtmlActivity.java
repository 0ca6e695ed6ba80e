/*
 * Opens one page in a plain WebView, with the title and url taken from the intent extras. Back
 * finishes the activity, and the progress bar is hidden once a load finishes. No settings are
 * changed, so JavaScript stays at the WebView default of off.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 显示一个网页（extras url、title），如 assets 中的说明页
 */
public class LoadHtmlActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final View bar = findViewById(R.id.bar);
		WebView wb = (WebView) findViewById(R.id.web);
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				bar.setVisibility(View.GONE);
			}
		});
		wb.loadUrl(getIntent().getStringExtra("url"));
	}
}

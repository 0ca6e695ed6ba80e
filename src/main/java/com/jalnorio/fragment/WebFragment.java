/*
 * Shows a titled web page inside a fragment. newInstance stores the title and url in the argument
 * bundle, and onCreateView reads them back, so the fragment must be created through newInstance or
 * given the same keys. The top-left button is relabelled as the menu button and asks the host
 * activity to open its menu, so the host must be a LeftAndRightActivity. JavaScript is enabled,
 * and the progress bar is hidden as soon as a page finishes loading.
 */
package com.jalnorio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.jalnorio.jpushdemo.LeftAndRightActivity;
import com.jalnorio.jpushdemo.R;

/**
 * 门户中 "single" 类型栏目的网页，左上按钮打开栏目菜单
 */
public class WebFragment extends Fragment {

	public static WebFragment newInstance(String title, String url) {
		WebFragment frag = new WebFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_page, container, false);
		((TextView) view.findViewById(R.id.title)).setText(getArguments().getString("title"));
		Button menu = (Button) view.findViewById(R.id.back);
		menu.setText("菜单");
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LeftAndRightActivity) getActivity()).clickMenu();
			}
		});
		final View bar = view.findViewById(R.id.bar);
		WebView wb = (WebView) view.findViewById(R.id.web);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView v, String url) {
				bar.setVisibility(View.GONE);
			}
		});
		wb.loadUrl(getArguments().getString("url"));
		return view;
	}
}

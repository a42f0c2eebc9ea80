/*
 * Opens the launching Intent's data address in a full-screen WebView with JavaScript on. Setting a
 * plain WebViewClient keeps followed links inside this view rather than another browser app.
 */
package com.lanvenix.myxmppdemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 显示 Intent 的 data 所指的网页。
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getDataString());
	}
}

/*
 * Screen showing one web page inside the app. The head title and URL come from the intent extras,
 * and the WebViewClient shows pd at each page start and hides it at each finish.
 */
package com.pj.song.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pj.song.R;
import com.pj.song.view.ClickChangeGrayImageView;

/**
 * Shows a web page: extras "title" (head title) and "url" (the page). The progress view shows
 * while the page loads.
 */
public class WebActivity extends BaseActivity {

	WebView webView;
	View pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		initHead();
		setHeadTitle(getIntent().getStringExtra("title"));
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((ClickChangeGrayImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.icon_back);

		pd = findViewById(R.id.pd);
		webView = (WebView) findViewById(R.id.webView);
		// Links open in this WebView, not in a browser.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// This runs for every page loaded in this view, so the progress shows again for
				// each link followed inside it.
				pd.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pd.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}

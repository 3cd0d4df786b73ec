package com.melbetro.gnali;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import core.CloseableView;

/**
 * A screen whose content is its page on the service's web server, <web base>/activity/<class
 * name>.html, closed by the page through the JSInterface bridge, as NotiActivity and
 * DaumRoadActivity do. FindIdActivity, LostPwActivity and ManagePeriodActivity are such screens.
 */
public class WebPageActivity extends Activity {
	ConfigStore config = new ConfigStore(this);
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(this);
		setContentView(webView);
		config.loadAll();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new CloseableView() {
			@JavascriptInterface
			public void CloseView() {
				finish();
			}
		}, "JSInterface");
		webView.loadUrl(config.baseUrl + "/activity/" + getClass().getSimpleName() + ".html" + query());
	}

	/** The query the page is loaded with; none here. */
	String query() {
		return "";
	}
}

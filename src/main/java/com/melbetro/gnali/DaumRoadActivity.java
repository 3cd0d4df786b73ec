/*
 * Shows a server-hosted road-view page for a position passed in through the POSX and POSY intent
 * extras, in a full-screen, hardware-accelerated WebView. onCreate loads config and packet
 * settings, builds the page URL from the server address, web port and coordinates, and sets up a
 * loading dialog and the web clients. The page can close or reload the screen through JSInterface,
 * and links are routed either to AppUtils.openUrl or back into the view.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import core.CloseableView;
import app.attributes.PacketManager;

public class DaumRoadActivity extends Activity implements View.OnClickListener {
	public Context context = this;
	public ConfigStore config = new ConfigStore(this);
	public PacketManager packetManager = new PacketManager(this);

	WebView webView = null;
	String baseUrl = "";
	String queryString = "";
	Dialog loadingDialog = null;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
        // Window flags and the no-title feature are set before setContentView; requesting a
        // feature later throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_daum_roadview);

		// load config
		int result = config.loadAll();
		// On failure the screen stays open with only the layout inflated and no page load.
		if (result < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}

		// load packet information
		result = packetManager.load();
		if (result < 0) {
			Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + result, Toast.LENGTH_SHORT).show();
			return;
		}
	
		// Bundle.getDouble returns 0.0 for a missing key, so absent extras leave both coordinates
		// at 0.
		double posx = 0;
		double posy = 0;
		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle myBundle = intent.getExtras();
				if (myBundle != null) {
					posx = myBundle.getDouble("POSX");
					posy = myBundle.getDouble("POSY");
				}
			}
		} catch (Exception e) {
			
		}

		findViewById(R.id.top_btn_back).setOnClickListener(this);
		
		baseUrl = AppUtils.buildBaseUrl(config.svrIp, packetManager.webPort) + "/activity/DaumRoadActivity.html";
		// Coordinates are appended with Double's string form, e.g. 1.5 and 2.0 give
		// "?POSX=1.5&POSY=2.0".
		queryString += "?POSX=" + posx;
		queryString += "&POSY=" + posy;
		
		ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
		loadingDialog = new Dialog(this, R.style.NewDialog);
		loadingDialog.addContentView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		webView = (WebView)findViewById(R.id.webview_roadview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JSInterface(), "JSInterface");
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setSupportZoom(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (!isFinishing()) {
					if (loadingDialog != null) {
						loadingDialog.show();
					}
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!isFinishing()) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						try {
							loadingDialog.cancel();
							// Clearing the reference means only the first page load shows a
							// spinner. Later onPageStarted calls skip it, and onDestroy has
							// nothing to dismiss.
							loadingDialog = null;
						} catch (Exception e) {}
					} 
				}
				// Forces a redraw of the view after each load finishes.
				webView.invalidate();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.stopLoading();
				if (url.contains("close")) {
					finish();
				} else {
					// Unlike the customer screen, every http or https link is handed to
					// AppUtils.openUrl, including links to this page, and only other schemes load
					// in place.
					if (url.startsWith("http:") || url.startsWith("https:")) {
						AppUtils.openUrl(context, url);
						return true;
					} else {
						view.loadUrl(url);
						return true;
					}
				}
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				if (!isFinishing()) {
					new AlertDialog.Builder(context)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setCancelable(false).create().show();
				}
				return true;
			};
		});
		webView.loadUrl(baseUrl + queryString);
	}
	
	@Override
	public void onClick(View v) {
		if (v == findViewById(R.id.top_btn_back)) {
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		if (loadingDialog != null) loadingDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Exposes only CloseView and ReloadView to page script. ReloadView posts to the UI thread
	 * because these calls arrive on a WebView background thread.
	 */
	public class JSInterface implements CloseableView {
		@Override
		@JavascriptInterface
		public void CloseView() {
			finish();
		}

		@JavascriptInterface
		public void ReloadView() {
			runOnUiThread(() -> {
			webView.reload();
			webView.clearCache(true);
			});
		}
	}
}

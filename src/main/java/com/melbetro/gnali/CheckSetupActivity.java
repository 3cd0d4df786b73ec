/*
 * Shows a setup-check web page in a WebView and lets that page control the activity through a
 * JavaScript bridge. onCreate loads the stored configuration and the PacketManager first, reads
 * the device values from the launching intent, builds a language-specific URL with those values as
 * query parameters, then sets up and loads the WebView. The WebViewClient shows a spinner dialog
 * while the first page loads and routes link clicks to closing, an external browser, or the
 * WebView itself. The JSInterface lets the page close the activity, open system settings screens
 * or system-app components, and reload itself.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.attributes.PacketManager;

public class CheckSetupActivity extends Activity {

	public Context  activityContext = this;
	public ConfigStore config       = new ConfigStore(this);
	public PacketManager helper     = new PacketManager(this);

	WebView webView = null;
	String  url     = "";
	String  query   = "";

	Dialog  loadingDialog = null;
	String  imei     = "";
	/**
	 * Bundle.getLong yields 0 when CHK_MIN is absent, so the query then carries CHK_MIN=0.
	 */
	long    checkMin = 0l;
	String  model    = "";
	String  osVersion = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();

		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_checksetup);



		// Both loads must succeed before config.svrIp and helper.language are read below; on
		// failure the layout stays up but the WebView is never set up or loaded.
		if (config.loadAll() < 0) {
			Toast.makeText(this, "설정정보를 로드하지 못하였습니다. 기기를 재시작하거나 잠시후에 이용하세요.", Toast.LENGTH_SHORT).show();
			return;
		}

		int ret = 0;
		if ((ret = helper.load()) < 0) {
			Toast.makeText(this, "환경정보를 로드하기 못하였습니다. 기기를 재시작하거나 잠시후에 이용하세요. ERR"+ret, Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// getString returns null for a missing key; the checks after this block turn
					// null into "" so the query text and the imei.equals calls in JSInterface get
					// a real string.
					imei     = extras.getString("CHK_IMEI");
					checkMin = extras.getLong("CHK_MIN");
					model    = extras.getString("CHK_MODEL");
					osVersion= extras.getString("CHK_OS");
				}
			}
		} catch (Exception e) { }

		if (imei     == null) imei     = "";
		if (model    == null) model    = "";
		if (osVersion== null) osVersion= "";


		// Only when the server address equals the test host is the base built from it and
		// helper.webPort; any other address uses the fixed host. Any language other than "ko"
		// selects "en", e.g. "ja" gives ".../en/activity/CheckSetupActivity.html".
		url = config.svrIp.equals("test.server.example") ? AppUtils.buildBaseUrl(config.svrIp, helper.webPort) : "http://www.service.example";
		url += "/" + (helper.language.equals("ko") ? "ko" : "en");
		url += "/" + "activity/CheckSetupActivity.html";

		// The IMEI and the numeric CHK_MIN go in as they are, while model and OS are URI-encoded,
		// e.g. model "SM G" becomes "SM%20G".
		query += "?CHK_IMEI="     + (imei);
		query += "&CHK_MIN="      + (checkMin);
		query += "&CHK_MODEL="    + Uri.encode(model);
		query += "&CHK_OS="       + Uri.encode(osVersion);


		ProgressBar pBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		pBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);

		// The spinner dialog is shown in onPageStarted and cancelled and nulled in onPageFinished,
		// so after the first page finishes, later loads show no spinner.
		loadingDialog = new Dialog(this, R.style.NewDialog);
		loadingDialog.addContentView(pBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		webView = (WebView) findViewById(R.id.webview_checksetup);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setSupportZoom(false);

		webView.getSettings().setUseWideViewPort(true);
		// Scale 1 together with a wide viewport and overview mode lets the page be zoomed out to
		// fit the screen width.
		webView.setInitialScale(1);

		webView.getSettings().setLoadWithOverviewMode(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The isFinishing check keeps the dialog from being touched while the activity is
				// closing.
				if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
					try {
						loadingDialog.cancel();
						loadingDialog = null;
					} catch (Exception e) { }
				}

				webView.invalidate();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				if (!isFinishing() && loadingDialog != null) {
					loadingDialog.show();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading is stopped first. A URL containing "close" anywhere ends the activity,
				// http and https links open in an external viewer, and any other scheme is loaded
				// straight into this WebView.
				view.stopLoading();
				if (url.contains("close")) {
					finish();
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				} else {
					view.loadUrl(url);
					return true;
				}
				return false;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
            @Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				if (!isFinishing()) {
					new AlertDialog.Builder(activityContext).setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
	                	}).setCancelable(false).create().show();
				}
				return true;
			}
		});

		webView.loadUrl(url + query);
		// Clearing the cache after the load, together with LOAD_NO_CACHE, keeps later visits from
		// using stored copies.
		webView.clearCache(true);
	}

	@Override
	public void onDestroy() {
		// The spinner is still set here only if no page finished loading, so it is dismissed to
		// avoid leaving a window attached to the dead activity.
		if (loadingDialog != null) loadingDialog.dismiss();
		super.onDestroy();
	}

    /**
     * The page reaches these methods as window.JSInterface. WebView calls them off the UI thread,
     * which is why toasts and the reload are posted with runOnUiThread.
     */
    public class JSInterface
    {
        @JavascriptInterface
        public void CloseView()
        {
			finish();
        }

        @JavascriptInterface
        public void OpenActivity(String action)
        {
			try {
				Intent activity;

				// Only actions with the "android.settings." prefix are started. Any other action
				// throws into the same catch as an intent with no matching activity.
				if (!action.startsWith("android.settings.")) throw new SecurityException(action);
				activity = new Intent(action);
				startActivity(activity);
				overridePendingTransition(0, 0);

			} catch (Exception e) {
                // Failures are toasted and logged only when the activity was opened without a
                // CHK_IMEI value; otherwise they pass silently.
                if (imei.equals("")) {
                    String toastMsg = "실행하지 못하였습니다.\n수동으로 실행해주세요.";
                    runOnUiThread(() -> Toast.makeText(activityContext, toastMsg, Toast.LENGTH_SHORT).show());

                    String logMsg = String.format("ToastMsg[%s], URL[%s], Exception[%s]", toastMsg, action, e.getMessage());
                    AppUtils.log(activityContext, logMsg, AppUtils.stackTraceToString(e.getStackTrace()));
                }
            }
        }

        @JavascriptInterface
        public void OpenActivityEx(String packageName, String className)
        {
			try {
				Intent activity = new Intent();

				// An unknown package makes getApplicationInfo throw, and a package without the
				// system flag is rejected, so only system-app components can be launched.
				if ((getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0) throw new SecurityException(packageName);
				activity.setComponent(new ComponentName(packageName, className));
				startActivity(activity);

			} catch (Exception e) {
                if (imei.equals("")) {
                    String toastMsg = "실행하지 못하였습니다.\n수동으로 실행해주세요.";
                    runOnUiThread(() -> Toast.makeText(activityContext, toastMsg, Toast.LENGTH_SHORT).show());

                    String logMsg = String.format("ToastMsg[%s], PKG[%s], CLS[%s], Exception[%s]", toastMsg, packageName, className, e.getMessage());
                    AppUtils.log(activityContext, logMsg, AppUtils.stackTraceToString(e.getStackTrace()));
                }
            }
        }

		@JavascriptInterface
        public void ReloadView()
        {
			runOnUiThread(() -> {
			// The reload runs on the UI thread, and the cache is cleared after it just as after
			// the first load.
			webView.reload();
			webView.clearCache(true);
			});
        }
    }

}

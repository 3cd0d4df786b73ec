/*
 * Shows a server-hosted list page in a WebView and lets the user write a message, optionally
 * attach a gallery image, and submit both through ProfileRequestTask. onCreate loads config and
 * packet settings, builds the page URL from them and wires the web clients. The send button
 * confirms through a reused dialog and then starts the task with the handler built in onCreate.
 * When that handler gets MSG_RESULT with arg1 0 it clears the form and reloads the list.
 * imagePath, imageName and orientation are filled by onActivityResult, cleared by the delete
 * button and read by the submit callback. The page can close or reload the screen, or open another
 * activity, through the object exposed as JSInterface.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import core.CloseableView;
import app.attributes.PacketManager;
import ui.MessageDialog;
import imaging.DisplayUtil;
import web.ProfileRequestTask;

public class CustomerActivity extends Activity implements View.OnClickListener {
	public Context context = this;
	public ConfigStore config = new ConfigStore(this);
	public PacketManager packetManager = new PacketManager(this);

	WebView webView = null;
	String baseUrl = "";
	/**
	 * Starts empty and is built with += once in onCreate; the handler reuses baseUrl + queryString
	 * to reload the list after a successful send.
	 */
	String queryString = "";
	Dialog loadingDialog = null;
	public Handler handler = null;
	
	private String imagePath = "";
	private String imageName = "";
	/**
	 * Only onActivityResult writes this, so clearing the image leaves it at the value of the last
	 * picked image.
	 */
	private int orientation = 0;
	/**
	 * Set from the edit box on each send press and read later by the submit callback, so the
	 * request carries the text as it was when send was pressed.
	 */
	private String content = "";
	public MessageDialog confirmDialog = null;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);

		// Replaces the process-wide default handler every time this screen is created.
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
        // Must run before setContentView; requesting window features after content is set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_customer);

		// load config
		int result = config.loadAll();
		// On failure the activity stays open with only the layout inflated: no listeners, no
		// handler and no page load.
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
		
		// A local that hides the content field; it only pre-fills the edit box from the INITTEXT
		// extra.
		String content = "";
		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle myBundle = intent.getExtras();
				if (myBundle != null) {
					content = myBundle.getString("INITTEXT");
				}
			}
		} catch (Exception e) {
			
		}
		
		// Bundle.getString returns null when the key is absent, so this keeps the equals call at
		// 125 from failing.
		if (content == null) {
			content = "";
		}
		
		// Created in onCreate on the main thread, so messages are handled on the UI thread and the
		// views can be touched here.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == ProfileRequestTask.MSG_RESULT) {
					// Zero means success; any other arg1 is shown to the user as the error code,
					// e.g. "[ERR:3]".
					if (msg.arg1 == 0) {
						LinearLayout linear_thumnail = (LinearLayout)findViewById(R.id.customer_linear_thumnail);
						linear_thumnail.setVisibility(View.GONE);
						imageName = "";
						imagePath = "";
						
						EditText contentEdit = (EditText)findViewById(R.id.edit_content);
						// Puts the hint text into the box as real text; the send check treats that
						// exact text the same as an empty box.
						contentEdit.setText(getString(R.string.customer_hint));
						contentEdit.clearFocus();
						
						webView.loadUrl(baseUrl + queryString);
					} else {
						Toast.makeText(CustomerActivity.this, getString(R.string.customer_alert_fail) + "[ERR:" + msg.arg1 + "]", Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			}
		});
		
		if (!content.equals("")) {
			EditText contentEdit = (EditText)findViewById(R.id.edit_content);
			contentEdit.setText(content);
		}	
		findViewById(R.id.ico_back).setOnClickListener(this);
		findViewById(R.id.customer_btn_file).setOnClickListener(this);
		findViewById(R.id.customer_btn_send).setOnClickListener(this);
		findViewById(R.id.customer_btn_del).setOnClickListener(this);
		
		baseUrl = AppUtils.buildBaseUrl(config.svrIp, packetManager.webPort) + "/activity/CustomerActivity.html";
		// With loginId "abc", major 1 and minor 2 the query is
		// "?MODE=LIST&IMEI=..&MIN=..&VER=v12&LOGINID=abc". The version numbers are concatenated
		// with no separator, and LOGINID is left out when the id is null or empty.
		queryString += "?MODE=LIST";
		queryString += "&IMEI=" + config.imei;
		queryString += "&MIN=" + config.minNo;
		queryString += "&VER=v" + packetManager.majorVersion + packetManager.minorVersion;
		if (config.loginId != null && !config.loginId.equals("")) {
			queryString += "&LOGINID=" + config.loginId;
		}
		
		// The spinner dialog is shown on every page start and cancelled on page finish, and it is
		// reused for the life of the activity.
		ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
		loadingDialog = new Dialog(this, R.style.NewDialog);
		loadingDialog.addContentView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		webView = (WebView)findViewById(R.id.webview_customer);
		webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JSInterface(), "JSInterface");
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setSupportZoom(false);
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
						} catch (Exception e) {}
					} 
				}
                // Scrolls the view back to the top after each load.
                webView.pageUp(true);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Routing: any URL containing "close" finishes the screen and returns false. An
				// http or https URL without "CustomerActivity" in it goes to AppUtils.openUrl.
				// Everything else, including links back to this page, is loaded in this view.
				view.stopLoading();
				if (url.contains("close")) {
					finish();
				} else {
					if (!url.contains("CustomerActivity") && (url.startsWith("http:") || url.startsWith("https:"))) {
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
				// While finishing, no dialog is shown, but true is still returned, so the WebView
				// does not show its own.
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
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				if (!isFinishing()) {
					new AlertDialog.Builder(context)
					.setTitle(getString(R.string.customer_txt_title))
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					})
					.setCancelable(false).create().show();
				}
				return true;
			}
		});
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Consuming the long click suppresses the WebView's default long-press handling.
				return true;
			}
		});
		webView.loadUrl(baseUrl + queryString);
		webView.clearCache(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the one used by the file button's pick intent.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri imgUri = data.getData();

			imagePath = AppUtils.getPathFromUri(this, imgUri);
			imageName = AppUtils.getFileName(imagePath);
			// If decoding or rotating fails, the preview image is left unchanged, but the path and
			// name are already set and the panel is still shown.
			try {
				orientation = DisplayUtil.getOrientation(AppUtils.getPathFromUri(this, imgUri));
				Bitmap img = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
				img = DisplayUtil.rotate(img, orientation);
				ImageView alertImage = (ImageView) findViewById(R.id.alert_mark);
				alertImage.setLayoutParams(DisplayUtil.createLayoutParams(context, img, alertImage));
				alertImage.setImageBitmap(img);
			} catch (Exception e) {

			}
			
			TextView txtImgFile = (TextView)findViewById(R.id.txt_img_file);
			txtImgFile.setText(imageName);
			
			LinearLayout linear_thumnail = (LinearLayout)findViewById(R.id.customer_linear_thumnail);
			linear_thumnail.setVisibility(View.VISIBLE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		// Matches the clicked view by identity against each registered view.
		if (v == findViewById(R.id.ico_back)) {
			finish();
		} else if (v == findViewById(R.id.customer_btn_file)) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 1);
		} else if (v == findViewById(R.id.customer_btn_send)) {
			EditText contentEdit = (EditText)findViewById(R.id.edit_content);
			content = contentEdit.getText().toString();
			// An empty box or one still holding the hint text is rejected before any dialog opens.
			if (content.equals("") || content.equals(getString(R.string.customer_hint))) {
				Toast.makeText(this, getString(R.string.customer_alert_input), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Built on the first send and reused afterwards. The callbacks read the fields when
			// clicked, so they always send the current content, image path and orientation.
			if (confirmDialog == null) {
				confirmDialog = new MessageDialog(this);
				confirmDialog.setTitle(getString(R.string.customer_diag_title));
				confirmDialog.setMessage(getString(R.string.customer_diag_content));
				confirmDialog.setNegativeButton(getString(R.string.customer_diag_cancel), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						confirmDialog.dismiss();
					}
				});
				confirmDialog.setPositiveButton(getString(R.string.customer_diag_submit), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						confirmDialog.dismiss();
						
						ProfileRequestTask task = new ProfileRequestTask(context, handler, 
								AppUtils.buildBaseUrl(config.svrIp, packetManager.webPort) + "/activity/CustomerActivity.html");
						task.addParam("ACT", "REG");
						task.addParam("IMEI", config.imei);
						task.addParam("MIN", Long.toString(config.minNo));
						task.addParam("APPVER", Short.toString(packetManager.appVersion));
						task.addParam("LOGINID", config.loginId);
						task.addParam("REG_CONTENT", content);
						task.addParam("ORIENTATION", Integer.toString(orientation));
						// imagePath is empty when no image is attached or after the image was
						// cleared.
						task.addFile(imagePath);
						task.start();
					}
				});
			}
			confirmDialog.show();
		} else if (v == findViewById(R.id.customer_btn_del)) {
			imageName = "";
			imagePath = "";
			
			LinearLayout linear_thumnail = (LinearLayout)findViewById(R.id.customer_linear_thumnail);
			linear_thumnail.setVisibility(View.GONE);
		}
	}
	
	
	
	@Override
	public void onDestroy() {
		if (loadingDialog != null) loadingDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * These methods are called from page script on a WebView background thread, which is why
	 * ReloadView posts its work to the UI thread.
	 */
	public class JSInterface implements CloseableView
	{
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
		
		@JavascriptInterface
		public void OpenActivity(String name) {
			// The page supplies an intent action. Setting the package limits resolution to
			// activities in this app, and the zero animations make the switch instant.
			Intent intent = new Intent(name);
			intent.setPackage(getPackageName());
			startActivity(intent);
			overridePendingTransition(0, 0);
		}	
	}
}

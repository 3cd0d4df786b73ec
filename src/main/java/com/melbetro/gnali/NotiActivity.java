/*
 * Shows a server-hosted notice page in a WebView and lets the page close itself, reload, open
 * system settings or hand control back to an earlier screen. onCreate loads the config and packet
 * settings and reads the notice id from the launching intent. It then builds the page URL from the
 * server address and web port and loads it, with a spinner dialog shown while the first page
 * loads. The page calls back through JSInterface. Its AcceptClose can save the notice id to the
 * config, then starts ReportActivity, MonitorActivity or MonMapActivity depending on the saved
 * last activity. Back must be pressed twice within two seconds to leave.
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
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
import core.CloseableView;

public class NotiActivity extends Activity {
    public Context context = this;
    public ConfigStore config = new ConfigStore(this);
    public PacketManager packetManager = new PacketManager(this);

    private Toast toast;
    private Handler handler;
    /**
     * The first back press sets this, and handler message 0 clears it two seconds later; a second
     * press while it is true finishes the activity.
     */
    private boolean backPressed = false;

    WebView webView = null;
    String pageUrl = "";
    String query = "";
    Dialog loadingDialog = null;
    /**
     * Holds the NOTICEID short extra from the launching intent, and stays 0 when the intent or its
     * extras are missing.
     */
    private short noticeId = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();
        super.onCreate(savedInstanceState);
        // Sends uncaught exceptions on every thread to the application's crashHandler; the cast
        // requires the application context to be a GNaliApplication.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_noti);
        // On a failed config or packet load, the method returns with the layout shown but no
        // WebView set up. In that case handler and loadingDialog stay null, which is why onKeyDown
        // and onDestroy check for null.
        if (config.loadAll() < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_LONG).show();
            return;
        }
        int ret = packetManager.load();
        if (ret < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + ret, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // getShort returns 0 when the key is absent, and any exception while reading
                    // extras is swallowed, so noticeId falls back to 0.
                    noticeId = bundle.getShort("NOTICEID");
                }
            }
        } catch (Exception ignored) {
        }

        // Bound to the main looper so that the delayed reset sent from onKeyDown runs on the UI
        // thread, the same thread that reads backPressed.
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    backPressed = false;
                }
            }
        };

        // WebView
        pageUrl = AppUtils.buildBaseUrl(config.svrIp, packetManager.webPort) + "/activity/NotiActivity.html";
        // query starts empty, so it becomes "?nid=" plus the id; for example, noticeId 17 appends
        // "?nid=17" to the page URL.
        query = query + "?nid=" + noticeId;

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
        // A borderless dialog holding only the spinner; it is shown while the page loads.
        loadingDialog = new Dialog(this, R.style.NewDialog);
        loadingDialog.addContentView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = (WebView) this.findViewById(R.id.webview_noti);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // With the cache mode set to no cache and clearCache called after loading, each visit
        // fetches the notice page from the server.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach JSInterface under the name JSInterface; only its methods annotated
        // with @JavascriptInterface are callable from the page.
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setSupportZoom(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner is cancelled and set to null after the first finished page, so later
                // loads in this activity, such as ReloadView, show no spinner. The isFinishing
                // check keeps the dialog of a closing window untouched.
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    try {
                        loadingDialog.cancel();
                        loadingDialog = null;
                    } catch (Exception e) {
                    }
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
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Every navigation is stopped first. A URL containing "close" finishes the
                // activity and returns false. http and https links go to AppUtils.openUrl, and any
                // other URL is loaded into this WebView by hand.
                v.stopLoading();
                if (url.contains("close")) {
                    finish();
                } else {
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        AppUtils.openUrl(context, url);
                        return true;
                    } else {
                        v.loadUrl(url);
                        return true;
                    }
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The page's alert becomes a native dialog that cannot be cancelled, so the
                // JsResult is confirmed only through OK; when the activity is finishing, no dialog
                // appears, but true is still returned.
                if (!isFinishing()) {
                    new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
                }
                return true;
            }
        });
        webView.loadUrl(pageUrl + query);
        webView.clearCache(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press shows a toast, sets backPressed and schedules message 0 for 2000 ms
        // later, then returns false. A second press within that window cancels the toast and
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!backPressed) {
                toast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
                toast.show();
                backPressed = true;
                if (handler != null) handler.sendEmptyMessageDelayed(0, 2000);
                return false;
            }
            toast.cancel();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // loadingDialog is null here once the first page has finished or if onCreate returned
        // early.
        if (loadingDialog != null) loadingDialog.dismiss();
        super.onDestroy();
    }

    /**
     * The page calls these methods from a WebView background thread, so the methods that touch the
     * WebView or the config switch to the UI thread with runOnUiThread.
     */
    public class JSInterface implements CloseableView {
        @Override
        @JavascriptInterface
        public void CloseView() {
            finish();
        }

        @JavascriptInterface
        public void AcceptClose(byte noAlert) {
            runOnUiThread(() -> {
            String[] keys;
            String[] values;
            // When noAlert is 1, the notice id is saved under NOTICEID. An upsertRows result of 0
            // or less shows a save-error toast, but navigation still goes ahead.
            if (noAlert == 1) {
                config.noticeId = noticeId;
                keys = new String[]{"NOTICEID"};
                values = new String[]{Integer.toString(config.noticeId)};
                if (config.upsertRows(keys, values) <= 0) {
                    Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                }
            }
            Intent intent;
            // A lastActivity of 2 leads to monitoring: MonMapActivity when dispType is 2,
            // otherwise MonitorActivity. A value of 1, or any other value, leads to
            // ReportActivity.
            byte lastAct = config.lastActivity;
            if (lastAct == 1) {
                intent = new Intent(NotiActivity.this, ReportActivity.class);
            } else if (lastAct == 2) {
                // 모니터링
                if (config.dispType == 2) {
                    intent = new Intent(NotiActivity.this, MonMapActivity.class);
                } else {
                    intent = new Intent(NotiActivity.this, MonitorActivity.class);
                }
            } else {
                intent = new Intent(NotiActivity.this, ReportActivity.class);
            }
            startActivity(intent);
            // With no transition animation the switch is instant, and finishing removes the notice
            // screen from the back stack.
            overridePendingTransition(0, 0);
            finish();
            });
        }

        @JavascriptInterface
        public void ReloadView() {
            runOnUiThread(() -> {
            webView.reload();
            webView.clearCache(true);
            });
        }

        @JavascriptInterface
        public void OpenActivity(String action) {
            // Only actions that start with android.settings. are launched, and any other action is
            // silently ignored; startActivity throws if no activity handles the action.
            if (!action.startsWith("android.settings.")) return;
            Intent intent = new Intent(action);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }
}

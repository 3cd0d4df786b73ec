/*
 * Shows a privacy policy page in a WebView and records the user's consent before moving on to the
 * intro screen. onCreate loads the stored config, builds a localized policy URL and sets up a
 * WebView whose page callbacks show and cancel a spinner dialog. Links either close the screen,
 * open outside the app, or load in place. The continue button needs the checkbox ticked, then
 * saves AGREEYN=Y and starts IntroActivity with REQTYPE AGREE. Leaving by back needs two presses
 * within two seconds, tracked by a flag that a delayed handler message clears.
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
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Agree2Activity extends Activity implements View.OnClickListener {

    public Context context = this;
    /**
     * Built with this activity at field setup, before onCreate; onCreate calls loadAll before
     * baseUrl is read.
     */
    public ConfigStore config = new ConfigStore(this);

    /**
     * Set on the first back press and cleared by message 0 from backPressHandler two seconds
     * later.
     */
    private boolean backPressed = false;
    private Handler backPressHandler;
    private Toast backToast;

    WebView webView = null;
    Dialog loadingDialog = null;

    @Override
    public void onClick(View v)
    {
        Intent intent;
        Bundle bundle;

        // Only the continue button is handled; clicks from any other view do nothing.
        if (v == findViewById(R.id.txt_btn_agree))
        {
            CheckBox cb = (CheckBox) findViewById(R.id.checkbox_agree);
            if (!cb.isChecked()){
                Toast.makeText(this, getString(R.string.agree_alert_needcheck1), Toast.LENGTH_SHORT).show();
                return;
            }

            // A count of zero or less from upsertRows counts as a failed save, so the user stays
            // here and no consent is passed on.
            if (config.upsertRows(new String[]{"AGREEYN"}, new String[]{"Y"}) <= 0) {
                Toast.makeText(this, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
                return;
            }

            bundle = new Bundle();
            bundle.putString("REQTYPE", "AGREE");
            intent = new Intent(this, IntroActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            // A transition of 0, 0 makes the switch with no animation, and finish drops this
            // screen so back from the intro does not return here.
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();

        super.onCreate(savedInstanceState);

        // Uncaught exceptions on any thread go to the application's crash handler from here on.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);

        // Must come before setContentView, which is why it sits here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_agree2);
        config.loadAll();

        // Created on the main thread in onCreate, so the flag is reset on the UI thread.
        backPressHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch(msg.what)
                {
                    case 0:
                        backPressed = false;
                        break;
                }
            }
        };

        // 1.계속 버튼
        View button = findViewById(R.id.txt_btn_agree);
        button.setOnClickListener(this);

        // 개인정보처리방침 URL
        String url = AppUtils.localizeUrl(config.baseUrl, getResources().getConfiguration().locale.getLanguage().toLowerCase());
        // The policy path is appended to whatever localizeUrl returns for the base URL and
        // lowercase language code, such as ko.
        url += "/policy/privacy_policy.html";

        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        // The spinner drawable is multiplied by the given color to tint it.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);

        loadingDialog = new Dialog(this, R.style.NewDialog);  // 다이얼로그 생성
        loadingDialog.addContentView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 웹뷰
        webView = (WebView)findViewById(R.id.webview_agree);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setSupportZoom(false);

        // WebViewClient 지정
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Skipped while finishing, since showing a dialog on a closing activity can fail.
                if (!isFinishing() && loadingDialog != null) loadingDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!isFinishing()) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        try {
                            // Any error from cancel is ignored so a failed dismissal cannot stop
                            // the page callback.
                            loadingDialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The current load is stopped first, whichever branch below handles the new URL.
                view.stopLoading();

                // Any URL containing close anywhere ends the screen; returning false lets the
                // WebView handle the URL itself.
                if (url.contains("close")) {

                    finish();

                } else if (url.startsWith("http:") || url.startsWith("https:")) {

                    // Web links go to AppUtils.openUrl, and true keeps the WebView from loading
                    // them too.
                    AppUtils.openUrl(context, url);
                    return true;

                } else {

                    // Other schemes are loaded in this WebView directly.
                    view.loadUrl(url);
                    return true;

                }
                return false;
            }
        });


        // WebChromeClient 지정
        webView.setWebChromeClient(new WebChromeClient()
        {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                if (!isFinishing()) {
                    // Page alerts become a native dialog that cannot be cancelled; confirming the
                    // result on OK lets the page script continue.
                    new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setCancelable(false).create().show();
                }

                return true;
            };

        });

        webView.loadUrl(url);
        // Passing true also clears cached files on disk, not just in memory.
        webView.clearCache(true);

    }

    @Override
    public void onDestroy() {
        // The spinner dialog is dismissed before the window goes away.
        if (loadingDialog != null) loadingDialog.dismiss();
        super.onDestroy();

    }


    // 뒤로가기 두 번 눌러 종료
    @Override
    public boolean onKeyDown(int nKeyCode, KeyEvent event) {
        // The first press shows a toast and schedules the reset after 2000 ms without calling
        // super, so the screen stays; a second press inside that time cancels the toast, finishes
        // and falls through to super.
        if( nKeyCode == KeyEvent.KEYCODE_BACK ) {
            if( !backPressed ) {
                backToast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
                backToast.show();
                backPressed = true;
                backPressHandler.sendEmptyMessageDelayed(0, 2000);
                return false;
            } else {
                backToast.cancel();
                finish();

            }
        }

        return super.onKeyDown(nKeyCode, event);
    }


}

/*
 * Shows a customer page in a WebView and lets that page control the activity. onCreate loads the
 * config store and the packet environment, builds the page URL and query from them, sets up the
 * WebView clients and the JSInterface bridge, then loads the page. A loading dialog is shown when
 * a page starts and cancelled when it finishes. Links go through shouldOverrideUrlLoading, and
 * page scripts can close, reload or start activities through JSInterface. Repeated taps on the
 * title image flip a debug flag and the server address, and both are written back through
 * upsertRows.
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
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.attributes.PacketManager;

public class CustomerExActivity extends Activity implements OnClickListener {

    public Context context = this;
    public ConfigStore config	= new ConfigStore(this);
    public PacketManager env = new PacketManager(this);
    WebView webView = null;
    String url = "";
    String query = "";
    Dialog loadingDialog = null;

    /**
     * Counts taps on the title image for this activity instance. It is never reset, so each toggle
     * in onClick fires at most once per instance.
     */
    int tapCount = 0;

    @Override
    public void onClick(View v) {

        if (v == findViewById(R.id.com_title_customer)){
            tapCount++;
            // The checks test for equality, so the debug flag flips on the 20th tap and the server
            // on the 25th. Taps 21 to 24, and every tap after 25, change nothing.
            if(tapCount == 20){
                // DEBUG MODE
                if(config.debugYn.equals("Y")){
                    config.debugYn = "N";
                    Toast.makeText(this, "DEBUG Mode Off!!", Toast.LENGTH_SHORT).show();
                }else{
                    config.debugYn = "Y";
                    Toast.makeText(this, "DEBUG Mode On!!", Toast.LENGTH_SHORT).show();
                }
                // Persists the flipped value so that later loads of the config store see it; the
                // in-memory field was already changed above.
                config.upsertRows(new String[] {"DEBUGYN"}, new String[] {config.debugYn});
            }else if(tapCount == 25){
                // SERVER CHANGE
                if(config.svrIp.equals("live.server.example")){
                    config.svrIp = "test.server.example";
                    config.svrPort = 19700;
                    Toast.makeText(this, "Test Server Set OK!!", Toast.LENGTH_SHORT).show();
                }else{
                    config.svrIp = "live.server.example";
                    config.svrPort = 9700;
                    Toast.makeText(this, "Real Server Set OK!!", Toast.LENGTH_SHORT).show();
                }
                // Host and port are written in one call so the stored pair changes together, e.g.
                // switching to the test host stores port 19700.
                config.upsertRows(new String[] {"SVRIP", "SVRPORT"}, new String[] {config.svrIp, Integer.toString(config.svrPort)});
            }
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

        // Installs the application's crash handler as the default for every thread in the process,
        // not only for this activity.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);

        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_customerex);

        ((ImageView)findViewById(R.id.com_title_customer)).setOnClickListener(this);

        // 환경설정을 로드한다.
        int ret = config.loadAll();
        // On failure the method returns before the URL, the WebView clients and the page load are
        // set up, so no page is shown. The title listener is already attached, so tap counting
        // still works.
        if ( ret < 0 ) {
            Toast.makeText(this, "설정정보를 로드하지 못하였습니다. 기기를 재시작하거나 잠시후에 이용하세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // 환경정보를 로드한다.
        ret = env.load();
        if ( ret < 0 ) {
            Toast.makeText(this, "환경정보를 로드하기 못하였습니다. 기기를 재시작하거나 잠시후에 이용하세요. ERR"+ret, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the test host gets a URL built from its address and the environment's web port; any
        // other host value uses the fixed www address. Any language other than "ko" falls back to
        // the "en" page.
        url = config.svrIp.equals("test.server.example") ? AppUtils.buildBaseUrl(config.svrIp, env.webPort) : "http://www.server.example";
        url += "/" + (env.language.equals("ko") ? "ko" : "en") + "/activity/CustomerExActivity.html";

        // The query is appended to the page path, giving for example
        // .../ko/activity/CustomerExActivity.html?IMEI=...&MIN=...&VER=v2.05.
        query += "?IMEI="+config.imei;
        query += "&MIN="+config.minNo;
        // The version is written as "v" + major + ".0" + minor, e.g. major 2 and minor 5 give
        // "v2.05".
        query += "&VER="+"v"+env.majorVersion+".0"+env.minorVersion;

        // Builds a dialog that holds only a tinted spinner. It is created here but shown and
        // hidden only by the WebViewClient callbacks below.
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), android.graphics.PorterDuff.Mode.MULTIPLY);
        loadingDialog = new Dialog(this, R.style.NewDialog);
        loadingDialog.addContentView(progressBar, new android.widget.LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

        //--------------------------------------------------------------------------------------------------
        webView = (WebView) findViewById(R.id.webview_customer);
        webView.setBackgroundColor(Color.TRANSPARENT); // 투명
        // Together with clearCache after loadUrl, this keeps the page from being served from the
        // WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // JAVASCRIPT를 ENABLE
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes JSInterface to page scripts under the name "JSInterface"; only its methods
        // marked @JavascriptInterface can be called.
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");


        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        // 핀치투줌 사용불가
        webView.getSettings().setSupportZoom(false);

        // PAGE LOADING 시작과 끝에 수행되는 WEBVIEWCLIENT
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) { // PAGE LOADING이 끝났을때,
                super.onPageFinished(view, url);

                // Cancels the dialog only while it is showing and only while the activity is not
                // finishing, so a page that finishes after finish() does not touch the dialog.
                if (! isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) { // PAGE LOADING이 시작될때,
                super.onPageStarted(view, url, favicon);

                if (! isFinishing() && loadingDialog != null ) {
                    loadingDialog.show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any navigation the page starts is halted first; the branches below then decide
                // where the URL goes.
                view.stopLoading();
                // This check runs before the scheme check, so an http or https link whose text
                // contains "close" ends the activity instead of opening a browser. That branch
                // returns false.
                if(url.contains("close")){
                    finish();
                }else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // 외부 URL 주소가 있을 경우 내장 웹브라우져가 아닌 외부 웹브라우저 실행!!
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    // Non-http schemes are loaded back into the same WebView, and returning true
                    // tells WebView the navigation was handled here.
                    view.loadUrl(url);
                    return true;
                }
                return false;
            }
        });

        // ALERT에 대한 WEBCHROMECLIENT설정
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {

                // Replaces the page's alert with a native dialog. result.confirm() on OK resumes
                // the script that is waiting on the alert, and returning true stops WebView from
                // showing its own alert.
                if (CustomerExActivity.this.isFinishing() == false) {
                    new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setCancelable(false).create().show();
                }
                return true;
            }
        });

        webView.loadUrl(url+query);
        webView.clearCache(true);

        if ( config.debugYn.equals("Y") ) {
            TextView tv = (TextView) findViewById(R.id.debuginfo);
            String info = config.debugInfo;
            // Reformats the stored debug string for display, e.g. "A:1|B:2" becomes the two lines
            // "A=1" and "B=2". replaceAll takes a regex, so the pipe is escaped.
            info = info.replaceAll("\\|", "\n");
            info = info.replaceAll(":", "=");
            tv.setText(info);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Methods here are called from page JavaScript, which WebView runs on a background thread
     * rather than the UI thread.
     */
    public class JSInterface {
        @JavascriptInterface
        public void CloseView() {
            CustomerExActivity.this.finish();
        }

        @JavascriptInterface
        public void OpenActivity(String action){
            Intent intent = new Intent(action);
            // setPackage limits the intent so that only components of this app are matched for the
            // action the page supplies. overridePendingTransition(0, 0) removes the transition
            // animation.
            intent.setPackage(getPackageName());
            startActivity(intent);
            overridePendingTransition(0, 0);
        }

        @JavascriptInterface
        public void ReloadView() {
            // WebView must be used on the UI thread, so the reload is posted there instead of
            // running on the bridge thread.
            runOnUiThread(() -> {
            webView.reload();
            webView.clearCache(true);
            });
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the loading dialog before the window goes away, in case a page load was still
        // in progress.
        if (loadingDialog != null) loadingDialog.dismiss();

        super.onDestroy();
    }

}

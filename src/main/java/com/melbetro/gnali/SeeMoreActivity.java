/*
 * Builds the "see more" menu screen and sends each tap on it to another screen, a web page or a
 * logout. onCreate loads the config store first and then the packet manager, and wires up the
 * views only if both loads succeed. After that, onClick is the single handler for every view
 * registered here. onActivityResult completes the retire flow. onKeyDown sends the back key to a
 * chosen main screen instead of simply popping this one. Logout and retire both go to
 * LoginActivity with an action bundle and finish this activity.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import ui.MessageDialog;
import app.attributes.PacketManager;

/**
 * Registers itself as the click listener for every menu row. onClick then tells the views apart by
 * comparing v with findViewById results, so a new row needs both a setOnClickListener call in
 * onCreate and a branch in onClick.
 */
public class SeeMoreActivity extends Activity implements View.OnClickListener {
    public Context context = this;
    /**
     * Built at field initialisation with this activity as its argument. Its fields (loginId,
     * develYn, mapType, dispType, lastActivity, svrIp) are read only after loadAll() in onCreate
     * has returned a non-negative result.
     */
    public ConfigStore config = new ConfigStore(this);
    /**
     * Gives the version name and suffix and the web port used to build the manual and policy URLs.
     * load() must succeed in onCreate before these are used.
     */
    public PacketManager packetManager = new PacketManager(this);
    public MessageDialog dialog = null;
    public int versionTapCount = 0;	//버전 20회 터치 체크카운터

    /**
     * These start as "" and are set back to "" after being read from the extras, so the equals
     * calls in onCreate and onKeyDown never run on null.
     */
    private String prevActivity = "", autoAct = "", autoEtc = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();
        super.onCreate(savedInstanceState);
        // Makes the application's crash handler the default for every thread that has no handler
        // of its own.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
        requestWindowFeature(Window.FEATURE_NO_TITLE);	//타이틀바 제거
        setContentView(R.layout.activity_seemore);

        String message = null;
        // The config must load before the packet manager. A failure at either step skips all view
        // wiring and ends at the toast below, leaving a screen with no listeners.
        if (config.loadAll() < 0)
            message = getString(R.string.comm_err_config_load);
        else {
            // A negative result becomes part of the message, so a return of -3 shows the
            // load-error text followed by " ERR-3".
            int result = packetManager.load();
            if (result < 0)
                message = getString(R.string.comm_err_packetman_load)+" ERR"+result;
            else {
                // Any exception while reading the extras is ignored, and the three fields keep the
                // values they already had.
                try {
                    Intent intent = getIntent();
                    if (intent != null) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            prevActivity = bundle.getString("PREVACTIVITY");
                            autoAct = bundle.getString("AUTOACT");
                            autoEtc = bundle.getString("AUTOETC");
                        }
                    }
                } catch (Exception e)
                {}
                // Bundle.getString returns null for a missing key, so each value absent from the
                // launching intent becomes "" here.
                if (prevActivity == null) prevActivity = "";
                if (autoAct == null) autoAct = "";
                if (autoEtc == null) autoEtc = "";

                ((TextView) this.findViewById(R.id.top_txt_title)).setText(R.string.seemore_title);
                // The top bar's navigation buttons and tabs all route back into onClick.
                this.findViewById(R.id.top_btn_track).setOnClickListener(this);
                this.findViewById(R.id.top_btn_qna).setOnClickListener(this);
                this.findViewById(R.id.top_linear_monitor).setOnClickListener(this);
                this.findViewById(R.id.top_linear_report).setOnClickListener(this);

                ((ImageView)findViewById(R.id.top_btn_seemore)).setImageResource(R.drawable.top_btn_seemore);
                ((TextView)findViewById(R.id.top_txt_seemore)).setTextColor(Color.parseColor("#FFFFFFFF"));

                this.findViewById(R.id.seemore_linear_logout).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_modifypw).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_retire).setOnClickListener(this);

                this.findViewById(R.id.seemore_linear_customer).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_setup).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_period).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_alim_zone).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_group).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_manual1).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_manual2).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_terms1).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_terms2).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_terms3).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_version).setOnClickListener(this);

                this.findViewById(R.id.seemore_linear_devel_setup).setOnClickListener(this);
                this.findViewById(R.id.seemore_linear_devel_log).setOnClickListener(this);

                ((TextView) this.findViewById(R.id.seemore_txt_loginid)).setText(config.loginId);
                // The displayed version is the name and suffix joined with no separator, after the
                // version-number prefix string.
                String verString = packetManager.versionName+packetManager.versionSuffix;
                ((TextView)findViewById(R.id.seemore_txt_ver)).setText(getString(R.string.seemore_version_no)+verString);
                // develYn must not be null here. Any value other than "Y" leaves the developer
                // block with the visibility the layout gives it.
                if (config.develYn.equals("Y"))
                    findViewById(R.id.seemore_linear_devel_option).setVisibility(View.VISIBLE);

                // The fixed-width 14-digit yyyyMMddHHmmss form, read as a long, orders the same
                // way as the moments it encodes, because the most significant fields come first.
                // Fourteen digits fit in a long without overflow.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String nowDate = dateFormat.format(new Date());
                long nowDateInt = Long.parseLong(nowDate);
                long cmpDateInt = Long.parseLong("20200530235959");
                // The two "new" icons appear only while the current time is earlier than the fixed
                // cutoff. Otherwise they keep their layout visibility.
                if (nowDateInt < cmpDateInt) {
                    ((ImageView) findViewById(R.id.ico_new1)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.ico_new2)).setVisibility(View.VISIBLE);
                }

                // The SHOWREPLY auto-action opens the customer screen on top of this one. This
                // activity is not finished, so pressing back on the customer screen returns here.
                if (autoAct.equals("SHOWREPLY")) {
                    Intent intent = new Intent(SeeMoreActivity.this, CustomerActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                // A successful setup returns here. The toast is reached only when message was set
                // by one of the load failures.
                return;
            }
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when RetireActivity is started from onClick.
        if (requestCode == 1) {
            //회원탈퇴
            if (data != null) {
                String retireYn = data.getStringExtra("RETIRE_YN");
                // The flow continues only when the result explicitly carries "Y". A cancelled or
                // empty result leaves the user on this screen.
                if (retireYn != null && retireYn.equals("Y")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ACTMODE", "LOGOUT");
                    // The retire logout uses type 10, while the logout dialog uses 9, so
                    // LoginActivity receives different values for the two flows with the same code
                    // 1.
                    bundle.putByte("LOGOUTTYPE", (byte)10); //*회원탈퇴
                    bundle.putByte("LOGOUTCODE", (byte)1);

                    Intent intent = new Intent(context, LoginActivity.class).putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    // Finishing keeps this screen off the back stack under LoginActivity.
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always replaces this screen with a main screen instead of returning to
        // whatever launched it.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = null;
            // A recognised PREVACTIVITY name takes priority. An unrecognised name such as
            // "SetupActivity" leaves intent null and falls through to the saved-state choice
            // below.
            if (!prevActivity.equals("")) {
                if (prevActivity.equals("MonitorActivity"))
                    intent = new Intent(SeeMoreActivity.this, MonitorActivity.class);
                else if (prevActivity.equals("MonMapActivity"))
                    intent = new Intent(SeeMoreActivity.this, MonMapActivity.class);
                else if (prevActivity.equals("ReportActivity"))
                    intent = new Intent(SeeMoreActivity.this, ReportActivity.class);
            }
            // lastActivity 1 gives the report screen. lastActivity 2 gives the map monitor when
            // dispType is 2 and the list monitor otherwise. Any other value gives the list
            // monitor. For example, with prevActivity "", lastActivity 2 and dispType 2,
            // MonMapActivity opens.
            if (intent == null) {
                if (config.lastActivity == 1) {
                    intent = new Intent(SeeMoreActivity.this, ReportActivity.class);
                } else if (config.lastActivity == 2) {
                    if (config.dispType == 2)
                        intent = new Intent(SeeMoreActivity.this, MonMapActivity.class);
                    else
                        intent = new Intent(SeeMoreActivity.this, MonitorActivity.class);
                } else
                    intent = new Intent(SeeMoreActivity.this, MonitorActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        // Non-back keys get default handling. The back key also reaches super here, after finish()
        // has already been called.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Branches that return skip the zero-duration transition at the end. These are the tab
     * switches, logout, the web pages, the version tap and any unmatched view. All other branches
     * fall through to it.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v == findViewById(R.id.top_btn_track)) {
            Bundle bundle = new Bundle();
            bundle.putInt("VMODE", 1);
            bundle.putBoolean("TRACKAMIN", true);

            // The location comes from AppUtils.getLastKnownLocation and may be null. A null
            // location takes the else branch, just as a location outside the checked region does.
            Location location = AppUtils.getLastKnownLocation(this);
            // isInKorea takes the longitude first and the latitude second. Inside that region,
            // mapType 1, 2 or 3 picks the map activity, and any other value returns without
            // opening anything.
            if (location != null && AppUtils.isInKorea(location.getLongitude(), location.getLatitude())) {
                if (config.mapType == 1)
                    intent = new Intent(SeeMoreActivity.this, NaverMapActivity.class);
                else if (config.mapType == 2)
                    intent = new Intent(SeeMoreActivity.this, DaumMapActivity.class);
                else if (config.mapType == 3)
                    intent = new Intent(SeeMoreActivity.this, GoogleMapActivity.class);
                else
                    return;
            } else {
                // Outside that region the track view always opens the activity that mapType 3
                // selects, with its control buttons hidden, whatever mapType is set to.
                bundle.putBoolean("HIDECONTROLBTN", true);
                intent = new Intent(SeeMoreActivity.this, GoogleMapActivity.class);
            }
            // intent is non-null here, because the only path that leaves it unset has already
            // returned.
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if (v == findViewById(R.id.top_btn_qna)) {
            intent = new Intent(SeeMoreActivity.this, CustomerActivity.class);
            startActivity(intent);
        }
        else if (v == findViewById(R.id.top_linear_report)) {
            // The tab switches finish this activity, so back from the new screen does not return
            // here.
            intent = new Intent(SeeMoreActivity.this, ReportActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }
        else if (v == findViewById(R.id.top_linear_monitor)) {
            // Uses the same dispType rule as the back-key fallback: 2 opens the map monitor, and
            // anything else opens the list monitor.
            if (config.dispType == 2)		//맵타입 모니터
                intent = new Intent(SeeMoreActivity.this, MonMapActivity.class);
            else
                intent = new Intent(SeeMoreActivity.this, MonitorActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }
        else if (v == findViewById(R.id.seemore_linear_logout)) {
            // The dialog is kept in a field because the anonymous button listeners below dismiss
            // it through that field.
            dialog = new MessageDialog(SeeMoreActivity.this);
            dialog.setTitle(getString(R.string.seemore_logout_diag_title));
            // The message text changes when hasEnabledEntry(null) is true. Either way, the dialog
            // offers the same cancel and logout buttons.
            if (config.hasEnabledEntry(null))
                dialog.setMessage(getString(R.string.seemore_logout_diag_content2));
            else
                dialog.setMessage(getString(R.string.seemore_logout_diag_content));
            dialog.setNegativeButton(getString(R.string.seemore_logout_diag_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            dialog.setPositiveButton(getString(R.string.seemore_logout_diag_logout),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            Bundle bundle = new Bundle();
                            bundle.putString("ACTMODE", "LOGOUT");
                            bundle.putByte("LOGOUTTYPE", (byte)9); //*개인요청
                            bundle.putByte("LOGOUTCODE", (byte)1);

                            // context is this activity, set at field initialisation, so it can be
                            // used from inside the anonymous listener.
                            Intent intent = new Intent(context, LoginActivity.class).putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();

                        }
                    });
            dialog.show();
            return;
        }
        else if (v == findViewById(R.id.seemore_linear_modifypw)) {
            intent = new Intent(SeeMoreActivity.this, ModifyPwActivity.class);
            startActivity(intent);
        }
        else if (v == findViewById(R.id.seemore_linear_retire)) {
            intent = new Intent(SeeMoreActivity.this, RetireActivity.class);
            // Started for a result so that onActivityResult can log out once the retire screen
            // reports "RETIRE_YN" as "Y".
            startActivityForResult(intent, 1);
        }
        else if (v == findViewById(R.id.seemore_linear_customer)) {
            intent = new Intent(SeeMoreActivity.this, CustomerActivity.class);
            startActivity(intent);
        }
        else if (v == findViewById(R.id.seemore_linear_setup)) {
            intent = new Intent(SeeMoreActivity.this, SetupActivity.class);
            startActivity(intent);
        }
        else if (v == findViewById(R.id.seemore_linear_period)) {
            intent = new Intent(SeeMoreActivity.this, ManagePeriodActivity.class);
            startActivity(intent);
        }
        else if (v == findViewById(R.id.seemore_linear_alim_zone)) {
            intent = new Intent(SeeMoreActivity.this, AlimZoneActivity.class);
            startActivity(intent);
        }
        else if (v == findViewById(R.id.seemore_linear_group)) {
            intent = new Intent(SeeMoreActivity.this, ReporterGroupActivity.class);
            startActivity(intent);
        }
        else if (v == findViewById(R.id.seemore_linear_manual1)) {
            // Each manual and policy page is a fixed path added to the base URL built from the
            // configured server IP and the packet manager's web port. The page opens through
            // AppUtils.openUrl.
            AppUtils.openUrl(this, AppUtils.buildBaseUrl(config.svrIp, packetManager.webPort)+"/manual/howto.html");
            return;
        }
        else if (v == findViewById(R.id.seemore_linear_manual2)) {
            AppUtils.openUrl(this, AppUtils.buildBaseUrl(config.svrIp, packetManager.webPort)+"/manual/errorrange.html");
            return;
        }
        else if (v == findViewById(R.id.seemore_linear_terms1)) {
            AppUtils.openUrl(this, AppUtils.buildBaseUrl(config.svrIp, packetManager.webPort)+"/policy/terms_of_use.html");
            return;
        }
        else if (v == findViewById(R.id.seemore_linear_terms2)) {
            AppUtils.openUrl(this, AppUtils.buildBaseUrl(config.svrIp, packetManager.webPort)+"/policy/privacy_policy.html");
            return;
        }
        else if (v == findViewById(R.id.seemore_linear_terms3)) {
            AppUtils.openUrl(this, AppUtils.buildBaseUrl(config.svrIp, packetManager.webPort)+"/policy/privacy_collect.html");
            return;
        }
        else if (v == findViewById(R.id.seemore_linear_version)) {
            // The counter is never reset while this activity lives. Its value is shown from the
            // 16th tap on, and only the 20th tap exactly toggles the developer option, so later
            // taps never toggle it again until the activity is created anew.
            versionTapCount++;
            if (versionTapCount > 15)
                ((TextView)findViewById(R.id.cnt_press)).setText(Integer.toString(versionTapCount));
            if (versionTapCount == 20) {
                // Toggling flips both the visibility of the developer block and the in-memory
                // flag, so the block matches develYn as it would be read on the next onCreate.
                if (config.develYn.equals("Y")) {
                    findViewById(R.id.seemore_linear_devel_option).setVisibility(View.GONE);
                    config.develYn = "N";
                } else {
                    findViewById(R.id.seemore_linear_devel_option).setVisibility(View.VISIBLE);
                    config.develYn = "Y";
                }
                // Saves the new flag under the DEVELYN key, so the choice is kept across launches.
                config.upsertRows(
                        new String[]{"DEVELYN"},
                        new String[]{config.develYn});
            }
            return;
        }
        else if (v == findViewById(R.id.seemore_linear_devel_setup)) {
            intent = new Intent(SeeMoreActivity.this, DevelSetupActivity.class);
            startActivity(intent);
        }
        else if (v == findViewById(R.id.seemore_linear_devel_log)) {
            intent = new Intent(SeeMoreActivity.this, DevelLogActivity.class);
            startActivity(intent);
        }
        else
            return;

        // Reached only by branches that started a new screen without finishing this one, and it
        // removes their opening animation.
        overridePendingTransition(0,0);
    }
}

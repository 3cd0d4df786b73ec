/*
 * Guides the user through five device settings: location service, battery saver, background data,
 * background location permission and hibernation of unused apps, each shown as a toggle row.
 * onCreate loads the config and packet manager and registers the rows for taps. onResume and
 * onActivityResult both call refreshToggles, which hides rows already satisfied, enables the Next
 * button, or finishes on its own. A tapped row rechecks its state through AppUtils, shows a
 * MessageDialog and opens the matching settings screen or permission request, whose return
 * triggers refreshToggles again. The caller learns how the screen ended from result code 10 (all
 * set), 11 (Next) or 12 (back key).
 */
package com.melbetro.gnali;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;

import app.attributes.PacketManager;
import ui.MessageDialog;

/**
 * One onClick serves every row and the Next button, telling them apart by comparing the view with
 * findViewById results.
 */
public class ReportSetActivity extends Activity implements View.OnClickListener {
    /**
     * Kept so anonymous listeners and lambdas can reach the activity, as in the cast passed to
     * requestPermissions.
     */
    public Context context = this;
    /**
     * Both helpers are built at field initialization, before onCreate runs, and are filled by
     * loadAll and load there; config.instKey later decides whether the open event is sent.
     */
    public ConfigStore config = new ConfigStore(this);
    public PacketManager packetManager = new PacketManager(this);

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();
        super.onCreate(savedInstanceState);

        // 크래시 핸들러 설정
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);
        setContentView(R.layout.activity_reportset);

        // config 파일 로딩
        int nRet = config.loadAll();
        // A negative result from loadAll or load shows a toast and returns: the layout is already
        // set, so the screen appears, but no row gets a click listener and no event is sent, while
        // onResume still refreshes the toggles.
        if (nRet < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            // 패킷매니저 초기화
            nRet = packetManager.load();
            if (nRet < 0) {
                // The raw code is appended, so load returning -3 shows the message followed by "
                // ERR-3".
                Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + nRet, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 각 설정 버튼 이벤트 등록
        findViewById(R.id.linear_pos).setOnClickListener(this);
        findViewById(R.id.linear_battsave).setOnClickListener(this);
        findViewById(R.id.linear_backdata).setOnClickListener(this);
        findViewById(R.id.linear_posperm).setOnClickListener(this);
        findViewById(R.id.linear_hibernation).setOnClickListener(this);

        // 이벤트 기록
        // The event is recorded only for a positive instance key.
        if (config.instKey > 0) AppUtils.sendAppEvent(ReportSetActivity.this, config.instKey, (byte) 5, "");
    }

    @Override
    public void onResume() {
        // Running the refresh on every resume makes the rows match settings changed while the
        // screen was away.
        super.onResume();

        // 설정 상태 보여주기
        refreshToggles();
    }

    // 설정 토글들 업데이트
    // 위치서비스, 절전모드, 위치권한이 모두 켜지면 다음 버튼 활성, 전부 켜지면 바로 종료
    public void refreshToggles() {
        // Only the location check can set these flags true; every later check can only clear them,
        // so both stay false unless the network provider is on. Next also needs battery saver
        // state 2 and background location state 1; the jump further needs background data state
        // other than 1 and hibernation state 1. Example: all on except hibernation at 2 enables
        // Next but does not finish.
        boolean bNextHelp = false;
        boolean bNextJump = false;

        // 위치서비스
        if (AppUtils.getEnabledProviders(context).contains("network")) {
            findViewById(R.id.linear_pos).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.img_pos)).setImageResource(R.drawable.toggle_bg_on);
            bNextHelp = true;
            bNextJump = true;
        }
        else {
            // Only a providers string containing "network" counts as on, so GPS alone keeps this
            // row visible and blocks both flags.
            findViewById(R.id.linear_pos).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.img_pos)).setImageResource(R.drawable.toggle_bg_off);
        }

        // 배터리 절전모드 설정
        if (AppUtils.getBatterySaverState(context) == 2) {
            findViewById(R.id.linear_battsave).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.img_battsave)).setImageResource(R.drawable.toggle_bg_on);
        }
        else {
            // Battery saver counts as on only for state 2; any other value shows the row and
            // clears both flags.
            findViewById(R.id.linear_battsave).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.img_battsave)).setImageResource(R.drawable.toggle_bg_off);
            bNextHelp = false;
            bNextJump = false;
        }

        // 백그라운드 데이터 설정
        if (AppUtils.getBackgroundDataState(context) != 1) {
            findViewById(R.id.linear_backdata).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.img_backdata)).setImageResource(R.drawable.toggle_bg_on);
        }
        else {
            // Background data is inverted: every value except 1 counts as on, and 1 blocks only
            // the automatic finish, not Next.
            findViewById(R.id.linear_backdata).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.img_backdata)).setImageResource(R.drawable.toggle_bg_off);
            bNextJump = false;
        }

        // 백그라운드 위치접근 권한 설정
        if (AppUtils.getBackgroundLocationPermState(context) == 1) {
            findViewById(R.id.linear_posperm).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.img_posperm)).setImageResource(R.drawable.toggle_bg_on);
        }
        else {
            findViewById(R.id.linear_posperm).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.img_posperm)).setImageResource(R.drawable.toggle_bg_off);
            // A background location state other than 1 blocks both Next and the automatic finish.
            bNextHelp = false;
            bNextJump = false;
        }

        // 장치 사용하지 않는 앱의 동작 중지 설정
        if (AppUtils.getHibernationState(this) == 1) {
            findViewById(R.id.linear_hibernation).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.img_hibernation)).setImageResource(R.drawable.toggle_bg_on);
        }
        else {
            findViewById(R.id.linear_hibernation).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.img_hibernation)).setImageResource(R.drawable.toggle_bg_off);
            // Hibernation only blocks the automatic finish; Next stays usable while it is off.
            bNextJump = false;
        }

        // 다음 버튼 활성 설정
        if (bNextHelp) {
            // The listener exists only while enabled, and the button fades from alpha 0 to 1 over
            // 300 ms; since refreshToggles runs on each resume, the fade replays every time.
            findViewById(R.id.tv_next).setOnClickListener(this);
            ((TextView)findViewById(R.id.tv_next)).setAlpha(0.f);
            ((TextView)findViewById(R.id.tv_next)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView)findViewById(R.id.tv_next)).setBackgroundColor(Color.parseColor("#0166AF"));
            ((TextView)findViewById(R.id.tv_next)).animate().alpha(1.f).setDuration(300).setListener(null);
        }
        else {
            // Removing the listener leaves the grey button inert, so onClick's Next branch cannot
            // run in this state.
            findViewById(R.id.tv_next).setOnClickListener(null);
            ((TextView)findViewById(R.id.tv_next)).setTextColor(Color.parseColor("#B8B8B8"));
            ((TextView)findViewById(R.id.tv_next)).setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        // Result 10 tells the caller every item was already set, as opposed to 11 from Next and 12
        // from the back key.
        if (bNextJump) {
            setResult(10);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key ends the screen with result 12 and still passes the event on to default
        // handling.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(12);
                finish();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(final View view) {
        // 위치 서비스
        if (view == findViewById(R.id.linear_pos)) {
            // Neither GPS nor network: guide 1 sends the user to location settings. GPS without
            // network: Play services checks the location settings, success leading to guide 2 and
            // failure to handleLocationFailure. With network already on nothing happens, and
            // refreshToggles hides the row then anyway.
            String strProviders = AppUtils.getEnabledProviders(this.context);
            if (!strProviders.contains("gps") && !strProviders.contains("network")) {
                showLocationGuide(1);
                return;
            }
            if (!strProviders.contains("network")) {
                // 100L is the interval in milliseconds handed to LocationRequest.Builder for the
                // settings check.
                LocationRequest locRequest = new LocationRequest.Builder(100L).build();
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locRequest);
                LocationServices
                        .getSettingsClient(this)
                        .checkLocationSettings(builder.build())
                        .addOnSuccessListener(this, (LocationSettingsResponse response) -> handleLocationSuccess(response))
                        .addOnFailureListener(this, (e) -> handleLocationFailure(e));
            }
        }
        // 배터리 절전모드 설정화면 띄우기
        else if (view == findViewById(R.id.linear_battsave)) {
            // The tap does nothing unless the state is 1; state 2 is the on state, which hides the
            // row.
            if (AppUtils.getBatterySaverState(context) != 1) return;

            MessageDialog dlgObj = new MessageDialog(this);
            dlgObj.setTitle(getString(R.string.report_diag_setup_pwsave_title));
            dlgObj.setMessage(getString(R.string.report_diag_setup_pwsave_content));
            dlgObj.setPositiveButton(getString(R.string.comm_diag_setting),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlgObj.dismiss();
                            Intent intent = new Intent(
                                    Settings.ACTION_BATTERY_SAVER_SETTINGS);
                            // Request code 2 comes back through onActivityResult, which refreshes
                            // the toggles; overridePendingTransition(0, 0) turns off the
                            // transition animation.
                            startActivityForResult(intent, 2);
                            overridePendingTransition(0, 0);
                        }
                    });
            dlgObj.setCancelable(true);
            dlgObj.show();
        }
        // 백그라운드 데이터 설정화면 띄우기
        else if (view == findViewById(R.id.linear_backdata)) {
            // Matches refreshToggles: 1 is the only off value, so this runs only while the row is
            // visible.
            if (AppUtils.getBackgroundDataState(context) != 1) return;

            MessageDialog dlgObj = new MessageDialog(this);
            dlgObj.setTitle(getString(R.string.report_diag_setup_backdata_title));
            dlgObj.setMessage(getString(R.string.report_diag_setup_backdata_content));
            dlgObj.setPositiveButton(getString(R.string.comm_diag_setting),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlgObj.dismiss();
                            Intent intent = new Intent(
                                    Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            // The package URI points the screen at this app's own entry; request
                            // code 3 returns through onActivityResult.
                            startActivityForResult(intent, 3);
                            overridePendingTransition(0, 0);
                        }
                    });
            dlgObj.setCancelable(true);
            dlgObj.show();
        }
        // 백그라운드 위치 사용 권한 설정화면 띄우기
        else if (view == findViewById(R.id.linear_posperm)) {
            // Only state 2 leads to the request, while refreshToggles treats every value but 1 as
            // off, so other off values leave the row visible but a tap does nothing.
            if (AppUtils.getBackgroundLocationPermState(context) != 2) return;

            MessageDialog dlgObj = new MessageDialog(this);
            dlgObj.setTitle(getString(R.string.report_diag_perm_backloc_title));
            dlgObj.setMessage(getString(R.string.report_diag_perm_backloc_content));
            dlgObj.setPositiveButton(getString(R.string.report_diag_perm_backloc_change),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlgObj.dismiss();
                            // Request code 4; the answer arrives in onRequestPermissionsResult,
                            // which acts only on a denial.
                            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 4);
                        }
                    });
            dlgObj.setCancelable(true);
            dlgObj.show();
        }
        // 장치 사용하지 않는 앱의 동작 중지 설정화면 띄우기
        else if (view == findViewById(R.id.linear_hibernation)) {
            // Same gate as the permission row: only state 2 opens the dialog.
            if (AppUtils.getHibernationState(context) != 2) return;

            final MessageDialog dlgObj = new MessageDialog(this);
            dlgObj.setTitle(getString(R.string.perm_hibernation_name));
            // Message text follows the platform level: Android 12 and 12L share one text, 13 and
            // later another, anything older the generic one.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S || Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2)
                dlgObj.setMessage(getString(R.string.perm_hibernation_dlg_12));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                dlgObj.setMessage(getString(R.string.perm_hibernation_dlg_13));
            else
                dlgObj.setMessage(getString(R.string.perm_hibernation_dlg));
            dlgObj.setPositiveButton(getString(R.string.comm_diag_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlgObj.dismiss();
                            // Opens this app's details page with request code 5; returning
                            // refreshes the toggles through onActivityResult.
                            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())), 5);
                        }
                    });
            dlgObj.setCancelable(true);
            dlgObj.show();
        }
        // 다음 버튼
        else if (view == findViewById(R.id.tv_next)) {
            // Result 11 marks that the user moved on by choice, possibly with background data or
            // hibernation still off.
            setResult(11);
            finish();
        }
    }

    /**
     * The check passed, yet network was off when the tap started it, so guide 2 still sends the
     * user to location settings.
     */
    private void handleLocationSuccess(LocationSettingsResponse response) {
        showLocationGuide(2);
    }

    /**
     * Resolution required: Play services' resolution screen starts with request code 1 and the
     * method returns, its outcome reaching onActivityResult. If launching throws, guide 3 is shown
     * instead; any other status code gives guide 4.
     */
    private void handleLocationFailure(Exception e) {
        int nCode;

        if (((ApiException) e).getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            nCode = 3;
            try {
                // Show the dialog by calling startResolutionForResult(), and check the
                // result in onActivityResult().
                ResolvableApiException rae = (ResolvableApiException) e;
                // Request code 1 is not checked in onActivityResult; its return only causes a
                // refresh there.
                rae.startResolutionForResult(this, 1);
                return;
            } catch (IntentSender.SendIntentException sie) {
                // 해결 화면을 띄우지 못하면 안내창 표시
            }
        }
        else {
            nCode = 4;
        }
        showLocationGuide(nCode);
    }

    public void showLocationGuide(int nGuideId) {
        MessageDialog dlgObj = new MessageDialog(this);
        // Without GPS the dialog has the location title and no message; with GPS it gets the
        // network title and a message chosen by whether the platform is below Android 9.
        if (!AppUtils.getEnabledProviders(this.context).contains("gps"))
            dlgObj.setTitle(getString(R.string.report_diag_setup_loc_title));
        else {
            dlgObj.setTitle(getString(R.string.report_diag_setup_net_title));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                dlgObj.setMessage(getString(R.string.report_diag_setup_net_content1));
            else
                dlgObj.setMessage(getString(R.string.report_diag_setup_net_content2));
        }
        dlgObj.setPositiveButton(getString(R.string.comm_diag_setting),
                new View.OnClickListener() {
                    public void onClick(View view) {
                        dlgObj.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Request code 4 is also used by the permission request, but
                        // onActivityResult does not inspect codes, so either return just
                        // refreshes.
                        startActivityForResult(intent, 4);
                        overridePendingTransition(0, 0);
                    }
                });
        dlgObj.setCancelable(true);
        dlgObj.show();

        // Guide 1 comes straight from onClick and is not logged; ids 2 to 4 come from the Play
        // services check and are.
        if (nGuideId != 1)
            AppUtils.log(this, "[E][ReportSetActivity] ShowPosGuide Called.." + "(" + nGuideId + ")", "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every request code lands here, the resolution screen (1) and the settings screens (2 to
        // 5) alike; refreshToggles runs before super and may finish the activity with result 10.
        refreshToggles();
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first denied entry counts: one dialog is shown and the method returns; if every
        // permission was granted nothing happens here.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // 알림창 표시
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(getString(R.string.perm_alert_deny_title));
                dialog.setMessage(getString(R.string.report_diag_perm_backloc_deny_content));
                dialog.setNegativeButton(getString(R.string.comm_diag_close),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                dialog.setPositiveButton(getString(R.string.comm_diag_setting),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                                // The settings screen reuses the permission request code, so its
                                // return goes through onActivityResult and refreshes the toggles.
                                startActivityForResult(intent, requestCode);
                            }
                        });
                dialog.setCancelable(true);
                dialog.show();
                return;
            }
        }
    }
}

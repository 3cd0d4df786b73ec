/*
 * Shows a permission checklist with four rows (basic, notification, battery optimisation and
 * overlay popup) and moves on to IntroActivity once enough is granted. refreshToggles reads each
 * state from AppUtils, where 1 counts as granted and hides that row. It runs on every resume and
 * after every activity result, so coming back from a system settings screen redraws the list.
 * Tapping a row acts only when its state is 2, either requesting runtime permissions or opening a
 * settings screen through a MessageDialog. A denied runtime request offers the app details
 * settings page, and the back key must be pressed twice within two seconds to leave.
 */
package com.melbetro.gnali;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.attributes.PacketManager;
import ui.MessageDialog;

public class PermActivity extends Activity implements OnClickListener {

    public Context context = this;

    // //////////////////////////////////////////////////

    private Handler handler;
    /**
     * Kept from the first back press so the second press can cancel it before finishing.
     */
    private Toast toast;
    /**
     * Set by the first back press and cleared by handler message 0 two seconds later; while it is
     * true, the next back press finishes the activity.
     */
    private boolean backPressed = false;

    // //////////////////////////////////////////////////

    public PacketManager packetManager = new PacketManager(this);

    // //////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();

        super.onCreate(savedInstanceState);

        // Same crash routing as the other screens: every thread's uncaught exceptions go to the
        // application's handler.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);

        setContentView(R.layout.activity_perm);

        // Bound to the main looper so the delayed reset runs on the UI thread, the same thread
        // that reads backPressed in onKeyDown.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case 0: // RESET : BACK PRESSED
                    backPressed = false;
                    break;
                }
            }
        };

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) { // 10(Q) ~~, 9(P),
                                                             // 8(O)
            findViewById(R.id.linear_storage).setVisibility(View.VISIBLE);
        }

        // The NEXT view is not wired here; refreshToggles attaches or removes its listener
        // depending on the granted states.
        findViewById(R.id.linear_basic).setOnClickListener(this);
        findViewById(R.id.linear_noti).setOnClickListener(this);
        findViewById(R.id.linear_batt).setOnClickListener(this);
        findViewById(R.id.linear_popup).setOnClickListener(this);
    }

    // //////////////////////////////////////////////////
    // TOGGLES

    public void refreshToggles() {
        // ////////////////////////////////////////
        // TOGGLE BASIC

        boolean startIntro = false;
        // In the state codes from AppUtils, 1 is treated as granted and 2 is the only value for
        // which onClick starts a request. With any other value the row stays visible, but tapping
        // it does nothing.
        byte chkBasic = AppUtils.getBasicState(context, packetManager);
        // "NEXT" needs basic and battery; intro starts once everything is granted
        boolean nextEnabled = false;
        boolean allGranted = false;
        // Only this block sets nextEnabled and allGranted to true, and the later blocks only clear
        // them. This check has to stay first or the flags come out wrong.
        if(chkBasic == 1) {
            findViewById(R.id.linear_basic).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img_basic)).setImageResource(R.drawable.toggle_bg_on);
            nextEnabled = true;
            allGranted = true;
        } else {
            findViewById(R.id.linear_basic).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.img_basic)).setImageResource(R.drawable.toggle_bg_off);
        }

        // ////////////////////////////////////////
        // TOGGLE NOTI

        byte chkNoti = AppUtils.getNotiState(context);
        if(chkNoti == 1) {
            findViewById(R.id.linear_noti).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img_noti)).setImageResource(R.drawable.toggle_bg_on);
        } else {
            // A missing notification grant clears only allGranted, so NEXT can still be enabled
            // while the intro does not start automatically.
            allGranted = false;
            findViewById(R.id.linear_noti).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.img_noti)).setImageResource(R.drawable.toggle_bg_off);
        }

        // ////////////////////////////////////////
        // TOGGLE BATT

        byte chkBatt = AppUtils.getBattState(context);
        if(chkBatt == 1) {
            findViewById(R.id.linear_batt).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img_batt)).setImageResource(R.drawable.toggle_bg_on);
        } else {
            // Battery clears both flags, because NEXT needs basic and battery together.
            nextEnabled = false;
            allGranted = false;
            findViewById(R.id.linear_batt).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.img_batt)).setImageResource(R.drawable.toggle_bg_off);
        }

        // ////////////////////////////////////////
        // TOGGLE POPUP

        byte chkPopup = AppUtils.getPopupState(this);
        if(chkPopup == 1) {
            findViewById(R.id.linear_popup).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.img_popup)).setImageResource(R.drawable.toggle_bg_on);
            // The intro starts on its own only when all four states are 1. For example, basic 1,
            // notification 2, battery 1 and popup 1 give nextEnabled true and allGranted false, so
            // NEXT fades in but the screen stays.
            startIntro = allGranted;
        } else {
            findViewById(R.id.linear_popup).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.img_popup)).setImageResource(R.drawable.toggle_bg_off);
        }

        // ////////////////////////////////////////
        // LINEAR FOOTER

        if(nextEnabled) {
            // The listener is re-attached on every refresh while enabled, and the view is reset to
            // transparent and faded to full opacity over 300 ms each time this runs.
            findViewById(R.id.tv_next).setOnClickListener(this);

            // fadein : "NEXT"
            findViewById(R.id.tv_next).setAlpha(0.0f);
            ((TextView) findViewById(R.id.tv_next)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) findViewById(R.id.tv_next)).setBackgroundColor(Color.parseColor("#0166AF"));
            ((TextView) findViewById(R.id.tv_next)).animate().alpha(1.0f).setDuration(300)
                    .setListener(null);
        } else {
            findViewById(R.id.tv_next).setOnClickListener(null); // CANNOT
                                                                 // CLICKABLE
            ((TextView) findViewById(R.id.tv_next)).setTextColor(Color.parseColor("#B8B8B8")); // gray
            ((TextView) findViewById(R.id.tv_next)).setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        // finish() follows the launch so this screen leaves the back stack once the intro opens.
        if(startIntro == true) {
            startActivity(new Intent(this, IntroActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume covers returning from the runtime permission prompt and from
        // settings screens, and it can itself finish the activity.
        refreshToggles(); // REFRESH
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // //////////////////////////////////////////////////
    // for permission check

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Request codes are not inspected here: results for codes 1 to 4 all just redraw the
        // toggles.
        refreshToggles();

        super.onActivityResult(requestCode, resultCode, data);
    }

    // //////////////////////////////////////////////////

    public MessageDialog dialog = null;

    @Override
    public void onClick(View v) {
        // Request codes are 1 for the basic list, 2 for notifications, 3 for battery settings and
        // 4 for the overlay screen; codes 1 and 2 are reused if the denial dialog opens app
        // settings.
        if(v == findViewById(R.id.linear_basic)) {
            byte basicState = AppUtils.getBasicState(context, packetManager);
            if(basicState != 2) {
                // NONE
            } else {
                // Every permission in the packet manager's list is requested at once under code 1.
                ActivityCompat.requestPermissions(this,
                        packetManager.permissionList.toArray(new String[0]), 1);
            }
        } else if(v == findViewById(R.id.linear_noti)) {
            byte notiState = AppUtils.getNotiState(context);
            if(notiState != 2) {
                // NONE
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.POST_NOTIFICATIONS
                        }, 2);
            }
        } else if(v == findViewById(R.id.linear_batt)) {
            byte battState = AppUtils.getBattState(context);
            if(battState != 2) {
                // NONE
            } else {
                // The shared dialog field is replaced on each show, and the button listener
                // dismisses through that field, so it closes whichever dialog was created last.
                dialog = new MessageDialog(this);
                dialog.setTitle(getString(R.string.report_diag_setup_batt_title));
                dialog.setMessage(getString(R.string.report_diag_setup_batt_content));
                dialog.setPositiveButton(getString(R.string.comm_diag_setting), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // The package: URI points the system request screen at this app's own
                        // entry.
                        Intent batterySettings = new Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri
                                        .parse("package:" + getPackageName()));

                        startActivityForResult(batterySettings, 3);
                    }
                });
                dialog.setCancelable(true);
                dialog.show();
            }
        } else if(v == findViewById(R.id.linear_popup)) {
            byte popupState = AppUtils.getPopupState(context);
            if(popupState != 2) {
                // NONE
            } else {
                dialog = new MessageDialog(this);
                dialog.setTitle(getString(R.string.perm_popup_name));
                dialog.setMessage(String.format(getString(R.string.perm_popup_dlg),
                        getString(R.string.app_name)));
                dialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Opens the system overlay permission page for this package; its result
                        // arrives in onActivityResult with code 4.
                        Intent overlapPermission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                                .parse("package:" + getPackageName()));

                        startActivityForResult(overlapPermission, 4);
                    }
                });
                dialog.setCancelable(true);
                dialog.show();
            }
        } else if(v == findViewById(R.id.tv_next)) {
            // SKIP CHK PERMISSION
            Bundle bundle = new Bundle();
            // SKIPCHKPERM Y is sent only on this manual path; the automatic start in
            // refreshToggles passes no extras.
            bundle.putString("SKIPCHKPERM", "Y");
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent.putExtras(bundle));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        } else {
            return;
        }
    }

    // //////////////////////////////////////////////////
    // press back twice to exit

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The first press shows the hint toast, sets the flag and schedules the reset.
            // Returning false without calling super keeps this press out of the default back
            // handling.
            if(backPressed == false) {
                toast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again),
                        Toast.LENGTH_SHORT);
                toast.show();
                backPressed = true;

                handler.sendEmptyMessageDelayed(0, 2000);
                return false;
            } else {
                // A second press inside the two-second window cancels the hint toast and finishes,
                // then still falls through to super.
                toast.cancel();
                finish();
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    // //////////////////////////////////////////////////
    // for permission SIMPLE check

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Starts true and turns false on any non-granted entry; an empty result array, as when a
        // request is cancelled, leaves it true and shows no dialog.
        boolean granted = true;
        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        if(granted == false) {
            dialog = new MessageDialog(PermActivity.this);
            dialog.setTitle(getString(R.string.perm_alert_deny_title));
            dialog.setMessage(getString(R.string.perm_alert_deny_content));
            dialog.setNegativeButton(getString(R.string.comm_diag_close), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setPositiveButton(getString(R.string.perm_alert_btn), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent appDetail = new Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.fromParts("package", getPackageName(), null));
                    // Reuses the original request code (1 or 2), so returning from app settings
                    // reaches onActivityResult and refreshes the toggles.
                    startActivityForResult(appDetail, requestCode);
                }
            });
            dialog.setCancelable(true);
            dialog.show();
        }
    }
}

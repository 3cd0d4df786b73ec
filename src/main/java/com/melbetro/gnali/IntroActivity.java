/*
 * Runs the launch screen: it checks the device, loads or creates the stored configuration, runs
 * any migration, and after a short delay sends the user to agreement, permission, login or report
 * settings, or goes on to log in directly. onCreate schedules proceedToNextScreen on the
 * main-thread handler, and that method either starts another activity or calls sendLoginRequest.
 * sendLoginRequest builds a binary packet and hands it to SocketTask, which calls onPacketReceived
 * with this activity as the listener. The reply drives screens for errors, update, age check and
 * multiple login, syncs server values into config one row at a time, and then opens the wizard,
 * notice, monitor or report screen. The config, packetManager and dialog fields are shared across
 * all of these steps.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import app.attributes.PacketListener;
import app.attributes.PacketManager;
import ui.MessageDialog;

/**
 * Implements PacketListener so that the SocketTask started in sendLoginRequest can deliver the
 * login reply to onPacketReceived.
 */
public class IntroActivity extends Activity implements PacketListener {
    /**
     * Holds the activity itself, so anonymous click listeners and the AppUtils helpers can use it
     * without a qualified this.
     */
    public Context         context       = this;
    /**
     * Created at field initialisation, before onCreate runs; its fields are only valid after
     * loadAll succeeds in onCreate.
     */
    public ConfigStore     config        = new ConfigStore(this);
    public PacketManager   packetManager = new PacketManager(this);
    /**
     * Every dialog this screen shows is stored here, and its click listeners read this field back,
     * so showing a new dialog replaces the one they refer to.
     */
    public MessageDialog   dialog        = null;
    /**
     * Main-looper handler used for two jobs: it clears the back-key flag when message 0 arrives,
     * and it runs the delayed navigation posted at the end of onCreate.
     */
    private Handler        handler;
    private Toast          toast;
    /**
     * Set true by the first back press and cleared 2000 ms later by message 0; a second press
     * while it is true closes the screen.
     */
    private boolean        backKeyPressed = false;
    /**
     * True only when the launching intent carried SKIPCHKPERM = "Y"; it lets proceedToNextScreen
     * skip the notification and popup permission check.
     */
    private boolean        skipPermCheck  = false;

    /**
     * Ordering matters here: the theme is applied before super.onCreate and setContentView so the
     * layout inflates with it. Every failure path returns early with a toast or dialog and
     * schedules no navigation, so the user stays on this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logMessage("onCreated() called...");

        setTheme(R.style.AppTheme);
        AppUtils.init();
        super.onCreate(savedInstanceState);
        // Sends any uncaught exception on any thread to the application's crashHandler, which
        // relies on getApplicationContext returning a GNaliApplication.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
        setContentView(R.layout.activity_intro);

        //  intent parameters
        String reqType      = "";
        String skipChkPerm  = "";
        try {
            // Both extras are optional; a missing intent, missing bundle or missing key all end up
            // as "" through the null checks below.
            Intent data = getIntent();
            if (data!=null) {
                Bundle bundle = data.getExtras();
                if (bundle!=null) {
                    reqType     = bundle.getString("REQTYPE");
                    skipChkPerm = bundle.getString("SKIPCHKPERM");
                }
            }
        } catch (Exception ignored) {}
        if (reqType    ==null) reqType     = "";
        if (skipChkPerm==null) skipChkPerm = "";

        //  back key
        if (skipChkPerm.equals("Y")) skipPermCheck = true;
        // Anonymous Handler bound to the main looper, so its callbacks and the posted Runnable run
        // on the UI thread and can touch views and fields directly.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what==0) backKeyPressed = false;
            }
        };

        //  버전 표시하기
        try {
            PackageInfo info         = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The label is "v", then versionName, then "D" for a debuggable build or "R"
            // otherwise; for example, versionName 1.2 in a debug build gives "v1.2D". Any failure
            // leaves the label as the layout set it.
            String      strDebugCode = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0) ? "D" : "R";
            String      strVersion   = "v"+ info.versionName + strDebugCode;
            ((TextView) findViewById(R.id.txt_ver)).setText(strVersion);
        } catch (Exception ignored) {}

        //  불가능한 기기 종료하기
        if (AppUtils.isUnsupportedDevice()) {
            // Logs the build identifiers, then shows a dialog that cannot be cancelled. Its only
            // button closes the activity, and the return below skips config loading and navigation
            // entirely.
            AppUtils.log(this, "미지원기기", String.format("FINGERPRINT[%s] MODEL[%s] MANUFACTURER[%s] BRAND[%s] DEVICE[%s] PRODUCT[%s]",
                    Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.BRAND, Build.DEVICE, Build.PRODUCT));
            dialog = new MessageDialog(this);
            dialog.setTitle(getString(R.string.intro_diag_support_title));
            dialog.setMessage(getString(R.string.intro_diag_support_content));
            dialog.setPositiveButton(getString(R.string.comm_diag_close), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
            return;
        }

        //  config 로딩하기
        int errCode = config.loadAll();
        // -99 from loadAll means no config exists yet. Only then is one created and reloaded,
        // and app event 1 is sent. Any other negative value stops below.
        if (errCode==-99) {
            // The result of createConfig replaces errCode; if creation succeeds, the following
            // loadAll overwrites it again, so the shared check below also catches a failed reload.
            errCode = config.createConfig();

            //  환경설정 생성 실패 - 종료!!
            if (errCode<0) {
                Toast.makeText(this, getString(R.string.comm_err_config_create)+" (ERR:"+errCode+")", Toast.LENGTH_LONG).show();
                AppUtils.log(this, "CreateConfig() 실패!!", " (ERR:"+errCode+")");
                return;
            }

            //  생성 OK
            logMessage("CreateConfig... OK!!");
            // App event 1 is sent right after the first successful creation, and only on that
            // path, so it is not repeated on later launches that find a config.
            errCode = config.loadAll();
            AppUtils.sendAppEvent(this, config.instKey, (byte) 1, "");
        }

        //  환경설정 로딩 실패 - 종료!!
        if (errCode<0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load)+" (ERR:"+errCode+")", Toast.LENGTH_LONG).show();
            AppUtils.log(this, "LoadConfig() 실패!!", " (ERR:"+errCode+")");
            return;
        }

        //  마이그레이션 체크하기
        int migDone = AppUtils.runMigration(this, config.versionCode, true);
        // runMigration returns the version it migrated up to; only a value above the stored
        // versionCode is saved. For example, stored 5 and returned 7 writes MIGDONE = "7" and
        // reloads, so config reflects the new state.
        if (migDone>config.versionCode) {
            logMessage("Migration completed!! ["+Short.toString(config.versionCode)+"] -> ["+Integer.toString(migDone)+"]");
            if (config.upsertRows(new String[] {"MIGDONE"}, new String[] {Integer.toString(migDone)})<=0) {
                Toast.makeText(this, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
                return;
            }
            errCode = config.loadAll();

            //  환경설정 로딩 실패 - 종료!!
            if (errCode<0) {
                Toast.makeText(this, getString(R.string.comm_err_config_load)+" (ERR:"+errCode+")", Toast.LENGTH_LONG).show();
                return;
            }
        }

        //  일정시간 후 다음 작업으로 넘어가기
        int delayTime = 1300;
        // A non-empty REQTYPE extra shortens the splash delay from 1300 ms to 1 ms; the type's
        // value is not otherwise read in this screen.
        if (!reqType.equals("")) delayTime = 1;
        // isFinishing is checked because the user may have closed the screen with the back key, or
        // a dialog may have finished it, before the delay ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) proceedToNextScreen();
            }
        }, delayTime);
    }

    /**
     * The branches are tried in order and the first match wins. Agreement is shown only when
     * neither agreeYn nor autoLogin is "Y"; a state of 2 from the permission helpers sends the
     * user to PermActivity; everything else continues to auto-login.
     */
    protected void proceedToNextScreen() {
        Intent intent;

        //  약관동의 화면으로
        if (!config.agreeYn.equals("Y") && !config.autoLogin.equals("Y")) {
            // Each screen hand-off finishes this activity, so the back key from the next screen
            // does not return here.
            startActivity(new Intent(this, Agree2Activity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
        //  위치 권한 화면으로
        else if (
                (AppUtils.getBasicState(context, packetManager)==2) ||
                (AppUtils.getBattState(context)==2)
        ) {
            // A basic or battery state of 2 always routes to PermActivity, whatever skipPermCheck
            // says; only the notification and popup check below can be skipped.
            startActivity(new Intent(this, PermActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
        //  리포트 권한 선택화면으로
        else if (
                !skipPermCheck &&
                (
                        (AppUtils.getNotiState(context)==2) ||
                        (AppUtils.getPopupState(context)==2)
                )
        ) {
            startActivity(new Intent(this, PermActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
        else {
            //  사용 권한 허용일자 기록
            if (config.instKey>0 && config.usagePermDate.equals("")) {
                // The date is recorded the first time the user reaches this point with an
                // installation key (instKey > 0) and an empty usagePermDate, as a yyyyMMddHHmmss
                // string. App event 2 is sent with it, so the event goes out once per installation
                // while the saved value persists.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
                config.usagePermDate = fmt.format(new Date());
                config.upsertRows(new String[] {"USAGEPERMDATE"}, new String[] {config.usagePermDate});
                AppUtils.sendAppEvent(this, config.instKey, (byte) 2, "");
            }

            // packetManager must be loaded before the login branch because sendLoginRequest reads
            // telecomName, networkType and appVersion from it. A negative code stops here with a
            // toast and no navigation.
            int errCode = packetManager.load();
            if (errCode<0) {
                Toast.makeText(this, getString(R.string.comm_err_packetman_load)+" (ERR:"+errCode+")", Toast.LENGTH_SHORT).show();
                AppUtils.log(this, "LoadInfo() 실패!!", " (ERR:" + errCode + ")");
                return;
            }

            //  로그인 화면으로
            if (!config.autoLogin.equals("Y")) {
                // Without auto-login, the user goes to the login screen and nothing is sent to the
                // server from here.
                startActivity(new Intent(this, LoginActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish(); return;
            }

            //  푸시 재연결 알람 예약
            if (config.hasEnabledEntry(null)) {
                // Schedules a one-off broadcast to ReportReceiver about one second from now, using
                // the elapsed-realtime clock, but only when config has an enabled entry. Request
                // code 1003 with FLAG_UPDATE_CURRENT means a second schedule replaces the pending
                // one rather than adding another.
                Intent alarmIntent = new Intent(this, ReportReceiver.class);
                alarmIntent.setAction("com.melbetro.gnali.action.PUSH_RECONN");
                // FLAG_IMMUTABLE is added from Android 12 (S) on, where a PendingIntent must
                // declare whether it is mutable.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1003, alarmIntent, Build.VERSION.SDK_INT>=Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // setExact can throw SecurityException where exact alarms are not permitted; in
                // that case the same alarm is set inexactly, so delivery time may drift.
                try {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
                } catch (SecurityException e) {
                    logMessage("AlarmManager.setExact Failed...!!["+e.toString()+"]");
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
                }
            }

            boolean gotoSetActivity = false;

            //  리포트설정 화면 체크하기
            if (config.hasEnabledEntry(null)) {
                // Any one of these conditions opens ReportSetActivity: gps enabled without network
                // location, a background-data or battery-saver state of 1, or a
                // background-location or popup state of 2. These are checked only for users with
                // an enabled entry.
                String locProviders = AppUtils.getEnabledProviders(context);
                if ((locProviders.contains("gps") && !locProviders.contains("network")) ||
                        (AppUtils.getBackgroundDataState(context) ==1)                                 ||
                        (AppUtils.getBatterySaverState(context) ==1)                                  ||
                        (AppUtils.getBackgroundLocationPermState(context)==2)                                     ||
                        (AppUtils.getPopupState(context)==2))
                    gotoSetActivity = true;
            }

            //  설정 화면이 필요하면 설정 화면으로, 아니면 바로 로그인 요청
            if (gotoSetActivity) {
                // Started for result with request code 10; onActivityResult then sends the login
                // whatever result comes back, so the settings screen never blocks the login.
                intent = new Intent(context, ReportSetActivity.class);
                startActivityForResult(intent, 10);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                // This activity is not finished on either path; the login reply handled in
                // onPacketReceived decides the next screen.
                sendLoginRequest();
            }
        }
    }

    /**
     * The body is a list of &-separated key=value fields appended after the common parameters for
     * command 1001. Only the telecom name has '&' replaced by '_'; the other values are appended
     * exactly as they are.
     */
    private void sendLoginRequest() {
        //  LOGIN 요청
        if (config.gcmId.length()>5) logMessage("Intro get TokenID["+config.gcmId.substring(0, 5)+"...]");
        else                         logMessage("Intro get TokenID["+config.gcmId+"]");

        // Only the first five characters of the token are logged when it is longer than five, and
        // a shorter token is logged whole.
        StringBuilder addFields = new StringBuilder("");
        packetManager.buildCommonParams(config, addFields, (short) 1001, (byte) 0);
        addFields.append("&Brand="+config.model);
        addFields.append("&OsVer="+ Build.VERSION.RELEASE);
        addFields.append("&Telecom="+packetManager.telecomName.replaceAll("&", "_"));
        addFields.append("&NetworkType="+Integer.toString(packetManager.networkType));
        addFields.append("&Manufacturer="+Build.MANUFACTURER);
        addFields.append("&LoginSeq="+Integer.toString(config.loginSeq));
        addFields.append("&GcmID="+ config.gcmId);
        String packageName = getPackageName();
        // Only the part after the last '.' of the package name is sent, for example
        // "com.melbetro.gnali" gives "gnali". With no dot, the whole name is sent.
        addFields.append("&AppName="+ packageName.substring(packageName.lastIndexOf('.')+1, packageName.length()));
        addFields.append("&MapType="+Byte.toString(config.mapType));
        //  스토어구분 정보
        addFields.append("&StoreType="+AppUtils.getStoreType(context));

        //  헤더 5바이트 포함
        short packetSize = (short) (addFields.toString().getBytes().length + 5);
        // The packet is a 5-byte header followed by the body: a 2-byte total size, one byte with
        // value 8, then two zero bytes. A body of 100 bytes gives packetSize 105, and the buffer
        // length is the same.
        byte[] packetData = new byte[packetSize];
        Arrays.fill(packetData, (byte) 0);

        ByteBuffer buffer = ByteBuffer.wrap(packetData);
        // ByteBuffer writes big-endian by default, so the size goes out high byte first at offset
        // 0. The body is encoded again here with the same default charset, so its length matches
        // the one used for packetSize.
        buffer.putShort(packetSize);
        buffer.put((byte) 8);
        buffer.putShort((short) 0);
        buffer.put(addFields.toString().getBytes());
        // This activity is passed as both the context and the PacketListener, so the reply arrives
        // in onPacketReceived.
        new SocketTask(this, this, true, config, packetManager, packetData, config.minNo, true).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 comes only from the ReportSetActivity launch in proceedToNextScreen.
        if (requestCode==10) {
            sendLoginRequest();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }

    /**
     * 로그인 서버 네트워크 응답 처리
     */
    @Override
    public void onPacketReceived(int packetSize, byte[] packet, String exception) {
        //  네트워크 에러 처리
        if (packetSize<0) {
            // A negative packetSize means the network call failed; the code is shown in the title,
            // for example ERR(-3). The dialog cannot be cancelled, and closing it finishes the
            // activity.
            String strMessage = String.format(getString(R.string.comm_err_comm_normal)+"\nERR(%d)", packetSize);
            logMessage(strMessage+" "+exception);
            dialog = new MessageDialog(this);
            dialog.setTitle(strMessage);
            dialog.setPositiveButton(getString(R.string.comm_diag_close), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
            return;
        }

        //  서버 에러 처리
        ByteBuffer buffer = null;
        // When bit 8 of the third byte is clear, the packet may carry a server message. Byte 49
        // gives its type; a 2-byte code sits at 50, a 2-byte text length at 52, and the text
        // starts at 54. Any other type falls through to the normal login parsing below.
        if ((packet[2] & 8)!=8) {
            buffer      = ByteBuffer.wrap(packet);
            byte msgTyp = buffer.get(49);
            if (msgTyp==69 || msgTyp==73) {
                // The text is read as erLen bytes from offset 54 and trimmed. For type 69 the code
                // is appended in brackets, so code -601 with text "X" shows "X[-601]".
                short errCode = buffer.getShort(50);
                short erLen   = buffer.getShort(52);
                String msgBox = new String(packet, 54, erLen);
                msgBox = msgBox.trim();

                //  에러 코드는 tag에 저장
                if (msgTyp==69) {
                    msgBox = msgBox+"["+errCode+"]";
                    logMessage(msgBox);

                    dialog = new MessageDialog(this);
                    // errCode is boxed to Short when stored, which is why the listener can cast
                    // getTag back to Short.
                    dialog.setTag(errCode);
                    dialog.setTitle(msgBox);
                    dialog.setPositiveButton(getString(R.string.comm_diag_close), new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();

                            // Code -601 is the only code that logs the user out on close, with
                            // logout type 10 and code 2; every error dialog finishes this screen.
                            if (((Short) dialog.getTag()).shortValue()==-601) {
                                Bundle bundle = new Bundle();
                                bundle.putString("ACTMODE", "LOGOUT");
                                bundle.putByte("LOGOUTTYPE", (byte)10);
                                bundle.putByte("LOGOUTCODE", (byte)2);
                                startActivity(new Intent(context, LoginActivity.class).putExtras(bundle));
                                overridePendingTransition(0, 0);
                            }
                            finish();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                }

                //  안내팝업
                else if (msgTyp==73) {
                    // A type 73 message only shows a notice and returns; this screen is not
                    // finished and no navigation happens.
                    AppUtils.showMessage(context, msgBox, true);
                }
                return;
            }
        }

        //  로그인 응답
        buffer = ByteBuffer.wrap(packet);
        // The first two bytes of the reply give its total size including the 5-byte header, so the
        // body is cmdSize - 5 bytes read from offset 5. Each value is then pulled out by name with
        // AppUtils.getParam.
        short cmdSize = buffer.getShort(0);
        String cmdData = new String(packet, 5, cmdSize-5);
        byte byVersion = Byte.parseByte(AppUtils.getParam("VERSION", cmdData));
        short iNoticeId = Short.parseShort(AppUtils.getParam("NOTICEID", cmdData));
        byte byEncYn = Byte.parseByte(AppUtils.getParam("ENCRYPTYN", cmdData));
        String szSvrIP = AppUtils.getParam("ServerIP", cmdData);
        short iSvrPort = Short.parseShort(AppUtils.getParam("ServerPort", cmdData));
        byte timeOut = Byte.parseByte(AppUtils.getParam("TimeOut", cmdData));
        byte retry = Byte.parseByte(AppUtils.getParam("ConnRetry", cmdData));
        byte byGpsUse = Byte.parseByte(AppUtils.getParam("GpsUseYn", cmdData));
        byte byMapKakao = Byte.parseByte(AppUtils.getParam("KakaoMapYn", cmdData));
        byte byAddrKakao = Byte.parseByte(AppUtils.getParam("KakaoAddrYn", cmdData));
        byte byForegroundYn = Byte.parseByte(AppUtils.getParam("ForegroundYn", cmdData));
        byte byPayType = Byte.parseByte(AppUtils.getParam("PayType", cmdData));
        byte yn14 = Byte.parseByte(AppUtils.getParam("ParentAgreeYn", cmdData));
        String childMin = AppUtils.getParam("ChildMin", cmdData);
        String multiLogin = AppUtils.getParam("LoginModel", cmdData);
        byte notiType = Byte.parseByte(AppUtils.getParam("NotiType", cmdData));
        String notiMsg = AppUtils.getParam("NotiMsg", cmdData);

        //  공지성 메시지 처리
        if (notiType==1 && !notiMsg.equals("")) {
            // A notice type of 1 with a non-empty message wins over every later check. It opens
            // AlertActivity and returns without finishing this screen, updating config or logging
            // in further.
            Bundle bundle = new Bundle();
            bundle.putString("ALERTMSG", notiMsg);
            startActivity(new Intent(this, AlertActivity.class).putExtras(bundle));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }

        //  업데이트 필요
        if (byVersion>packetManager.appVersion) {
            // The server's VERSION byte is compared with packetManager.appVersion; only a strictly
            // greater server value forces the update screen.
            startActivity(new Intent(this, UpdateActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }

        //  14세 미만처리
        if (yn14!=1) {
            // Any ParentAgreeYn other than 1 blocks login. The OK button logs the user out through
            // LoginActivity with type 9 and code 3.
            dialog = new MessageDialog(this);
            dialog.setTitle(getString(R.string.intro_diag_14agree_title));
            dialog.setMessage(getString(R.string.intro_diag_14agree_content));
            dialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("ACTMODE", "LOGOUT");
                    bundle.putByte("LOGOUTTYPE", (byte)9);
                    bundle.putByte("LOGOUTCODE", (byte)3);
                    startActivity(new Intent(context, LoginActivity.class).putExtras(bundle));
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
            return;
        }

        //  Multiple login처리
        boolean isMultiple = (multiLogin!=null && !multiLogin.equals("")) ? true : false;
        // A non-empty LoginModel means the account is in use elsewhere; its value is formatted
        // into the message, and OK logs out with type 9 and code 2.
        if (isMultiple) {
            dialog = new MessageDialog(this);
            dialog.setTitle(getString(R.string.intro_diag_multilogin_title));
            dialog.setMessage(String.format(getString(R.string.intro_diag_multilogin_content), multiLogin));
            dialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("ACTMODE", "LOGOUT");
                    bundle.putByte("LOGOUTTYPE", (byte)9);
                    bundle.putByte("LOGOUTCODE", (byte)2);
                    startActivity(new Intent(context, LoginActivity.class).putExtras(bundle));
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
            return;
        }

        //  푸시 토큰이 있으면 GCMREGYN을 'Y'로 변경
        if (config.gcmId.length()>0 && config.gcmRegYn.equals("N")) {
            // Each sync step below saves its row right away and returns on a failed save, so later
            // steps and navigation do not run and the user stays on this screen.
            config.gcmRegYn = "Y";
            if (config.upsertRows(new String[] {"GCMREGYN"}, new String[] {config.gcmRegYn})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        //  암호화여부 업데이트
        if (config.esendYn.equals("Y") && byEncYn==0 ||
                config.esendYn.equals("N") && byEncYn==1) {
            // The Y/N flags change only when the stored value and the server byte disagree. For
            // example, esendYn "Y" with ENCRYPTYN 0 becomes "N", but a byte other than 0 or 1
            // leaves the stored value as it is.
            config.esendYn = (byEncYn==1 ? "Y" : "N");
            if (config.upsertRows(new String[] {"ESENDYN"}, new String[] {config.esendYn})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        //  서버정보 업데이트
        if (!szSvrIP.equals(config.svrIp) || iSvrPort!=config.svrPort) {
            // The address and port are written together in one upsert whenever either differs, so
            // they stay a matched pair.
            config.svrIp   = szSvrIP;
            config.svrPort = iSvrPort;
            if (config.upsertRows(new String[] {"SVRIP", "SVRPORT"}, new String[] {szSvrIP, Integer.toString(iSvrPort)})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        //  서버정보와 다를 경우 업데이트
        if (timeOut>0 && config.timeout!=timeOut) {
            // TimeOut, ConnRetry and PayType are applied only when the server value is above zero,
            // so a zero from the server keeps the stored setting.
            config.timeout = timeOut;
            if (config.upsertRows(new String[] {"TIMEOUT"}, new String[] {Byte.toString(timeOut)})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (retry>0 && config.retry!=retry) {
            config.retry = retry;
            if (config.upsertRows(new String[] {"RETRY"}, new String[] {Byte.toString(retry)})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (config.useGpsYn.equals("Y") && byGpsUse==0 ||
                config.useGpsYn.equals("N") && byGpsUse==1) {
            config.useGpsYn = (byGpsUse==1 ? "Y" : "N");
            if (config.upsertRows(new String[] {"USEGPSYN"}, new String[] {config.useGpsYn})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (config.useKakaoMap.equals("Y") && byMapKakao==0 ||
                config.useKakaoMap.equals("N") && byMapKakao==1) {
            config.useKakaoMap = (byMapKakao==1 ? "Y" : "N");
            if (config.upsertRows(new String[] {"USEKAKAOMAP"}, new String[] {config.useKakaoMap})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (config.useKakaoAddr.equals("Y") && byAddrKakao==0 ||
                config.useKakaoAddr.equals("N") && byAddrKakao==1) {
            config.useKakaoAddr = (byAddrKakao==1 ? "Y" : "N");
            if (config.upsertRows(new String[] {"USEKAKAOADDR"}, new String[] {config.useKakaoAddr})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (config.foregroundYn.equals("Y") && byForegroundYn==0 ||
                config.foregroundYn.equals("N") && byForegroundYn==1) {
            config.foregroundYn = (byForegroundYn==1 ? "Y" : "N");
            if (config.upsertRows(new String[] {"FOREGROUNDYN"}, new String[] {config.foregroundYn})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (byPayType>0 && config.payType!=byPayType) {
            config.payType = byPayType;
            if (config.upsertRows(new String[] {"PAYTYPE"}, new String[] {Byte.toString(byPayType)})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        //  토큰 갱신 발행하기
        new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Requests the current push token on a separate thread so this callback does
					// not wait for it; the returned value is not read here, and any exception is
					// ignored.
					FirebaseMessaging.getInstance().getToken();
				} catch (Exception ignored) {}
			}
		}).start();

        //  위저드 화면을 아직 보지 않았으면 실행하기
        if (config.showWizard.equals("N")) {
            // The wizard is shown once: showWizard is flipped to "Y" before launching it. A failed
            // save here only shows a toast, and the wizard still opens.
            config.showWizard = "Y";
            if (config.upsertRows(new String[] {"SHOWWIZARD"}, new String[] {config.showWizard})<=0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
            }
            startActivity(new Intent(this, WizardSecondActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
            return;
        }

        //  신규 노티스가 존재하면, 노티스 화면으로 이동
        if (config.noticeId<iNoticeId) {
            //  NotiActivity로 이동
            Bundle bundle = new Bundle();
            // The notice screen opens when the server's NOTICEID is higher than the stored one,
            // and it receives the server id to show.
            bundle.putShort("NOTICEID", iNoticeId);
            startActivity(new Intent(this, NotiActivity.class).putExtras(bundle));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
            return;
        }

        //  알림공지 Activity 호출하기
        Bundle bundle = new Bundle();
        // The message string is always checked before this point; a non-empty message reaches here
        // only when NotiType is not 1.
        if (notiMsg!=null && !notiMsg.equals("")) {
            //  공백이 아니면 알림메시지를 하루 1회 보여주기 (테스트 서버는 매번)
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            // Dates are compared as yyyyMMdd strings, so the message shows at most once per
            // calendar day. On the test server address named in this check, it shows every time.
            String today    = fmt.format(new Date(System.currentTimeMillis()));
            if (!config.lastAlertDate.equals(today) || config.svrIp.equals("test.server.example")) {
                bundle.putString("ALERTMSG", notiMsg);
                config.lastAlertDate = today;
                if (config.upsertRows(new String[] {"LASTALERTDATE"}, new String[] {config.lastAlertDate})<=0) {
                    Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        //  모니터 화면 또는 리포트 화면으로
        Intent intent;
        // The monitor screen is chosen when the server sent a ChildMin value or the last screen
        // used was 2; dispType 2 selects the map variant. Otherwise the report screen opens.
        if ((childMin!=null && !childMin.equals("")) || config.lastActivity==2) {
            intent = config.dispType==2 ? new Intent(this, MonMapActivity.class) : new Intent(this, MonitorActivity.class);
            bundle.putString("CHILDMIN", childMin);
        } else {
            intent = new Intent(this, ReportActivity.class);
        }
        // The same bundle carries ALERTMSG, when set above, to whichever screen is chosen.
        startActivity(intent.putExtras(bundle));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    //  키버튼 처리하기
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // A first back press only warns the user and arms a 2000 ms window; returning false here
        // keeps the screen open.
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            if (!backKeyPressed) {
                backKeyPressed = true;
                toast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
                toast.show();
                // Message 0 clears backKeyPressed in the handler, closing the window for the
                // double press.
                handler.sendEmptyMessageDelayed(0, 2000);
                return false;
            }

            //  back key를 두번 누른 경우
            toast.cancel();
            // A second press within the window cancels the warning toast and finishes the screen.
            finish();
        }
        // Keys other than back, and the second back press, still go to the default handling.
        return super.onKeyDown(keyCode, keyEvent);
    }

    //  로그 처리용
    public void logMessage(String message) {
        ((GNaliApplication)context.getApplicationContext()).writeLog("[INTRO]"+message);
    }
}

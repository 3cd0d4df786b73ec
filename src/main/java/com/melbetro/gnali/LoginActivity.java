/*
 * Handles sign-in and sign-out, either with an ID and password typed by the user or with an email
 * taken from Google (through Firebase), Naver or Kakao sign-in. Every sign-in route fills the same
 * login fields and ends in requestLogin, which packs a command-2004 packet and sends it through
 * SocketTask. The reply comes back in onPacketReceived, which saves the session to ConfigStore and
 * opens IntroActivity on success, or shows a dialog for each failure code. When started with
 * ACTMODE "LOGOUT", onCreate calls logout, which sends a command-3600 packet when entries are
 * enabled, signs out of the social provider and resets the stored session values. ConfigStore and
 * PacketManager must be loaded before any packet is built.
 */
package com.melbetro.gnali;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.kakao.sdk.auth.model.OAuthToken;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.UserApiClient;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import kotlin.Unit;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

import ui.MessageDialog;
import web.ProfileRequestTask;
import app.attributes.PacketListener;
import app.attributes.PacketManager;

/**
 * The activity is its own click listener for every button and its own PacketListener, so replies
 * to both the login and the logout packets arrive in onPacketReceived.
 */
public class LoginActivity extends Activity implements View.OnClickListener, PacketListener
{
    public Context context = this;
    /**
     * Constructed with this activity at field initialisation; onCreate calls loadAll before any
     * value is read.
     */
    public ConfigStore config = new ConfigStore(this);
    /**
     * Supplies buildType and makeHeader; load must succeed in onCreate before either is used.
     */
    public PacketManager packetManager = new PacketManager(this);
    public MessageDialog alertDialog = null;
    /**
     * A spinner-only dialog the user cannot cancel, shown only while the Firebase credential
     * sign-in is running.
     */
    public Dialog progressDialog = null;
    private GoogleSignInClient googleSignInClient = null;
    private FirebaseAuth firebaseAuth = null;
    private OAuthLogin naverLogin = null;
    /**
     * Created on the first Naver button click and reused by later clicks.
     */
    private OAuthLoginHandler naverCallback = null;

    /**
     * Written as the first body byte of the login packet: 1 for an ordinary or social login, 3
     * when resent after the user accepts the device dialog.
     */
    public byte loginType = 0;
    /**
     * Holds the typed ID or the provider's email; onPacketReceived saves this field on success, so
     * it must still match the request that was sent.
     */
    public String loginId = "";
    /**
     * Empty for every social login.
     */
    public String loginPw = "";
    public byte socialType = 0; // 0:일반 / 1:구글 / 2:네이버 / 3:카카오
    /**
     * Not sent in the login packet; passed with photoUrl to PhoneNumberActivity when the reply
     * sends a social login there.
     */
    public String userName = "";
    /**
     * Chooses the profile request after a successful login: a non-empty URL asks the server to
     * download the image, while an empty or null one asks it to create one.
     */
    public String photoUrl = "";

    /**
     * Read from the ACTMODE extra; only "LOGOUT" changes behaviour, and a missing extra leaves it
     * empty.
     */
    public String actMode = "";
    /**
     * Sent as the first body byte of the logout packet; the value 10 also unlinks the social
     * account, deletes the server profile and clears the saved ID.
     */
    public byte logoutType = 0;
    /**
     * Sent as the second body byte of the logout packet.
     */
    public byte logoutCode = 0;

    private Toast backToast;
    private Handler exitHandler;
    /**
     * True between the first back press and either the second press or the delayed message that
     * clears it 2000 ms later.
     */
    private boolean backPressed = false;

    /**
     * Counts taps on the title; the model dialog opens only on the twentieth tap.
     */
    public int titleClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppUtils.init();
        super.onCreate(savedInstanceState);
        // Routes uncaught exceptions from threads without their own handler to the application's
        // crashHandler, so the application context must be a GNaliApplication.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // A negative result is an error code shown in the toast; returning here leaves the screen
        // with no click listeners and no sign-in clients.
        int lr = config.loadAll();
        if (lr < 0)
        {
            Toast.makeText(this, getString(R.string.comm_err_config_load)+" ERR"+lr, Toast.LENGTH_SHORT).show();
            return;
        }

        // Same early exit as the config load; logout and requestLogin both need the header data
        // loaded here.
        int pmlr = packetManager.load();
        if (pmlr < 0)
        {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load)+" ERR"+pmlr, Toast.LENGTH_SHORT).show();
            return;
        }


        // Any exception while reading the extras is ignored, leaving actMode empty and both logout
        // bytes at 0.
        try
        {
            Intent i = getIntent();
            if (i != null)
            {
                Bundle bundle = i.getExtras();
                if (bundle != null)
                {
                    actMode = bundle.getString("ACTMODE");
                    // getByte returns 0 when the key is absent.
                    logoutType = bundle.getByte("LOGOUTTYPE");
                    logoutCode = bundle.getByte("LOGOUTCODE");
                }
            }
        }
        catch (Exception e)
        {
        }

        // getString returns null for a missing ACTMODE key, so this keeps the equals call below
        // from throwing.
        if (actMode == null)
            actMode = "";

        // Message 0 is posted 2000 ms after the first back press; receiving it re-arms the
        // two-press exit.
        exitHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg){

                if(msg.what ==0){
                    backPressed = false;
                }
            }
        };

        // 진행 대화 상자 표시용
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        // Tints the spinner by multiplying its drawable with the given colour.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
        progressDialog = new Dialog(context, R.style.NewDialog);
        progressDialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Requests an ID token for the web client ID so the account can be exchanged for a
        // Firebase credential in onActivityResult, and requests the email that becomes the login
        // ID.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        firebaseAuth = FirebaseAuth.getInstance();

        naverLogin = OAuthLogin.getInstance();
        // Both social SDKs are initialised before logout so it can sign the user out of either
        // provider.
        naverLogin.init(this, getString(R.string.naver_client_id), getString(R.string.naver_client_secret), getString(R.string.app_name));
        KakaoSdk.init(this, getString(R.string.kakao_native_key));

        // Runs after the config, the packet manager and all sign-in clients are ready, since
        // logout uses each of them.
        if (actMode.equals("LOGOUT"))
        {
            logout();
        }

        // For build type "s" the Naver and Kakao buttons are hidden; their listeners are still
        // attached, but hidden views cannot be tapped.
        if (packetManager.buildType.equals("s"))
        {
            // 별도 로그인기능 비활성화
            findViewById(R.id.linear_btn_naver).setVisibility(View.GONE);
            findViewById(R.id.linear_btn_kakao).setVisibility(View.GONE);
        }

        // Prefills the last saved ID and moves focus to the password field; logout empties this ID
        // for social and withdrawn accounts, so only ordinary users see it.
        if (!config.loginId.equals(""))
        {
            EditText text = findViewById(R.id.edit_id);
            text.setText(config.loginId);

            findViewById(R.id.edit_pw).requestFocus();
        }

        findViewById(R.id.txt_btn_title).setOnClickListener(this);
        findViewById(R.id.linear_btn_google).setOnClickListener(this);
        findViewById(R.id.linear_btn_naver).setOnClickListener(this);
        findViewById(R.id.linear_btn_kakao).setOnClickListener(this);
        findViewById(R.id.txt_btn_login).setOnClickListener(this);
        findViewById(R.id.txt_btn_findid).setOnClickListener(this);
        findViewById(R.id.txt_btn_lostpw).setOnClickListener(this);
        findViewById(R.id.txt_btn_newreg).setOnClickListener(this);
        findViewById(R.id.txt_btn_email).setOnClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e)
    {
        // The first press shows a toast, sets backPressed and returns without calling super, so
        // the default back action does not run. A second press within 2000 ms cancels the toast,
        // finishes the activity and then falls through to super.
        if(keyCode== KeyEvent.KEYCODE_BACK)
        {
            if(!backPressed)
            {
                backToast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
                backToast.show();
                backPressed = true;
                // exitHandler is null only when onCreate returned early after a failed load;
                // backPressed then stays true and the next press exits.
                if (exitHandler != null)
                    exitHandler.sendEmptyMessageDelayed(0, 2000);
                return false;
            }
            else
            {
                backToast.cancel();
                finish();
            }
        }

        return super.onKeyDown(keyCode, e);
    }

    /**
     * Callers must set loginType, loginId, loginPw and socialType first. This method packs them
     * into the login packet and sends it, and onPacketReceived handles the reply under command
     * 2004.
     */
    public void requestLogin()
    {
        // A social provider that returns no email lands here, and the request stops with a toast.
        if (this.loginId == null || this.loginId.equals(""))
        {
            Toast.makeText(context, getString(R.string.login_toast_noid), Toast.LENGTH_SHORT).show();
            return;
        }

        // 헤더 50바이트 + 로그인 본문
        short sendLen = 50;
        // The body is 182 bytes but only 140 are written: type 1, ID 50, password 50, social type
        // 1, model 30 and instKey 8. The rest stays zero, giving a 232-byte packet.
        sendLen += 182;

        byte[] message = new byte[sendLen];
        // Zeroing leaves the unwritten tail of the body as zeros.
        Arrays.fill(message, (byte)0);
        ByteBuffer buf = ByteBuffer.wrap(message);

        buf.position(50);
        buf.put(this.loginType);
        // The ID is cut to 50 bytes in the platform default charset, and the loop pads a short
        // one: a 12-byte ID gets 38 zero bytes. For a 60-byte ID the count is negative and no
        // padding is added, so the field stays 50 bytes.
        if (this.loginId.getBytes().length <= 50)
            buf.put(this.loginId.getBytes());
        else
            buf.put(this.loginId.getBytes(), 0, 50);
        for (int i = 0 ; i < 50 - this.loginId.getBytes().length ; i++)
        {
            buf.put((byte)0);
        }
        // Same 50-byte cut and zero padding as the ID, which puts the social type at offset 151.
        if (this.loginPw.getBytes().length <= 50)
            buf.put(this.loginPw.getBytes());
        else
            buf.put(this.loginPw.getBytes(), 0, 50);
        for (int i = 0 ; i < 50 - this.loginPw.getBytes().length ; i++)
        {
            buf.put((byte)0);
        }
        buf.put(this.socialType);
        // The model fills a 30-byte field at offset 152, padded with zeros; instKey follows at 182
        // as an 8-byte big-endian long.
        buf.put(config.model.getBytes());
        for (int i = 0 ; i < 30 - config.model.getBytes().length ; i++)
        {
            buf.put((byte) 0);
        }
        buf.putLong(config.instKey);

        // makeHeader is given the array, its total length and command 2004 to fill the 50-byte
        // header.
        packetManager.makeHeader(config, message, sendLen, (short)2004, (byte)0);
        new SocketTask(this, this, true, config, packetManager, message, config.minNo, true).execute();
    }

    /**
     * Sends the stop report and the logout packet only when an entry is enabled, then signs out of
     * the provider stored in config.social and resets and saves the session values. It runs from
     * onCreate when ACTMODE is "LOGOUT".
     */
    public void logout()
    {
        // With no enabled entry, neither the service nor the logout packet is sent, but the
        // provider sign-out and the config reset still happen.
        if (config.hasEnabledEntry(null))
        {
            Bundle b = new Bundle();
            b.putString("ACTIONTYPE", "REPORTSTOP");
            b.putInt("REQTYPE", 1);
            b.putString("ETC", "");
            // Stamps the stop report with the local time as six digits: hours, minutes and
            // seconds.
            b.putString("MSGTIME", new SimpleDateFormat("HHmmss").format(new Date(System.currentTimeMillis())));
            Intent intent = new Intent(this, ReportService.class).putExtras(b);
            startService(intent);

            int[] enabledList = config.getEnabledIds();

            // A 50-byte header plus 83 fixed body bytes (logout type 1, code 1, model 30, 50 zero
            // bytes and a one-byte count), then 4 bytes per enabled ID; two IDs give 50 + 83 + 8 =
            // 141 bytes.
            short sendLen = 50;
            sendLen += 83;
            sendLen += 4*enabledList.length;

            byte[] message = new byte[sendLen];
            Arrays.fill(message, (byte)0);
            ByteBuffer buf = ByteBuffer.wrap(message);

            buf.position(50);
            buf.put(this.logoutType);
            buf.put(this.logoutCode);
            buf.put(config.model.getBytes());
            for (int i = 0 ; i < 30 - config.model.getBytes().length ; i++)
            {
                buf.put((byte) 0);
            }
            // These 50 bytes are written as zeros, which keeps the count byte at offset 132.
            for (int i = 0 ; i < 50 ; i++)
            {
                buf.put((byte) 0);
            }
            // The count is stored in one byte, followed by each ID as a 4-byte big-endian int.
            buf.put((byte)enabledList.length);
            for (byte i = 0 ; i < enabledList.length ; i++)
            {
                buf.putInt(enabledList[i]);
            }

            packetManager.makeHeader(config, message, sendLen, (short)3600, (byte)0);
            // Sent before the reset at the end of this method, because it passes config.minNo,
            // which the reset sets to 0.
            new SocketTask(this, this, true, config, packetManager, message, config.minNo, false).execute();
        }

        if (config.social == 1)
        {
            // 구글 로그인 해제
            firebaseAuth.signOut();
            // Access is revoked only after the sign-out completes, chained through
            // revokeGoogleAccess.
            googleSignInClient.signOut().addOnCompleteListener(this, task -> revokeGoogleAccess(task));
        }
        else if (config.social == 2)
        {
            // 네이버 로그아웃, 탈퇴인 경우는 연동 해제
            if (logoutType != 10)
                naverLogin.logout(context);
            else
                naverLogin.logoutAndDeleteToken(context);
        }
        else if (config.social == 3)
        {
            // 카카오 로그아웃, 탈퇴인 경우는 연동 해제
            if (logoutType != 10)
            {
                // The Kakao SDK takes a Kotlin function, so each lambda returns null in place of
                // Unit; the error goes to a handler that discards it.
                UserApiClient.getInstance().logout(logoutError -> {
                    onKakaoLogoutError(logoutError);
                    return null;
                });
            }
            else
            {
                UserApiClient.getInstance().unlink(unlinkError -> {
                    onKakaoUnlinkError(unlinkError);
                    return null;
                });
            }
        }

        // The profile delete request reads config.loginSeq, so it must run before loginSeq is
        // reset to 0 below.
        if (logoutType == 10)
        {
            ProfileRequestTask task = new ProfileRequestTask(this, null, AppUtils.buildBaseUrl(config.svrIp, "")+"/profile/profile.html");
            task.addParam("act", "delete");
            task.addParam("cust_seq", Integer.toString(config.loginSeq));
            task.start();
        }

        // Ordinary users keep their saved ID so it can be prefilled next time; social and
        // withdrawn accounts lose it.
        if ((config.social >= 1) || (logoutType == 10))
            config.loginId = "";

        // deactivateEntries receives the logout type as decimal text, for example "10".
        if (config.hasEnabledEntry(null))
            config.deactivateEntries(Byte.toString(logoutType));

        // Ten settings are saved in one call. ADMIDLIST is written with its current value and
        // USESIREN is set back to "Y", while the others are cleared or zeroed, and the in-memory
        // config fields are updated alongside.
        String[] names = new String[10];
        String[] values = new String[10];
        names[0] = "AUTOLOGIN"; values[0] = config.autoLogin = "N";
        names[1] = "LOGINID"; values[1] = config.loginId;
        names[2] = "LOGINSEQ"; values[2] = Integer.toString(config.loginSeq = 0);
        names[3] = "IMEI"; values[3] = config.imei = "";
        names[4] = "MINNO"; values[4] = Long.toString(config.minNo = 0);
        names[5] = "COUNTRYCD"; values[5] = config.countryCd = "";
        names[6] = "SOCIAL"; values[6] = Byte.toString(config.social = 0);
        names[7] = "GROUPLIST"; values[7] = config.groupList = "";
        names[8] = "USESIREN"; values[8] = config.useSiren = "Y";
        names[9] = "ADMIDLIST"; values[9] = config.admIdList;
        // A result of 0 or less counts as a failed save; the in-memory values are already reset
        // either way.
        if (config.upsertRows(names, values) <= 0)
        {
            Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prefixes the message with "[LOGIN]" and hands it to the application's writeLog.
     */
    public void logError(String msg)
    {
        GNaliApplication gna = (GNaliApplication)context.getApplicationContext();
        gna.writeLog("[LOGIN]" + msg);
    }

    /**
     * Called when the Google sign-out task completes, whatever its outcome; the task argument is
     * not read.
     */
    private void revokeGoogleAccess(Task task)
    {
        googleSignInClient.revokeAccess()
                .addOnCompleteListener(this, revokeTask -> onTaskDone(revokeTask));
    }

    /**
     * Completion callback for the revoke; the result is not inspected.
     */
    private static void onTaskDone(Task task)
    {
    }

    /**
     * Returns null as the Kotlin Unit and discards the logout error.
     */
    private static Unit onKakaoLogoutError(Throwable logoutError)
    {
        return null;
    }

    private static Unit onKakaoUnlinkError(Throwable unlinkError)
    {
        return null;
    }

    /**
     * Result of the KakaoTalk app login: a token leads to the user profile request, an error to a
     * toast and a log line, and both null does nothing.
     */
    private Unit onKakaoLoginResult(OAuthToken oAuthToken, Throwable error)
    {
        if (error != null)
        {
            Toast.makeText(this, getString(R.string.login_toast_fail), Toast.LENGTH_SHORT).show();
            logError("ERR!! Kakaotalk Login 실패:"+error);
        }
        else if (oAuthToken != null)
        {
            requestKakaoUser();
        }

        return null;
    }

    /**
     * Handles the Kakao account login the same way as onKakaoLoginResult; only the logged text
     * differs.
     */
    private Unit onKakaoAccountLogin(OAuthToken oAuthToken, Throwable error)
    {
        if (error != null)
        {
            Toast.makeText(this, getString(R.string.login_toast_fail), Toast.LENGTH_SHORT).show();
            logError("ERR!! Kakao Login 실패:"+error);
        }
        else if (oAuthToken != null)
        {
            requestKakaoUser();
        }

        return null;
    }

    /**
     * Fetches the Kakao user and, on success, fills the login fields from the account's email,
     * nickname and profile image URL with socialType 3, then calls requestLogin.
     */
    public void requestKakaoUser()
    {
        // 사용자 정보 요청 (기본)
        UserApiClient.getInstance().me((user, throwable) -> {

            if (throwable != null)
            {
                Toast.makeText(this, getString(R.string.login_toast_fail), Toast.LENGTH_SHORT).show();
                logError("ERR!! Kakaotalk 사용자 정보 요청 실패:"+throwable);
            }
            else
            {
                this.loginType = 1;
                this.loginId = user.getKakaoAccount().getEmail();
                this.loginPw = "";
                this.socialType = 3;
                this.userName = user.getKakaoAccount().getProfile().getNickname();
                this.photoUrl = user.getKakaoAccount().getProfile().getProfileImageUrl();
                requestLogin();
            }

            return null;
        });
    }

    /**
     * Receives replies to both the login (2004) and the logout (3600) packets; a negative rcvLen
     * is a transport error code, shown together with the extra text.
     */
    @Override
    public void onPacketReceived(int rcvLen, byte[] message, String extra)
    {
        if (rcvLen < 0)
        {
            String errText = String.format(getString(R.string.comm_err_comm_normal)+"\n[ERR(%d) %s]", rcvLen, extra);
            Toast.makeText(this, errText, Toast.LENGTH_LONG).show();
            logError(errText);
            return;
        }

        ByteBuffer buf = ByteBuffer.wrap(message);
        // The command is read as a big-endian short at offset 9, and the status byte at offset 49
        // of the header.
        short command = buf.getShort(9);
        byte status = buf.get(49);

        // 69('E'):오류 / 73('I'):안내
        if ((status == 69) || (status == 73))
        {
            // The reply body holds a 2-byte code at 50, a 2-byte length at 52 and the message text
            // from 54; a length of 20 reads bytes 54 to 73.
            short errcode = buf.getShort(50);
            int msglen = buf.getShort(52);
            String errmsg = new String(message, 54, msglen).trim();

            // Error and notice replies are handled before the command check, so they apply to
            // either packet: an error shows a toast with its code and is logged, and a notice
            // opens a message dialog.
            if (status == 69)
            {
                String errstr = errmsg+"["+errcode+"]";
                Toast.makeText(context, errstr, Toast.LENGTH_LONG).show();
                logError(errstr);
            }
            else
            {
                AppUtils.showMessage(context, errmsg, false);
            }

            return;
        }
        else if ((command != 2004) && (command != 3600))
        {
            // Replies to 3600 pass this check but have no case in the switch, so they are accepted
            // silently.
            Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (command)
        {
            case 2004:

                // The IMEI, minNo and country code come from header offsets 11 to 42: 15 bytes of
                // text, an 8-byte long at 26 and 2 bytes at 41.
                String imei = new String(message, 11, 15).trim();
                long minno = buf.getLong(26);
                String countryCd = new String(message, 41, 2).trim();
                // The result code at offset 50 picks the branch below; the strings read from
                // offsets 55 and 140 are discarded, which skips 50 and 46 bytes.
                byte autologin = buf.get(50);
                int loginSeq = buf.getInt(51);
                new String(message, 55, 50);
                byte useSiren = buf.get(105);
                String modelName = new String(message, 106, 30).trim();
                byte alimVolType = buf.get(136);
                byte useTrackAlert = buf.get(137);
                byte useDefImage = buf.get(138);
                byte childYn = buf.get(139);
                new String(message, 140, 46);
                // Group records start at offset 187, 58 bytes each: a 4-byte ID, a 50-byte name
                // and a 4-byte auth mask that is read but not kept.
                byte groupCount = buf.get(186);

                String groupList = "";
                int opos = 187;
                // Builds "id;name" lines joined by newlines and skips records with an empty name;
                // two groups give records at 187 and 245 and a list such as "7;Home\n9;Work".
                for (int i = 0 ; i < groupCount ; i++)
                {
                    int groupid = buf.getInt(opos);
                    String groupName = new String(message, opos+4, 50).trim();
                    int authmask = buf.getInt(opos+54);

                    if (!groupName.equals(""))
                    {
                        if (!groupList.equals(""))
                            groupList += "\n";
                        groupList += groupid+";"+groupName;
                    }
                    opos += 58;
                }


                // Code 1 copies the session into config and saves it; only a successful save
                // starts IntroActivity and finishes this screen.
                if (autologin == 1) // 로그인 성공
                {
                    config.autoLogin = "Y";
                    // loginId and socialType are the fields set before requestLogin, not values
                    // read from the reply.
                    config.loginId = loginId;
                    config.loginSeq = loginSeq;
                    config.imei = imei;
                    config.minNo = minno;
                    config.countryCd = countryCd;
                    config.useSiren = (useSiren == 0) ? "N" : "Y";
                    config.useTrackAlert = (useTrackAlert == 0) ? "N" : "Y";
                    config.groupList = groupList;
                    config.social = socialType;
                    config.alimVolType = alimVolType;
                    config.childYn = (childYn == 0) ? "N" : "Y";

                    if (config.upsertRows(new String[]{"AUTOLOGIN", "LOGINID", "LOGINSEQ",
                                                        "IMEI", "MINNO", "COUNTRYCD",
                                                        "SOCIAL", "GROUPLIST", "USESIREN", "USETRACKALERT", "ALIMVOLTYPE", "CHILDYN"},
                            new String[]{"Y", loginId, Integer.toString(loginSeq), imei, Long.toString(minno), countryCd, Byte.toString(socialType), groupList, config.useSiren, config.useTrackAlert, Byte.toString(alimVolType), config.childYn}) <= 0)
                    {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // 서버에 프로필 이미지 다운로드 또는 생성 요청
                        if (useDefImage == 0)
                        {
                            // Sent only when useDefImage is 0; the task is started before this
                            // activity finishes.
                            ProfileRequestTask task = new ProfileRequestTask(this, null, AppUtils.buildBaseUrl(config.svrIp,"")+"/profile/profile.html");
                            task.addParam("act", ((photoUrl != null) && !photoUrl.equals("")) ? "download" : "create");
                            task.addParam("cust_seq", Integer.toString(config.loginSeq));
                            task.addParam("photo_url", photoUrl);
                            task.start();
                        }

                        Intent i = new Intent(this, IntroActivity.class);
                        startActivity(i);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                }
                else if (autologin == 2)
                {
                    // Code 2 sends a social login to PhoneNumberActivity with the provider data,
                    // and shows the not-exist failure dialog for an ordinary login.
                    if (socialType != 0)
                    {
                        Bundle b = new Bundle();
                        b.putByte("SOCIAL", socialType);
                        b.putString("ID", loginId);
                        b.putString("NAME", userName);
                        b.putString("PHOTOURL", photoUrl);
                        Intent intent = new Intent(this, PhoneNumberActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                    else
                    {
                        // Each dialog is kept in alertDialog so that its button listener can
                        // dismiss it.
                        alertDialog = new MessageDialog(this);
                        alertDialog.setTitle(getString(R.string.login_diag_fail_title));
                        alertDialog.setMessage(getString(R.string.login_diag_fail_content_notexist));
                        alertDialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }
                else if (autologin == 3)
                {
                    // Codes 3, 5, 6 and 8 each show a one-button dialog with its own text; code 4
                    // and any value not listed end without any feedback.
                    alertDialog = new MessageDialog(this);
                    alertDialog.setTitle(getString(R.string.login_diag_fail_title));
                    alertDialog.setMessage(getString(R.string.login_diag_fail_content_wrongpw));
                    alertDialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else if (autologin == 5)
                {
                    alertDialog = new MessageDialog(this);
                    alertDialog.setTitle(getString(R.string.login_diag_fail_title));
                    alertDialog.setMessage(getString(R.string.login_diag_fail_content_stopid));
                    alertDialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else if (autologin == 6)
                {
                    alertDialog = new MessageDialog(this);
                    alertDialog.setTitle(getString(R.string.intro_diag_14agree_title));
                    alertDialog.setMessage(getString(R.string.intro_diag_14agree_content));
                    alertDialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else if (autologin == 8)
                {
                    alertDialog = new MessageDialog(this);
                    alertDialog.setTitle(getString(R.string.login_diag_fail_title));
                    alertDialog.setMessage(getString(R.string.login_diag_fail_content_wrongsns));
                    alertDialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else if (autologin == 7)
                {
                    // Code 7 shows the model name read from offset 106; choosing modify resends
                    // the login with loginType 3.
                    alertDialog = new MessageDialog(this);
                    alertDialog.setTitle(getString(R.string.login_diag_device_title));
                    alertDialog.setFormattedContent(String.format(getString(R.string.login_diag_device_content), modelName));
                    alertDialog.setNegativeButton(getString(R.string.login_diag_no), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setPositiveButton(getString(R.string.login_diag_modify), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();

                            // The other login fields still hold the values from the first request,
                            // so only the type changes.
                            loginType = 3;
                            requestLogin();
                        }
                    });
                    alertDialog.show();
                }

                break;
        }
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onClick(View v)
    {
        // The clicked view is matched by comparing it with each looked-up view in turn.
        if (v == findViewById(R.id.txt_btn_title))
        {
            titleClickCount++;
            // The check tests equality, so the dialog opens once at the twentieth tap and not on
            // later taps.
            if (titleClickCount == 20)
            {
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(getString(R.string.age_diag_model_title));
                alertDialog.setMessage(getString(R.string.age_diag_model_content));
                alertDialog.setNegativeButton(getString(R.string.age_diag_model_no), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setPositiveButton(getString(R.string.age_diag_model_modify), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        alertDialog.dismiss();
                        // Sets the model to this fixed text and saves it, so later login and
                        // logout packets carry it.
                        config.model = "87654321";
                        if (config.upsertRows(new String[]{"MODEL"}, new String[]{config.model}) <= 0)
                            Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            }
        }
        else if (v == findViewById(R.id.linear_btn_google))
        {
            // Request code 12 is handled in onActivityResult.
            startActivityForResult(googleSignInClient.getSignInIntent(), 12);
            overridePendingTransition(0, 0);
        }
        else if (v == findViewById(R.id.linear_btn_naver))
        {
            if (naverCallback == null)
            {
                naverCallback = new OAuthLoginHandler()
                {
                    @Override
                    public void run(boolean success)
                    {
                        if (success)
                        {
                            try
                            {
                                // The access token is used to call the Naver profile API; a
                                // resultcode other than "00" ends the callback with no message.
                                String token = naverLogin.getAccessToken(context);

                                String response = naverLogin.requestApi(context, token, "https://openapi.naver.com/v1/nid/me");
                                JSONObject jRES = new JSONObject(response);
                                if (jRES.getString("resultcode").equals("00"))
                                {
                                    jRES = jRES.getJSONObject("response");
                                    loginType = 1;
                                    // getString throws if a key is absent, which lands in the
                                    // catch below with a toast and a log line.
                                    loginId = jRES.getString("email");
                                    loginPw = "";
                                    socialType = 2;
                                    userName = jRES.getString("nickname");
                                    photoUrl = jRES.getString("profile_image");
                                    requestLogin();
                                }
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(context, getString(R.string.login_toast_fail), Toast.LENGTH_SHORT).show();
                                logError("ERR!! Naver Login 예외 발생["+e.getLocalizedMessage()+"]");
                            }
                        }
                        else
                        {
                            // A cancel by the user is ignored; any other failure is shown and
                            // logged with its code and description.
                            if (!naverLogin.getLastErrorCode(context).getCode().equals("user_cancel"))
                            {
                                Toast.makeText(context, getString(R.string.login_toast_fail), Toast.LENGTH_SHORT).show();
                                logError("ERR!! Naver Login 실패["+naverLogin.getLastErrorCode(context)+"]["+naverLogin.getLastErrorDesc(context)+"]");
                            }
                        }
                    }
                };
            }

            naverLogin.startOauthLoginActivity(this, naverCallback);
        }
        else if (v == findViewById(R.id.linear_btn_kakao))
        {
            // 카카오톡으로 로그인이 가능하면 카카오톡으로, 아니면 카카오계정으로 로그인
            if(UserApiClient.getInstance().isKakaoTalkLoginAvailable(context))
            {
                // Both login routes return null as the Kotlin Unit and pass the token or error to
                // a handler that requests the user profile.
                UserApiClient.getInstance().loginWithKakaoTalk(this, (oAuthToken, error) -> {
                    onKakaoLoginResult(oAuthToken, error);
                    return null;
                });
            }
            else
            {
                UserApiClient.getInstance().loginWithKakaoAccount(this, (oAuthToken, error) -> {
                    onKakaoAccountLogin(oAuthToken, error);
                    return null;
                });
            }
        }
        else if (v == findViewById(R.id.txt_btn_login))
        {
            EditText text = findViewById(R.id.edit_id);
            String inputText = text.getText().toString().trim();
            // The trimmed ID is validated by AppUtils.checkId, and an empty result means it
            // passed.
            String err = AppUtils.checkId(inputText, this);
            if (!err.equals(""))
            {
                Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
                text.requestFocus();
                return;
            }

            text = findViewById(R.id.edit_pw);
            // The password is trimmed too, so one made only of spaces is refused.
            String inputPw = text.getText().toString().trim();
            if (inputPw.equals(""))
            {
                Toast.makeText(this, getString(R.string.comm_alert_pw_input), Toast.LENGTH_SHORT).show();
                text.requestFocus();
                return;
            }

            // An ordinary login clears userName and photoUrl so that values from an earlier social
            // attempt are not reused.
            this.loginType = 1;
            this.loginId = inputText;
            this.loginPw = inputPw;
            this.socialType = 0;
            this.userName = "";
            this.photoUrl = "";
            requestLogin();
        }
        else if (v == findViewById(R.id.txt_btn_findid))
        {
            Intent intent = new Intent(this, FindIdActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        else if (v == findViewById(R.id.txt_btn_lostpw))
        {
            Intent intent = new Intent(this, LostPwActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        else if (v == findViewById(R.id.txt_btn_newreg))
        {
            Intent intent = new Intent(this, RegisterActivity.class);
            // Request code 11 returns the new ID to onActivityResult.
            startActivityForResult(intent, 11);
            overridePendingTransition(0, 0);
        }
        else if (v == findViewById(R.id.txt_btn_email))
        {
            try
            {
                // Opens a mail client; if none can handle the intent, the exception is caught and
                // a toast is shown.
                Uri uri = Uri.parse("mailto:help@mail.example");
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(it);
                overridePendingTransition(0, 0);
            }
            catch (Exception e)
            {
                 Toast.makeText(context, getString(R.string.monitor_alert_unable_execute), Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A registration result of 1 with a non-empty CREATEID fills the ID field and focuses the
        // password field.
        if ((requestCode == 11) && (resultCode == 1) && (intent != null))
        {
            String createId = intent.getStringExtra("CREATEID");
            if ((createId != null) && !createId.equals(""))
            {
                EditText et = findViewById(R.id.edit_id);
                et.setText(createId);

                findViewById(R.id.edit_pw).requestFocus();
            }
        }
        else if (requestCode == 12)
        {
            // Failure or a cancel in the Google sign-in result does nothing here.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result != null && result.isSuccess())
            {
                GoogleSignInAccount account = result.getSignInAccount();
                if (account != null)
                {
                    // The spinner blocks input until Firebase finishes and is cancelled on either
                    // outcome.
                    progressDialog.show();
                    AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                    firebaseAuth.signInWithCredential(credential)
                            .addOnCompleteListener(this, new OnCompleteListener()
                            {
                                @Override
                                public void onComplete(Task task) {
                                    progressDialog.cancel();

                                    // Only a successful Firebase sign-in goes on; a failure closes
                                    // the spinner without a message.
                                    if(task.isSuccessful())
                                    {
                                        loginType = 1;

                                        loginId = account.getEmail();
                                        loginPw = "";
                                        socialType = 1;
                                        userName = account.getDisplayName();
                                        // A missing photo gives an empty photoUrl, which selects
                                        // the create request after a successful login.
                                        photoUrl = (account.getPhotoUrl() != null) ? account.getPhotoUrl().toString() : "";

                                        requestLogin();
                                    }
                                }
                            });
                }
            }
        }

        // super runs after the handling for every request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }
}

// Stand-in for com.nhn.android.naverlogin.OAuthLogin of the Naver ID Login SDK for Android (4.x),
// whose login runs in the Naver app or on Naver's web login and servers, missing here. Written from
// the callers in this project. A login succeeds only with the Naver account that a test sets
// (setTestAccount): it issues an access token, which requestApi accepts for the profile API
// (https://openapi.naver.com/v1/nid/me) and answers with that account's profile in Naver's JSON
// form. Without a test account the login ends as cancelled (USER_CANCEL).
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

public final class OAuthLogin {
    private static final OAuthLogin INSTANCE = new OAuthLogin();
    private static final String PROFILE_PATH = "/v1/nid/me";

    private String clientId;
    private String accessToken;
    private String[] tokenAccount;      // email, nickname, profileImage of the token's account
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc = "";
    private String[] testAccount;

    private OAuthLogin() {
    }

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    /** Test hook: the Naver account that logs in. A null email removes it (logins are cancelled). */
    public static void setTestAccount(String email, String nickname, String profileImage) {
        synchronized (INSTANCE) {
            INSTANCE.testAccount = email == null ? null : new String[] {email, nickname, profileImage};
        }
    }

    public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        boolean success;
        synchronized (this) {
            if (clientId == null) throw new IllegalStateException("OAuthLogin.init() must be called first");
            success = testAccount != null;
            if (success) {
                accessToken = "AAAA" + UUID.randomUUID().toString().replace("-", "")
                        + Long.toHexString(new SecureRandom().nextLong());
                tokenAccount = testAccount.clone();
                lastErrorCode = OAuthErrorCode.NONE;
                lastErrorDesc = "";
            } else {
                lastErrorCode = OAuthErrorCode.USER_CANCEL;
                lastErrorDesc = OAuthErrorCode.USER_CANCEL.getDesc();
            }
        }
        handler.sendEmptyMessage(success ? OAuthLoginHandler.LOGIN_OK : OAuthLoginHandler.LOGIN_FAILED);
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    public synchronized OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public synchronized String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    /** Calls a Naver open API with the token; only the profile API is served here. */
    public synchronized String requestApi(Context context, String accessToken, String url) {
        try {
            Uri uri = Uri.parse(url);
            if (!"openapi.naver.com".equals(uri.getHost()) || !PROFILE_PATH.equals(uri.getPath())) {
                return new JSONObject().put("resultcode", "404").put("message", "Not Found").toString();
            }
            if (accessToken == null || !accessToken.equals(this.accessToken)) {
                return new JSONObject().put("resultcode", "024").put("message", "Authentication failed").toString();
            }
            JSONObject profile = new JSONObject()
                    .put("id", UUID.nameUUIDFromBytes(tokenAccount[0].getBytes(StandardCharsets.UTF_8)).toString())
                    .put("email", tokenAccount[0]);
            if (tokenAccount[1] != null) profile.put("nickname", tokenAccount[1]);
            if (tokenAccount[2] != null) profile.put("profile_image", tokenAccount[2]);
            return new JSONObject().put("resultcode", "00").put("message", "success").put("response", profile).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void logout(Context context) {
        accessToken = null;
        tokenAccount = null;
    }

    /** Logs out and deletes the token on the server; true when there was a token to delete. */
    public synchronized boolean logoutAndDeleteToken(Context context) {
        boolean hadToken = accessToken != null;
        logout(context);
        return hadToken;
    }
}

// Stand-in for com.nhn.android.naverlogin.OAuthLogin (Naver ID Login SDK, a sign-in service): only a test's account logs in.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public final class OAuthLogin {
    private static final OAuthLogin INSTANCE = new OAuthLogin();

    private String accessToken;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String[] testAccount;   // email, nickname, profile image

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    /** Test hook: the Naver account that logs in. A null email removes it (logins are cancelled). */
    public static void setTestAccount(String email, String nickname, String profileImage) {
        INSTANCE.testAccount = email == null ? null : new String[] {email, nickname, profileImage};
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        // No login screen opens, unlike the library; the result comes at once from the test
        // account.
        accessToken = testAccount != null ? "naver-access-token" : null;
        lastErrorCode = testAccount != null ? OAuthErrorCode.NONE : OAuthErrorCode.USER_CANCEL;
        handler.sendEmptyMessage(accessToken != null ? OAuthLoginHandler.LOGIN_OK : OAuthLoginHandler.LOGIN_FAILED);
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorCode.getDesc();
    }

    /** The profile API's answer: the test account's profile. */
    public String requestApi(Context context, String accessToken, String url) {
        // The url and token are ignored: every call answers the test profile, unlike the library,
        // which calls the url.
        try {
            JSONObject profile = new JSONObject().put("email", testAccount[0]).put("nickname", testAccount[1]).put("profile_image", testAccount[2]);
            return new JSONObject().put("resultcode", "00").put("response", profile).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void logout(Context context) {
        accessToken = null;
    }

    public boolean logoutAndDeleteToken(Context context) {
        logout(context);
        return true;
    }
}

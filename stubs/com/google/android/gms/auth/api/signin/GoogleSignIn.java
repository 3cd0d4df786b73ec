// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn of Google Sign-In
// (play-services-auth), whose account picker and token service run inside Google Play services,
// missing here. Written from the callers in this project. The device holds no Google account
// unless a test sets one (setTestAccount); the sign-in screen (SignInHubActivity) then signs in
// with it, else it answers cancelled. The ID token is a JWT-shaped token (issuer
// https://accounts.google.com, audience the requested client id, subject the account id, one hour
// of validity) whose third part is the SHA-256 digest of the first two:
// the stand-in has no Google signing key, so the digest only guards its integrity.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GoogleSignIn {
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED of the real library. */
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final Object LOCK = new Object();
    private static String testEmail;        // guarded by LOCK
    private static String testDisplayName;  // guarded by LOCK
    private static Uri testPhotoUrl;        // guarded by LOCK

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /**
     * The account that the sign-in screen sent back in its result, or an ApiException with
     * SIGN_IN_CANCELLED (12501) when it sent none.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = null;
        if (data != null) {
            data.setExtrasClassLoader(GoogleSignInAccount.class.getClassLoader());
            account = data.getParcelableExtra(SignInHubActivity.EXTRA_ACCOUNT);
        }
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        }
        return Tasks.forResult(account);
    }

    /**
     * Test hook: the Google account on the device that the sign-in screen picks. A null email
     * removes it, so that sign-in answers cancelled.
     */
    public static void setTestAccount(String email, String displayName, Uri photoUrl) {
        synchronized (LOCK) {
            testEmail = email;
            testDisplayName = displayName;
            testPhotoUrl = photoUrl;
        }
    }

    /** The sign-in screen's work: the device account as the options ask for it, or null. */
    static GoogleSignInAccount signIn(String serverClientId, boolean emailRequested) {
        synchronized (LOCK) {
            if (testEmail == null) return null;
            String idToken = serverClientId != null ? idToken(serverClientId, accountId(testEmail)) : null;
            return new GoogleSignInAccount(idToken, emailRequested ? testEmail : null, testDisplayName, testPhotoUrl);
        }
    }

    /** A stable 21-digit account id for an e-mail address. */
    private static String accountId(String email) {
        BigInteger n = new BigInteger(1, sha256(email.toLowerCase().getBytes(StandardCharsets.UTF_8)));
        return "1" + String.format("%020d", n.mod(BigInteger.TEN.pow(20)));
    }

    private static String idToken(String audience, String subject) {
        try {
            long now = System.currentTimeMillis() / 1000L;
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", audience)
                    .put("sub", subject)
                    .put("iat", now)
                    .put("exp", now + 3600L);
            String body = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
            return body + "." + base64Url(sha256(body.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the Google Sign-In screen of Google Play services (the real one is
// com.google.android.gms.auth.api.signin.internal.SignInHubActivity, declared by play-services-auth's
// manifest). Written from the callers in this project: GoogleSignInClient.getSignInIntent starts it;
// it picks the device's Google account (only a test sets one, GoogleSignIn.setTestAccount) and
// returns RESULT_OK with the account, or RESULT_CANCELED when the device holds none. It needs an
// <activity> entry in the app's manifest to be started.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String serverClientId = request != null ? request.getStringExtra(EXTRA_SERVER_CLIENT_ID) : null;
        boolean emailRequested = request != null && request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false);
        GoogleSignInAccount account = GoogleSignIn.signIn(serverClientId, emailRequested);
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        }
        finish();
    }
}

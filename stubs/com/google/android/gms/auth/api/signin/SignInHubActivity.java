// Stand-in for Google Play services' sign-in screen (play-services-auth's SignInHubActivity): returns the test account, or cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GoogleSignIn.signIn() == null) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent());
        finish();
    }
}

// Stand-in for com.google.android.gms.auth.api.Auth (play-services-auth, a sign-in service): reads the sign-in screen's result.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // Any non-null intent gives the test account, while Play services reads the account
            // from the intent.
            return new GoogleSignInResult(data == null ? null : GoogleSignIn.signIn());
        }
    };
}

// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (play-services-auth, a sign-in service).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}

// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi of Google Sign-In
// (play-services-auth). Written from the callers in this project.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}

// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, a sign-in service): only a test's account signs in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.net.Uri;

public final class GoogleSignIn {
    private static GoogleSignInAccount testAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    /** Test hook: the Google account on the device. A null email removes it, so that sign-in answers cancelled. */
    public static void setTestAccount(String email, String displayName, Uri photoUrl) {
        testAccount = email == null ? null : new GoogleSignInAccount("google-id-token", email, displayName, photoUrl);
    }

    /** The sign-in screen's pick: the test account, or null. */
    public static GoogleSignInAccount signIn() {
        return testAccount;
    }
}

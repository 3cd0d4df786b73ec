// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult of Google Sign-In
// (play-services-auth). Written from the callers in this project: the outcome that the sign-in
// screen (SignInHubActivity) sent back: an account, or cancelled.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}

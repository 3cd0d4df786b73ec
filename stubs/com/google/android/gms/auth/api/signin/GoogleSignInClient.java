// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient of Google Sign-In
// (play-services-auth). Written from the callers in this project: the intent of the sign-in screen
// (SignInHubActivity, which answers with the test account or cancelled), and signing out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(SignInHubActivity.ACTION_SIGN_IN);
        intent.setClassName(context, SignInHubActivity.class.getName());
        intent.putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        intent.putExtra(SignInHubActivity.EXTRA_REQUEST_EMAIL, options.isEmailRequested());
        return intent;
    }

    /** The stand-in keeps no signed-in session, so there is nothing left to clear. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    /** The stand-in grants no access to take back; completes like signOut. */
    public Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }
}

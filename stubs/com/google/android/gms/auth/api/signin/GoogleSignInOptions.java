// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions of Google Sign-In
// (play-services-auth). Written from the callers in this project: what a sign-in asks for (an ID
// token for a server client id, the e-mail address).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String serverClientId;
    private final boolean emailRequested;

    private GoogleSignInOptions(String serverClientId, boolean emailRequested) {
        this.serverClientId = serverClientId;
        this.emailRequested = emailRequested;
    }

    String getServerClientId() {
        return serverClientId;
    }

    boolean isEmailRequested() {
        return emailRequested;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
            this.emailRequested = options.emailRequested;
        }

        public Builder requestIdToken(String serverClientId) {
            if (serverClientId == null || serverClientId.isEmpty()) {
                throw new IllegalArgumentException("given client id must not be empty");
            }
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            this.emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, emailRequested);
        }
    }
}

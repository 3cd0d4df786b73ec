// Stand-in for com.google.firebase.auth.AuthCredential of Firebase Authentication (firebase-auth),
// whose work is done by Google's identity servers, missing here. Written from the callers in this
// project: a provider's proof of sign-in (for Google, its ID token).
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }

    public String getProvider() {
        return provider;
    }
}

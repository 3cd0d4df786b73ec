// Stand-in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth, a sign-in service).
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}

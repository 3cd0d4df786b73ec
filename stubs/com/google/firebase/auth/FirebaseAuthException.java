// Stand-in for com.google.firebase.auth.FirebaseAuthException of Firebase Authentication
// (firebase-auth). Written from the callers in this project: why a sign-in failed.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String detailMessage) {
        super(detailMessage);
    }
}

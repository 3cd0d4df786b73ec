// Stand-in for com.google.firebase.auth.FirebaseUser of Firebase Authentication (firebase-auth).
// Written from the callers in this project: the user a sign-in produced (the callers read none of
// its details).
package com.google.firebase.auth;

public final class FirebaseUser {
    FirebaseUser() {
    }
}

// Stand-in for com.google.firebase.auth.AuthResult of Firebase Authentication (firebase-auth).
// Written from the callers in this project.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}

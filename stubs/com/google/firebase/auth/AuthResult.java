// Stand-in for com.google.firebase.auth.AuthResult (firebase-auth, a sign-in service).
package com.google.firebase.auth;

public interface AuthResult {
}

// Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth, a sign-in service).
package com.google.firebase.auth;

public class AuthCredential {
}

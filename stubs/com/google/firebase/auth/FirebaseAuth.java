// Stand-in for com.google.firebase.auth.FirebaseAuth of Firebase Authentication (firebase-auth),
// whose work is done by Google's identity servers, missing here. Written from the callers in this
// project. signInWithCredential checks a Google ID token as the server would, as far as it can here:
// a three-part token whose third part is the SHA-256 digest of the first two (the form the
// stand-in Google Sign-In issues), issued by accounts.google.com, not expired, with a subject. It
// then signs in the user it names; otherwise the Task fails with ERROR_INVALID_CREDENTIAL.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = GoogleAuthProvider.PROVIDER_ID.equals(credential.getProvider())
                ? userFromGoogleIdToken(credential.idToken) : null;
        if (user == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL: The supplied auth credential is malformed or has expired."));
        }
        synchronized (this) {
            currentUser = user;
        }
        final FirebaseUser signedIn = user;
        return Tasks.forResult(() -> signedIn);
    }

    private static FirebaseUser userFromGoogleIdToken(String idToken) {
        if (idToken == null) return null;
        String[] parts = idToken.split("\\.");
        if (parts.length != 3) return null;
        try {
            String body = parts[0] + "." + parts[1];
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
            if (!Arrays.equals(digest, Base64.decode(parts[2], Base64.URL_SAFE))) return null;
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            String issuer = claims.optString("iss");
            if (!issuer.equals("https://accounts.google.com") && !issuer.equals("accounts.google.com")) return null;
            if (claims.optLong("exp", 0L) * 1000L <= System.currentTimeMillis()) return null;
            return claims.optString("sub").isEmpty() ? null : new FirebaseUser();
        } catch (Exception e) {
            return null;
        }
    }
}

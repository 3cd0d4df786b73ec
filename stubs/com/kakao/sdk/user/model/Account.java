// Stand-in for com.kakao.sdk.user.model.Account of the Kakao SDK v2 for Android. Written from the
// callers in this project: the Kakao account part of a user.
package com.kakao.sdk.user.model;

public final class Account {
    private final String email;
    private final Profile profile;

    public Account(String email, Profile profile) {
        this.email = email;
        this.profile = profile;
    }

    public String getEmail() {
        return email;
    }

    public Profile getProfile() {
        return profile;
    }
}

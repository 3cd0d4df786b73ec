// Stand-in for com.kakao.sdk.user.model.Profile of the Kakao SDK v2 for Android. Written from the
// callers in this project.
package com.kakao.sdk.user.model;

public final class Profile {
    private final String nickname;
    private final String profileImageUrl;

    public Profile(String nickname, String profileImageUrl) {
        this.nickname = nickname;
        this.profileImageUrl = profileImageUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}

// Stand-in for com.kakao.sdk.auth.model.OAuthToken of the Kakao SDK v2 for Android. Written from the
// callers in this project: the tokens a Kakao login issued.
package com.kakao.sdk.auth.model;

public final class OAuthToken {
    private final String accessToken;
    private final String refreshToken;

    public OAuthToken(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}

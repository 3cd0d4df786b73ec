// Stand-in for com.kakao.sdk.user.model.User of the Kakao SDK v2 for Android. Written from the
// callers in this project: the user that UserApiClient.me answers.
package com.kakao.sdk.user.model;

public final class User {
    private final Account kakaoAccount;

    public User(Account kakaoAccount) {
        this.kakaoAccount = kakaoAccount;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }
}

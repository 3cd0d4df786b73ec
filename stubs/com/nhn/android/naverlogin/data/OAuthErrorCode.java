// Stand-in for com.nhn.android.naverlogin.data.OAuthErrorCode of the Naver ID Login SDK for Android
// (4.x). Written from the callers in this project: the outcome of the last login attempt.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE("none", "no error"),
    USER_CANCEL("user_cancel", "the user cancelled the login");

    private final String code;
    private final String desc;

    OAuthErrorCode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}

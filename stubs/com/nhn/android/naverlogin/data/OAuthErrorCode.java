// Stand-in for com.nhn.android.naverlogin.data.OAuthErrorCode (Naver ID Login SDK, a sign-in service).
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

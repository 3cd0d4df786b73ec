// Stand-in for com.kakao.sdk.common.KakaoSdk of the Kakao SDK v2 for Android, whose login runs in
// KakaoTalk or on Kakao's web login and servers, missing here. Written from the callers in this
// project: the app key that UserApiClient needs.
package com.kakao.sdk.common;

import android.content.Context;

public final class KakaoSdk {
    private static volatile String appKey;

    private KakaoSdk() {
    }

    public static void init(Context context, String appKey) {
        if (appKey == null || appKey.isEmpty()) throw new IllegalArgumentException("appKey must not be empty");
        KakaoSdk.appKey = appKey;
    }

    public static String getAppKey() {
        String key = appKey;
        if (key == null) throw new IllegalStateException("KakaoSdk is not initialized. You must call KakaoSdk.init() first.");
        return key;
    }
}

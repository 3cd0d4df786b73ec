// Stand-in for com.kakao.sdk.common.KakaoSdk of the Kakao SDK v2 for Android.
package com.kakao.sdk.common;

import android.content.Context;

public final class KakaoSdk {
    public static void init(Context context, String appKey) {
    }
}

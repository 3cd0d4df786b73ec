// Stand-in for com.kakao.sdk.common.model.ClientErrorCause of the Kakao SDK v2 for Android.
// Written from the callers in this project: why a call failed on the device's side.
package com.kakao.sdk.common.model;

public enum ClientErrorCause {
    Cancelled,
    TokenNotFound
}

// Stand-in for com.kakao.sdk.auth.model.OAuthToken of the Kakao SDK v2 for Android. Written from the
// callers in this project: the tokens a Kakao login issued (the callers read none of them).
package com.kakao.sdk.auth.model;

public final class OAuthToken {
}

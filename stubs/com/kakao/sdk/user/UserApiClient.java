// Stand-in for com.kakao.sdk.user.UserApiClient of the Kakao SDK v2 for Android, whose login runs in
// KakaoTalk or on Kakao's web login and servers, missing here. Written from the callers in this
// project. KakaoTalk login is available only when the KakaoTalk app (com.kakao.talk) is installed.
// A login succeeds only with the Kakao account that a test sets (setTestAccount): it issues a
// token, and me() answers that account while the token lives; logout and unlink end it. Without a
// test account a login ends with ClientError(Cancelled). Callbacks run on the main thread.
package com.kakao.sdk.user;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class UserApiClient {
    private static final String KAKAOTALK_PACKAGE = "com.kakao.talk";
    private static final UserApiClient INSTANCE = new UserApiClient();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String[] testAccount;      // email, nickname, profileImageUrl
    private User user;                 // while a login's token lives

    private UserApiClient() {
    }

    public static UserApiClient getInstance() {
        return INSTANCE;
    }

    /** Test hook: the Kakao account that logs in. A null email removes it (logins are cancelled). */
    public static void setTestAccount(String email, String nickname, String profileImageUrl) {
        INSTANCE.testAccount = email == null ? null : new String[] {email, nickname, profileImageUrl};
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(KAKAOTALK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void me(Function2<? super User, ? super Throwable, Unit> callback) {
        User current = user;
        post(() -> callback.invoke(current, current == null ? tokenNotFound() : null));
    }

    public void logout(Function1<? super Throwable, Unit> callback) {
        boolean hadToken = endSession();
        post(() -> callback.invoke(hadToken ? null : tokenNotFound()));
    }

    public void unlink(Function1<? super Throwable, Unit> callback) {
        logout(callback);
    }

    private void login(Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        if (testAccount != null) {
            user = new User(new Account(testAccount[0], new Profile(testAccount[1], testAccount[2])));
            post(() -> callback.invoke(new OAuthToken(), null));
        } else {
            post(() -> callback.invoke(null, new ClientError(ClientErrorCause.Cancelled, "user cancelled")));
        }
    }

    private boolean endSession() {
        boolean hadToken = user != null;
        user = null;
        return hadToken;
    }

    private static ClientError tokenNotFound() {
        return new ClientError(ClientErrorCause.TokenNotFound, "authentication tokens don't exist.");
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}

// Stand-in for com.nhn.android.naverlogin.OAuthLoginHandler of the Naver ID Login SDK for Android
// (4.x). Written from the callers in this project: the app's callback, run on the main thread when
// a login attempt ends.
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class OAuthLoginHandler extends Handler {
    static final int LOGIN_OK = 1;
    static final int LOGIN_FAILED = 0;

    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        run(msg.what == LOGIN_OK);
    }

    public abstract void run(boolean success);
}

// Stand-in for com.nhn.android.naverlogin.OAuthLoginHandler (Naver ID Login SDK, a sign-in service): the app's callback on the main thread.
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

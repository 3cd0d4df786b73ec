// Stand-in for com.kakao.sdk.common.model.ClientError of the Kakao SDK v2 for Android. Written from
// the callers in this project: the error a callback receives when a call fails on the device's side.
package com.kakao.sdk.common.model;

public final class ClientError extends RuntimeException {
    private final ClientErrorCause reason;

    public ClientError(ClientErrorCause reason, String msg) {
        super(msg);
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "ClientError(reason=" + reason + ", msg=" + getMessage() + ")";
    }
}

// Stand-in for com.android.billingclient.api.BillingResult of the Google Play Billing Library (billing 6.x),
// whose work is done by the Play Store app, missing here. Written from the callers in this project: a response code.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

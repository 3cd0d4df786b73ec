// Stand-in for com.android.billingclient.api.ConsumeResponseListener of the Google Play Billing Library (billing 6.x),
// whose work is done by the Play Store app, missing here. Written from the callers in this project.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

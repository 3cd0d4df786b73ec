// Stand-in for Play Billing's Purchase: read from the store's JSON form (orderId, purchaseState 0 purchased or 4 pending, purchaseToken, obfuscatedProfileId).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    /** 1 purchased, 2 pending. */
    public int getPurchaseState() {
        return json.optInt("purchaseState") == 4 ? 2 : 1;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(json.optString("obfuscatedProfileId", null));
    }

    /** This purchase as a flow given this profile id records it. */
    Purchase withProfileId(String profileId) {
        try {
            return new Purchase(new JSONObject(json.toString()).put("obfuscatedProfileId", profileId).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

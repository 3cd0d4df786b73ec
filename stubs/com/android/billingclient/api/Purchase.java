// Stand-in for com.android.billingclient.api.Purchase of the Google Play Billing Library (billing 6.x),
// whose work is done by the Play Store app, missing here. Written from the callers in this project: a purchase read from the JSON
// form the Play Store gives (orderId, productId/productIds, purchaseState 0 = purchased, 4 = pending,
// purchaseToken, obfuscatedAccountId, obfuscatedProfileId). Only a test makes one (see BillingClient.setTestPurchase).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;

    /** The signature is not kept: nothing here checks it. */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        String orderId = json.optString("orderId");
        return orderId.isEmpty() ? null : orderId;
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return Collections.unmodifiableList(products);
    }

    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    /** The ids the purchase flow was given, or null when it was given none. */
    public AccountIdentifiers getAccountIdentifiers() {
        String account = json.optString("obfuscatedAccountId", null);
        String profile = json.optString("obfuscatedProfileId", null);
        if (account == null && profile == null) return null;
        return new AccountIdentifiers(profile);
    }

    /** The same purchase as recorded by a flow that was given these ids (ids it already has stay). */
    Purchase withFlowIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        try {
            JSONObject copy = new JSONObject(originalJson);
            if (!copy.has("obfuscatedAccountId") && obfuscatedAccountId != null) copy.put("obfuscatedAccountId", obfuscatedAccountId);
            if (!copy.has("obfuscatedProfileId") && obfuscatedProfileId != null) copy.put("obfuscatedProfileId", obfuscatedProfileId);
            return new Purchase(copy.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

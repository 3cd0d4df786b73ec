// Stand-in for Play Billing's BillingClient: lists the asked products with a price, owns no purchase unless a test sets one, and its purchase flow opens a screen that closes at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    // The store's side, shared by every client: the purchase a test set for the next flow, and the purchases owned.
    private static Purchase testPurchase;
    private static final List<Purchase> owned = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Test hook: the next purchase flow completes with this purchase, which is then owned until consumed; null clears both. */
    public static synchronized void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
        if (purchase == null) owned.clear();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Each product, titled "<id> (<app name>)", costs 1,000 won for each unit of the number its id ends with. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            Matcher digits = Pattern.compile("(\\d{1,2})$").matcher(product.getProductId());
            long won = 1000L * (digits.find() ? Math.max(1, Integer.parseInt(digits.group(1))) : 1);
            found.add(new ProductDetails(product.getProductId(), product.getProductId() + " (" + label + ")",
                    new ProductDetails.OneTimePurchaseOfferDetails(won)));
        }
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> found;
        synchronized (BillingClient.class) {
            found = new ArrayList<>(owned);
        }
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** The store's screen opens over the caller and closes at once; the flow ends with the test's purchase, or cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (testPurchase != null) {
                bought.add(testPurchase.withProfileId(params.getObfuscatedProfileId()));
                owned.addAll(bought);
                testPurchase = null;
            }
        }
        activity.startActivity(new Intent(activity, ProxyBillingActivity.class));
        mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK), bought.isEmpty() ? null : bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = owned.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        mainHandler.post(() -> consumeListener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}

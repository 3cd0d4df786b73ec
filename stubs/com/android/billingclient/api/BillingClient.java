// Stand-in for com.android.billingclient.api.BillingClient of the Google Play Billing Library
// (billing 6.x), whose work is done by the Play Store app and Google's servers, missing here.
// Written from the callers in this project. It answers unpaid: the connection comes up, the asked
// products are listed, no purchases are owned, and a purchase flow ends with USER_CANCELED. Only a
// test's own call puts a purchase in (setTestPurchase). Listeners run on the main thread.
//
// The stand-in catalogue: the products' entries in the Play Console are not in this project. Every
// asked in-app product is listed with the title "<productId> (<app label>)" and a price in Korean
// won of 1,000 for each unit of the number its id ends with (gnali_month_106: 6 units, 6,000 won;
// an id with no number: 1 unit), formatted for the default locale.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private static final long UNIT_PRICE_MICROS = 1_000L * 1_000_000L;
    private static final String CATALOGUE_CURRENCY = "KRW";

    // The Play Store's side: the same for every client in the process.
    private static final Object STORE = new Object();
    private static Purchase scriptedPurchase;                       // guarded by STORE
    private static final List<Purchase> owned = new ArrayList<>();  // guarded by STORE

    private static final int DISCONNECTED = 0, CONNECTED = 2, CLOSED = 3;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    // ---- test hooks: the person at the Play Store ----

    /**
     * Test hook. The next purchase flow for one of this purchase's products completes with it (the
     * ids given to the flow are recorded on it); it is then owned until consumed. null clears the
     * scripted purchase and every owned one.
     */
    public static void setTestPurchase(Purchase purchase) {
        synchronized (STORE) {
            scriptedPurchase = purchase;
            if (purchase == null) owned.clear();
        }
    }

    // ---- the client ----

    public boolean isReady() {
        return state == CONNECTED;
    }

    public void startConnection(BillingClientStateListener listener) {
        if (state == CLOSED) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR)));
            return;
        }
        state = CONNECTED;
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        state = CLOSED;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) return disconnected();
        return result(FeatureType.PRODUCT_DETAILS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            if (!ProductType.INAPP.equals(product.getProductType())) continue;  // the catalogue has no subscriptions
            found.add(catalogueEntry(product.getProductId()));
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> found = new ArrayList<>();
        if (ProductType.INAPP.equals(params.getProductType())) {
            synchronized (STORE) {
                found.addAll(owned);
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return disconnected();
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        Purchase completed = null;
        boolean alreadyOwned = false;
        synchronized (STORE) {
            for (Purchase purchase : owned) {
                if (purchase.getProducts().contains(productId)) alreadyOwned = true;
            }
            if (!alreadyOwned && scriptedPurchase != null && scriptedPurchase.getProducts().contains(productId)) {
                completed = scriptedPurchase.withFlowIdentifiers(params.getObfuscatedAccountId(), params.getObfuscatedProfileId());
                scriptedPurchase = null;
                owned.add(completed);
            }
        }
        if (alreadyOwned) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
        } else if (completed != null) {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(completed);
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        } else {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        if (!isReady()) {
            post(() -> listener.onConsumeResponse(disconnected(), token));
            return;
        }
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (STORE) {
            for (Purchase purchase : owned) {
                if (!purchase.getPurchaseToken().equals(token)) continue;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    owned.remove(purchase);
                    code = BillingResponseCode.OK;
                } else {
                    code = BillingResponseCode.DEVELOPER_ERROR;   // a pending purchase can't be consumed yet
                }
                break;
            }
        }
        BillingResult answer = result(code);
        post(() -> listener.onConsumeResponse(answer, token));
    }

    // ---- internals ----

    private ProductDetails catalogueEntry(String productId) {
        Matcher digits = Pattern.compile("(\\d{1,2})$").matcher(productId);
        long units = digits.find() ? Math.max(1, Integer.parseInt(digits.group(1))) : 1;
        long micros = units * UNIT_PRICE_MICROS;
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return new ProductDetails(productId, productId + " (" + label + ")",
                new ProductDetails.OneTimePurchaseOfferDetails(format(micros, CATALOGUE_CURRENCY), micros, CATALOGUE_CURRENCY));
    }

    private static String format(long micros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency currency = Currency.getInstance(currencyCode);
        format.setCurrency(currency);
        format.setMinimumFractionDigits(Math.max(0, currency.getDefaultFractionDigits()));
        format.setMaximumFractionDigits(Math.max(0, currency.getDefaultFractionDigits()));
        return format.format(micros / 1_000_000.0);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClient(context, listener);
        }
    }
}

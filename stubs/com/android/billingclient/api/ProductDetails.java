// Stand-in for Play Billing's ProductDetails: a product with its one-time price (see BillingClient.queryProductDetailsAsync).
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;

public final class ProductDetails {
    private final String productId;
    private final String title;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String title, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.title = title;
        this.offer = offer;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long won;

        OneTimePurchaseOfferDetails(long won) {
            this.won = won;
        }

        /**
         * Formatted in the JVM's default locale, while Play Billing returns the store's own
         * formatted price.
         */
        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance("KRW"));
            format.setMaximumFractionDigits(0);
            return format.format(won);
        }

        public long getPriceAmountMicros() {
            return won * 1_000_000L;
        }

        /**
         * Fixed here, while Play Billing gives the currency of the user's store.
         */
        public String getPriceCurrencyCode() {
            return "KRW";
        }
    }
}

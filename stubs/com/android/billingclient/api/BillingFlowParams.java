// Stand-in for Play Billing's BillingFlowParams: what a purchase flow is given; the stand-in's flow records the profile id on its purchase.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    private final String obfuscatedProfileId;

    private BillingFlowParams(String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public static final class Builder {
        private String profileId;

        /**
         * Ignored here, unlike Play Billing, which needs this list to know which product to buy.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        /**
         * Ignored here, while Play Billing passes the account id to the store with the purchase.
         */
        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.profileId = obfuscatedProfileId;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(profileId);
        }
    }

    public static final class ProductDetailsParams {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setProductDetails(ProductDetails productDetails) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams();
            }
        }
    }
}

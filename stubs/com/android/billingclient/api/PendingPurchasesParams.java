/*
 * Stand-in for Google Play Billing's PendingPurchasesParams (see BillingClient in this folder). The
 * stand-in never has pending purchases, so the choices are only taken in.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            return this;
        }

        public Builder enablePrepaidPlans() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}

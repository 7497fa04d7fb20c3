// Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient.api).
package com.android.billingclient.api;

/** Names the product that {@link BillingClient#launchBillingFlow} is asked to sell. */
public final class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            if (skuDetails == null)
                throw new IllegalArgumentException("SkuDetails must be set");
            return new BillingFlowParams(skuDetails);
        }
    }
}

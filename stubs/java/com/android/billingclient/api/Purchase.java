// Stand-in for Google Play Billing's Purchase (com.android.billingclient.api).
// The stand-in store holds a purchase only when a test adds one with BillingClient.addTestPurchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One product owned in the stand-in store. */
public final class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /** The answer of the synchronous {@link BillingClient#queryPurchases}. */
    public static final class PurchasesResult {
        /**
         * Unlike the library's PurchasesResult, this one carries no BillingResult or response code
         * beside the list.
         */
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** The owned purchases of the type asked; empty when there are none or the client is not connected. */
        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    final String skuType;
    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;
    private final boolean autoRenewing;
    private volatile boolean acknowledged;

    /**
     * Keeps no order id, original JSON or signature, so the library's getOrderId, getOriginalJson
     * and getSignature have no counterpart here.
     */
    Purchase(String skuType, String sku, String purchaseToken, long purchaseTime, boolean autoRenewing) {
        this.skuType = skuType;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    /** Always {@link PurchaseState#PURCHASED}: the stand-in store has no pending payments. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /** The product ids of this purchase (one). */
    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** When the purchase was made, in milliseconds since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** Whether a subscription renews itself; false for in-app products. */
    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }
}

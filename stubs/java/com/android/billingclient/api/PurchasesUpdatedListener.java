// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api).
package com.android.billingclient.api;

import java.util.List;

/**
 * Told the end of a purchase flow (the stand-in's flows end USER_CANCELED with a null list) and of purchases
 * that a test adds through {@link BillingClient#addTestPurchase}.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

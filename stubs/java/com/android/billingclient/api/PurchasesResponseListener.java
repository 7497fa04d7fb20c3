// Stand-in for Google Play Billing's PurchasesResponseListener (com.android.billingclient.api).
package com.android.billingclient.api;

import java.util.List;

/** Receives the answer of {@link BillingClient#queryPurchasesAsync}: never null, empty when nothing is owned. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}

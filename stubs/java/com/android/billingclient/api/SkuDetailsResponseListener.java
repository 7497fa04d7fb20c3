// Stand-in for Google Play Billing's SkuDetailsResponseListener (com.android.billingclient.api).
package com.android.billingclient.api;

import java.util.List;

/** Receives the answer of {@link BillingClient#querySkuDetailsAsync}: null unless the code is OK. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}

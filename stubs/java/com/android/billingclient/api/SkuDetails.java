// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api).
// The stand-in store lists every product id it is asked about, at one price per type:
// subscriptions NT$150.00, in-app products NT$90.00.
package com.android.billingclient.api;

/** A product the stand-in store offers: its id, its type and its price. */
public final class SkuDetails {
    private final String sku;
    final String skuType;

    SkuDetails(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price with its currency, e.g. "NT$150.00". */
    public String getPrice() {
        // The price is fixed per type here, while the library gives the localised price that the
        // store sends.
        return BillingClient.SkuType.SUBS.equals(skuType) ? "NT$150.00" : "NT$90.00";
    }
}

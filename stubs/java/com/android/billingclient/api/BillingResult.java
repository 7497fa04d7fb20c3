// Stand-in for Google Play Billing's BillingResult (com.android.billingclient.api), which is not served here.
// It carries the response code of one billing call; the codes are BillingClient.BillingResponseCode's.
package com.android.billingclient.api;

/** The outcome of one call to the stand-in billing client. */
public final class BillingResult {
    /**
     * Holds only a code, unlike the library's BillingResult, which also carries a debug message.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** One of {@link BillingClient.BillingResponseCode}; OK is 0. */
    public int getResponseCode() {
        return responseCode;
    }
}

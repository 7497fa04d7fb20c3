// Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api).
package com.android.billingclient.api;

/** Told when the stand-in billing client has connected, or has lost its connection. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

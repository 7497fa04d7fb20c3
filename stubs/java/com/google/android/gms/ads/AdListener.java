// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads). The stand-in AdView only ever
// calls onAdFailedToLoad (it has no ads); both methods do nothing unless overridden.
package com.google.android.gms.ads;

/** Told how an AdView's load ended. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}

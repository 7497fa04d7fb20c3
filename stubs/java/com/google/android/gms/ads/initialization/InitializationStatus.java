// Stand-in for Google Mobile Ads' InitializationStatus (com.google.android.gms.ads.initialization).
// The stand-in has no ad networks, so there is nothing to report in it.
package com.google.android.gms.ads.initialization;

/** What MobileAds.initialize hands its listener when it is done. */
public interface InitializationStatus {
}

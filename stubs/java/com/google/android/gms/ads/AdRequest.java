// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): a request for one ad, with nothing in it.
package com.google.android.gms.ads;

/** A request that AdView.loadAd takes. */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

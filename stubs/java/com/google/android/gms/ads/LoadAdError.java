// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads): why an ad did not load.
// The stand-in AdView reports code 3 (no fill: there is no ad to show).
package com.google.android.gms.ads;

/** Why a load failed: a code and a message. */
public final class LoadAdError {
    /**
     * Readable only through toString, unlike the library's getCode and getMessage.
     */
    private final int code;
    private final String message;

    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError " + code + ": " + message;
    }
}

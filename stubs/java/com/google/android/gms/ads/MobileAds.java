// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads), which is not served here.
// Initialising does nothing on the network: the listener is told, on the main thread, that it is done.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Entry point of the stand-in ads library. */
public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The status is empty, while the library's status reports each adapter's state.
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }
}

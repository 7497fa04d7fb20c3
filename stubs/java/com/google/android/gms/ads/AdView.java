// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), the banner view of a layout.
// It shows nothing and makes no network call: loadAd tells the listener set by then, on the main thread,
// that no ad was found (LoadAdError code 3, no fill), so callers leave the banner space closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner that stays empty. */
public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The request is ignored and no ad size or unit id is checked, whereas the library's loadAd
     * throws IllegalStateException when they are unset.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null)
                    listener.onAdFailedToLoad(new LoadAdError(3, "No ad to show (stand-in: no ads are served)."));
            }
        });
    }
}

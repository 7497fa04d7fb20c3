// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), which is not served here.
// It answers as Play would for an account that has paid for nothing: it connects at once, every purchase
// list is empty, product details come back for exactly the ids asked (PlayStore, SkuDetails), and a purchase
// flow ends USER_CANCELED. A purchase exists only when a test adds one with addTestPurchase. No network.
// Every listener is called later on the main thread, as Play's client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** A connection to the stand-in store of this application. */
public final class BillingClient {
    /**
     * Only some of Play's response codes are here, at Play's values; Play's ERROR,
     * BILLING_UNAVAILABLE, SERVICE_UNAVAILABLE and others are absent, and this client never
     * answers with them.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            // Does nothing here, and build never checks for it; Play's builder throws
            // IllegalArgumentException from build when pending purchases were not enabled.
            return this;
        }

        public BillingClient build() {
            if (context == null)
                throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(PlayStore.of(context), listener);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;
    private static final int CLOSED = 2;

    private final PlayStore store;
    private final PurchasesUpdatedListener purchasesListener;
    private volatile int state = DISCONNECTED;

    private BillingClient(PlayStore store, PurchasesUpdatedListener purchasesListener) {
        this.store = store;
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Test hook, not Play's: the account now owns {@code sku} of {@code skuType}, bought just now. Every
     * connected client of the application hears of it through its PurchasesUpdatedListener (OK, the purchase),
     * as a client hears of a purchase it has launched.
     */
    public static Purchase addTestPurchase(Context context, String skuType, String sku, boolean autoRenewing) {
        final Purchase purchase = new Purchase(skuType, sku, UUID.randomUUID().toString(),
                System.currentTimeMillis(), SkuType.SUBS.equals(skuType) && autoRenewing);
        PlayStore store = PlayStore.of(context);
        store.add(purchase);
        for (final BillingClient client : store.connectedClients()) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    if (client.state == CONNECTED)
                        client.purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                                Collections.singletonList(purchase));
                }
            });
        }
        return purchase;
    }

    /** Connects at once; the listener hears OK (DEVELOPER_ERROR once the client has been ended). */
    public void startConnection(final BillingClientStateListener listener) {
        final int code;
        if (state == CLOSED) {
            code = BillingResponseCode.DEVELOPER_ERROR;
        } else {
            state = CONNECTED;
            store.connect(this);
            code = BillingResponseCode.OK;
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(code));
            }
        });
    }

    /** Closes the client for good; later calls answer SERVICE_DISCONNECTED. */
    public void endConnection() {
        state = CLOSED;
        store.disconnect(this);
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final int code = responseCode();
        final List<Purchase> purchases = (code == BillingResponseCode.OK) ? store.purchases(skuType)
                : new ArrayList<Purchase>();
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(code), purchases);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult((responseCode() == BillingResponseCode.OK) ? store.purchases(skuType)
                : new ArrayList<Purchase>());
    }

    /** Details for every id asked, of the type asked. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = responseCode();
        final List<SkuDetails> details;
        if (code == BillingResponseCode.OK) {
            details = new ArrayList<>();
            for (String sku : params.skus)
                details.add(new SkuDetails(sku, params.skuType));
        } else {
            details = null;
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(code), details);
            }
        });
    }

    /**
     * Returns ITEM_ALREADY_OWNED for an owned product; otherwise OK, and the flow then ends with
     * USER_CANCELED (and no purchases) in this client's PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored here; Play's client uses it to open its purchase screen.
        int code = responseCode();
        if (code != BillingResponseCode.OK)
            return new BillingResult(code);
        if (store.owns(params.skuDetails.skuType, params.skuDetails.getSku()))
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Marks the owned purchase with that token acknowledged; ITEM_NOT_OWNED when there is none. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = responseCode();
        if (code == BillingResponseCode.OK) {
            Purchase purchase = store.findByToken(params.purchaseToken);
            if (purchase != null)
                purchase.acknowledge();
            else
                code = BillingResponseCode.ITEM_NOT_OWNED;
        }
        final int result = code;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(result));
            }
        });
    }

    private static void onMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private int responseCode() {
        return (state == CONNECTED) ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }
}

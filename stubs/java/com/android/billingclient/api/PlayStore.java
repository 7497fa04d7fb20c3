// Part of the stand-in for Google Play Billing (com.android.billingclient.api): the store behind every
// stand-in BillingClient of one application. It starts empty (nothing paid); only a test's call to
// BillingClient.addTestPurchase puts a purchase in it.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** The purchases and the connected clients of one application (one per Application object, so tests don't share it). */
final class PlayStore {
    private static final Map<Context, PlayStore> STORES = new WeakHashMap<>();

    private final List<Purchase> purchases = new ArrayList<>();
    private final Set<BillingClient> connected = Collections.newSetFromMap(new WeakHashMap<BillingClient, Boolean>());

    static synchronized PlayStore of(Context context) {
        Context app = context.getApplicationContext();
        if (app == null)
            app = context;
        PlayStore store = STORES.get(app);
        if (store == null) {
            store = new PlayStore();
            STORES.put(app, store);
        }
        return store;
    }

    synchronized List<Purchase> purchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.skuType.equals(skuType))
                list.add(purchase);
        }
        return list;
    }

    synchronized boolean owns(String skuType, String sku) {
        for (Purchase purchase : purchases(skuType)) {
            if (purchase.getSkus().contains(sku))
                return true;
        }
        return false;
    }

    synchronized Purchase findByToken(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token))
                return purchase;
        }
        return null;
    }

    synchronized void add(Purchase purchase) {
        purchases.add(purchase);
    }

    synchronized void connect(BillingClient client) {
        connected.add(client);
    }

    synchronized void disconnect(BillingClient client) {
        connected.remove(client);
    }

    synchronized List<BillingClient> connectedClients() {
        return new ArrayList<>(connected);
    }
}

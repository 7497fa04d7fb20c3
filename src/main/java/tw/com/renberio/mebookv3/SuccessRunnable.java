/*
 * Runs on the UI thread to hand a successful query's purchases and the listener's callback to the
 * activity's verifyPurchases.
 */
package tw.com.renberio.mebookv3;

import java.util.List;

class SuccessRunnable implements Runnable {
    final SubscriptionQueryListener listener;
    final List purchases;

    SuccessRunnable(SubscriptionQueryListener listener, List purchases) {
        this.listener = listener;
        this.purchases = purchases;
    }

    public void run() {
        listener.activity.verifyPurchases(purchases, listener.callback);
    }
}

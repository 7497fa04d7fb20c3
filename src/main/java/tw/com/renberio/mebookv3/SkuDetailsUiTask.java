/*
 * Runnable posted to the UI thread that refreshes SubscribeActivity's price labels and buttons
 * with the callback's stored purchases.
 */
package tw.com.renberio.mebookv3;

class SkuDetailsUiTask implements Runnable {
    final SkuDetailsCallback callback;

    SkuDetailsUiTask(SkuDetailsCallback skuDetailsCallback) {
        callback = skuDetailsCallback;
    }


    @Override
    public void run() {
        callback.activity.updateButtonStates(callback.purchases);
    }
}

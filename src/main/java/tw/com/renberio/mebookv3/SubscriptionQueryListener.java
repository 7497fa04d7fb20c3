/*
 * Bridges a billing purchase query back to BookshelfEpisodesActivity. Both outcomes are posted to
 * the UI thread with runOnUiThread: success hands the purchases to verifyPurchases through
 * SuccessRunnable, and failure reports false through FailureRunnable.
 */
package tw.com.renberio.mebookv3;

import java.util.List;

class SubscriptionQueryListener implements com.android.billingclient.api.PurchasesResponseListener {
    final BookshelfEpisodesActivity activity;
    final SubscriptionCallback callback;

    SubscriptionQueryListener(BookshelfEpisodesActivity activity, final SubscriptionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onQueryPurchasesResponse(final com.android.billingclient.api.BillingResult billingResult, final List<com.android.billingclient.api.Purchase> purchases) {
        // Any non-zero billingResult.getResponseCode() reports onResult(false) without looking at the list.
        if (billingResult.getResponseCode() != 0) {
            activity.runOnUiThread(new FailureRunnable(this));
            return;
        }

        // A zero code passes the list on unchanged, even when it is empty.
        activity.runOnUiThread(new SuccessRunnable(this, purchases));
    }
}

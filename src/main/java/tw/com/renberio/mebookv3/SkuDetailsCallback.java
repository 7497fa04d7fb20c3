/*
 * Handles the result of the SKU details query started by SubscribeActivity.loadSkuDetails: on
 * success it stores the details on the activity and posts a SkuDetailsUiTask to refresh the
 * buttons on the UI thread.
 */
package tw.com.renberio.mebookv3;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * handle sku details callback
 */
class SkuDetailsCallback implements SkuDetailsResponseListener {
    final SubscribeActivity activity;
    /**
     * Purchases from the earlier query, possibly null, passed unchanged to updateButtonStates.
     */
    final List purchases;

    SkuDetailsCallback(SubscribeActivity activity, List purchases) {
        this.activity = activity;
        this.purchases = purchases;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Process the result.
        int responseCode = billingResult.getResponseCode();
        if (responseCode ==  BillingResponseCode.OK) {
            // A null or empty list keeps the previous details, but the refresh below still runs.
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                activity.skuDetails = new ArrayList<>(skuDetailsList);
            }
            activity.runOnUiThread(new SkuDetailsUiTask(this));
        }
    }
}

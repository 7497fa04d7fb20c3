/*
 * Shows the subscription screen. It connects to the billing library, queries existing subscription
 * purchases and then the details of three fixed SKUs, and fills in prices and button states. Data
 * moves through a chain of callbacks: connection setup, then queryPurchases, loadSkuDetails and
 * SkuDetailsCallback, and finally updateButtonStates on the UI thread. The buttons launch the
 * purchase flow, and verifyReceipt sends finished purchases, like restored ones, to a server
 * before they are saved and acknowledged. billingReady, set by the connection callbacks, gates
 * purchase and restore calls, and skuDetails is shared with SkuDetailsCallback.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.renberio.mebooksub.R;

public class SubscribeActivity extends AppCompatActivity {
    /**
     * Created in onCreate and released in onDestroy; loadSkuDetails, queryPurchases,
     * launchPurchaseFlow and restoreSubscriptions return early while it is null.
     */
    private BillingClient billingClient = null;
    /**
     * True only between a successful setup callback and a disconnect; only onCreate starts the
     * connection, so after a disconnect it stays false for the rest of this activity's life.
     */
    private boolean billingReady = false;
    /**
     * Package-private because SkuDetailsCallback replaces it with the queried details; it starts
     * empty, so button updates do nothing and lookups find nothing until that query succeeds.
     */
    ArrayList<SkuDetails> skuDetails = new ArrayList<>();

    private WebView webView;
    private TextView stateText;
    /**
     * Purchase buttons, disabled by updatePriceLabel when their SKU is already purchased.
     */
    private ImageButton month1Button;
    private ImageButton month3Button;
    private ImageButton year1Button;



    /**
     * Shown when the check finds no restorable subscription; the neutral button reopens the
     * checking dialog, so the user can retry as often as wanted.
     */
    private void showRenewFailedDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(R.string.msg_fail_to_obtain_renew_subscription);
        dlg.setCancelable(false);
        dlg.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.setNeutralButton(R.string.recheck_subscription, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showCheckingDialog();
            }
        });
        dlg.create().show();
    }
    /**
     * Matches SKUs case-insensitively against the last queried details; null input or no match
     * gives null, which launchPurchaseFlow reports as an unavailable item.
     */
    private SkuDetails findSkuDetails(String sku) {
        if (sku == null)
            return null;
        for (SkuDetails details : skuDetails) {
            if (sku.compareToIgnoreCase(details.getSku()) == 0) {
                return details;
            }
        }
        return null;
    }
    /**
     * Called for each purchase delivered to purchasesListener; only completed purchases go on to
     * verification, so a pending one is skipped here. The purchase's first SKU identifies it to
     * the server, and showMsg true makes the success dialog close the activity.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            List<String> skuPurchased = purchase.getSkus();
            final String skuID = skuPurchased.get(0);
            final String postData = String.format(Locale.getDefault(),"subid=%s&token=%s", skuID, purchase.getPurchaseToken());
            verifyReceipt(skuID, postData, purchase,true);
        }
    }
    /**
     * Picks the price label and button by SKU, ignoring case; a SKU outside the three known ids
     * changes nothing. An auto-renewing purchase shows a status text, chosen by whether
     * AppUtils.isSubscribed reports a linked account; otherwise the store price is shown. The
     * button is disabled whenever the SKU is purchased, even when it does not auto-renew, and a
     * missing label view returns before the button is touched.
     */
    private void updatePriceLabel(SkuDetails details, boolean isPurchased, boolean isAutoRenew) {
        if (details == null)
            return;
        boolean linkedAccount = AppUtils.isSubscribed(this);
        String product = details.getSku();
        if (product.compareToIgnoreCase("tw.com.renberio.mebooksub01.4719180228093") == 0) {
            TextView priceView = (TextView)findViewById(R.id.tv_1month_price);
            if (priceView != null) {
                if (isPurchased && isAutoRenew) {
                    priceView.setText(linkedAccount ? R.string.in_subscription : R.string.in_autorenew_subscription);
                } else {
                    String price = details.getPrice();
                    // Drops a trailing .00 so whole prices read shorter, e.g. "$90.00" becomes
                    // "$90" while "$1.99" is kept.
                    if (price.substring(price.length() - 3).equalsIgnoreCase(".00")) {
                        price = price.substring(0, price.length() - 3);
                    }
                    priceView.setText(price);
                }
            }else{
                return;
            }
            if (month1Button == null)
                return;
            month1Button.setEnabled(!isPurchased);
        } else if (product.compareToIgnoreCase("tw.com.renberio.mebooksub03.4719180228109") == 0) {
            TextView priceView = (TextView)findViewById(R.id.tv_3month_price);
            if (priceView != null) {
                if (isPurchased && isAutoRenew) {
                    priceView.setText(linkedAccount ? R.string.in_subscription : R.string.in_autorenew_subscription);
                } else {
                    String price = details.getPrice();
                    if (price.substring(price.length() - 3).equalsIgnoreCase(".00")) {
                        price = price.substring(0, price.length() - 3);
                    }
                    priceView.setText(price);
                }
            }else{
                return;
            }
            if (month3Button == null)
                return;
            month3Button.setEnabled(!isPurchased);
        } else if (product.compareToIgnoreCase("tw.com.renberio.mebooksub12.4719180228215") == 0) {
            TextView priceView = (TextView)findViewById(R.id.tv_1year_price);
            if (priceView != null) {
                if (isPurchased && isAutoRenew) {
                    priceView.setText(linkedAccount ? R.string.in_subscription: R.string.in_autorenew_subscription);
                } else {
                    String price = details.getPrice();
                    if (price.substring(price.length() - 3).equalsIgnoreCase(".00")) {
                        price = price.substring(0, price.length() - 3);
                    }
                    priceView.setText(price);
                }
            }else{
                return;
            }
            if (year1Button == null)
                return;
            year1Button.setEnabled(!isPurchased);
        }
    }

    /**
     * Posts the SKU and purchase token to the verification URL through ReceiptVerifyTask and acts
     * on the JSON reply. Only a resultCode of 0 counts as valid; an unparseable reply or a missing
     * field leaves it at -1 and shows the invalid-receipt message, while a request failure shows
     * the verify error.
     */
    private void verifyReceipt(final String skuID, String postData, final Purchase purchase, final boolean showMsg) {
        final String url = getString(R.string.url_verify_subscription_receipt);

        ReceiptVerifyTask task =  new ReceiptVerifyTask(this, true, new ReceiptVerifyTask.ReceiptCallback(){

            @Override
            public void onFailure() {
                AppUtils.showMessage(SubscribeActivity.this, R.string.msg_verify_receipt_error);
            }

            @Override
            public void onSuccess(String result) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // -1 marks no usable answer; expiryTimeMillis stays 0 if the field is empty or not
                // a number, and that 0 is still saved on success.
                int resultCode = -1;
                long expiryTimeMillis = 0;
                if (jsonObject != null) {
                    try {
                        resultCode = jsonObject.getInt("resultCode");
                        if (0 == resultCode) {
                            String timeStr = jsonObject.getString("expiryTimeMillis");
                            if (timeStr != null && timeStr.length() > 0) {
                                try {
                                    expiryTimeMillis = Long.parseLong(timeStr);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (0 == resultCode) {
                    // Stores the SKU, server expiry, purchase time and auto-renew flag locally
                    // before the purchase is acknowledged.
                    MainActivity.saveSubscription(SubscribeActivity.this, skuID, expiryTimeMillis,
                            purchase.getPurchaseTime(), purchase.isAutoRenewing());
                    // Purchases already acknowledged skip this step, so verifying the same
                    // purchase again sends no second acknowledgement.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams.Builder paramsBuilder = AcknowledgePurchaseParams.newBuilder();
                        paramsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams acknowledgePurchaseParams = paramsBuilder.build();
                        final AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            }
                        };
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    }
                    showSuccessDialog(showMsg);
                } else {
                    AppUtils.showMessage(SubscribeActivity.this, R.string.msg_invalid_receipt);
                }
            }
        });
        task.execute(url, postData);
    }
    /**
     * Runs on the UI thread after the purchases query; the purchase list, possibly null, travels
     * inside SkuDetailsCallback so button states can be set once the details arrive.
     */
    private void loadSkuDetails(List<Purchase> purchases) {
        if (billingClient == null)
            return;
        List<String> skuList = new ArrayList<String> ();
        skuList.add("tw.com.renberio.mebooksub01.4719180228093");
        skuList.add("tw.com.renberio.mebooksub03.4719180228109");
        skuList.add("tw.com.renberio.mebooksub12.4719180228215");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsCallback(this, purchases));
    }
    /**
     * Reports failure when billing is not ready and also when no restore is needed: restoring runs
     * only if the saved auto-renew flag is set and AppUtils.isSubscribed is false.
     */
    private void checkAutoRenew(final SubscriptionCallback callback) {
        if (!billingReady) {
            if (callback != null)
                callback.onFailure();
            return;
        }
        boolean isAutoRenew = MainActivity.isAutoRenew(this);
        if (isAutoRenew && !AppUtils.isSubscribed(this)) {
            restoreSubscriptions(callback);
        } else {
            if (callback != null)
                callback.onFailure();
        }
    }
    /**
     * Needs a ready client and details from the earlier SKU query. launchBillingFlow returns at
     * once, so only immediate refusals are handled here; the purchase outcome arrives later in
     * purchasesListener.
     */
    private void launchPurchaseFlow(String productID) {
        if (billingClient == null || !billingReady) {
            AppUtils.showMessage(this, R.string.msg_no_google_account_to_subscribe);
            return;
        }
        if (productID == null) {
            return;
        }
        SkuDetails skuDetails = findSkuDetails(productID);
        if (skuDetails == null) {
            AppUtils.showMessage(this, R.string.msg_subscribe_unavailable_item);
            return;
        }
        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
        paramsBuilder.setSkuDetails(skuDetails);
        BillingFlowParams purchaseParams = paramsBuilder.build();
        BillingResult result = billingClient.launchBillingFlow(this, purchaseParams);
        if (BillingResponseCode.ITEM_ALREADY_OWNED == result.getResponseCode()) {
            AppUtils.showMessage(this, R.string.during_subscription);
        } else if (BillingResponseCode.ITEM_UNAVAILABLE == result.getResponseCode()) {
            AppUtils.showMessage(this, R.string.msg_subscribe_unavailable_item);
        }
    }
    /**
     * Called on the UI thread by SkuDetailsUiTask. For each queried SKU, the first purchase
     * listing it decides its state, and a purchase not in the PURCHASED state counts as neither
     * purchased nor auto-renewing. E.g. with details for all three SKUs and one auto-renewing
     * purchase of the sub03 id, that label shows a status, its button is disabled and the other
     * two show prices. If any SKU auto-renews while AppUtils.isSubscribed is false, the confirm
     * dialog is shown once per call.
     */
    void updateButtonStates(List<Purchase> purchases) {
        boolean isAutoRenew = false;
        for (SkuDetails details : skuDetails) {
            String product = details.getSku();
            boolean isPurchased = false;
            boolean autoRenew = false;
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    List<String> skuPurchased = purchase.getSkus();
                    if (skuPurchased.contains(product)) {
                        isPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                        if (isPurchased) {
                            autoRenew = purchase.isAutoRenewing();
                        }
                        // Stops at the first purchase listing this SKU, so later purchases of the
                        // same SKU are not looked at.
                        break;
                    }
                }
            }
            updatePriceLabel(details, isPurchased, autoRenew);
            if (autoRenew) {
                isAutoRenew = true;
            }
        }
        if (isAutoRenew) {
            boolean isLinkedAcc = AppUtils.isSubscribed(this);
            if (!isLinkedAcc) {
                showConfirmCheckDialog();
            }
        }
    }
    /**
     * Queries owned subscriptions synchronously and picks one to verify with showMsg false. The
     * callback is answered before the server replies, so true means a purchase was sent for
     * verification, not that it verified.
     */
    private void restoreSubscriptions(final SubscriptionCallback callback) {
        if (billingClient == null || !billingReady) {
            if (callback != null)
                callback.onFailure();
            return;
        }
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchases = result.getPurchasesList();
        boolean isPurchased = false;

        if (purchases != null && purchases.size() > 0) {
            boolean found = false;
            Purchase subPurchase = null;
            String sub12month = null;
            // Priority: the sub12 id stops the search at once; a sub03 id replaces any earlier
            // pick, a later sub03 included; a sub01 id is taken only if nothing was found yet.
            // E.g. purchases [sub01, sub03] end with sub03, [sub03, sub01] keep sub03, and [sub01,
            // sub12] end with sub12.
            for (Purchase purchase : purchases) {
                List<String> skuPurchased = purchase.getSkus();
                if (skuPurchased.contains("tw.com.renberio.mebooksub12.4719180228215")) {
                    //found 12 month subscription purchase, stop searching
                    found = true;
                    sub12month = "tw.com.renberio.mebooksub12.4719180228215";
                    subPurchase = purchase;
                    break;
                }
                if (skuPurchased.contains("tw.com.renberio.mebooksub03.4719180228109")) {
                    //found 3 month subscription purchase
                    found = true;
                    sub12month = "tw.com.renberio.mebooksub03.4719180228109";
                    subPurchase = purchase;
                } else if (skuPurchased.contains("tw.com.renberio.mebooksub01.4719180228093")) {
                    if (!found) {
                        //found 1 month subscription purchase
                        found = true;
                        sub12month = "tw.com.renberio.mebooksub01.4719180228093";
                        subPurchase = purchase;
                    }
                }
            }
            if (sub12month != null) {
                if (subPurchase != null) {
                    // The server is given the purchase's first SKU, the same rule handlePurchase
                    // uses.
                    final String skuID = subPurchase.getSkus().get(0);
                    final String postData = String.format(Locale.getDefault(), "subid=%s&token=%s", skuID, subPurchase.getPurchaseToken());
                    verifyReceipt(skuID, postData, subPurchase, false);
                    isPurchased = true;
                }
            }
            if (callback != null)
                callback.onResult(isPurchased);
        } else {
            if (callback != null)
                callback.onResult(isPurchased);
        }
    }

    /**
     * showMsg true, used for new purchases, shows the subscribed text and closes the activity on
     * OK; false, used for restores, shows the auto-renew text and keeps the screen open.
     */
    private void showSuccessDialog(final boolean showMsg) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(showMsg? R.string.msg_subcription_successfully : R.string.msg_autorenew_successfully);
        dlg.setCancelable(false);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (showMsg)
                    finish();
            }
        });
        dlg.create().show();
    }
    /**
     * Shows a waiting dialog and starts checkAutoRenew. Every callback path dismisses the dialog,
     * and a result of false also opens the renew-failed dialog. Because restoreSubscriptions
     * answers synchronously, the dialog can be dismissed before this method returns.
     */
    private void showCheckingDialog() {
        RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_waiting_dialog, null);
        if (layout == null)
            return;
        TextView msgView = (TextView)layout.findViewById(R.id.textview_message);
        if (msgView != null) {
            msgView.setText(R.string.msg_checking_autorenew_subscription);
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setView(layout);
        final AlertDialog dialog = dlg.create();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the inflated layout visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        checkAutoRenew(new SubscriptionCallback() {
            @Override
            public void onResult(boolean subscribed) {
                dialog.dismiss();
                if (!subscribed) {
                    showRenewFailedDialog();
                }
            }

            @Override
            public void onFailure() {
                dialog.dismiss();
            }
        });
        // Lets the user close the dialog without waiting for the callback.
        Button button = layout.findViewById(R.id.btn_close);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
    /**
     * Non-cancelable prompt whose single button starts the checking dialog.
     */
    private void showConfirmCheckDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(R.string.msg_confirm_to_check_autorenew_subscription);
        dlg.setCancelable(false);
        dlg.setPositiveButton(R.string.check_subscription, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showCheckingDialog();
            }
        });
        dlg.create().show();
    }

    /**
     * Receives results of flows started by launchPurchaseFlow. A cancel is silent, an
     * already-owned item shows the in-subscription message, and the remaining codes show a generic
     * purchase error.
     */
    private PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (BillingResponseCode.USER_CANCELED == responseCode) {
                // Nothing to do when the user cancels the purchase flow.
            } else if (BillingResponseCode.ITEM_ALREADY_OWNED == responseCode) {
                AppUtils.showMessage(SubscribeActivity.this, getString(R.string.during_subscription));
            }else {
                // Handle any other error codes.
                AppUtils.showMessage(SubscribeActivity.this, getString(R.string.msg_purchasing_error_with_msg));
            }
        }
    };
    /**
     * Asks for owned subscriptions, then moves to the UI thread to query SKU details. A failed
     * query passes null, so prices still load but nothing is marked purchased.
     */
    private void queryPurchases() {
        if (billingClient == null)
            return;
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                List<Purchase> purchases = null;
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingResponseCode.OK) {
                    purchases = list;
                }
                final List<Purchase> mPurchases = purchases;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSkuDetails(mPurchases);
                    }
                });
            }
        });
    }

    /**
     * Sets up the info and state tabs, the three purchase buttons and the back button, and starts
     * the billing connection. The billing chain begins only after setup succeeds, so prices and
     * button states are filled in later, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        webView = (WebView) findViewById(R.id.webview_sub_info);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("file:///android_asset/about_sub.html");
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        stateText = (TextView) findViewById(R.id.textview_sub_state);
        if (stateText != null) {
            stateText.setVisibility(View.INVISIBLE);
        }

        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);
        billingClientBuilder.setListener(purchasesListener);
        // handlePurchase skips purchases until their state is PURCHASED, so pending ones are not
        // verified.
        billingClientBuilder.enablePendingPurchases();
        billingClient = billingClientBuilder.build();
        // Cleared before connecting so purchase and restore calls are refused until setup
        // succeeds.
        billingReady = false;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    // Client is ready.
                    billingReady = true;
                    // Starts the chain from the purchases query through the SKU details to the
                    // button refresh.
                    queryPurchases();
                } else {
                    AppUtils.showMessage(SubscribeActivity.this, getString(R.string.msg_no_google_account_to_subscribe));
                }
            }
            @Override
            public void onBillingServiceDisconnected(){
                billingReady = false;
            }
        });

        ImageButton subscriptionInfoTab = (ImageButton) findViewById(R.id.btn_tab_subscription_info);
        final ImageButton subscriptionStateTab = (ImageButton) findViewById(R.id.btn_tab_subscription_state);
        if (subscriptionInfoTab != null) {
            subscriptionInfoTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Perform action on click
                    subscriptionInfoTab.setBackgroundResource(R.drawable.subscription_bt_4b);
                    if (subscriptionStateTab != null)
                        subscriptionStateTab.setBackgroundResource(R.drawable.subscription_bt_5a);
                    if (webView != null) {
                        webView.setVisibility(View.VISIBLE);
                    }
                    if (stateText != null) {
                        stateText.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        if (subscriptionStateTab != null) {
            subscriptionStateTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Perform action on click
                    subscriptionStateTab.setBackgroundResource(R.drawable.subscription_bt_5b);
                    if (subscriptionInfoTab != null)
                        subscriptionInfoTab.setBackgroundResource(R.drawable.subscription_bt_4a);
                    if (webView != null) {
                        webView.setVisibility(View.INVISIBLE);
                    }
                    if (stateText != null) {
                        stateText.setVisibility(View.VISIBLE);
                        // Re-read on every tab click so it reflects any subscription saved by
                        // verifyReceipt; null shows an empty text.
                        String state = MainActivity.getSubscriptionDescription(SubscribeActivity.this);
                        if (state != null)
                            stateText.setText(state);
                        else
                            stateText.setText("");
                    }
                }
            });
        }

        // Each button passes one fixed SKU id; these are the same ids that loadSkuDetails queries
        // and updatePriceLabel matches.
        month1Button = (ImageButton) findViewById(R.id.btn_1month);
        if (month1Button != null) {
            month1Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Perform action on click
                    launchPurchaseFlow("tw.com.renberio.mebooksub01.4719180228093");
                }
            });
        }
        month3Button = (ImageButton) findViewById(R.id.btn_3month);
        if (month3Button != null) {
            month3Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Perform action on click
                    launchPurchaseFlow("tw.com.renberio.mebooksub03.4719180228109");
                }
            });
        }
        year1Button = (ImageButton) findViewById(R.id.btn_1year);
        if (year1Button != null) {
            year1Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Perform action on click
                    launchPurchaseFlow("tw.com.renberio.mebooksub12.4719180228215");
                }
            });
        }

        ImageButton exit = (ImageButton) findViewById(R.id.bt_back);
        if (exit != null) {
            exit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Perform action on click
                    finish();
                }
            });
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection opened in onCreate.
        if (billingClient != null)
            billingClient.endConnection();
    }
}

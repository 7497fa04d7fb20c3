/*
 * Shows one store book's detail page and lets the user buy it, take a trial copy, or mark it as
 * wanted. onCreate reads the book from intent extras and, unless the book is already marked
 * purchased, starts a Google Play Billing connection; on a good connection it asks whether the SKU
 * is owned and, if not, fetches its price. onPurchaseClicked launches the billing flow, and
 * purchasesUpdatedListener sends the outcome to handlePurchase, which puts the book on the
 * bookshelf. Separately, onPostCreate fetches vocabulary statistics as XML, stores them in the
 * statistics fields, and refreshVocStatistics spreads them over the summary views and the tabbed
 * distribution layout. Two tab levels share state: currentTab picks introduction or distribution,
 * and selectedTab picks the category panel inside the distribution layout.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;

/**
 * All page state lives in fields that the billing callbacks, button listeners and fetch callback
 * read and write in turn. The flags purchased, priceAvailable and billingReady together decide
 * what a tap on the purchase button does.
 */
public class PurchaseActivity extends AppCompatActivity {
    /**
     * Receives the outcome of queryPurchaseStatus, always through runOnUiThread, so
     * implementations may touch views directly. onResult carries whether a purchase listing the
     * SKU was found in the purchased state. onFailure means the query itself returned a nonzero
     * response code.
     */
    protected interface PurchaseCallback {
        void onResult(boolean success);
        void onFailure();
    }

    /**
     * Receives the outcome of querySkuDetails on the UI thread. onResult gets the first details
     * entry and onFailure follows a non-OK response. An OK response with a null or empty list
     * calls neither method, so a caller must not wait for one of them to arrive.
     */
    protected interface SkuCallback {
        void onResult(com.android.billingclient.api.SkuDetails details);
        void onFailure();
    }

    /**
     * These three values are copied from the intent extras in onCreate and written unchanged into
     * every BookItem this page creates, whether by purchase, reclaim or trial.
     */
    private String deliveryId;
    private String bookTypeName;
    private String bookIconName;

    /**
     * Indices of the category panels inside the distribution layout. selectedTab holds one of
     * them, and showSelectedTab maps each to its LinearLayout. They are compared only with each
     * other, so they just need to stay distinct.
     */
    private static final int WORD_TAB_INDEX        = 0;
    private static final int GEPT_TAB_INDEX        = 1;
    private static final int CEEC_TAB_INDEX        = 2;
    private static final int TOEIC_TAB_INDEX       = 3;
    private static final int REMEMBER_TAB_INDEX   = 4;

    /**
     * Built in onCreate only when the intent leaves the book unpurchased; otherwise it stays null,
     * which is why onDestroy and onPurchaseClicked check it before use.
     */
    private com.android.billingclient.api.BillingClient billingClient = null;
    /**
     * Becomes true only after onBillingSetupFinished reports OK and falls back to false on
     * disconnect. While it is false, onPurchaseClicked shows a dialog instead of launching the
     * billing flow.
     */
    private boolean billingReady = false;
    /**
     * Filled by the querySkuDetails callback in onCreate. Launching the billing flow needs it;
     * while it is null, a purchase tap that passes every other check does nothing.
     */
    private com.android.billingclient.api.SkuDetails skuDetails = null;
    /**
     * Starts from the IsPurchased extra, may be overwritten by the store's answer in the purchase
     * query, and is set true by handlePurchase. It switches onPurchaseClicked between the reclaim
     * path and the billing path.
     */
    private boolean purchased = false;
    /**
     * True once a price text is known, either from a non-empty Price extra or from a SKU details
     * result. While false, a purchase tap only shows the unavailable message and never reaches the
     * billing client.
     */
    private boolean priceAvailable = false;

    private Button purchaseButton = null;
    private Button trialButton = null;

    /**
     * userId is read from the MemberTag preferences and is sent with the statistics request only
     * when loggedIn is true. loggedIn also decides whether done-count rows, the second and third
     * summary parts, and the remember tab are offered.
     */
    private String userId = null;
    private boolean loggedIn = false;

    /**
     * Starts on the word-frequency panel; it changes only in the tab listeners wired by setupTabs
     * and is reset in onCreate just before setupTabs runs.
     */
    private int selectedTab = WORD_TAB_INDEX;
    /**
     * Registered on the billing client builder in onCreate, so it receives the result of every
     * billing flow this page launches.
     */
    private com.android.billingclient.api.PurchasesUpdatedListener purchasesUpdatedListener = new com.android.billingclient.api.PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult,
                      List<com.android.billingclient.api.Purchase> purchases) {
            // A response code of 0 with a purchase list hands each purchase to handlePurchase. A
            // zero code with a null list skips that branch and goes on to the later comparisons
            // against the cancel and already-owned codes, ending in the generic error message.
            int responseCode = billingResult.getResponseCode();
            if (0 == responseCode && purchases != null) {
                for( com.android.billingclient.api.Purchase purchase : purchases ) {
                    handlePurchase(purchase);
                }
            } else if( com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED == responseCode ) {
                // The user has cancelled the payment.
            } else if( com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == responseCode ) {
                // It is already owned item
                AppUtils.showMessage(PurchaseActivity.this, getString(R.string.msg_purchase_already_owned_item));
            } else {
                // Every other code shares one generic message; no retry is attempted and the
                // button keeps its price text.
                AppUtils.showMessage(PurchaseActivity.this, getString(R.string.msg_purchasing_error_with_msg));
            }
        }
    };

    /**
     * Fills the six CEEC rows of the distribution layout from ceecStatistics and, for a logged-in
     * user, from ceecDoneStatistics, each a comma-separated list of six whole numbers. A row shows
     * its count and its integer share of vocTotal; for example 30 words out of 120 gives (30 *
     * 100) / 120 = 25.
     */
    private void updateCeecStatistics() {
        // Returning when the layout is absent avoids lookups on null, and returning when vocTotal
        // is zero or negative keeps every percentage below from dividing by zero.
        if ( vocDistributionLayout == null ) {
            return;
        }

        if( vocTotal <= 0 ) {
            return;
        }

        // The format receives the count as an integer and the percentage as a string, which is why
        // every call below wraps the share in String.valueOf.
        String statisticsInfoFormat = getResources().getString(R.string.word_count_format);

        if( ceecStatistics  != null && ceecStatistics.length() > 0) {
            // A list that does not split into exactly six items leaves all six rows untouched,
            // while a single malformed item only turns that entry into 0; for input 12,x,30,0,5,9
            // the second row shows 0 words and 0 percent.
            String[] items = ceecStatistics.split(",");
            if( 6 == items.length ) {
                int a1 = 0, a2 = 0, a3 = 0, a4 = 0, a5 = 0, a6 = 0;
                try {
                    a1 = Integer.parseInt(items[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a2 = Integer.parseInt(items[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a3 = Integer.parseInt(items[2]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a4 = Integer.parseInt(items[3]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a5 = Integer.parseInt(items[4]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a6 = Integer.parseInt(items[5]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // The percentage uses integer division and so truncates: 7 of 120 words shows 5
                // rather than 5.8, and the six shares can sum to less than 100.
                TextView textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_ceec1);
                if( textView != null ) {
                    textView.setText(String.format(statisticsInfoFormat, a1, String.valueOf((a1 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_ceec2);
                if( textView != null ) {
                    textView.setText(String.format(statisticsInfoFormat, a2, String.valueOf((a2 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_ceec3);
                if( textView != null ) {
                    textView.setText(String.format(statisticsInfoFormat, a3, String.valueOf((a3 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_ceec4);
                if( textView != null ) {
                    textView.setText(String.format(statisticsInfoFormat, a4, String.valueOf((a4 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_ceec5);
                if( textView != null ) {
                    textView.setText(String.format(statisticsInfoFormat, a5, String.valueOf((a5 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_ceec6);
                if( textView != null ) {
                    textView.setText(String.format(statisticsInfoFormat, a6, String.valueOf((a6 * 100) / vocTotal)));
                }
            }
        }

        // Done counts appear only for a logged-in user; otherwise the six done rows are collapsed
        // with GONE so they leave no gap. A logged-in user whose done string is empty or not six
        // items long keeps whatever those rows showed before.
        if( loggedIn ) {
            if( ceecDoneStatistics != null && ceecDoneStatistics.length() > 0 ) {
                String[] doneItems = ceecDoneStatistics.split(",");
                if( 6 == doneItems.length ) {
                    int d1 = 0, d2= 0, d3 = 0, d4 = 0, d5 = 0, d6 = 0;
                    try {
                        d1 = Integer.parseInt(doneItems[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d2 = Integer.parseInt(doneItems[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d3 = Integer.parseInt(doneItems[2]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d4 = Integer.parseInt(doneItems[3]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d5 = Integer.parseInt(doneItems[4]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d6 = Integer.parseInt(doneItems[5]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // Done percentages divide by the same vocTotal as the totals, so each shows a
                    // share of the whole book rather than of its category.
                    TextView textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_ceec1);
                    if( textView != null ) {
                        textView.setText(String.format(statisticsInfoFormat, d1, String.valueOf((d1 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_ceec2);
                    if( textView != null ) {
                        textView.setText(String.format(statisticsInfoFormat, d2, String.valueOf((d2 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_ceec3);
                    if( textView != null ) {
                        textView.setText(String.format(statisticsInfoFormat, d3, String.valueOf((d3 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_ceec4);
                    if( textView != null ) {
                        textView.setText(String.format(statisticsInfoFormat, d4, String.valueOf((d4 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_ceec5);
                    if( textView != null ) {
                        textView.setText(String.format(statisticsInfoFormat, d5, String.valueOf((d5 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_ceec6);
                    if( textView != null ) {
                        textView.setText(String.format(statisticsInfoFormat, d6, String.valueOf((d6 * 100) / vocTotal)));
                    }
                }
            }
        } else {
            // The whole row container is collapsed rather than only its text view.
            RelativeLayout rl1 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_ceec1);
            if( rl1 != null ) {
                rl1.setVisibility(View.GONE);
            }
            RelativeLayout rl2 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_ceec2);
            if( rl2 != null ) {
                rl2.setVisibility(View.GONE);
            }
            RelativeLayout rl3 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_ceec3);
            if( rl3 != null ) {
                rl3.setVisibility(View.GONE);
            }
            RelativeLayout rl4 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_ceec4);
            if( rl4 != null ) {
                rl4.setVisibility(View.GONE);
            }
            RelativeLayout rl5 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_ceec5);
            if( rl5 != null ) {
                rl5.setVisibility(View.GONE);
            }
            RelativeLayout rl6 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_ceec6);
            if( rl6 != null ) {
                rl6.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the second-to-last dot-separated part of the product ID and upper-cases it; for
     * example store.book.ab12.std yields AB12. A null ID, or one with no dot, yields null.
     */
    private String extractBookCode(String productId) {
        if( productId == null ) {
            return null;
        }

        // The dot is escaped because String.split takes a regular expression, in which a bare dot
        // matches any character.
        String[] items = productId.split("\\.");
        if( items != null && items.length > 1 ) {
            return items[items.length - 2].toUpperCase();
        }

        return null;
    }

    /**
     * Works like updateCeecStatistics for the three GEPT rows, so each GEPT string must hold
     * exactly three comma-separated counts. With vocTotal 200 and input 50,80,20 the rows show 25,
     * 40 and 10 percent.
     */
    private void updateGeptStatistics() {
        if ( vocDistributionLayout == null ) {
            return;
        }

        if( vocTotal <= 0 ) {
            return;
        }

        String statisticsInfoFormat = getResources().getString(R.string.word_count_format);

        if( geptStatistics != null && geptStatistics.length() > 0) {
            String[] items = geptStatistics.split(",");
            // Any other item count, for example a fourth value, leaves the three rows as they
            // were.
            if( 3 == items.length ) {
                int a1 = 0, a2 = 0, a3 = 0;
                try {
                    a1 = Integer.parseInt(items[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a2 = Integer.parseInt(items[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a3 = Integer.parseInt(items[2]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                TextView textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_gept1);
                if( textView != null ) {
                    textView.setText(String.format(statisticsInfoFormat, a1, String.valueOf((a1 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_gept2);
                if( textView != null ) {
                    textView.setText(String.format(statisticsInfoFormat, a2, String.valueOf((a2 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_gept3);
                if( textView != null ) {
                    textView.setText(String.format(statisticsInfoFormat, a3, String.valueOf((a3 * 100) / vocTotal)));
                }
            }
        }

        // Without a login the three done rows are collapsed; with a login they are filled only
        // from a non-empty, three-item done string.
        if( loggedIn ) {
            if( geptDoneStatistics != null && geptDoneStatistics.length() > 0 ) {
                String[] doneItems = geptDoneStatistics.split(",");
                if( 3 == doneItems.length ) {
                    int d1 = 0, d2= 0, d3 = 0;
                    try {
                        d1 = Integer.parseInt(doneItems[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d2 = Integer.parseInt(doneItems[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d3 = Integer.parseInt(doneItems[2]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    TextView textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_gept1);
                    if( textView != null ) {
                        textView.setText(String.format(statisticsInfoFormat, d1, String.valueOf((d1 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_gept2);
                    if( textView != null ) {
                        textView.setText(String.format(statisticsInfoFormat, d2, String.valueOf((d2 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_gept3);
                    if( textView != null ) {
                        textView.setText(String.format(statisticsInfoFormat, d3, String.valueOf((d3 * 100) / vocTotal)));
                    }
                }
            }
        } else {
            RelativeLayout rl1 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_gept1);
            if( rl1 != null ) {
                rl1.setVisibility(View.GONE);
            }
            RelativeLayout rl2 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_gept2);
            if( rl2 != null ) {
                rl2.setVisibility(View.GONE);
            }
            RelativeLayout rl3 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_gept3);
            if( rl3 != null ) {
                rl3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills eight remember-level rows from rememberStatistics, a comma list of eight counts. There
     * is no done string and no login check here; the login gate for this category sits in the
     * remember tab listener in setupTabs.
     */
    private void updateRememberStatistics() {
        if (vocDistributionLayout == null) {
            return;
        }

        if (vocTotal <= 0) {
            return;
        }
        // A missing or empty string returns before the format is read, so the rows keep their
        // layout defaults.
        if (rememberStatistics == null || rememberStatistics.length() == 0) {
            return;
        }

        String statisticsInfoFormat = getResources().getString(R.string.word_count_format);

        String[] items = rememberStatistics.split(",");
        // Exactly eight items are required; with vocTotal 80 and a first item of 20, level 1 shows
        // 20 words and 25 percent.
        if (8 == items.length) {
            int a1 = 0, a2 = 0, a3 = 0, a4 = 0, a5 = 0, a6 = 0,
                    a7 = 0, a8 = 0;

            try {
                a1 = Integer.parseInt(items[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                a2 = Integer.parseInt(items[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                a3 = Integer.parseInt(items[2]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                a4 = Integer.parseInt(items[3]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                a5 = Integer.parseInt(items[4]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                a6 = Integer.parseInt(items[5]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                a7 = Integer.parseInt(items[6]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                a8 = Integer.parseInt(items[7]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            TextView textView = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level1);
            if (textView != null) {
                textView.setText(String.format(statisticsInfoFormat, a1, String.valueOf((a1 * 100) / vocTotal)));
            }
            textView = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level2);
            if (textView != null) {
                textView.setText(String.format(statisticsInfoFormat, a2, String.valueOf((a2 * 100) / vocTotal)));
            }
            textView = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level3);
            if (textView != null) {
                textView.setText(String.format(statisticsInfoFormat, a3, String.valueOf((a3 * 100) / vocTotal)));
            }
            textView = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level4);
            if (textView != null) {
                textView.setText(String.format(statisticsInfoFormat, a4, String.valueOf((a4 * 100) / vocTotal)));
            }
            textView = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level5);
            if (textView != null) {
                textView.setText(String.format(statisticsInfoFormat, a5, String.valueOf((a5 * 100) / vocTotal)));
            }
            textView = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level6);
            if (textView != null) {
                textView.setText(String.format(statisticsInfoFormat, a6, String.valueOf((a6 * 100) / vocTotal)));
            }
            textView = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level7);
            if (textView != null) {
                textView.setText(String.format(statisticsInfoFormat, a7, String.valueOf((a7 * 100) / vocTotal)));
            }
            textView = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level8);
            if (textView != null) {
                textView.setText(String.format(statisticsInfoFormat, a8, String.valueOf((a8 * 100) / vocTotal)));
            }
        }
    }

    /**
     * The TOEIC category has a single row, so its statistics strings hold one plain number instead
     * of a comma list. A value that does not parse as a whole number, such as a comma list,
     * becomes 0 and the row shows 0 words and 0 percent.
     */
    private void updateToeicStatistics() {
        if ( vocDistributionLayout == null ) {
            return;
        }

        if( vocTotal <= 0 ) {
            return;
        }

        String statisticsInfoFormat = getResources().getString(R.string.word_count_format);

        if( toeicStatistics != null && toeicStatistics.length() > 0) {
            int a1 = 0;
            try {
                a1 = Integer.parseInt(toeicStatistics);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            TextView textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_toeic1);
            if( textView != null ) {
                textView.setText(String.format(statisticsInfoFormat, a1, String.valueOf((a1 * 100) / vocTotal)));
            }
        }

        // The done row is filled only for a logged-in user with a non-empty done string; a
        // logged-out user gets its container collapsed instead.
        if( loggedIn ) {
            if( toeicDoneStatistics != null && toeicDoneStatistics.length() > 0 ) {
                int d1 = 0;
                try {
                    d1 = Integer.parseInt(toeicDoneStatistics);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                TextView textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_toeic1);
                if( textView != null ) {
                    textView.setText(String.format(statisticsInfoFormat, d1, String.valueOf((d1 * 100) / vocTotal)));
                }
            }
        } else {
            RelativeLayout rl1 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_toeic1);
            if( rl1 != null ) {
                rl1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called after the statistics XML has been parsed into the fields. It updates the three
     * summary numbers and then every category panel, so all panels are filled even though only one
     * is visible at a time.
     */
    private void refreshVocStatistics() {
        TextView textView = (TextView)findViewById(R.id.textVocNumber);
        // The total is written only while the view is visible; onCreate makes it invisible for
        // test books and for a vocNumber of 0, and this check keeps the fetched total out of that
        // hidden view.
        if( textView != null && textView.getVisibility() == View.VISIBLE ) {
            if( vocTotal > 0 ) {
                textView.setText(String.format(Locale.getDefault(), "%d", vocTotal));
            }
        }

        textView = (TextView)findViewById(R.id.textVocDone);
        if( textView != null ) {
            textView.setText(String.format(Locale.getDefault(), "%d", vocDone));
        }

        textView = (TextView)findViewById(R.id.textVocPercent);
        if( textView != null ) {
            if( vocTotal > 0 ) {
                // vocDone is capped at vocTotal so the percentage never passes 100: 45 done of 120
                // gives 37.5%, and 130 done of 120 gives 100.0%. With vocTotal at 0 the old text
                // stays, avoiding a division by zero.
                double percent = (double)((vocDone > vocTotal) ? vocTotal : vocDone) * 100.f / vocTotal;
                textView.setText(String.format("%.01f%%", percent));
            }
        }

        // Each update reads only its own strings plus vocTotal and loggedIn and writes only its
        // own rows, so the order of these calls does not change the result.
        updateGeptStatistics();
        updateWfStatistics();
        updateCeecStatistics();
        updateToeicStatistics();
        updateRememberStatistics();
    }

    /**
     * Fills the eight word-frequency rows, the panel shown first, from wfStatistics and, for a
     * logged-in user, from wfDoneStatistics, each exactly eight comma-separated counts.
     */
    private void updateWfStatistics() {
        if ( vocDistributionLayout == null ) {
            return;
        }

        if( vocTotal <= 0 ) {
            return;
        }

        String statisticsInfoFormat = getResources().getString(R.string.word_count_format);

        if( wfStatistics != null && wfStatistics.length() > 0) {
            String[] items = wfStatistics.split(",");
            // With vocTotal 400 and a first item of 100, row 1 shows 100 words and 25 percent;
            // seven or nine items leave every row unchanged.
            if( 8 == items.length ) {
                int a1 = 0, a2 = 0, a3 = 0, a4 = 0, a5 = 0, a6 = 0,
                        a7 = 0, a8 = 0;

                try {
                    a1 = Integer.parseInt(items[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a2 = Integer.parseInt(items[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a3 = Integer.parseInt(items[2]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a4 = Integer.parseInt(items[3]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a5 = Integer.parseInt(items[4]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a6 = Integer.parseInt(items[5]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a7 = Integer.parseInt(items[6]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    a8 = Integer.parseInt(items[7]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                TextView textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_wf1);
                if( textView != null) {
                    textView.setText(String.format(statisticsInfoFormat, a1, String.valueOf((a1 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_wf2);
                if( textView != null) {
                    textView.setText(String.format(statisticsInfoFormat, a2, String.valueOf((a2 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_wf3);
                if( textView != null) {
                    textView.setText(String.format(statisticsInfoFormat, a3, String.valueOf((a3 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_wf4);
                if( textView != null) {
                    textView.setText(String.format(statisticsInfoFormat, a4, String.valueOf((a4 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_wf5);
                if( textView != null) {
                    textView.setText(String.format(statisticsInfoFormat, a5, String.valueOf((a5 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_wf6);
                if( textView != null) {
                    textView.setText(String.format(statisticsInfoFormat, a6, String.valueOf((a6 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_wf7);
                if( textView != null) {
                    textView.setText(String.format(statisticsInfoFormat, a7, String.valueOf((a7 * 100) / vocTotal)));
                }
                textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_statistic_wf8);
                if( textView != null) {
                    textView.setText(String.format(statisticsInfoFormat, a8, String.valueOf((a8 * 100) / vocTotal)));
                }
            }
        }

        // As in the other categories, whether the done rows show depends on the login flag, not on
        // whether done data arrived.
        if( loggedIn ) {
            if( wfDoneStatistics != null && wfDoneStatistics.length() > 0 ) {
                String[] doneItems = wfDoneStatistics.split(",");
                if( 8 == doneItems.length ) {
                    int d1 = 0, d2 = 0, d3 = 0, d4 = 0,
                            d5 = 0, d6 = 0, d7 = 0, d8 = 0;

                    try {
                        d1 = Integer.parseInt(doneItems[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d2 = Integer.parseInt(doneItems[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d3 = Integer.parseInt(doneItems[2]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d4 = Integer.parseInt(doneItems[3]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d5 = Integer.parseInt(doneItems[4]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d6 = Integer.parseInt(doneItems[5]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d7 = Integer.parseInt(doneItems[6]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        d8 = Integer.parseInt(doneItems[7]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    TextView textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_wf1);
                    if( textView != null) {
                        textView.setText(String.format(statisticsInfoFormat, d1, String.valueOf((d1 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_wf2);
                    if( textView != null) {
                        textView.setText(String.format(statisticsInfoFormat, d2, String.valueOf((d2 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_wf3);
                    if( textView != null) {
                        textView.setText(String.format(statisticsInfoFormat, d3, String.valueOf((d3 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_wf4);
                    if( textView != null) {
                        textView.setText(String.format(statisticsInfoFormat, d4, String.valueOf((d4 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_wf5);
                    if( textView != null) {
                        textView.setText(String.format(statisticsInfoFormat, d5, String.valueOf((d5 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_wf6);
                    if( textView != null) {
                        textView.setText(String.format(statisticsInfoFormat, d6, String.valueOf((d6 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_wf7);
                    if( textView != null) {
                        textView.setText(String.format(statisticsInfoFormat, d7, String.valueOf((d7 * 100) / vocTotal)));
                    }
                    textView = (TextView)vocDistributionLayout.findViewById(R.id.textview_done_wf8);
                    if( textView != null) {
                        textView.setText(String.format(statisticsInfoFormat, d8, String.valueOf((d8 * 100) / vocTotal)));
                    }
                }
            }
        } else {
            // All eight done containers are collapsed so a logged-out user sees no done rows at
            // all.
            RelativeLayout rl1 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_wf1);
            if( rl1 != null ) {
                rl1.setVisibility(View.GONE);
            }
            RelativeLayout rl2 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_wf2);
            if( rl2 != null ) {
                rl2.setVisibility(View.GONE);
            }
            RelativeLayout rl3 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_wf3);
            if( rl3 != null ) {
                rl3.setVisibility(View.GONE);
            }
            RelativeLayout rl4 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_wf4);
            if( rl4 != null ) {
                rl4.setVisibility(View.GONE);
            }
            RelativeLayout rl5 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_wf5);
            if( rl5 != null ) {
                rl5.setVisibility(View.GONE);
            }
            RelativeLayout rl6 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_wf6);
            if( rl6 != null ) {
                rl6.setVisibility(View.GONE);
            }
            RelativeLayout rl7 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_wf7);
            if( rl7 != null ) {
                rl7.setVisibility(View.GONE);
            }
            RelativeLayout rl8 = (RelativeLayout)vocDistributionLayout.findViewById(R.id.layout_done_wf8);
            if( rl8 != null ) {
                rl8.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats the book title from the intent into the already-purchased message; used when a
     * purchased book is already on the bookshelf, so no duplicate item is added.
     */
    private void showAlreadyPurchasedMessage() {
        String message = String.format(getString(R.string.msg_purchased_already), bookTitle);
        AppUtils.showMessage(PurchaseActivity.this, message);
    }

    /**
     * Shown when a logged-out user taps the remember tab. The single button only dismisses the
     * dialog; the selected tab and visible panel stay as they were.
     */
    private void showLoginRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
        builder.setMessage(R.string.msg_log_in_to_see_voc_familiarity);
        builder.setPositiveButton(getResources().getString(R.string.i_know),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Used when no price is known, in which case the billing flow is never started for this book.
     */
    private void showItemUnavailableMessage() {
        String message = String.format(getString(R.string.msg_purchase_item_unavailable), bookTitle);
        AppUtils.showMessage(PurchaseActivity.this, message);
    }

    /**
     * Wires the five category buttons inside the given distribution layout. For the currently
     * selected tab it first resets every button and then draws that one in its selected look, so
     * exactly one tab appears active. Each click listener ignores taps on the active tab;
     * otherwise it records the new index, redraws the tab strip and shows the matching panel.
     */
    private void setupTabs(final RelativeLayout tabLayout) {
        if( tabLayout == null ) {
            return;
        }

        ImageButton btnWf = (ImageButton) tabLayout.findViewById(R.id.tab_btn_wf);
        if( btnWf != null ) {
            // This branch only styles the initial selection; the panel itself is shown later, when
            // updateTabContent calls showSelectedTab on opening the distribution tab.
            if( WORD_TAB_INDEX == selectedTab ) {
                resetTabs(tabLayout);
                btnWf.setBackgroundResource(R.drawable.label_freqb);

                RelativeLayout rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_wf);
                if( rl != null ) {
                    rl.setBackgroundResource(R.drawable.label_b);
                }
            }
            // The listener captures this final copy together with tabLayout, so a tap restyles the
            // same views that were found here.
            final ImageButton button = btnWf;
            btnWf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the active tab returns before any redraw, which also keeps the
                    // scroll position that showSelectedTab would reset to the top.
                    if( WORD_TAB_INDEX == selectedTab ) {
                        return;
                    }
                    selectedTab = WORD_TAB_INDEX;

                    resetTabs(tabLayout);

                    button.setBackgroundResource(R.drawable.label_freqb);

                    RelativeLayout rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_wf);
                    if( rl != null ) {
                        rl.setBackgroundResource(R.drawable.label_b);
                    }
                    showSelectedTab(tabLayout);
                }
            });
        }

        ImageButton btnGept = (ImageButton) tabLayout.findViewById(R.id.tab_btn_gept);
        if( btnGept != null ) {
            if( GEPT_TAB_INDEX == selectedTab ) {
                resetTabs(tabLayout);
                btnGept.setBackgroundResource(R.drawable.label_geptb);

                RelativeLayout rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_gept);
                if( rl != null ) {
                    rl.setBackgroundResource(R.drawable.label_b);
                }
            }
            final ImageButton button = btnGept;
            btnGept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( GEPT_TAB_INDEX == selectedTab ) {
                        return;
                    }
                    selectedTab = GEPT_TAB_INDEX;

                    resetTabs(tabLayout);

                    button.setBackgroundResource(R.drawable.label_geptb);

                    RelativeLayout rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_gept);
                    if( rl != null ) {
                        rl.setBackgroundResource(R.drawable.label_b);
                    }
                    showSelectedTab(tabLayout);
                }
            });
        }

        ImageButton btnCeec = (ImageButton) tabLayout.findViewById(R.id.tab_btn_ceec);
        if( btnCeec != null ) {
            if( CEEC_TAB_INDEX == selectedTab ) {
                resetTabs(tabLayout);
                btnCeec.setBackgroundResource(R.drawable.label_ceecb);

                RelativeLayout rl = (RelativeLayout)tabLayout.findViewById(R.id.tab_bkgnd_ceec);
                if( rl != null ) {
                    rl.setBackgroundResource(R.drawable.label_b);
                }
            }
            final ImageButton button = btnCeec;
            btnCeec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( CEEC_TAB_INDEX == selectedTab) {
                        return;
                    }
                    selectedTab = CEEC_TAB_INDEX;

                    resetTabs(tabLayout);

                    button.setBackgroundResource(R.drawable.label_ceecb);

                    RelativeLayout rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_ceec);
                    if( rl != null ) {
                        rl.setBackgroundResource(R.drawable.label_b);
                    }
                    showSelectedTab(tabLayout);
                }
            });
        }

        ImageButton btnToeic = (ImageButton) tabLayout.findViewById(R.id.tab_btn_toeic);
        if( btnToeic != null ) {
            if( TOEIC_TAB_INDEX == selectedTab ) {
                resetTabs(tabLayout);
                btnToeic.setBackgroundResource(R.drawable.label_toeicb);

                RelativeLayout rl = (RelativeLayout)tabLayout.findViewById(R.id.tab_bkgnd_toeic);
                if( rl != null ) {
                    rl.setBackgroundResource(R.drawable.label_b);
                }
            }
            final ImageButton button = btnToeic;
            btnToeic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( TOEIC_TAB_INDEX == selectedTab ) {
                        return;
                    }
                    selectedTab = TOEIC_TAB_INDEX;

                    resetTabs(tabLayout);

                    button.setBackgroundResource(R.drawable.label_toeicb);

                    RelativeLayout rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_toeic);
                    if( rl != null ) {
                        rl.setBackgroundResource(R.drawable.label_b);
                    }
                    showSelectedTab(tabLayout);
                }
            });
        }

        // The remember tab has no initial-selection branch: onCreate sets selectedTab to the
        // word-frequency index right before calling setupTabs, so it cannot be the remember index
        // here.
        ImageButton btnRemember = (ImageButton) tabLayout.findViewById(R.id.tab_btn_remember);
        if (btnRemember != null) {
            final ImageButton button = btnRemember;
            btnRemember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (REMEMBER_TAB_INDEX == selectedTab) {
                        return;
                    }
                    // The login check comes after the active-tab check but before any state
                    // change, so a logged-out tap leaves selectedTab and the visible panel
                    // untouched.
                    if (!loggedIn) {
                        showLoginRequiredDialog();
                        return;
                    }
                    selectedTab = REMEMBER_TAB_INDEX;

                    resetTabs(tabLayout);

                    button.setBackgroundResource(R.drawable.label_rememberb);

                    RelativeLayout rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_remember);
                    if( rl != null ) {
                        rl.setBackgroundResource(R.drawable.label_b);
                    }
                    showSelectedTab(tabLayout);
                }
            });
        }
    }

    /**
     * Acts only on purchases in the purchased state, so a pending purchase passes through without
     * effect. It reads the first SKU of the purchase and derives the book ID and suffix from it
     * the same way extractBookCode and extractProductSuffix do; every other field of the new book
     * item comes from this page, not from the purchase.
     */
    private void handlePurchase(com.android.billingclient.api.Purchase purchase) {
        if( com.android.billingclient.api.Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
            // mark the book as owned and acknowledge the purchase
            String productId = purchase.getSkus().get(0);
            if( productId != null ) {
                String[] items = productId.split("\\.");
                // A SKU without a dot skips everything below, so purchased stays as it was and the
                // button keeps its price text.
                if( items.length > 1 ) {
                    Bookshelf bookshelf = Bookshelf.getInstance();
                    if( bookshelf != null ) {
                        BookItem bookItem = new BookItem();
                        bookItem.bookId = items[items.length - 2].toUpperCase();
                        bookItem.productSuffix = items[items.length - 1];
                        bookItem.deliveryId = deliveryId;
                        bookItem.bookName = bookTitle;
                        bookItem.iconName = bookIconName;
                        bookItem.bookType = bookTypeNo;
                        bookItem.bookTypeUser = bookTypeName;
                        bookItem.vocNumber = vocNumber;
                        bookItem.trial = bookTrialNo;
                        bookItem.hasTrial = bookHasTrial;
                        // obtainedTime and deviceId are taken from AppUtils at this moment, and
                        // downloaded starts false for the new book item.
                        bookItem.obtainedTime = AppUtils.currentTimestamp();
                        bookItem.downloaded = false;
                        bookItem.deviceId = AppUtils.getDeviceId();

                        // The book goes on the bookshelf before the acknowledgement is sent, so it
                        // is there even if acknowledging later fails.
                        bookshelf.addBook(bookItem);

                        // Only an unacknowledged purchase is acknowledged, so a purchase delivered
                        // again is not acknowledged a second time.
                        if(!purchase.isAcknowledged()) {
                            com.android.billingclient.api.AcknowledgePurchaseParams.Builder paramsBuilder = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
                            paramsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                            com.android.billingclient.api.AcknowledgePurchaseParams params = paramsBuilder.build();
                            billingClient.acknowledgePurchase(params, new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
                                    // the result of acknowledging is ignored
                                }
                            });
                        }

                        // The dialog lets the user either close this page or go to the main screen
                        // with the new book's ID, name and type.
                        showBookObtainedDialog(bookItem.bookId, bookItem.bookName, bookItem.bookType);
                    }
                    // These run even when the bookshelf instance is null, so the page shows the
                    // book as purchased even though no item was added in that case.
                    purchased = true;
                    if( purchaseButton != null ) {
                        purchaseButton.setText(getResources().getString(R.string.purchased));
                    }
                }
            }
        }
    }

    /**
     * Asks the billing client for owned in-app purchases and reports through the callback whether
     * the given SKU is among them in the purchased state. Both outcomes are posted to the UI
     * thread, so the callback can update views directly.
     */
    private void queryPurchaseStatus(final String sku, final PurchaseCallback callback) {
        billingClient.queryPurchasesAsync("inapp", new com.android.billingclient.api.PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult,
                          List<com.android.billingclient.api.Purchase> purchases) {
                // Only a response code of 0 counts as success; any other code calls onFailure
                // instead of onResult.
                if (billingResult.getResponseCode() == 0) {
                    boolean isPurchased = false;
                    // find the purchase of this product and check its state
                    for( com.android.billingclient.api.Purchase purchase : purchases ) {
                        // The loop stops at the first purchase that lists this SKU, so only that
                        // entry's state decides the result; a pending purchase there gives false.
                        if( purchase.getSkus().contains(sku) ) {
                            if (com.android.billingclient.api.Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                                isPurchased = true;
                            }
                            break;
                        }
                    }
                    if( callback != null ) {
                        // Copied into a final local so the Runnable can capture the result.
                        final boolean success = isPurchased;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(success);
                            }
                        });
                    }
                }
                else {
                    if( callback != null ) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Requests store details for one in-app SKU and passes the first returned entry to the
     * callback on the UI thread. The request list holds only the given SKU, so one entry is all
     * that is read.
     */
    private void querySkuDetails(final String sku, final SkuCallback callback) {
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        com.android.billingclient.api.SkuDetailsParams.Builder params = com.android.billingclient.api.SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("inapp");
        billingClient.querySkuDetailsAsync(
                params.build(),
                new com.android.billingclient.api.SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult,
                                  List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                            // An OK result with no entries returns without calling the callback,
                            // so the purchase button keeps the text onCreate gave it and
                            // skuDetails stays null.
                            if( skuDetailsList != null && skuDetailsList.size() > 0 ) {
                                final com.android.billingclient.api.SkuDetails details = skuDetailsList.get(0);

                                if (callback != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onResult(details);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (callback != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure();
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Inflates the obtained-book layout into a dialog and wires its two buttons. It returns false
     * only when inflation yields null; the callers in this class ignore the return value.
     */
    private boolean showBookObtainedDialog(final String bookId, final String bookName, final int bookType) {
        RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_book_obtained, null);
        if( null == layout ) {
            return false;
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PurchaseActivity.this);
        dialogBuilder.setView(layout);

        final AlertDialog dialog = dialogBuilder.create();
        // The window is read after show, and its background is set transparent so the dialog's
        // default frame does not show behind the custom layout.
        dialog.show();

        Window window = dialog.getWindow();
        if( window != null ) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton exitButton = (ImageButton)layout.findViewById(R.id.btn_close);
        if( exitButton != null ) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Closing the dialog also finishes this activity, returning to the screen that
                    // started it.
                    finish();
                }
            });
        }

        ImageButton downloadAndOpenButton = (ImageButton)layout.findViewById(R.id.btn_download_and_open);
        if( downloadAndOpenButton != null ) {
            downloadAndOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // With FLAG_ACTIVITY_CLEAR_TOP, a MainActivity already in this task is brought
                    // to the front and the activities above it, this page among them, are
                    // finished. The extras pass the obtained book's ID, name and type.
                    Intent i = new Intent(PurchaseActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle args = new Bundle();
                    args.putString("ObtainedBookID", bookId);
                    args.putString("ObtainedBookName", bookName);
                    args.putInt("ObtainedBookType", bookType);
                    i.putExtras(args);

                    startActivity(i);
                }
            });
        }
        return true;
    }

    /**
     * productId is the store SKU from the intent; bookCode and productSuffix are its
     * second-to-last and last dot-separated parts, derived once in onCreate and used for
     * bookshelf, wish list and URL lookups.
     */
    private String productId;
    private String bookCode;
    private String productSuffix;
    private String bookTitle;
    /**
     * Copied from the extras into each created book item; bookTypeNo also chooses the type icon,
     * hides the summary for test books and decides whether statistics are fetched at all.
     */
    private int bookTypeNo;
    private int vocNumber;
    private int bookTrialNo;
    private boolean bookHasTrial;
    /**
     * Returns the last dot-separated part of the product ID with its case unchanged;
     * store.book.ab12.std yields std, and a null ID or one with no dot yields null.
     */
    private String extractProductSuffix(String productId) {
        if( productId == null ) {
            return null;
        }

        String[] items = productId.split("\\.");
        if( items != null && items.length > 1 ) {
            return items[items.length - 1];
        }

        return null;
    }

    /**
     * Both come from the statistics response. vocTotal is the denominator for every percentage,
     * and while it is 0 the category panels are left unfilled.
     */
    private int vocTotal;
    private int vocDone;

    /**
     * Raw strings from the statistics response, parsed only when displayed: comma lists of eight
     * counts for word frequency and remember, three for GEPT, six for CEEC, and one plain number
     * for TOEIC. The remember category has no done string.
     */
    private String wfStatistics;
    private String wfDoneStatistics;
    private String geptStatistics;
    private String geptDoneStatistics;
    private String ceecStatistics;
    private String ceecDoneStatistics;
    private String toeicStatistics;
    private String toeicDoneStatistics;
    private String rememberStatistics;

    /**
     * Hides all five category panels with INVISIBLE and then shows only the one matching
     * selectedTab; an index outside the five leaves every panel hidden. Hiding everything first
     * makes the result independent of which panel was showing before.
     */
    private void showSelectedTab(RelativeLayout tabLayout) {
        if( tabLayout == null ) {
            return;
        }

        LinearLayout wfLayout = (LinearLayout)tabLayout.findViewById(R.id.layout_wf);
        LinearLayout geptLayout = (LinearLayout)tabLayout.findViewById(R.id.layout_gept);
        LinearLayout ceecLayout = (LinearLayout)tabLayout.findViewById(R.id.layout_ceec);
        LinearLayout toeicLayout = (LinearLayout)tabLayout.findViewById(R.id.layout_toeic);
        LinearLayout rememberLayout = (LinearLayout)tabLayout.findViewById(R.id.layout_remember);

        if( wfLayout != null ) {
            wfLayout.setVisibility(View.INVISIBLE);
        }
        if( geptLayout != null ) {
            geptLayout.setVisibility(View.INVISIBLE);
        }
        if( ceecLayout != null ) {
            ceecLayout.setVisibility(View.INVISIBLE);
        }
        if( toeicLayout != null ) {
            toeicLayout.setVisibility(View.INVISIBLE);
        }
        if (rememberLayout != null) {
            rememberLayout.setVisibility(View.INVISIBLE);
        }

        if( WORD_TAB_INDEX == selectedTab ) {
            if( wfLayout != null ) {
                wfLayout.setVisibility(View.VISIBLE);
            }
        }
        else if( GEPT_TAB_INDEX == selectedTab ) {
            if( geptLayout != null ) {
                geptLayout.setVisibility(View.VISIBLE);
            }
        }
        else if( CEEC_TAB_INDEX == selectedTab ) {
            if( ceecLayout != null ) {
                ceecLayout.setVisibility(View.VISIBLE);
            }
        }
        else if( TOEIC_TAB_INDEX == selectedTab ) {
            if( toeicLayout != null ) {
                toeicLayout.setVisibility(View.VISIBLE);
            }
        }
        else if (REMEMBER_TAB_INDEX == selectedTab) {
            if (rememberLayout != null) {
                rememberLayout.setVisibility(View.VISIBLE);
            }
        }

        // The page scroll view is reset to the top so a newly chosen panel is seen from its start;
        // it is looked up on the activity, not inside tabLayout.
        ScrollView pageScrollView = (ScrollView) findViewById(R.id.scrollview_of_layouts);
        if (pageScrollView != null) {
            pageScrollView.scrollTo(0, 0);
        }
    }

    /**
     * Draws every tab button and background in the unselected look. Callers restyle the selected
     * tab afterwards, so this must run first or it would overwrite the new selection.
     */
    private void resetTabs(RelativeLayout tabLayout) {
        if( tabLayout == null ) {
            return;
        }

        ImageButton btnWf = (ImageButton) tabLayout.findViewById(R.id.tab_btn_wf);
        if( btnWf != null ) {
            btnWf.setBackgroundResource(R.drawable.label_freqa);
        }

        ImageButton btnGept = (ImageButton) tabLayout.findViewById(R.id.tab_btn_gept);
        if( btnGept != null ) {
            btnGept.setBackgroundResource(R.drawable.label_gepta);
        }

        ImageButton btnCeec = (ImageButton) tabLayout.findViewById(R.id.tab_btn_ceec);
        if( btnCeec != null ) {
            btnCeec.setBackgroundResource(R.drawable.label_ceeca);
        }

        ImageButton btnToeic = (ImageButton) tabLayout.findViewById(R.id.tab_btn_toeic);
        if( btnToeic != null ) {
            btnToeic.setBackgroundResource(R.drawable.label_toeica);
        }

        ImageButton btnRemember = (ImageButton) tabLayout.findViewById(R.id.tab_btn_remember);
        if (btnRemember != null) {
            btnRemember.setBackgroundResource(R.drawable.label_remembera);
        }

        RelativeLayout rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_wf);
        if( rl != null ) {
            rl.setBackgroundResource(R.drawable.label_a);
        }

        rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_gept);
        if( rl != null ) {
            rl.setBackgroundResource(R.drawable.label_a);
        }

        rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_ceec);
        if( rl != null ) {
            rl.setBackgroundResource(R.drawable.label_a);
        }

        rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_toeic);
        if( rl != null ) {
            rl.setBackgroundResource(R.drawable.label_a);
        }

        rl = (RelativeLayout) tabLayout.findViewById(R.id.tab_bkgnd_remember);
        if (rl != null) {
            rl.setBackgroundResource(R.drawable.label_a);
        }
    }

    /**
     * Collapses every per-row word image in the five category panels with GONE. It runs once from
     * onCreate after the tabs are set up, and nothing in this class makes the images visible
     * again.
     */
    private void hideWordImages() {
        LinearLayout wfLayout = (LinearLayout)findViewById(R.id.layout_wf);
        LinearLayout geptLayout = (LinearLayout)findViewById(R.id.layout_gept);
        LinearLayout ceecLayout = (LinearLayout)findViewById(R.id.layout_ceec);
        LinearLayout toeicLayout = (LinearLayout)findViewById(R.id.layout_toeic);
        LinearLayout rememberLayout = (LinearLayout) findViewById(R.id.layout_remember);

        if (geptLayout != null) {
            ImageView imageView = (ImageView)geptLayout.findViewById(R.id.image_words_gept1);
            if ( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)geptLayout.findViewById(R.id.image_words_gept2);
            if ( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)geptLayout.findViewById(R.id.image_words_gept3);
            if ( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
        }

        if( ceecLayout != null ) {
            ImageView imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec1);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec2);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec3);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec4);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec5);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec6);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
        }

        if( toeicLayout != null ) {
            ImageView imageView = (ImageView)toeicLayout.findViewById(R.id.image_words_toeic1);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
        }

        if( wfLayout != null ) {
            ImageView imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf1);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf2);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf3);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf4);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf5);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf6);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf7);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf8);
            if( imageView != null ) {
                imageView.setVisibility(View.GONE);
            }
        }
        if (rememberLayout != null) {
            ImageView imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords1);
            if(imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords2);
            if(imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords3);
            if(imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords4);
            if(imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords5);
            if(imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords6);
            if(imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords7);
            if(imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords8);
            if(imageView != null) {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When purchased is true, a book already on the bookshelf only gets a message, and a missing
     * one is reclaimed by adding a fresh book item built from this page's fields, matching the
     * reclaim label set in onCreate. Otherwise it checks in order that a price is known, a client
     * exists, the connection is ready and SKU details are loaded, and only then launches the
     * billing flow; the final outcome arrives later in purchasesUpdatedListener.
     */
    private void onPurchaseClicked() {
        if( purchased ) {
            Bookshelf bookshelf = Bookshelf.getInstance();
            // Membership is tested by bookCode, the upper-cased form that both this method and
            // handlePurchase store as the book ID.
            if ( bookshelf.contains(bookCode)) {
                showAlreadyPurchasedMessage();
            } else {
                BookItem bookItem = new BookItem();
                bookItem.bookId = bookCode;
                bookItem.productSuffix = productSuffix;
                bookItem.deliveryId = deliveryId;
                bookItem.bookName = bookTitle;
                bookItem.iconName = bookIconName;
                bookItem.bookType = bookTypeNo;
                bookItem.bookTypeUser = bookTypeName;

                bookItem.vocNumber = vocNumber;
                bookItem.trial = bookTrialNo;
                bookItem.hasTrial = bookHasTrial;
                bookItem.obtainedTime = AppUtils.currentTimestamp();
                bookItem.downloaded = false;
                bookItem.deviceId = AppUtils.getDeviceId();

                bookshelf.addBook(bookItem);

                if( purchaseButton != null ) {
                    purchaseButton.setText(getResources().getString(R.string.purchased));
                }

                showBookObtainedDialog(bookItem.bookId, bookItem.bookName, bookItem.bookType);
            }
        } else {
            // The price check comes first, so an unpriced book shows the unavailable message even
            // while the billing connection is still being set up.
            if( !priceAvailable ) {
                showItemUnavailableMessage();
                return;
            }

            // onCreate builds the client whenever the intent leaves the book unpurchased, and that
            // is the only case in which purchased can be false here.
            if( billingClient == null ) {
                return;
            }

            // A connection that is not ready, after a failed setup or a disconnect, shows the
            // account message in a dialog that can be closed only with its button.
            if(!billingReady) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
                builder.setMessage(getString(R.string.msg_no_google_account_to_purchase));
                builder.setCancelable( false );
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
                return;
            }

            if (skuDetails != null) {
                com.android.billingclient.api.BillingFlowParams.Builder params = com.android.billingclient.api.BillingFlowParams.newBuilder();
                params.setSkuDetails(skuDetails);
                // The returned result only tells whether the flow could start: an already-owned or
                // unavailable item gets a message here, and other codes get none.
                com.android.billingclient.api.BillingResult result = billingClient.launchBillingFlow(
                        PurchaseActivity.this, params.build());
                int responseCode = result.getResponseCode();
                if( com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == responseCode ) {
                    // It is already owned item
                    AppUtils.showMessage(PurchaseActivity.this, R.string.msg_purchase_already_owned_item);
                } else if( com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_UNAVAILABLE == responseCode ) {
                    // The requested resource is unavailable
                    AppUtils.showMessage(PurchaseActivity.this, R.string.msg_purchase_unavailable_item);
                }
                else {
                    // other errors
                }
            }
        }
    }

    /**
     * Views of the two top-level tabs: introTabButton with the description web view form the
     * introduction tab, and distributionTabButton with vocDistributionLayout form the distribution
     * tab.
     */
    private ImageButton introTabButton;
    private ImageButton distributionTabButton;
    private WebView descriptionWebView;
    private RelativeLayout vocDistributionLayout;

    /**
     * Values of currentTab, compared only with each other.
     */
    private static final int TAB_INTRODUCTION = 0;
    private static final int TAB_DISTRIBUTION = 1;

    private int currentTab;
    /**
     * Applies currentTab by swapping the two button drawables and showing either the description
     * web view or the distribution layout, with the other set INVISIBLE. Opening the distribution
     * tab also calls showSelectedTab, which is when the selected category panel first becomes
     * visible.
     */
    private void updateTabContent() {
        if( TAB_INTRODUCTION == currentTab ) {
            if( introTabButton != null ) {
                introTabButton.setBackgroundResource(R.drawable.store_bt_introdb);
            }
            if( distributionTabButton != null ) {
                distributionTabButton.setBackgroundResource(R.drawable.store_bt_analysisa);
            }
            if( descriptionWebView != null ) {
                descriptionWebView.setVisibility(View.VISIBLE);
            }
            if( vocDistributionLayout != null ) {
                vocDistributionLayout.setVisibility(View.INVISIBLE);
            }
        } else if( TAB_DISTRIBUTION == currentTab ) {
            if( introTabButton != null ) {
                introTabButton.setBackgroundResource(R.drawable.store_bt_introda);
            }
            if( distributionTabButton != null ) {
                distributionTabButton.setBackgroundResource(R.drawable.store_bt_analysisb);
            }
            if( descriptionWebView != null ) {
                descriptionWebView.setVisibility(View.INVISIBLE);
            }
            if( vocDistributionLayout != null ) {
                vocDistributionLayout.setVisibility(View.VISIBLE);

                showSelectedTab(vocDistributionLayout);
            }
        }
    }

    /**
     * Builds the page in a fixed order: read login state and extras, derive bookCode and
     * productSuffix before anything reads them, pick the purchase button text and possibly start
     * billing, then set up the views and their listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // Login state comes from the MemberTag preferences; a missing IsLoggedIn key counts as
        // logged out.
        SharedPreferences memberData = getSharedPreferences("MemberTag", MODE_PRIVATE);
        userId = memberData.getString("UidKey", null);
        loggedIn = memberData.getBoolean("IsLoggedIn", false);

        String priceText = null;

        // Without extras every book field keeps its default, with null strings, zero numbers and
        // false flags, so bookCode becomes null.
        Bundle bundle = getIntent().getExtras();
        if( bundle != null ) {
            productId = bundle.getString("ProductID");
            bookTitle = bundle.getString("Title");
            deliveryId = bundle.getString("DeliveryID");
            bookTypeNo = bundle.getInt("BookTypeNo");
            bookTypeName = bundle.getString("BookTypeName");
            bookIconName = bundle.getString("BookIconName");
            vocNumber = bundle.getInt("VocNumber");
            bookTrialNo = bundle.getInt("BookTrialNo");
            bookHasTrial = bundle.getBoolean("BookHasTrial");
            purchased = bundle.getBoolean("IsPurchased");
        }

        bookCode = extractBookCode(productId);
        productSuffix = extractProductSuffix(productId);

        // A book the intent marks purchased gets the purchased label when it is on the bookshelf
        // and the reclaim label when it is not; no billing client is created in this branch.
        if( purchased ) {
            boolean belongToUser = false;
            Bookshelf bookshelf = Bookshelf.getInstance();
            if( bookshelf.contains(bookCode) ) {
                belongToUser = true;
            }
            priceText = belongToUser ? getResources().getString(R.string.purchased) :
                                       getResources().getString(R.string.reclaim);
        }
        else {
            // A non-empty Price extra makes the book purchasable at once; the SKU details query
            // may replace this text later.
            priceText = (bundle != null ? bundle.getString("Price") : null);
            if( priceText != null && priceText.length() > 0 ) {
                priceAvailable = true;
                // A trailing .00, compared without case, is cut off, so 150.00 becomes 150 while
                // 149.50 stays as it is.
                int lastThreeCharactersIndex = priceText.length() - 3;
                if( priceText.substring(lastThreeCharactersIndex).equalsIgnoreCase(".00")) {
                    priceText = priceText.substring(0, lastThreeCharactersIndex);
                }
            }

            // The listener is attached before build so every billing flow reports to
            // purchasesUpdatedListener; handlePurchase acts only on the purchased state.
            com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(this);
            builder.setListener(purchasesUpdatedListener);
            builder.enablePendingPurchases();
            billingClient = builder.build();

            billingReady = false;

            // Connection setup is asynchronous; until onBillingSetupFinished reports OK,
            // billingReady stays false and purchase taps show the account dialog.
            billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult)
                {
                    if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK)
                    {
                        billingReady = true;

                        // The owned check runs before the price query, and the price is fetched
                        // only when the SKU is not owned, so an owned book never shows a price.
                        if( productId != null && productId.length() > 0 ) {
                            queryPurchaseStatus(productId, new PurchaseCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // This replaces the intent's purchased flag with the
                                            // store's answer, which also changes what a later
                                            // purchase tap does.
                                            purchased = success;

                                            if (purchased) {
                                                if( purchaseButton != null ) {
                                                    boolean belongToUser = false;
                                                    Bookshelf bookshelf = Bookshelf.getInstance();
                                                    if( bookshelf.contains(bookCode) ) {
                                                        belongToUser = true;
                                                    }
                                                    // Uses the same labels as the purchased branch of
                                                    // onCreate, chosen by whether the bookshelf holds
                                                    // bookCode, and switches the button to its second
                                                    // style.
                                                    purchaseButton.setText(belongToUser ? getResources().getString(R.string.purchased) :
                                                                                          getResources().getString(R.string.reclaim));
                                                    purchaseButton.setBackgroundResource(R.drawable.store_bt_buy2);
                                                    purchaseButton.setTextColor(androidx.core.content.ContextCompat.getColor(PurchaseActivity.this, R.color.store_bt_buy2_text));
                                                }
                                            } else {
                                                querySkuDetails(productId, new SkuCallback() {
                                                            @Override
                                                            public void onResult(com.android.billingclient.api.SkuDetails skuDetails) {
                                                                // Stored before the null check, so a later purchase
                                                                // tap sees exactly what this query returned.
                                                                PurchaseActivity.this.skuDetails = skuDetails;

                                                                if( skuDetails != null && purchaseButton != null ) {
                                                                    String price = skuDetails.getPrice();
                                                                    // The store price also loses a trailing .00, so
                                                                    // 30.00 becomes 30 before it fills the purchase_cost
                                                                    // format.
                                                                    int lastThreeCnt = price.length() - 3;
                                                                    if( price.substring(lastThreeCnt).equalsIgnoreCase(".00")) {
                                                                        price = price.substring(0, lastThreeCnt);
                                                                    }
                                                                    purchaseButton.setText(String.format(Locale.getDefault(),
                                                                                                        getString(R.string.purchase_cost),
                                                                                                        price));

                                                                    priceAvailable = true;
                                                                } else {
                                                                    // With no details the book cannot be bought from
                                                                    // this page, so priceAvailable is cleared and the
                                                                    // button shows the no-price text.
                                                                    priceAvailable = false;
                                                                    if( purchaseButton != null ) {
                                                                        purchaseButton.setText(getString(R.string.inapp_price_null));
                                                                    }
                                                                }
                                                                // The button gets the buying style in both cases,
                                                                // undoing any purchased look.
                                                                if( purchaseButton != null ) {
                                                                    purchaseButton.setBackgroundResource(R.drawable.store_bt_buy1);
                                                                    purchaseButton.setTextColor(androidx.core.content.ContextCompat.getColor(
                                                                                                PurchaseActivity.this, R.color.store_bt_buy1_text));
                                                                }
                                                            }

                                                            // A failed details query changes nothing, so the
                                                            // button keeps its earlier text.
                                                            @Override
                                                            public void onFailure() {

                                                            }
                                                        });
                                            }
                                        }

                                        // A failed owned-state query changes nothing either; the
                                        // intent's purchased flag stays in force.
                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                        }
                    }
                    else
                    {
                        // A setup failure is only reported; billingReady stays false and no
                        // reconnect is started here.
                        AppUtils.showMessage(PurchaseActivity.this, getString(R.string.msg_no_google_account_to_purchase));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // After a disconnect, purchase taps show the account dialog.
                    billingReady = false;
                }
            });
        }

        // The button text falls back to the inapp_price_null string when neither a purchased label
        // nor a Price extra was set; its style follows purchased.
        purchaseButton = (Button)findViewById(R.id.btn_purchase);
        if( purchaseButton != null ) {
            purchaseButton.setText(priceText != null ? priceText : getString(R.string.inapp_price_null));
            if( purchased ) {
                purchaseButton.setBackgroundResource(R.drawable.store_bt_buy2);
                purchaseButton.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.store_bt_buy2_text));
            } else {
                purchaseButton.setBackgroundResource(R.drawable.store_bt_buy1);
                purchaseButton.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.store_bt_buy1_text));
            }
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPurchaseClicked();
                }
            });
        }

        // Reading books of either size share one icon; a type matching none of the checks keeps
        // the layout's default image.
        ImageView imageView = (ImageView)findViewById(R.id.image_book_type);
        if( imageView != null ) {
            if( BookItem.isReadingBook(bookTypeNo) || BookItem.isLargeReadingBook(bookTypeNo) ) {
                imageView.setBackgroundResource(R.drawable.type_reading);
            } else if( BookItem.isVocBook(bookTypeNo) ) {
                imageView.setBackgroundResource(R.drawable.type_word);
            } else if( BookItem.isTestBook(bookTypeNo) ) {
                imageView.setBackgroundResource(R.drawable.type_exam);
            }
        }

        imageView = (ImageView)findViewById(R.id.image_book_cover);
        if( imageView != null ) {
            // test if the cover image has been downloaded
            String bookIconPath = String.format("%s/%s", FileUtils.getDataPath(this), bookIconName);
            // The cover file is looked up in the data directory under the BookIconName extra; if
            // it is missing or does not decode, the layout's own image stays.
            if( FileUtils.exists(bookIconPath)) {
                Bitmap coverImage = BitmapUtils.decodeFile(bookIconPath);
                if( coverImage != null ) {
                    imageView.setImageBitmap(coverImage);
                }
            }
        }

        TextView textView = (TextView)findViewById(R.id.textBookName);
        if( textView != null ) {
            textView.setText(bookTitle);
        }

        textView = (TextView)findViewById(R.id.textVocNumber);
        if( textView != null ) {
            // The word count is hidden for test books and for a count of 0; refreshVocStatistics
            // later skips an invisible view, so it stays hidden.
            if( vocNumber == 0 || (BookItem.TYPE_TEST == bookTypeNo) ) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                textView.setText(String.format(getString(R.string.store_book_voc_number), vocNumber));
            }
        }

        // The trial button is shown only for an unpurchased book that offers a trial and whose
        // trial copy, stored under bookCode plus _50, is not on the bookshelf yet. Its visibility
        // is decided here only, from the intent's purchased flag.
        trialButton = (Button)findViewById(R.id.btn_trial);
        if( trialButton != null ) {
            trialButton.setVisibility(View.GONE);
            final Bookshelf bookshelf = Bookshelf.getInstance();

            if( !purchased && bookHasTrial &&
                !bookshelf.contains(bookCode + "_50")) {
                trialButton.setVisibility(View.VISIBLE);
            }

            trialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap hides the button first, so the same trial copy cannot be added twice
                    // from this page, then adds a book item under the suffixed ID with hasTrial
                    // false and shows the obtained dialog.
                    if( bookshelf == null ) {
                        return;
                    }
                    trialButton.setVisibility(View.GONE);
                    BookItem book = new BookItem();
                    book.bookId = bookCode + "_50";
                    book.productSuffix = productSuffix;
                    book.deliveryId = deliveryId;
                    book.bookName = bookTitle;
                    book.iconName = bookIconName;
                    book.bookType = bookTypeNo;
                    book.bookTypeUser = bookTypeName;
                    book.vocNumber = vocNumber;
                    book.trial = bookTrialNo;
                    book.hasTrial = false;
                    book.obtainedTime = AppUtils.currentTimestamp();
                    book.downloaded = false;
                    book.deviceId = AppUtils.getDeviceId();

                    bookshelf.addBook(book);
                    showBookObtainedDialog(book.bookId, book.bookName, book.bookType);
                }
            });
        }

        // The want button is hidden for purchased books; otherwise its drawable reflects the
        // stored wanted flag for bookCode, and no stored item counts as not wanted.
        ImageButton imageButton = (ImageButton)findViewById(R.id.btn_want);
        if( imageButton != null ) {
            final ImageButton button = imageButton;
            final WantListStore wantStore = WantListStore.getInstance();

            if( purchased ) {
                 button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                if (wantStore != null && bookCode != null) {
                    WantItem wantItem = wantStore.getItem(bookCode);
                    button.setBackgroundResource((wantItem == null) ? R.drawable.store_bt_wanta :
                                                 (wantItem.wanted ? R.drawable.store_bt_wantb : R.drawable.store_bt_wanta));
                }
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap flips an existing item's flag or creates a new item already wanted;
                    // the drawable then follows the new value.
                    WantItem wantItem = wantStore.getItem(bookCode);
                    boolean wanted = true;
                    if( wantItem != null ) {
                        wanted = !wantItem.wanted;
                        wantStore.setWanted(bookCode, wanted);
                    } else {
                        wantItem = new WantItem();
                        wantItem.bookId = bookCode;
                        wantItem.wanted = true;
                        wantStore.addItem(wantItem);
                    }
                    button.setBackgroundResource(wanted ? R.drawable.store_bt_wantb : R.drawable.store_bt_wanta);
                }
            });
        }

        // The description page is requested once, only with a network and a non-empty bookCode;
        // without a network the web view stays empty and nothing retries.
        descriptionWebView = (WebView) findViewById(R.id.webview_description);
        if( descriptionWebView != null &&
            bookCode != null &&
            bookCode.length() > 0 ) {
            if( AppUtils.isNetworkAvailable(this) ) {
                String descriptionUrl = String.format(Locale.getDefault(),
                        getString(R.string.url_store_book_description),
                        getString(R.string.renberio_domain_name), bookCode);
                descriptionWebView.loadUrl(descriptionUrl);
            }
        }

        // The distribution layout starts invisible and on the word-frequency category; setupTabs
        // styles that tab, and the panel appears when the distribution tab is opened.
        vocDistributionLayout = (RelativeLayout)findViewById(R.id.layout_voc_distribution);
        if( vocDistributionLayout != null ) {
            vocDistributionLayout.setVisibility(View.INVISIBLE);
            selectedTab = WORD_TAB_INDEX;
            setupTabs(vocDistributionLayout);
        }
        hideWordImages();

        // The introduction tab starts active, and the two drawables set here match what
        // updateTabContent would set for it.
        currentTab = TAB_INTRODUCTION;
        introTabButton = (ImageButton)findViewById(R.id.btn_tab_introduction);
        if( introTabButton != null ) {
            introTabButton.setBackgroundResource(R.drawable.store_bt_introdb);
            introTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the active tab does nothing, so updateTabContent runs only on a
                    // real change.
                    if( TAB_INTRODUCTION == currentTab ) {
                        return;
                    }
                    currentTab = TAB_INTRODUCTION;
                    updateTabContent();
                }
            });
        }
        distributionTabButton = (ImageButton)findViewById(R.id.btn_tab_distribution);
        if( distributionTabButton != null ) {
            distributionTabButton.setBackgroundResource(R.drawable.store_bt_analysisa);
            distributionTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( TAB_DISTRIBUTION == currentTab ) {
                        return;
                    }
                    currentTab = TAB_DISTRIBUTION;
                    updateTabContent();
                }
            });
        }

        // Test books lose the vocabulary summary and the distribution tab button, leaving no way
        // to open the statistics panels; onPostCreate also skips fetching for them.
        LinearLayout vocSummaryLayout = (LinearLayout)findViewById(R.id.layout_voc_summary);
        if (vocSummaryLayout != null) {
            if (BookItem.isTestBook(bookTypeNo)) {
                vocSummaryLayout.setVisibility(View.GONE);
                if( distributionTabButton != null ) {
                    distributionTabButton.setVisibility(View.INVISIBLE);
                }
            } else {
                vocSummaryLayout.setVisibility(View.VISIBLE);

                LinearLayout layout_voc_summary = (LinearLayout)vocSummaryLayout.findViewById(R.id.layout_voc_summary2);
                if (layout_voc_summary != null) {
                    // The second and third summary parts are shown only to logged-in users.
                    layout_voc_summary.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
                }

                layout_voc_summary = (LinearLayout)vocSummaryLayout.findViewById(R.id.layout_voc_summary3);
                if (layout_voc_summary != null) {
                    layout_voc_summary.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
                }
            }
        }

        ImageButton closeButton = (ImageButton)findViewById(R.id.bt_back);
        if( closeButton != null ) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * The connection is closed only when onCreate created a client.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if( billingClient != null ) {
            billingClient.endConnection();
        }
    }

    /**
     * Fetches the vocabulary statistics after creation, for non-test books only. The URL is built
     * from the domain, bookCode and, when logged in, userId; a logged-out request passes an empty
     * user value.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if( !BookItem.isTestBook(bookTypeNo) ) {
            if (AppUtils.isNetworkAvailable(this)) {
                String statisticsUrl = String.format(getString(R.string.url_store_get_voc_statistics),
                        getString(R.string.renberio_domain_name), bookCode,
                        loggedIn ? userId : "");

                UrlFetchTask urlFetchTask = new UrlFetchTask(this, false, new UrlFetchTask.FetchCallback() {
                    @Override
                    public void onSuccess(String xmlStr) {
                        try {
                            // The response is parsed with a SAX reader whose entity resolver
                            // answers every external reference with empty input, while
                            // VocStatisticsHandler collects the values during parsing.
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            SAXParser sp = spf.newSAXParser();
                            XMLReader xr = sp.getXMLReader();
                            // never load external entities referenced by the response
                            xr.setEntityResolver(new EntityResolver() {
                                @Override
                                public InputSource resolveEntity(String publicId, String systemId) {
                                    return new InputSource(new StringReader(""));
                                }
                            });

                            VocStatisticsHandler statisticsHandler = new VocStatisticsHandler();
                            xr.setContentHandler(statisticsHandler);

                            xr.parse(new InputSource(new StringReader(xmlStr)));

                            // Only a zero result code copies the parsed values into the fields and
                            // redraws; any other code shows the statistics error message and keeps
                            // the previous values.
                            if (0 == statisticsHandler.getResultCode()) {
                                vocTotal = statisticsHandler.getVocTotal();
                                vocDone = statisticsHandler.getVocDone();

                                wfStatistics = statisticsHandler.getWfStats();
                                wfDoneStatistics = statisticsHandler.getWfDoneStats();

                                geptStatistics = statisticsHandler.getGeptStats();
                                geptDoneStatistics = statisticsHandler.getGeptDoneStats();

                                ceecStatistics = statisticsHandler.getCeecStats();
                                ceecDoneStatistics = statisticsHandler.getCeecDoneStats();

                                toeicStatistics = statisticsHandler.getToeicStats();
                                toeicDoneStatistics = statisticsHandler.getToeicDoneStats();
                                rememberStatistics = statisticsHandler.getRememberStats();

                                // This must run after every field above is assigned, since each
                                // panel reads its own strings and vocTotal.
                                refreshVocStatistics();
                            } else {
                                AppUtils.showMessage(PurchaseActivity.this, R.string.msg_voc_statistics_error);
                            }
                        } catch (Exception e) {
                            // A parse failure is only printed, leaving every statistics view as it
                            // was.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {
                        // A failed fetch shows a message, and the statistics panels keep their
                        // layout defaults.
                        AppUtils.showMessage(PurchaseActivity.this, R.string.msg_fail_to_get_voc_statistics);
                    }
                });
                urlFetchTask.execute(statisticsUrl);
            } else {
                // Without a network nothing is requested and a message says so; this page does not
                // try the fetch again.
                AppUtils.showMessage(this, R.string.msg_no_network_to_get_voc_statistics);
            }
        }
    }
}

/*
 * Shows the episodes of one drama season as a list, and lets the user download, update, delete and
 * open them while subscription state is checked through the billing client. onCreate reads the
 * season from the intent extras, connects billing and fills episodes from Bookshelf through
 * loadEpisodes; EpisodeAdapter draws that list and its row buttons call back into the activity.
 * Downloads run either as DownloadTask entries kept in runningTasks (row buttons) or through a
 * DownloadDialog (opening and updating), and both paths end in setAvailable and
 * refreshUpdateState. Subscription checks go from checkSubscription through the billing query,
 * SubscriptionQueryListener and verifyPurchases to verifyReceipt, which sends the purchase token
 * to the url_verify_subscription_receipt URL.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;

public class BookshelfEpisodesActivity extends AppCompatActivity {
    /**
     * Reports the outcome of a DownloadDialog download started by downloadEpisode; onSuccess is
     * called only after the episode has been marked available and its update date refreshed.
     */
    private interface DownloadCallback {
        void onSuccess(String bookId);
        void onProgress(String bookId);
        void onFailure(String bookId);
    }

    /**
     * Result of verifyReceipt: onResult(true) when the answer has resultCode 0, onResult(false)
     * for any other answer or unparsable JSON, and onFailure when ReceiptVerifyTask reports that
     * the request failed.
     */
    private interface ResultCallback {
        void onResult(boolean success);
        void onFailure();
    }

    /**
     * Season data copied from the launching intent's extras in onCreate; these stay null, or 0 for
     * seasonNo, when the intent has no extras.
     */
    private String dramaId;
    private String seasonName;
    private String iconName;
    private int seasonNo = 0;

    private EpisodeAdapter episodeAdapter;
    private ImageButton deleteButton;

    /**
     * Episode to download and open on the next onResume, taken from the DramaEpisodeID extra;
     * onResume clears it before use so it is acted on at most once.
     */
    private String pendingEpisodeId = null;
    /**
     * Backing list for EpisodeAdapter. loadEpisodes may replace this reference with the list from
     * Bookshelf, and the adapter reads the field on each call rather than keeping its own copy.
     */
    private ArrayList<BookItem> episodes = new ArrayList<>();
    /**
     * Downloads started from row buttons. A task leaves this list when it succeeds, fails, is
     * toggled off, or cancelAllTasks runs; EpisodeAdapter looks tasks up here by bookId to show
     * progress and the stop icon.
     */
    private ArrayList<DownloadTask> runningTasks = new ArrayList<>();

    /**
     * Built in onCreate. subscribed becomes true only after setup finishes with response code 0
     * and drops back to false on disconnect; checkSubscription and querySubscriptions refuse to
     * run while it is false.
     */
    private com.android.billingclient.api.BillingClient billingClient = null;
    private boolean subscribed = false;
    /**
     * Listener passed to the billing client builder; each purchase in a successful update is
     * handed to handlePurchase.
     */
    private com.android.billingclient.api.PurchasesUpdatedListener purchasesUpdatedListener = new com.android.billingclient.api.PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.Purchase> billPurchases) {
            // Purchases are passed on only when billingResult.getResponseCode() returns 0. A null list is
            // skipped.
            if (billingResult.getResponseCode() == 0) {
                if (billPurchases != null) {
                    for (com.android.billingclient.api.Purchase purchase : billPurchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        }
    };

    /**
     * Asks before removing the ticked episodes; confirming cancels every running download before
     * any files are deleted.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.msg_confirm_delete_selected_drama_books);

        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                cancelAllTasks();
                deleteSelectedEpisodes();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Asks whether to clear the whole season, with seasonName filled into the message format.
     * Confirming cancels downloads, removes the season-type episodes and closes the activity.
     */
    private void showClearDialog() {
        String message = String.format(Locale.getDefault(), getString(R.string.msg_confirm_clear_drama_books), seasonName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                cancelAllTasks();
                removeEpisodesByType();
                cancelAllAndFinish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Offered from onResume when any episode has an update. Accepting starts the chain in
     * updateEpisodeAt at the first such episode, and the chain moves on to each later flagged
     * episode in turn.
     */
    private void showDramaUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.bookshelf_drama_new_version_available));

        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                int position = findFirstUpdateIndex();
                if (position >= 0)
                    updateEpisodeAt(position);
            }
        });
        builder.setNegativeButton(R.string.not_update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Deletes storage and the Bookshelf entry for each ticked item, then reloads the list from
     * Bookshelf so the removed books disappear, and checks the delete button against the reloaded
     * items.
     */
    private void deleteSelectedEpisodes() {
        for (BookItem item : episodes) {
            if (item.selected) removeEpisode(item.bookId);
        }
        loadEpisodes();
        if (deleteButton != null)
            deleteButton.setEnabled(hasSelection());
        if (episodeAdapter != null)
            episodeAdapter.notifyDataSetChanged();
    }

    private void cancelAllAndFinish() {
        cancelAllTasks();
        finish();
    }

    /**
     * Index of the first episode that loadEpisodes flagged as outdated, or -1 when there is none.
     */
    private int findFirstUpdateIndex() {
        for (int i = 0; i < episodes.size(); i++) {
            BookItem item = episodes.get(i);
            if (item.hasUpdate) return i;
        }
        return -1;
    }

    /**
     * Wires the clear and delete buttons. Delete starts disabled and is enabled again only through
     * hasSelection, after a row's tick box changes or a delete has run.
     */
    private void initActionButtons() {
        ImageButton clear_button = (ImageButton)findViewById(R.id.btn_clear);
        if (clear_button != null) {
            clear_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearDialog();
                }
            });
        }

        deleteButton = (ImageButton)findViewById(R.id.btn_delete);
        if (deleteButton != null) {
            deleteButton.setEnabled(false);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }
    }

    private void handlePurchase(com.android.billingclient.api.Purchase purchase) {
    }

    /**
     * Null or empty ids are ignored; otherwise the zip and the extracted folder are deleted before
     * the Bookshelf record is dropped.
     */
    private void removeEpisode(String bookId) {
        if (bookId == null || bookId.length() == 0) return;

        deleteEpisodeFiles(bookId);
        Bookshelf.getInstance().removeBook(bookId);
    }

    /**
     * True once any episode has selected set; false for an empty or null list.
     */
    private boolean hasSelection() {
        if (episodes == null)
            return false;

        for (BookItem item : episodes) {
            if (item.selected)
                return true;
        }
        return false;
    }

    /**
     * Request code 1002 is the one onActivityResult checks, so the rows are refreshed when
     * SubscribeActivity returns.
     */
    private void openSubscribeScreen() {
        Intent intent = new Intent(this, SubscribeActivity.class);
        startActivityForResult(intent, 1002);
    }

    /**
     * Writes the downloaded flag to Bookshelf and to the first in-memory episode whose id matches
     * ignoring case. The returned item lets downloadAndOpen open the viewer; null means the id is
     * not in the current list.
     */
    private BookItem setAvailable(String bookId, boolean available) {
        Bookshelf shelf = Bookshelf.getInstance();
        if (shelf != null)
            shelf.updateDownloadState(bookId, available);

        for (BookItem item : episodes) {
            if (item.bookId.compareToIgnoreCase(bookId) == 0) {
                item.downloaded = available;
                return item;
            }
        }
        return null;
    }

    /**
     * Rebuilds episodes from Bookshelf and recomputes every hasUpdate flag. A flag can become true
     * only for a downloaded episode while AppUtils reports a subscription, and only when
     * UpdateDateIndex holds a date for the book's code.
     */
    private void loadEpisodes() {
        Bookshelf shelf = Bookshelf.getInstance();
        ArrayList<BookItem> items = shelf.getDramaBooks(this.dramaId);
        if (items != null && items.size() > 0)
            episodes = items;
        else
            episodes.clear();

        boolean is_subscribed = AppUtils.isSubscribed(this);
        for (BookItem item : episodes) {
            item.hasUpdate = false;

            if (!is_subscribed || !item.downloaded)
                continue;

            // The first 8 characters of bookId form the key into UpdateDateIndex, so an id shorter
            // than 8 characters makes substring throw.
            String code = item.bookId.substring(0, 8);
            UpdateDateIndex index = UpdateDateIndex.getInstance();
            String update_date = null;

            if (index != null) {
                update_date = index.getLatestDate(code);
            }
            if (update_date == null)
                continue;

            // A missing stored date counts as outdated. Otherwise the dates are compared as
            // strings: an update is flagged when the stored text sorts before the index text, and
            // not when the two are equal.
            if (item.updateDate == null)
                item.hasUpdate = true;
            else if (item.updateDate.compareTo(update_date) < 0)
                item.hasUpdate = true;
        }
    }

    /**
     * Stores the last opened book under four keys in the BookshelfFragment preferences file; apply
     * updates memory at once and writes to disk in the background, so the UI thread is not
     * blocked.
     */
    private void saveLastOpened(String bookId, String deliveryId, String bookName, int bookTypeNo) {
        SharedPreferences settings = getSharedPreferences("BookshelfFragment", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LastOpenBookID", bookId);
        editor.putString("LastOpenBookDeliveryID", deliveryId);
        editor.putString("LastOpenBookName", bookName);
        editor.putInt("LastOpenBookType", bookTypeNo);
        editor.apply();
    }

    /**
     * Sends receipt through ReceiptVerifyTask to the url_verify_subscription_receipt URL. On
     * resultCode 0 it saves the subscription, with expiry, purchase time and auto-renew flag,
     * through MainActivity.saveSubscription, and only then reports to callback.
     */
    private void verifyReceipt(final String subscriptionId,
                               String receipt,
                               final long purchase_ms,
                               final boolean autoRenew,
                               final ResultCallback callback) {
        String url = getString(R.string.url_verify_subscription_receipt);

        new ReceiptVerifyTask(this, true, new ReceiptVerifyTask.ReceiptCallback() {
            @Override
            public void onSuccess(String result) {
                boolean verified = false;
                // resultCode starts at -1, so a body that is not JSON or has no resultCode reports
                // onResult(false) and saves nothing.
                int resultCode = -1;
                String duration_ms = null;
                JSONObject json = null;

                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (json != null) {
                    try {
                        // Both reads share one try block: when resultCode is 0 but
                        // expiryTimeMillis is missing, resultCode stays 0 and duration_ms stays
                        // null.
                        resultCode = json.getInt("resultCode");
                        if (resultCode == 0)
                            duration_ms = json.getString("expiryTimeMillis");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (resultCode == 0) {
                    verified = true;

                    // expiryTimeMillis arrives as a string and is parsed here. A null, empty or
                    // non-numeric value leaves the expiry at 0, and that 0 is still saved. For
                    // example "1500" saves 1500 while "abc" saves 0.
                    long exipry_ms = 0;
                    if (duration_ms != null && duration_ms.length() > 0) {
                        try {
                            exipry_ms = Long.parseLong(duration_ms);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    MainActivity.saveSubscription(
                            BookshelfEpisodesActivity.this,
                            subscriptionId, exipry_ms, purchase_ms, autoRenew);
                }
                if (callback != null)
                    callback.onResult(verified);
            }

            @Override
            public void onFailure() {
                if (callback != null)
                    callback.onFailure();
            }
        }).execute(url, receipt);
    }

    /**
     * SuccessRunnable calls this on the UI thread with the purchases from a subscription query. It
     * picks one purchase, verifies it and reports through callback; when no purchase carries a
     * known id, including an empty list, it reports onResult(false) at once.
     */
    void verifyPurchases(List<com.android.billingclient.api.Purchase> purchases, final SubscriptionCallback callback) {
        com.android.billingclient.api.Purchase target = null;
        String subscriptionId = null;

        // A 12-month subscription wins at once; otherwise prefer 3 months over 1 month
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            // Trace: a list holding the mebooksub01 purchase and then the mebooksub03 purchase
            // ends on the mebooksub03 one. In the reverse order the mebooksub03 purchase is also
            // kept, because the mebooksub01 branch needs subscriptionId to still be null.
            ArrayList<String> products = purchase.getSkus();

            if (products.contains("tw.com.renberio.mebooksub12.4719180228215")) {
                target = purchase;
                subscriptionId = "tw.com.renberio.mebooksub12.4719180228215";
                break;
            }
            else if (products.contains("tw.com.renberio.mebooksub03.4719180228109")) {
                target = purchase;
                subscriptionId = "tw.com.renberio.mebooksub03.4719180228109";
            }
            else if (products.contains("tw.com.renberio.mebooksub01.4719180228093") && subscriptionId == null) {
                target = purchase;
                subscriptionId = "tw.com.renberio.mebooksub01.4719180228093";
            }
        }

        if (subscriptionId != null) {
            // target.getPurchaseToken() is sent as the token value. The ids contain only dots and digits.
            String receiptData = String.format(
                    Locale.getDefault(),
                    "subid=%s&token=%s",
                    subscriptionId,
                    target.getPurchaseToken());

            // The chosen purchase's time and auto-renew flag are passed along so that
            // verifyReceipt can store them with the subscription.
            verifyReceipt(
                    subscriptionId,
                    receiptData,
                    target.getPurchaseTime(),
                    target.isAutoRenewing(),
                    new ResultCallback() {
                        // When the request fails, a non-cancelable error dialog is shown, and
                        // onResult(false) is reported only after OK is tapped. Any waiting dialog
                        // held by the caller stays open until then.
                        @Override
                        public void onFailure() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfEpisodesActivity.this);

                            builder.setMessage(R.string.msg_verify_receipt_error);
                            builder.setCancelable(false);

                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (callback != null)
                                        callback.onResult(false);
                                }
                            });
                            builder.create().show();
                        }

                        @Override
                        public void onResult(boolean success) {
                            if (callback != null)
                                callback.onResult(success);
                        }
                    });
        }
        else {
            if (callback != null)
                callback.onResult(false);
        }
    }

    private void showRenewSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfEpisodesActivity.this);

        builder.setMessage(R.string.msg_autorenew_successfully);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shown from a row's lock. The neutral button starts the same subscription check as the
     * recheck button of the renew-failed dialog.
     */
    private void showSubscribeRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.msg_fail_to_open_unsubscribed_content);
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openSubscribeScreen();
            }
        });
        builder.setNeutralButton(R.string.check_subscription, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showCheckSubscriptionDialog();
            }
        });

        builder.create().show();
    }

    private void showRenewFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.msg_fail_to_obtain_renew_subscription);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.recheck_subscription, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showCheckSubscriptionDialog();
            }
        });
        builder.create().show();
    }

    /**
     * Accepting deletes the old copy and downloads it again before opening; declining opens the
     * copy already on disk.
     */
    private void showEpisodeUpdateDialog(final BookItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.bookshelf_renberio_new_version_available));

        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                redownloadEpisode(item);
            }
        });
        builder.setNegativeButton(R.string.not_update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openViewer(item);
            }
        });
        builder.create().show();
    }

    /**
     * Downloads through a DownloadDialog tagged DownloadingRenberio. On success the book is marked
     * available and its update date refreshed before callback.onSuccess runs, so the callback
     * already sees hasUpdate cleared.
     */
    private void downloadEpisode(BookItem item, final DownloadCallback callback) {
        String message = String.format(Locale.getDefault(), getString(R.string.msg_store_wait_for_downloading_book), item.bookName);

        DownloadDialog.create(item.bookId, message, new DownloadDialog.Listener() {
            @Override
            public void onProgress(String bookId) {
                if (callback != null)
                    callback.onProgress(bookId);
            }

            @Override
            public void onFailure(String bookId) {
                if (callback != null)
                    callback.onFailure(bookId);
            }

            @Override
            public void onSuccess(String bookId) {
                setAvailable(bookId, true);
                refreshUpdateState(bookId);
                if (callback != null)
                    callback.onSuccess(bookId);
            }
        }).show(getFragmentManager(), "DownloadingRenberio");
    }

    /**
     * Queries purchases only when billing is connected, auto-renew is recorded and AppUtils
     * reports no active subscription. Any other case calls onFailure, which
     * showCheckSubscriptionDialog handles by closing silently; for example, a user who is already
     * subscribed gets onFailure without a query.
     */
    private void checkSubscription(final SubscriptionCallback callback) {
        if (!subscribed) {
            if (callback != null)
                callback.onFailure();
            return;
        }
        if (!MainActivity.isAutoRenew(this) || AppUtils.isSubscribed(this))
        {
            if (callback != null)
                callback.onFailure();
            return;
        }

        querySubscriptions(callback);
    }

    private void querySubscriptions(final SubscriptionCallback callback) {
        if (!subscribed) {
            if (callback != null)
                callback.onFailure();
            return;
        }

        if (billingClient == null)
            return;

        // Asks the billing client for purchases of the library's "subs" type; the answer comes
        // back through SubscriptionQueryListener.
        com.android.billingclient.api.PurchasesResponseListener listener = new SubscriptionQueryListener(this, callback);
        billingClient.queryPurchasesAsync("subs", listener);
    }

    /**
     * Matches bookId ignoring case and returns the first running task, or null.
     */
    private DownloadTask findDownloadTask(String bookId) {
        for (DownloadTask task : runningTasks) {
            if (task.getBookId().equalsIgnoreCase(bookId))
                return task;
        }
        return null;
    }

    /**
     * Records the book as last opened and stamps its open time in Bookshelf before launching
     * VocMainActivity. FLAG_ACTIVITY_CLEAR_TOP reuses a VocMainActivity already in the task and
     * closes the activities above it.
     */
    private void openViewer(BookItem item) {
        if (item == null) return;

        saveLastOpened(item.bookId, item.deliveryId, item.bookName, item.bookType);
        recordOpen(item.bookId);

        Intent intent = new Intent(this, VocMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", item.bookId);
        bundle.putString("DeliveryID", item.deliveryId);
        bundle.putString("BookName", item.bookName);
        bundle.putInt("BookTypeNo", item.bookType);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Stamps the time from AppUtils.currentTimestamp as the book's open time; null ids are
     * skipped.
     */
    private void recordOpen(String bookId) {
        if (bookId == null)
            return;
        Bookshelf shelf = Bookshelf.getInstance();
        String currentTime = AppUtils.currentTimestamp();
        shelf.updateOpenTime(bookId, currentTime);
    }

    private void openStatistics(BookItem item) {
        if (item == null) return;

        // Carries the same extras as openViewer, plus FromBookshelf set to true.
        Intent intent = new Intent(this, StatisticsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", item.bookId);
        bundle.putString("DeliveryID", item.deliveryId);
        bundle.putString("BookName", item.bookName);
        bundle.putInt("BookTypeNo", item.bookType);
        bundle.putBoolean("FromBookshelf", true);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Copies the latest date from UpdateDateIndex into Bookshelf and into the matching in-memory
     * episode, and clears that episode's hasUpdate. Nothing changes when the index is missing or
     * has no non-empty date for the code. The in-memory match uses compareTo, so it is
     * case-sensitive.
     */
    private void refreshUpdateState(String bookId) {
        if (bookId == null) return;

        UpdateDateIndex index = UpdateDateIndex.getInstance();
        if (index == null) return;

        String code = bookId.substring(0, 8);
        String updateDate = index.getLatestDate(code);
        if (updateDate == null || updateDate.length() <= 0)
            return;

        Bookshelf shelf = Bookshelf.getInstance();
        if (shelf != null)
            shelf.saveUpdateDate(bookId, updateDate);

        for (BookItem item : episodes) {
            if (bookId.compareTo(item.bookId) != 0)
                continue;

            item.updateDate = updateDate;
            item.hasUpdate = false;
            break;
        }
    }

    /**
     * Clears the old files and the downloaded flag first so the new download starts from an empty
     * slot, then downloads the book and opens it.
     */
    private void redownloadEpisode(final BookItem item) {
        deleteEpisodeFiles(item.bookId);
        setAvailable(item.bookId, false);
        downloadAndOpen(item);
    }

    private int findNextUpdateIndex(int position) {
        // Searches only after position, so a chain in updateEpisodeAt never goes back to an
        // earlier row.
        for (int nextIndex = position + 1; nextIndex < episodes.size(); nextIndex++) {
            BookItem next = episodes.get(nextIndex);
            if (next.hasUpdate) return nextIndex;
        }
        return -1;
    }

    /**
     * Re-downloads flagged episodes one at a time: each success looks for the next flagged index
     * after position and recurses. Example: flags at 1 and 4 download row 1, then row 4, then
     * redraw the list. A failure only redraws the list and ends the chain; a negative position
     * does nothing.
     */
    private void updateEpisodeAt(final int position) {
        if (position < 0) return;

        BookItem item = episodes.get(position);
        if (item == null) return;

        deleteEpisodeFiles(item.bookId);
        setAvailable(item.bookId, false);

        downloadEpisode(item, new DownloadCallback() {
            @Override
            public void onSuccess(String bookId) {
                int next = findNextUpdateIndex(position);
                if (next >= 0)
                    updateEpisodeAt(next);
                else if (episodeAdapter != null)
                    episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(String bookId) {
                if (episodeAdapter != null)
                    episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String bookId) {
                if (episodeAdapter != null)
                    episodeAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Cancels every task with interruption and empties runningTasks through the iterator, so
     * findDownloadTask no longer finds them. Returns true when at least one task existed.
     */
    private boolean cancelAllTasks() {
        boolean canceled = false;
        if (runningTasks.size() > 0) {
            canceled = true;
        }
        Iterator<DownloadTask> iterator = runningTasks.iterator();
        while (iterator.hasNext()) {
            DownloadTask task = iterator.next();
            task.cancel(true);
            iterator.remove();
        }
        return canceled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1002 from openSubscribeScreen is handled. The rows are redrawn whatever the
        // result code, so the lock overlays follow the current subscription state.
        switch (requestCode) {
            case 1002: {    // subscribe
                if (episodeAdapter != null)
                    episodeAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before the views use seasonName, iconName and seasonNo, and loadEpisodes
        // fills the list before onResume checks pendingEpisodeId and the update flags.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookshelf_episodes);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            dramaId = bundle.getString("DramaID");
            seasonName = bundle.getString("DramaSeasonName");
            iconName = bundle.getString("DramaIconName");
            seasonNo = bundle.getInt("DramaSeasonNo", 0);
            pendingEpisodeId = bundle.getString("DramaEpisodeID");
        }

        com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(this);
        builder.setListener(purchasesUpdatedListener);
        builder.enablePendingPurchases();
        billingClient = builder.build();
        // Stays false until the asynchronous connection reports setup success, so a subscription
        // check started earlier reports onFailure.
        subscribed = false;

        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                subscribed = false;
            }

            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                if (billingResult.getResponseCode() != 0) {
                    AppUtils.showToast(BookshelfEpisodesActivity.this, getString(R.string.msg_no_google_account_to_subscribe));
                } else {
                    subscribed = true;
                }
            }
        });

        ImageView imgCover = (ImageView)findViewById(R.id.image_drama_cover);
        if (imgCover != null && iconName != null) {
            // The cover is read from iconName under the app data path and is skipped when the file
            // is missing or fails to decode.
            String iconPath = String.format("%s/%s", FileUtils.getDataPath(this), iconName);
            if (FileUtils.exists(iconPath)) {
                Bitmap bitmap = BitmapUtils.decodeFile(iconPath);
                if (bitmap != null)
                    imgCover.setImageBitmap(bitmap);
            }
        }
        TextView tvName = (TextView)findViewById(R.id.textview_drama_name);
        if (tvName != null) {
            tvName.setText(seasonName);
        }
        TextView tvNo = (TextView)findViewById(R.id.textview_drama_no);
        if (tvNo != null) {
            // The total episode text is shown only when seasonNo is positive; 0, the default when
            // the extra is absent, leaves it empty.
            String text = (seasonNo > 0) ?
                    String.format(Locale.getDefault(), getString(R.string.msg_total_episode_number), seasonNo) : "";
            tvNo.setText(text);
        }

        episodeAdapter = new EpisodeAdapter(this);
        ListView list = (ListView)findViewById(R.id.listview1);
        if (list != null) {
            list.setAdapter(episodeAdapter);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Tapping a row does nothing for an episode that is not downloaded yet; a downloaded
            // episode with an update shows the update prompt first.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BookItem item = episodeAdapter.getItem(position);
                    if (item == null) return;
                    if (!item.downloaded) return;

                    if (item.hasUpdate)
                        showEpisodeUpdateDialog(item);
                    else
                        openViewer(item);
                }
            });
        }

        loadEpisodes();
        initActionButtons();

        ImageButton btn = (ImageButton)findViewById(R.id.bt_back);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels and forgets all row downloads when the activity is destroyed.
        cancelAllTasks();
    }

    @Override
    protected void onResume() {
        // A pending episode from the intent is downloaded and opened once. Otherwise the rows are
        // redrawn and the drama update prompt is shown if any episode has hasUpdate, so the prompt
        // comes back on each resume while updates remain.
        super.onResume();

        if (pendingEpisodeId != null) {
            String search_id = pendingEpisodeId;
            // Cleared before the search so a later onResume does not start the same download
            // again, even when the id is not in the list.
            pendingEpisodeId = null;

            for (BookItem item : episodes) {
                if (search_id.compareToIgnoreCase(item.bookId) != 0)
                    continue;

                downloadAndOpen(item);
                break;
            }
        }
        else {
            if (episodeAdapter != null)
                episodeAdapter.notifyDataSetChanged();

            boolean needs_update = false;
            for (BookItem item : episodes) {
                if (!item.hasUpdate)
                    continue;

                needs_update = true;
                break;
            }
            if (needs_update)
                showDramaUpdateDialog();
        }
    }

    /**
     * Shows a transparent waiting dialog while checkSubscription runs. onFailure just closes it; a
     * result shows the success or the failure dialog. The close button hides the waiting view
     * without stopping the check, so a result dialog can still appear afterwards.
     */
    private void showCheckSubscriptionDialog() {
        RelativeLayout message_view = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_waiting_dialog, null);
        if (message_view == null) return;

        TextView text_msg = (TextView)message_view.findViewById(R.id.textview_message);
        if (text_msg != null)
            text_msg.setText(R.string.msg_checking_autorenew_subscription);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(message_view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(android.R.color.transparent);

        checkSubscription(new SubscriptionCallback() {
            @Override
            public void onFailure() {
                dialog.dismiss();
            }

            @Override
            public void onResult(boolean success) {
                dialog.dismiss();
                if (success) {
                    showRenewSuccessDialog();
                    if (episodeAdapter != null)
                        episodeAdapter.notifyDataSetChanged();
                }
                else {
                    showRenewFailedDialog();
                }
            }
        });

        Button btn_close = (Button)message_view.findViewById(R.id.btn_close);
        if (btn_close != null) {
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Deletes from storage and Bookshelf only the episodes whose type passes
     * BookItem.isSeasonType, then empties the whole in-memory list; the caller closes the activity
     * right after.
     */
    private void removeEpisodesByType() {
        for (BookItem item : episodes) {
            if (BookItem.isSeasonType(item.bookType))
                removeEpisode(item.bookId);
        }
        episodes.clear();

        if (episodeAdapter != null)
            episodeAdapter.notifyDataSetChanged();
    }

    /**
     * Starts or stops the row download for bookId. On success its listener marks the book
     * available and refreshes its update date. On either outcome it removes the task so the row
     * shows the download button again. Returns true only when a new download began.
     */
    private boolean toggleDownload(String bookId, ProgressBar progressBar, final EpisodeAdapter adapter) {
        if (bookId == null) return false;

        boolean started = startOrCancelDownload(bookId, progressBar, new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(DownloadTask task) {

            }

            @Override
            public void onSuccess(DownloadTask task) {
                String bookId = task.getBookId();
                setAvailable(bookId, true);
                refreshUpdateState(bookId);
                runningTasks.remove(task);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(DownloadTask task) {
                runningTasks.remove(task);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        return started;
    }

    /**
     * Works as a toggle: an existing task for bookId is cancelled and dropped, and false is
     * returned. Otherwise a new task downloads from the url_download_renberio_file format, filled
     * with the domain and bookId, to <root>/<bookId>.zip.
     */
    private boolean startOrCancelDownload(String bookId, ProgressBar progressBar, DownloadTask.DownloadListener listener) {
        if (bookId == null) return false;

        DownloadTask task = findDownloadTask(bookId);
        if (task != null) {
            task.cancel(true);
            runningTasks.remove(task);
            return false;
        }

        String bookurl = String.format(
                Locale.getDefault(),
                getString(R.string.url_download_renberio_file),
                getString(R.string.renberio_domain_name),
                bookId);
        String filename = String.format(
                Locale.getDefault(),
                "%s/%s.zip",
                StorageHelper.getRootPath(this),
                bookId);
        task = new DownloadTask(this, bookId, progressBar, listener);
        // THREAD_POOL_EXECUTOR lets several episodes download in parallel, where AsyncTask.execute
        // would queue them on its serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookurl, filename);
        runningTasks.add(task);

        return true;
    }

    /**
     * Removes both the downloaded zip and the folder named after bookId under the storage root.
     * Null or empty ids are ignored, which keeps the path "<root>/" from being deleted.
     */
    private void deleteEpisodeFiles(String bookId) {
        if (bookId == null || bookId.length() == 0) return;

        String zipPath = String.format("%s/%s.zip", StorageHelper.getRootPath(this), bookId);
        if (FileUtils.exists(zipPath))
            FileUtils.delete(zipPath);

        String bookDir = String.format("%s/%s", StorageHelper.getRootPath(this), bookId);
        FileUtils.deleteDirectory(bookDir);
    }

    /**
     * Downloads through a DownloadDialog and opens the viewer on success. The book to open is the
     * in-memory item returned by setAvailable, so nothing opens if the id is no longer in the
     * list.
     */
    private void downloadAndOpen(BookItem item) {
        if (item == null) return;

        String message = String.format(
                Locale.getDefault(),
                getString(R.string.msg_store_wait_for_downloading_book),
                item.bookName);

        DownloadDialog.create(item.bookId, message, new DownloadDialog.Listener() {
            @Override
            public void onProgress(String bookId) {}

            @Override
            public void onFailure(String bookId) {
                if (episodeAdapter != null)
                    episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(String bookId) {
                BookItem book = setAvailable(bookId, true);
                refreshUpdateState(bookId);
                if (episodeAdapter != null)
                    episodeAdapter.notifyDataSetChanged();

                if (book != null)
                    openViewer(book);
            }
        }).show(getFragmentManager(), "DownloadingRenberio");
    }

    /**
     * Draws one row per entry of episodes. It reads the field on each call, so a reload by
     * loadEpisodes shows up on the next notifyDataSetChanged.
     */
    public class EpisodeAdapter extends BaseAdapter {
        private Context context;

        public EpisodeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return (episodes != null) ? episodes.size() : 0;
        }

        @Override
        public BookItem getItem(int position) {
            return (episodes != null) ? episodes.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; every position reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.list_cell_bookshelf_episode, parent, false);
            }
            final BookItem item = getItem(position);
            if (item == null)
                return view;

            // episode title
            TextView textview = (TextView)view.findViewById(R.id.textview_episode_title);
            if (textview != null) {
                // The title is the text after the last comma of bookName, for example
                // "Drama,Episode 3" shows "Episode 3". A name without commas is shown whole; a
                // name made only of commas splits into an empty array, and the row keeps its old
                // text.
                String[] names = item.bookName.split(",");
                if (names.length > 0)
                   textview.setText(names[names.length - 1]);
            }

            DownloadTask task = findDownloadTask(item.bookId);
            final ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress_downloading);
            if (progress != null) {
                // A recycled row may have shown another episode, so the live task is bound to this
                // row's progress bar; rows with no live task hide the bar.
                if (task == null || task.isCancelled()) {
                    progress.setVisibility(View.INVISIBLE);
                }
                else {
                    task.bindProgressBar(progress);
                    progress.setVisibility(View.VISIBLE);
                }
            }

            ImageButton btn_download = (ImageButton)view.findViewById(R.id.btn_download);
            if (btn_download != null) {
                if (item.downloaded) {
                    btn_download.setVisibility(View.INVISIBLE);
                }
                else {
                    btn_download.setVisibility(View.VISIBLE);

                    // A row that is not downloaded shows the stop icon while a task runs and the
                    // download icon otherwise; tapping either toggles the task.
                    int resId = (task != null) ? R.drawable.shelf_bt_stop : R.drawable.shelf_bt_download;
                    btn_download.setBackgroundResource(resId);

                    btn_download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean started = toggleDownload(item.bookId, progress, EpisodeAdapter.this);
                            if (started)
                                notifyDataSetChanged();
                        }
                    });
                }
            }

            final ImageButton radioButton = (ImageButton)view.findViewById(R.id.btn_radio);
            if (radioButton != null) {
                radioButton.setBackgroundResource(item.selected ? R.drawable.icrt_bt_checkb : R.drawable.icrt_bt_checka);
                // The position is stored in the tag and read back on click, so the listener looks
                // up the row's current item.
                radioButton.setTag(position);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int)v.getTag();
                        BookItem item = getItem(position);
                        if (item == null) return;

                        // Flips the tick in place without notifyDataSetChanged, then checks again
                        // whether the delete button should be enabled.
                        item.selected = !item.selected;
                        radioButton.setBackgroundResource(item.selected ? R.drawable.icrt_bt_checkb : R.drawable.icrt_bt_checka);
                        if (deleteButton != null)
                            deleteButton.setEnabled(hasSelection());
                    }
                });
            }

            ImageButton btnStat = (ImageButton)view.findViewById(R.id.btn_voc_statistics);
            if (btnStat != null) {
                btnStat.setEnabled(item.downloaded);
                btnStat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStatistics(item);
                    }
                });
            }

            // word count
            textview = (TextView)view.findViewById(R.id.textview_episode_vocs);
            if (textview != null) {
                String text = String.format(Locale.getDefault(), getString(R.string.number_of_vocs), item.vocNumber);
                textview.setText(text);
            }

            // The lock overlay covers every row while AppUtils reports no subscription; tapping
            // its lock opens the subscribe prompt.
            boolean is_subscribed = AppUtils.isSubscribed(context);
            RelativeLayout lock_layout = (RelativeLayout)view.findViewById(R.id.layout_lock);
            if (lock_layout != null) {
                lock_layout.setVisibility(is_subscribed ? View.INVISIBLE : View.VISIBLE);

                ImageButton lock_btn = (ImageButton)view.findViewById(R.id.btn_lock);
                if (lock_btn != null) {
                    lock_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSubscribeRequiredDialog();
                        }
                    });
                }
            }

            ImageView updateView = (ImageView)view.findViewById(R.id.image_update);
            if (updateView != null) {
                updateView.setVisibility(item.hasUpdate ? View.VISIBLE : View.GONE);
            }

            ImageButton startButton = (ImageButton)view.findViewById(R.id.btn_start);
            if (startButton != null) {
                startButton.setVisibility(item.downloaded ? View.VISIBLE : View.INVISIBLE);
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Routes the same way as tapping a row: an episode with an update prompts
                        // first, any other opens directly.
                        if (item.hasUpdate)
                            showEpisodeUpdateDialog(item);
                        else
                            openViewer(item);
                    }
                });
            }

            return view;
        }
    }
}

/*
 * Runs the store's paths from MainActivity's store tab through StoreActivity, PurchaseActivity,
 * BookIntroActivity, SubscribeActivity and StoreEpisodesActivity. Each test checks what the
 * screens show, what ends up in the Bookshelf singleton and which intent leads back home.
 * setEdition rewrites the application meta-data before launch to pick an edition, and a Play test
 * purchase added after a billing flow acts as the user completing it. Each started intent is built
 * into a real activity by start(), whose idle lets server answers reach the views. Obtained books
 * return to MainActivity through downloadAndOpen and main.newIntent, where the shelf downloads and
 * opens them.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;

/**
 * The store's jobs, run from MainActivity's store tab as the app joins them, with the stand-in
 * server and the billing stand-in (unpaid unless a test adds a purchase).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    /**
     * Nulled by the test that stops the server partway, which is why tearDown checks it.
     */
    private StandInServer server;
    /**
     * Set by launchStoreTab(); tearDown closes it, and tests deliver returned intents through it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        // AsyncTask background steps run inline on the caller; their results still wait for idle()
        // on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    }

    @After
    public void tearDown() {
        if (null != main)
            main.pause().stop().destroy();
        if (null != server)
            server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The edition as the manifest meta-data would name it (read by AppUtils). */
    private static void setEdition(String edition) {
        Context context = RuntimeEnvironment.getApplication();
        // Edits the package info Robolectric's package manager hands out, so later reads of the
        // application meta-data see this bundle.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        Bundle meta = new Bundle();
        // Values used here are "paid" and "movie,paid"; tests that skip this run with the
        // meta-data as packaged.
        meta.putString("edition", edition);
        // The whole meta-data bundle is replaced, so other keys it held are gone; this must run
        // before launchStoreTab so MainActivity and the store read the edition.
        info.applicationInfo.metaData = meta;
    }

    /** Launches MainActivity (the first-run guide it starts is dropped) and opens its store tab. */
    private MainActivity launchStoreTab() {
        // No first-run preferences are set in this class, so MainActivity starts its quick guide.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Drains every start queued so far, so later getNextStartedActivity calls see only the
        // store's starts.
        while (null != shadowOf(main.get()).getNextStartedActivity()) {
            // the quick guide
        }
        main.get().findViewById(R.id.btn_tab_bookstore).performClick();
        idle();
        return main.get();
    }

    /** Clicks the store tab's entry at this position; the intent it starts. */
    private Intent storeEntry(int position) {
        ListView list = main.get().findViewById(R.id.listview_bookstore);
        // A null view suffices because the click is handled by position: 0 to 3 are categories (2
        // being Vocabulary) and 4 the drama season.
        list.performItemClick(null, position, position);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Robolectric records starts instead of performing them, so each intent is built into its
        // activity by hand; idle lets its first server load reach the views.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static View cell(AdapterView<?> grid, int position) {
        // A fresh view per call, so a label read after a click shows the adapter's current state.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }

    private static String latestMessage() {
        // Throws if no AlertDialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Clicks "download and open" in the latest "book obtained" dialog; the intent back to MainActivity. */
    private static Intent downloadAndOpen(Activity from) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_download_and_open).performClick();
        // The dialog's button starts MainActivity with the book in ObtainedBookID; tests that
        // follow the book to the shelf deliver it with main.newIntent.
        Intent back = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        return back;
    }

    private static void subscribe(Context context) {
        // Same SKU and saving call as MainActivity; the first time lies a day ahead, the second is
        // now, not auto-renewing.
        MainActivity.saveSubscription(context, "tw.com.renberio.mebooksub01.4719180228093",
                System.currentTimeMillis() + 86400000L, System.currentTimeMillis(), false);
    }

    @Test
    public void categoryOfThePaidEditionBuysABookThroughPlay() {
        setEdition("paid");
        launchStoreTab();
        // Position 0 is the first category; in the paid edition its grid holds one book priced
        // through Play.
        StoreActivity store = start(StoreActivity.class, storeEntry(0));
        AdapterView<?> grid = store.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = cell(grid, 0);
        assertEquals("Good Morning (sample sentence book)", text(cell, R.id.textViewBookName));
        assertEquals("NT$90.00", text(cell, R.id.btn_price).toString());

        cell.findViewById(R.id.btn_price).performClick(); // the flow ends cancelled: nothing bought
        idle();
        assertFalse(Bookshelf.getInstance().contains("SB001"));

        // The in-app SKU is the package name plus the lower-case book id twice, e.g. "SB001" gives
        // "<package>.sb001.sb001"; adding the purchase fires the app's purchase listener, which
        // shelves the book.
        BillingClient.addTestPurchase(store, BillingClient.SkuType.INAPP, store.getPackageName() + ".sb001.sb001", false);
        idle();
        assertTrue(Bookshelf.getInstance().contains("SB001"));
        // The "book obtained" dialog follows the purchase, and its button returns SB001 to
        // MainActivity.
        assertEquals("SB001", downloadAndOpen(store).getStringExtra("ObtainedBookID"));
    }

    @Test
    public void subscribersObtainTheFullCopyInTheStoreAndItOpens() {
        MainActivity home = launchStoreTab();
        // Subscribed after launch but before the store opens, so the default edition's grid offers
        // Obtain.
        subscribe(home);
        StoreActivity store = start(StoreActivity.class, storeEntry(0));
        AdapterView<?> grid = store.findViewById(R.id.gridview);
        Button obtain = cell(grid, 0).findViewById(R.id.btn_obtain); // no Play price in this edition
        assertEquals(store.getString(R.string.obtain), obtain.getText().toString());
        // Obtaining needs no purchase: the book is on the shelf right after the click.
        obtain.performClick();
        assertTrue(Bookshelf.getInstance().contains("SB001"));
        // Delivering the returned intent makes the shelf download SB001 and open it, which the
        // next start shows.
        main.newIntent(downloadAndOpen(store));
        idle();
        // the bookshelf downloads the full copy from the server and opens it
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ReadingCatalogActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("SB001", opened.getStringExtra("BookID"));
        // SB001 is the only book on the shelf, so index 0 is it.
        assertTrue(BookshelfFragment.isOnDevice(home, Bookshelf.getInstance().getBooks().get(0)));
    }

    @Test
    public void searchAndWishListInThePaidEdition() {
        setEdition("paid");
        MainActivity home = launchStoreTab();
        // The wish list opens as a StoreActivity; with nothing wanted it shows a message.
        home.findViewById(R.id.btn_bookstore_wantlist).performClick();
        start(StoreActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.msg_store_no_wanted_books), latestMessage()); // nothing wanted yet

        home.findViewById(R.id.btn_bookstore_search).performClick();
        StoreActivity store = start(StoreActivity.class, shadowOf(home).getNextStartedActivity());
        EditText input = store.findViewById(R.id.edit_input);
        input.setText("nothing like it");
        // The keyboard's search action runs the search; idle lets the server's answer arrive.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(store.getString(R.string.store_search_not_found), ShadowToast.getTextOfLatestToast());
        input.setText("morning");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        AdapterView<?> grid = store.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // The count line is the string resource formatted with the number of hits, here 1.
        assertEquals(String.format(store.getString(R.string.store_search_result_count), 1), text(store.getWindow().getDecorView(), R.id.textview_result_count).toString());
        // The wanted flag is kept in the WantListStore singleton, which the wish list reads later.
        cell(grid, 0).findViewById(R.id.btn_want).performClick();
        assertTrue(WantListStore.getInstance().getItem("SB001").wanted);

        input.setText("dr01s01"); // the drama episodes: the first offers a trial copy
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // Both episodes of the season match the query.
        assertEquals(2, grid.getAdapter().getCount());
        View trial = cell(grid, 0).findViewById(R.id.btn_trial);
        assertEquals(View.VISIBLE, trial.getVisibility());
        trial.performClick();
        // A trial copy is shelved under the episode id with "_50" appended, and the rebuilt cell
        // then hides the trial button.
        assertTrue(Bookshelf.getInstance().contains("DR01S01E01_50"));
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.btn_trial).getVisibility());

        home.findViewById(R.id.btn_bookstore_wantlist).performClick();
        // Only the wanted book comes back; the trial copy is not on the wish list.
        StoreActivity wanted = start(StoreActivity.class, shadowOf(home).getNextStartedActivity());
        grid = wanted.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Good Morning (sample sentence book)", text(cell(grid, 0), R.id.textViewBookName));
    }

    @Test
    public void purchasePageOfTheInAppEdition() {
        setEdition("paid");
        launchStoreTab();
        StoreActivity store = start(StoreActivity.class, storeEntry(0));
        // In the paid edition the cover opens PurchaseActivity.
        cell((AdapterView<?>) store.findViewById(R.id.gridview), 0).findViewById(R.id.btn_book_cover).performClick();
        PurchaseActivity page = start(PurchaseActivity.class, shadowOf(store).getNextStartedActivity());
        assertEquals("Good Morning (sample sentence book)", text(page.getWindow().getDecorView(), R.id.textBookName));
        Button buy = page.findViewById(R.id.btn_purchase);
        // The page formats the price without decimals, while the grid showed "NT$90.00".
        assertEquals(page.getString(R.string.purchase_cost, "NT$90"), buy.getText().toString());
        buy.performClick(); // cancelled
        idle();
        // The flow was cancelled, so the shelf stays empty.
        assertTrue(Bookshelf.getInstance().getBooks().isEmpty());

        BillingClient.addTestPurchase(page, BillingClient.SkuType.INAPP, page.getPackageName() + ".sb001.sb001", false);
        idle();
        assertTrue(Bookshelf.getInstance().contains("SB001"));
        // After the purchase the button label turns to purchased.
        assertEquals(page.getString(R.string.purchased), buy.getText().toString());
        assertEquals("SB001", downloadAndOpen(page).getStringExtra("ObtainedBookID"));
    }

    @Test
    public void restoreInAppPurchasesFromTheDrawer() {
        setEdition("paid");
        MainActivity home = launchStoreTab();
        ListView drawer = home.findViewById(R.id.listview1);
        // Item 0 of the drawer list restores in-app purchases; with none on Play it reports
        // nothing to restore.
        drawer.performItemClick(null, 0, 0);
        idle();
        assertEquals(home.getString(R.string.msg_restore_no_item), ShadowToast.getTextOfLatestToast());

        BillingClient.addTestPurchase(home, BillingClient.SkuType.INAPP, home.getPackageName() + ".vb001.vb001", false);
        idle();
        drawer.performItemClick(null, 0, 0);
        idle();
        assertEquals(home.getString(R.string.msg_restore_inapp_purchases_successfully), ShadowToast.getTextOfLatestToast());
        // The restored SKU maps back to book VB001, which is now on the shelf.
        assertTrue(Bookshelf.getInstance().contains("VB001"));
    }

    @Test
    public void subscribeShowsPlansAndTheServerRefusesTheReceipt() {
        MainActivity home = launchStoreTab();
        home.findViewById(R.id.btn_subscribe).performClick();
        SubscribeActivity page = start(SubscribeActivity.class, shadowOf(home).getNextStartedActivity());
        // The monthly plan's price as Play reports it.
        assertEquals("NT$150", text(page.getWindow().getDecorView(), R.id.tv_1month_price).toString());
        page.findViewById(R.id.btn_1month).performClick(); // cancelled: no message, nothing saved
        idle();
        assertFalse(AppUtils.isSubscribed(page));

        // An auto-renewing purchase added after the cancelled flow; its receipt goes to the
        // server, which refuses it, so no subscription is saved.
        BillingClient.addTestPurchase(page, BillingClient.SkuType.SUBS, "tw.com.renberio.mebooksub01.4719180228093", true);
        idle();
        assertEquals(page.getString(R.string.msg_invalid_receipt), latestMessage());
        assertFalse(AppUtils.isSubscribed(page));
    }

    @Test
    public void restoreOfAnAutoRenewingSubscriptionIsCheckedWithTheServer() {
        MainActivity home = launchStoreTab();
        long now = System.currentTimeMillis();
        // Another plan's SKU saved with its first time a second before now and its second a day
        // back, auto-renewing, and the same SKU owned on Play.
        MainActivity.saveSubscription(home, "tw.com.renberio.mebooksub03.4719180228109", now - 1000L, now - 86400000L, true);
        BillingClient.addTestPurchase(home, BillingClient.SkuType.SUBS, "tw.com.renberio.mebooksub03.4719180228109", true);
        idle();
        home.findViewById(R.id.btn_subscribe).performClick();
        SubscribeActivity page = start(SubscribeActivity.class, shadowOf(home).getNextStartedActivity());
        // With that state the subscribe page asks whether to check the renewal; confirming sends
        // the receipt to the server.
        assertEquals(page.getString(R.string.msg_confirm_to_check_autorenew_subscription), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(page.getString(R.string.msg_invalid_receipt), latestMessage()); // the server knows no paid token
        assertFalse(AppUtils.isSubscribed(page));
    }

    @Test
    public void dramaSeasonPageAndTheTrialCopyOfAnEpisode() {
        MainActivity home = launchStoreTab();
        // The intent is for StoreEpisodesActivity and carries the drama id.
        Intent intent = storeEntry(4); // the season, after the four categories
        assertEquals("DR01S01", intent.getStringExtra("DramaID"));
        StoreEpisodesActivity season = start(StoreEpisodesActivity.class, intent);
        ListView list = season.findViewById(R.id.listview1);
        assertEquals(1, list.getAdapter().getCount()); // not installed from Google Play: one episode
        Button obtainAll = season.findViewById(R.id.btn_obtain_all);
        assertEquals(season.getString(R.string.to_subscribe), obtainAll.getText().toString());
        // Without a subscription single episodes have no obtain button; the whole-season button
        // offers to subscribe instead.
        assertEquals(View.GONE, cell(list, 0).findViewById(R.id.btn_obtain).getVisibility());

        // A row tap opens the episode's intro page.
        list.performItemClick(null, 0, 0);
        BookIntroActivity page = start(BookIntroActivity.class, shadowOf(season).getNextStartedActivity());
        View root = page.getWindow().getDecorView();
        assertEquals("Ep1 Opening Day", text(root, R.id.textEpisodeName).toString());
        assertEquals("2 (50%)", text(root, R.id.textview_statistic_wf1).toString()); // the server's statistics
        Button obtain = page.findViewById(R.id.btn_obtain);
        // Unsubscribed users are offered the trial copy here.
        assertEquals(page.getString(R.string.obtain_trial), obtain.getText().toString());
        obtain.performClick();
        assertTrue(Bookshelf.getInstance().contains("DR01S01E01_50"));
        Intent back = downloadAndOpen(page);
        assertEquals("DR01S01E01_50", back.getStringExtra("ObtainedBookID"));
        // Delivering the intent makes the shelf start BookshelfEpisodesActivity for the trial id.
        main.newIntent(back);
        idle();
        Intent episodes = shadowOf(home).getNextStartedActivity();
        assertEquals("DR01S01E01_50", episodes.getStringExtra("DramaEpisodeID"));
        BookshelfEpisodesActivity shelf = start(BookshelfEpisodesActivity.class, episodes);
        // the shelf downloads the trial copy from the server and opens it
        Intent opened = shadowOf(shelf).getNextStartedActivity();
        assertEquals(VocMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("DR01S01E01_50", opened.getStringExtra("BookID"));
        // The trial copy is the only book, so index 0 is it.
        assertTrue(BookshelfFragment.isOnDevice(home, Bookshelf.getInstance().getBooks().get(0)));
    }

    @Test
    public void wholeSeasonForSubscribersInstalledFromPlay() {
        MainActivity home = launchStoreTab();
        // Set before the season page opens; with Play as the installer it lists both episodes.
        home.getPackageManager().setInstallerPackageName(home.getPackageName(), "com.android.vending");
        subscribe(home);
        StoreEpisodesActivity season = start(StoreEpisodesActivity.class, storeEntry(4));
        ListView list = season.findViewById(R.id.listview1);
        assertEquals(2, list.getAdapter().getCount());
        Button obtainAll = season.findViewById(R.id.btn_obtain_all);
        assertEquals(season.getString(R.string.download_whole_season), obtainAll.getText().toString());
        // Obtaining the whole season shelves both episodes, then the button shows the obtained
        // label and is disabled.
        obtainAll.performClick();
        assertTrue(Bookshelf.getInstance().contains("DR01S01E01"));
        assertTrue(Bookshelf.getInstance().contains("DR01S01E02"));
        assertEquals(season.getString(R.string.whole_season_is_obtained), obtainAll.getText().toString());
        assertFalse(obtainAll.isEnabled());
    }

    @Test
    public void withoutASubscriptionTheBookPageOffersOneAndThenObtains() {
        launchStoreTab();
        StoreActivity store = start(StoreActivity.class, storeEntry(2)); // Vocabulary
        AdapterView<?> grid = store.findViewById(R.id.gridview);
        View cell = cell(grid, 0);
        // Unsubscribed: the cell's obtain label says a subscription is needed.
        assertEquals(store.getString(R.string.subscription_needed), text(cell, R.id.btn_obtain).toString());
        cell.findViewById(R.id.btn_book_cover).performClick();
        BookIntroActivity page = start(BookIntroActivity.class, shadowOf(store).getNextStartedActivity());
        View root = page.getWindow().getDecorView();
        // The description is loaded from the server's page for VB001.
        assertEquals("http://127.0.0.1:8765/store/book/VB001/description",
                shadowOf((WebView) page.findViewById(R.id.webview_description)).getLastLoadedUrl());
        assertEquals("16", text(root, R.id.textVocNumber).toString());
        assertEquals("6 (37%)", text(root, R.id.textview_statistic_wf1).toString());
        // The obtain button stays hidden until the user is subscribed.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_obtain).getVisibility());
        page.findViewById(R.id.btn_to_subscribe).performClick();
        Intent subscribe = shadowOf(page).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());

        subscribe(page); // the test's own call: a valid subscription, saved as MainActivity saves it
        // Returning from SubscribeActivity, even as cancelled, makes the page re-check the saved
        // subscription and show the obtain button.
        shadowOf(page).receiveResult(subscribe, Activity.RESULT_CANCELED, null);
        Button obtain = page.findViewById(R.id.btn_obtain);
        assertEquals(page.getString(R.string.obtain), obtain.getText().toString());
        obtain.performClick();
        assertTrue(Bookshelf.getInstance().contains("VB001"));
        assertEquals("VB001", downloadAndOpen(page).getStringExtra("ObtainedBookID"));
    }

    @Test
    public void movieGridOfThePaidEditionObtainsFullBooks() {
        // The edition is a comma-separated list; with movie added, the paid edition's grid offers
        // obtain buttons instead of Play prices.
        setEdition("movie,paid");
        launchStoreTab();
        StoreActivity store = start(StoreActivity.class, storeEntry(0));
        AdapterView<?> grid = store.findViewById(R.id.gridview);
        Button obtain = cell(grid, 0).findViewById(R.id.btn_obtain);
        assertEquals(store.getString(R.string.obtain), obtain.getText().toString());
        obtain.performClick();
        assertTrue(Bookshelf.getInstance().contains("SB001"));
        assertEquals("SB001", downloadAndOpen(store).getStringExtra("ObtainedBookID"));
        // The rebuilt cell labels the book as obtained.
        assertEquals(store.getString(R.string.obtained), text(cell(grid, 0), R.id.btn_obtain).toString());
    }

    @Test
    public void withoutTheServerTheStoreAndTheReceiptCheckReportFailure() {
        MainActivity home = launchStoreTab();
        // Nulled so tearDown does not stop it twice.
        server.stop();
        server = null;
        start(StoreActivity.class, storeEntry(0));
        // The store's load fails and a toast reports the lost connection.
        assertEquals(home.getString(R.string.store_connection_fail), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.btn_subscribe).performClick();
        SubscribeActivity page = start(SubscribeActivity.class, shadowOf(home).getNextStartedActivity());
        // A third plan's SKU, auto-renewing; with the server down, the receipt check cannot reach
        // it.
        BillingClient.addTestPurchase(page, BillingClient.SkuType.SUBS, "tw.com.renberio.mebooksub12.4719180228215", true);
        idle();
        // A verify error, unlike the invalid-receipt message shown when the server answers and
        // refuses.
        assertEquals(page.getString(R.string.msg_verify_receipt_error), latestMessage());
        assertFalse(AppUtils.isSubscribed(page));
    }
}

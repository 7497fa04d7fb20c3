/*
 * Drives MainActivity and BookshelfEpisodesActivity under Robolectric against a local
 * StandInServer and Play test purchases. It checks what the bookshelf does when books are opened,
 * resumed, deleted, cleared, sorted, refused or handed over from the store. setUp starts the
 * server, marks the first-run screens as done and makes AsyncTask work run inline, so each test
 * only idles the paused main looper after a click to see its results. The helpers write shelf
 * state straight into the Bookshelf singleton and shared preferences. Tests then click real views
 * and read the next started intent or the latest AlertDialog.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.time.Duration;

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
 * The bookshelf tab's jobs from the start (MainActivity launched as the launcher does): opening a
 * book, resuming the last one, the toolbar's delete, clear and sort, the subscription and clock
 * checks, a just-obtained episode handed over through onNewIntent, and the drama seasons'
 * episodes (BookshelfEpisodesActivity) with their subscription parts.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {
    /**
     * The SKU used for every subscription here, both in the Play test purchase and in the saved
     * subscription; the two must match to describe the same plan.
     */
    private static final String MONTHLY = "tw.com.renberio.mebooksub01.4719180228093";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to place saved times before or after the
     * current clock.
     */
    private static final long DAY = 86400000L;

    private StandInServer server;
    private Context app;
    /**
     * Set by launch(); tearDown closes it, and tests use it for a pause/resume cycle or to deliver
     * onNewIntent.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Starts the server on its fixed port; tearDown must stop it so the next test can start it
        // again on the same port.
        server = StandInServer.start(StandInServer.PORT);
        app = RuntimeEnvironment.getApplication();
        // the first run's quick guide and GEPT filling are behind us
        app.getSharedPreferences("MainActivity", 0).edit().putBoolean("ShowQuickGuide", false)
                .putBoolean("FillGeptCeecToeic", true).commit();
        // With a direct executor each AsyncTask's background step runs on the calling thread
        // inside execute(); its result still reaches the UI only when the main looper is idled,
        // which is why clicks are followed by idle().
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    }

    @After
    public void tearDown() {
        // Null when a test failed before launch(); otherwise the activity is walked down through
        // pause, stop and destroy before the next test.
        if (main != null)
            main.pause().stop().destroy();
        server.stop();
    }

    private static void idle() {
        // The paused looper runs posted messages only on demand; this runs everything due now, but
        // not messages delayed into the future (the clock test uses idleFor for those).
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch() {
        // The launcher intent carries MAIN and LAUNCHER, so MainActivity starts as it does from
        // the home screen rather than with an empty intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate and resume and makes the window visible; the
        // controller is kept in the field for tearDown and later lifecycle calls.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return main.get();
    }

    /** A subscription on Play, saved as MainActivity saves it once the server has confirmed its receipt. */
    private void subscribe() {
        // Makes Play report an owned, non-auto-renewing purchase of MONTHLY; idle lets the app's
        // purchase listener run before the saved state is written.
        BillingClient.addTestPurchase(app, BillingClient.SkuType.SUBS, MONTHLY, false);
        idle();
        // Writes the subscription directly, without the server check: the first time lies thirty
        // days ahead of now, the second one day back, not auto-renewing, so the app treats the
        // user as subscribed.
        MainActivity.saveSubscription(app, MONTHLY, System.currentTimeMillis() + 30 * DAY, System.currentTimeMillis() - DAY, false);
    }

    /** An auto-renewing subscription saved before, run out since. */
    private void expired() {
        // Same SKU with the first time a day ago and the second thirty-one days ago, marked
        // auto-renewing: without a Play purchase the app offers to subscribe, and with one it asks
        // the server to confirm the renewal.
        MainActivity.saveSubscription(app, MONTHLY, System.currentTimeMillis() - DAY, System.currentTimeMillis() - 31 * DAY, true);
    }

    /** A book of the stand-in store's catalogue, as the store puts it on the shelf (not yet downloaded). */
    private static BookItem shelve(String id, String deliveryId, String name, int type, String obtained) {
        // Only the fields the shelf reads are filled; downloaded keeps its default, so the book is
        // listed but must be fetched from the server before it opens.
        BookItem b = new BookItem();
        b.bookId = id;
        b.deliveryId = deliveryId;
        b.bookName = name;
        b.bookType = type;
        // Icon file name derived from the id, e.g. "SB001" gives "SB001.png".
        b.iconName = id + ".png";
        b.obtainedTime = obtained;
        // Tests shelve books after launch() and before showShelf(), so the fragment lists them
        // when it is first shown.
        Bookshelf.getInstance().addBook(b);
        return b;
    }

    private static BookItem episode(int n) {
        // n must be 1 or 2: n == 1 gives id "DR01S01E01" named "Corner Cafe S1,Ep1 Opening Day",
        // any other n the Ep2 title; the part before the comma is shown as the season name and the
        // part after it as the episode title, and obtainedTime grows with n.
        return shelve("DR01S01E0" + n, "DR01S01E0" + n, "Corner Cafe S1," + (n == 1 ? "Ep1 Opening Day" : "Ep2 New Menu"),
                BookItem.TYPE_SEASON, "2026010" + n + "120000");
    }

    private BookshelfFragment showShelf(MainActivity activity) {
        // Clicking the tab shows the fragment under the "Bookshelf" tag; the lookup returns null
        // if it was not added, and every caller dereferences the result.
        activity.findViewById(R.id.btn_tab_bookshelf).performClick();
        idle();
        return (BookshelfFragment) activity.getFragmentManager().findFragmentByTag("Bookshelf");
    }

    private static void subTab(BookshelfFragment shelf, int index) {
        ((LinearLayout) shelf.getView().findViewById(R.id.layout_bookshelf_tabs)).getChildAt(index).performClick();
        idle();
    }

    private static void tap(AdapterView<?> list, int position) {
        // Builds a fresh view for the position and passes the position also as the item id, then
        // idles so whatever the click starts or shows is settled.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static String titles(BookshelfFragment shelf) {
        StringBuilder b = new StringBuilder();
        // Joins the bookIds of the current tab's entries with "|", e.g. "TB001|SB001"; an empty
        // tab gives "".
        for (BookshelfFragment.ShelfEntry e : shelf.getEntries())
            b.append(b.length() == 0 ? "" : "|").append(e.book.bookId);
        return b.toString();
    }

    private static void press(int button) {
        // Acts on the most recent dialog only; getButton returns null when that dialog has no such
        // button, so a wrong button constant fails with a NullPointerException rather than an
        // assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String message() {
        // Throws if no AlertDialog has been shown yet in the test.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String started(android.app.Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // start, and null means nothing else was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return (intent == null) ? null : intent.getComponent().getClassName();
    }

    private void download(String bookId) throws Exception {
        // The same download URL the app builds from its resources, with the book id filled in.
        String url = app.getString(R.string.url_download_renberio_file, app.getString(R.string.renberio_domain_name), bookId);
        // Runs DownloadTask inline through the direct executor and waits on get() for the zip
        // written under the storage root as bookId.zip.
        new DownloadTask(app, bookId, null, null).execute(url, StorageHelper.getRootPath(app) + "/" + bookId + ".zip").get();
        // Marks the Bookshelf entry as downloaded once the file is in place, so the shelf treats
        // the book as on the device.
        Bookshelf.getInstance().updateDownloadState(bookId, true);
    }

    @Test
    public void aBookOpensFromTheShelfAfterItsDownload() {
        // Subscribed before launch, so the shelf lets the book open.
        subscribe();
        MainActivity activity = launch();
        shelve("SB001", "SB001", "Good Morning (sample sentence book)", BookItem.TYPE_READING, "20260101120000");
        BookshelfFragment shelf = showShelf(activity);
        // The only book sits at position 0 of the default tab; the tap fetches it from the server
        // before starting the catalog.
        tap((AdapterView<?>) shelf.getView().findViewById(R.id.gridview_bookshelf), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadingCatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SB001", intent.getStringExtra("BookID"));
        assertEquals("SB001", intent.getStringExtra("BookDeliveryID"));
        assertEquals(BookItem.TYPE_READING, intent.getIntExtra("BookTypeNo", 0));
        // With true as the default, the assertion holds only if the extra is present and false for
        // a TYPE_READING book.
        assertFalse(intent.getBooleanExtra("BookLarge", true));
        // A file from inside the downloaded archive, showing the zip was unpacked into a folder
        // named after the book.
        assertTrue(new File(StorageHelper.getRootPath(activity), "SB001/SB001-01-03.syd").isFile());
        assertTrue(Bookshelf.getInstance().getBooks().get(0).downloaded);
        // back on the home screen, the resume button leads to this book
        main.pause().resume();
        assertTrue(activity.findViewById(R.id.btn_resume).isEnabled());
        assertEquals("SB001", activity.getSharedPreferences("BookshelfFragment", 0).getString("LastOpenBookID", null));
    }

    @Test
    public void resumeOpensTheLastBookOnlyWithASubscription() {
        // No subscription and no saved last book, so resume starts disabled.
        MainActivity activity = launch();
        View resume = activity.findViewById(R.id.btn_resume);
        assertFalse(resume.isEnabled());
        // a test book opened before (the shelf's LastOpenBook* keys); the user comes back
        activity.getSharedPreferences("BookshelfFragment", 0).edit().putString("LastOpenBookID", "TB001")
                .putString("LastOpenBookDeliveryID", "TB001A").putString("LastOpenBookName", "Sample English Test")
                .putInt("LastOpenBookType", BookItem.TYPE_TEST).commit();
        // On resume the four LastOpenBook* keys just written are read and the button is enabled.
        main.pause().resume();
        assertTrue(resume.isEnabled());

        // unpaid: the book can't be resumed, the dialog offers to subscribe
        resume.performClick();
        assertEquals(activity.getString(R.string.msg_cannot_resume_last_book), message());
        // The neutral button is the subscribe offer; started() also consumes that intent, so the
        // next check sees only later starts.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(SubscribeActivity.class.getName(), started(activity));

        // After subscribe() the same click opens the book directly, and its saved type picks the
        // catalog: TYPE_TEST leads to TestCatalogActivity.
        subscribe();
        resume.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestCatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("TB001", intent.getStringExtra("BookID"));
        assertEquals("TB001A", intent.getStringExtra("BookDeliveryID"));
        assertEquals("Sample English Test", intent.getStringExtra("BookName"));
        assertEquals(BookItem.TYPE_TEST, intent.getIntExtra("BookTypeNo", 0));
    }

    @Test
    public void deleteButtonRemovesTheTappedBookFromShelfAndDevice() throws Exception {
        MainActivity activity = launch();
        shelve("SB001", "SB001", "Good Morning (sample sentence book)", BookItem.TYPE_READING, "20260101120000");
        shelve("TB001", "TB001A", "Sample English Test", BookItem.TYPE_TEST, "20260102120000");
        // Only SB001 is downloaded, so its folder exists and the later check shows the delete
        // removed it from storage as well.
        download("SB001");
        BookshelfFragment shelf = showShelf(activity);
        ImageButton delete = activity.findViewById(R.id.btn_bookshelf_delete);
        delete.performClick();
        assertTrue(shelf.isDeleteMode());
        // Largest obtainedTime first: TB001's string is larger than SB001's, so it sits at
        // position 0.
        assertEquals("TB001|SB001", titles(shelf));

        // In delete mode a tap asks for confirmation instead of opening; position 1 is SB001.
        tap((AdapterView<?>) shelf.getView().findViewById(R.id.gridview_bookshelf), 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("TB001", titles(shelf));
        assertFalse(Bookshelf.getInstance().contains("SB001"));
        assertFalse(new File(StorageHelper.getRootPath(activity), "SB001").exists());
        // Null shows the tap in delete mode started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // removing the last book of the tab ends delete mode in the toolbar too
        tap((AdapterView<?>) shelf.getView().findViewById(R.id.gridview_bookshelf), 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shelf.isDeleteMode());
        // With the tab empty, the toolbar button no longer turns delete mode on.
        delete.performClick();
        assertFalse(shelf.isDeleteMode());
    }

    @Test
    public void clearButtonEmptiesTheSubTabShown() {
        MainActivity activity = launch();
        shelve("SB001", "SB001", "Good Morning (sample sentence book)", BookItem.TYPE_READING, "20260101120000");
        shelve("LB001", "LB001", "Reading Together (sample large book)", BookItem.TYPE_LARGE_READING, "20260102120000");
        shelve("TB001", "TB001A", "Sample English Test", BookItem.TYPE_TEST, "20260103120000");
        BookshelfFragment shelf = showShelf(activity);
        View clear = activity.findViewById(R.id.btn_bookshelf_clear);
        // The ICRT sub-tab hides the clear button.
        subTab(shelf, BookshelfFragment.TAB_ICRT);
        assertEquals(View.GONE, clear.getVisibility());

        // The reading sub-tab shows both TYPE_READING and TYPE_LARGE_READING books, so clearing it
        // removes SB001 and LB001.
        subTab(shelf, BookshelfFragment.TAB_READING);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals(activity.getString(R.string.msg_confirm_clear_bookshelf), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", titles(shelf));
        // Only the shown sub-tab is cleared: the test book on another tab is the one book left.
        assertEquals(1, Bookshelf.getInstance().getBooks().size());
        assertTrue(Bookshelf.getInstance().contains("TB001"));
    }

    @Test
    public void sortButtonTurnsTheOrderOfTheSubTab() {
        MainActivity activity = launch();
        shelve("SB001", "SB001", "Good Morning", BookItem.TYPE_READING, "20260101120000");
        shelve("LB001", "LB001", "All Together", BookItem.TYPE_LARGE_READING, "20260102120000");
        shelve("SB002", "SB002", "Morning Walk", BookItem.TYPE_READING, "20260103120000");
        // SB001 is the only book with an open time, so the "last opened" order puts it first.
        Bookshelf.getInstance().updateOpenTime("SB001", "20260105120000");
        BookshelfFragment shelf = showShelf(activity);
        View sort = activity.findViewById(R.id.btn_bookshelf_sort);
        // On the default tab the sort button is hidden; it appears on a sub-tab.
        assertEquals(View.GONE, sort.getVisibility());

        subTab(shelf, BookshelfFragment.TAB_READING);
        assertEquals(View.VISIBLE, sort.getVisibility());
        // Default order is by obtainedTime, largest first: SB002, then LB001, then SB001.
        assertEquals("SB002|LB001|SB001", titles(shelf));
        sort.performClick();
        // Each click moves to the next order; by last opened, SB001 comes first and the others
        // keep their obtained order.
        assertEquals("SB001|SB002|LB001", titles(shelf));
        assertEquals("Sorted by last opened", ShadowToast.getTextOfLatestToast());
        sort.performClick();
        // The next order is by name: "All Together", "Good Morning", "Morning Walk".
        assertEquals("LB001|SB001|SB002", titles(shelf));
        sort.performClick();
        // The third click returns to the obtained order, so the button cycles through three
        // orders.
        assertEquals("SB002|LB001|SB001", titles(shelf));
    }

    @Test
    public void openingNeedsAValidSubscriptionAndAClockNotSetBack() {
        MainActivity activity = launch();
        shelve("SB001", "SB001", "Good Morning (sample sentence book)", BookItem.TYPE_READING, "20260101120000");
        BookshelfFragment shelf = showShelf(activity);
        AdapterView<?> grid = (AdapterView<?>) shelf.getView().findViewById(R.id.gridview_bookshelf);

        // unpaid: Play knows no subscription, the notice offers to subscribe
        tap(grid, 0);
        // With nothing saved and no Play purchase, the tap refuses to open and shows the
        // unsubscribed notice.
        assertEquals(activity.getString(R.string.msg_fail_to_open_unsubscribed_content), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SubscribeActivity.class.getName(), started(activity));

        // an auto-renewing subscription run out; Play has a renewal, but the server does not confirm its receipt
        expired();
        // An auto-renewing purchase on Play; the app sends its receipt to the server, which
        // refuses it.
        BillingClient.addTestPurchase(activity, BillingClient.SkuType.SUBS, MONTHLY, true);
        idle();
        tap(grid, 0);
        // Compared by the prefix the format gives with an empty argument, since the rest of the
        // message varies.
        assertTrue(message().startsWith(activity.getString(R.string.msg_receipt_verification_error, "")));
        // The unsubscribed notice follows after a delay, so the looper is advanced five seconds of
        // Robolectric's clock instead of merely idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(activity.getString(R.string.msg_fail_to_open_unsubscribed_content), message());
        // The failed renewal leaves the user unsubscribed, and nothing was started.
        assertFalse(AppUtils.isSubscribed(activity));
        assertNull(started(activity));

        // subscribed, but the device clock lies before the server's last time: the app closes
        subscribe();
        // Saves an app time two days after the device clock, so the device clock looks set back
        // and opening is refused despite a valid subscription.
        MainActivity.saveAppTime(activity, System.currentTimeMillis() + 2 * DAY);
        tap(grid, 0);
        assertEquals(activity.getString(R.string.msg_system_time_abnormal), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the clock warning finishes MainActivity without opening the book.
        assertTrue(activity.isFinishing());
        assertNull(started(activity));
    }

    @Test
    public void anEpisodeObtainedInTheStoreOpensThroughOnNewIntent() {
        // installed from Google Play (else the store lists one episode), subscribed
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        subscribe();
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_tab_bookstore).performClick();
        idle();
        ListView store = activity.findViewById(R.id.listview_bookstore);
        // The season is the store's last entry, and the adapter's item there is the season name.
        int last = store.getAdapter().getCount() - 1;
        assertEquals("Corner Cafe S1", store.getAdapter().getItem(last));
        tap(store, last);

        // Robolectric records starts instead of performing them, so the captured intent is built
        // into a real StoreEpisodesActivity by hand; later screens follow the same pattern.
        StoreEpisodesActivity season = Robolectric.buildActivity(StoreEpisodesActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        ListView episodes = season.findViewById(R.id.listview1);
        // Two episodes because the installer is Google Play.
        assertEquals(2, episodes.getAdapter().getCount());
        // Obtains episode 0 from a freshly built row; the following "download and open" click
        // sends the result back toward MainActivity.
        episodes.getAdapter().getView(0, null, episodes).findViewById(R.id.btn_obtain).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_download_and_open).performClick();
        idle();

        // singleTop: the home screen hears of the book in onNewIntent and shows it on the shelf
        main.newIntent(shadowOf(season).getNextStartedActivity());
        idle();
        BookshelfFragment shelf = (BookshelfFragment) activity.getFragmentManager().findFragmentByTag("Bookshelf");
        // The shelf switches to the drama sub-tab and at once starts the season's screen for the
        // obtained episode.
        assertEquals(BookshelfFragment.TAB_DRAMA, shelf.getCurrentTab());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookshelfEpisodesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("DR01S01E01", intent.getStringExtra("DramaEpisodeID"));
        assertEquals("Corner Cafe S1", intent.getStringExtra("DramaSeasonName"));

        // the season's screen downloads the episode and opens it
        BookshelfEpisodesActivity shelfSeason = Robolectric.buildActivity(BookshelfEpisodesActivity.class, intent).setup().get();
        idle();
        // On setup BookshelfEpisodesActivity downloads the passed episode and starts it with no
        // further click.
        intent = shadowOf(shelfSeason).getNextStartedActivity();
        assertEquals(VocMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("DR01S01E01", intent.getStringExtra("BookID"));
        assertEquals("DR01S01E01", intent.getStringExtra("DeliveryID"));
        assertEquals(BookItem.TYPE_SEASON, intent.getIntExtra("BookTypeNo", 0));
        assertTrue(new File(StorageHelper.getRootPath(activity), "DR01S01E01/DR01S01E01-01-03.syd").isFile());
    }

    private BookshelfEpisodesActivity openSeasonFromShelf() {
        // Launches without a subscription; callers call subscribe() or expired() first to decide
        // what the season screen shows.
        MainActivity activity = launch();
        episode(1);
        episode(2);
        BookshelfFragment shelf = showShelf(activity);
        // Both episodes share the "Corner Cafe S1" season, so the drama sub-tab shows them as one
        // entry at position 0.
        subTab(shelf, BookshelfFragment.TAB_DRAMA);
        tap((AdapterView<?>) shelf.getView().findViewById(R.id.gridview_bookshelf), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the season screen from the intent the shelf tap started; idle lets its list
        // settle.
        BookshelfEpisodesActivity season = Robolectric.buildActivity(BookshelfEpisodesActivity.class, intent).setup().get();
        idle();
        return season;
    }

    private static View row(BookshelfEpisodesActivity season, int position) {
        ListView list = season.findViewById(R.id.listview1);
        // A new view is built on each call, so a row read after an action shows the adapter's
        // current state, while views fetched earlier keep what they showed then.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void episodesOfASeasonAreListedDownloadedAndOpened() {
        subscribe();
        BookshelfEpisodesActivity season = openSeasonFromShelf();
        assertEquals("Corner Cafe S1", ((TextView) season.findViewById(R.id.textview_drama_name)).getText().toString());
        assertEquals("Ep1 Opening Day", ((TextView) row(season, 0).findViewById(R.id.textview_episode_title)).getText().toString());
        assertEquals("Ep2 New Menu", ((TextView) row(season, 1).findViewById(R.id.textview_episode_title)).getText().toString());
        // Subscribed, so episode 2 is not locked.
        assertEquals(View.INVISIBLE, row(season, 1).findViewById(R.id.layout_lock).getVisibility());

        // Downloads only episode 2; episode 1 stays on the server, which the later tap on row 0
        // relies on.
        row(season, 1).findViewById(R.id.btn_download).performClick();
        idle();
        assertTrue(new File(StorageHelper.getRootPath(season), "DR01S01E02/DR01S01E02-01-03.syd").isFile());
        // The row is built again so the hidden download button reflects the finished download.
        View row = row(season, 1);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_download).getVisibility());
        row.findViewById(R.id.btn_start).performClick();
        Intent intent = shadowOf(season).getNextStartedActivity();
        assertEquals(VocMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("DR01S01E02", intent.getStringExtra("BookID"));
        // BookName carries the whole stored name, season and episode joined by the comma, although
        // the screen shows the two parts apart.
        assertEquals("Corner Cafe S1,Ep2 New Menu", intent.getStringExtra("BookName"));
        // Starting an episode saves it under the same LastOpenBookID key the home screen's resume
        // button reads.
        assertEquals("DR01S01E02", season.getSharedPreferences("BookshelfFragment", 0).getString("LastOpenBookID", null));
        // an episode not downloaded ignores a tap on its row
        tap((AdapterView<?>) season.findViewById(R.id.listview1), 0);
        assertNull(shadowOf(season).getNextStartedActivity());

        // the selected episode is deleted, then the season is cleared and its screen closes
        row(season, 1).findViewById(R.id.btn_radio).performClick();
        season.findViewById(R.id.btn_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Bookshelf.getInstance().contains("DR01S01E02"));
        assertFalse(new File(StorageHelper.getRootPath(season), "DR01S01E02").exists());
        // One row remains: episode 1, never downloaded.
        assertEquals(1, ((ListView) season.findViewById(R.id.listview1)).getAdapter().getCount());
        // Clear removes the rest of the season; with nothing left, the screen finishes.
        season.findViewById(R.id.btn_clear).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Bookshelf.getInstance().contains("DR01S01E01"));
        assertTrue(season.isFinishing());
    }

    @Test
    public void lockedEpisodesOfferToSubscribeOrToCheckTheRenewal() {
        // A lapsed auto-renewing plan and no Play purchase: every episode row is locked.
        expired();
        BookshelfEpisodesActivity season = openSeasonFromShelf();
        View row = row(season, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_lock).getVisibility());
        // The lock button's dialog offers to subscribe on its positive button.
        row.findViewById(R.id.btn_lock).performClick();
        assertEquals(season.getString(R.string.msg_fail_to_open_unsubscribed_content), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SubscribeActivity.class.getName(), started(season));

        // Play has an auto-renewed purchase, but the server refuses its receipt: the renewal fails
        BillingClient.addTestPurchase(season, BillingClient.SkuType.SUBS, MONTHLY, true);
        idle();
        // With a Play purchase present, the lock dialog also offers on its neutral button to check
        // the renewal.
        row.findViewById(R.id.btn_lock).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        // The server refuses the receipt, so the renewal fails, the user stays unsubscribed and a
        // rebuilt row still shows the lock.
        assertEquals(season.getString(R.string.msg_fail_to_obtain_renew_subscription), message());
        assertFalse(AppUtils.isSubscribed(season));
        assertEquals(View.VISIBLE, row(season, 0).findViewById(R.id.layout_lock).getVisibility());
    }
}

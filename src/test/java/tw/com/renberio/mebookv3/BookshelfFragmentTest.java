/*
 * Drives BookshelfFragment inside a plain Activity that records every listener call, over a
 * Bookshelf database seeded with six books of different types. Each test selects a sub-tab, clicks
 * grid items, and then reads the started intent, the latest dialog, the shelf rows, the folders
 * under StorageHelper's root and the preferences the fragment writes. Opening a book first passes
 * a clock check and a subscription check, and only then opens or downloads it.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;

/** The bookshelf tab: its sub-tabs, opening a book through the checks, its toolbar. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfFragmentTest {

    /** Hosts the shelf and records what it asks of its listener. */
    public static class Host extends Activity implements BookshelfFragment.Listener {
        /**
         * Listener calls in the order they came, as short strings the tests compare.
         */
        final ArrayList<String> calls = new ArrayList<String>();
        /**
         * Kept so a test can answer the subscription check later through onResult.
         */
        SubscriptionCallback pendingCheck;

        public void checkSubscription(SubscriptionCallback callback) { calls.add("check"); pendingCheck = callback; }
        public void onBookshelfTabChanged(int tabIndex) { calls.add("tab " + tabIndex); }
        public void setDeleteMode(boolean on) { calls.add("delete " + on); }
        public void openSubscribe() { calls.add("subscribe"); }
        public void onSystemTimeAbnormal() { calls.add("clock"); }
        public void recheckSubscription() { calls.add("recheck"); }
    }

    private Bookshelf shelf;
    private Host host;
    private BookshelfFragment fragment;

    private static BookItem book(String id, String name, int type) {
        BookItem b = new BookItem();
        b.bookId = id;
        b.bookName = name;
        // The delivery id equals the book id, so the started intents below carry the same value in
        // both extras.
        b.deliveryId = id;
        b.bookType = type;
        b.iconName = id + ".png";
        return b;
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        shelf = new Bookshelf(host, "bookcase.sqlite");
        shelf.open();
        // The rows cover test, vocabulary, large reading and reading books plus two episodes of
        // one season, so the sub-tabs used below have books to list.
        shelf.addBook(book("TB001", "Sample English Test", BookItem.TYPE_TEST));
        shelf.addBook(book("VB001", "Everyday Words", BookItem.TYPE_VOCABULARY));
        shelf.addBook(book("LB001_50", "Reading Together", BookItem.TYPE_LARGE_READING));
        shelf.addBook(book("SB001", "Good Morning", BookItem.TYPE_READING));
        shelf.addBook(book("DR01E01", "Friends S1,Pilot", BookItem.TYPE_SEASON));
        shelf.addBook(book("DR01E02", "Friends S1,The Move", BookItem.TYPE_SEASON));
        // A folder under the storage root makes SB001 count as already on the device, so clicking
        // it opens it at once and deleting it must remove this folder.
        new File(StorageHelper.getRootPath(host), "SB001").mkdirs();
        subscribe(host, true);
        // commitNow attaches the fragment synchronously, so its first calls to the host are
        // already in calls before any test runs.
        fragment = BookshelfFragment.newInstance(null, host);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "Bookshelf").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        shelf.close();
    }

    /**
     * Stores state 1 with an end one day (86,400,000 ms) after now when subscribed, and one day
     * before now when not.
     */
    private static void subscribe(Context context, boolean subscribed) {
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putInt("SubscriptionState", 1)
                .putLong("EpochMills", System.currentTimeMillis() + (subscribed ? 1 : -1) * 86400000L).commit();
    }

    private String titles() {
        // Titles come from freshly built adapter views, so the result reflects the adapter's
        // current list rather than what the grid has drawn.
        GridView grid = fragment.getView().findViewById(R.id.gridview_bookshelf);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.textview_bookshelf_title);
            // Joined with "|" and no leading separator, for example "Good Morning|Reading
            // Together".
            b.append(i == 0 ? "" : "|").append(title.getText());
        }
        return b.toString();
    }

    private void click(int position) {
        GridView grid = fragment.getView().findViewById(R.id.gridview_bookshelf);
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        // Null when nothing was started, which the tests use to prove that a book was not opened.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void subTabsListTheirBooksAndOpenEachByItsType() {
        // Attaching asks for a recheck first, then reports tab 0.
        assertEquals("[recheck, tab 0]", host.calls.toString());
        fragment.selectTab(BookshelfFragment.TAB_READING);
        // The reading sub-tab lists both reading types, with SB001, added later, first.
        assertEquals("Good Morning|Reading Together", titles());

        click(0);
        Intent intent = started();
        assertEquals(ReadingCatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SB001", intent.getStringExtra("BookID"));
        assertEquals("SB001", intent.getStringExtra("BookDeliveryID"));
        assertEquals(1, intent.getIntExtra("BookTypeNo", 0));
        assertFalse(intent.getBooleanExtra("BookLarge", true));
        // The same id and type number are saved as the last opened book in the fragment's
        // preferences.
        assertEquals("SB001", host.getSharedPreferences("BookshelfFragment", 0).getString("LastOpenBookID", null));
        assertEquals(1, host.getSharedPreferences("BookshelfFragment", 0).getInt("LastOpenBookType", 0));

        fragment.selectTab(BookshelfFragment.TAB_DRAMA);
        // Both episodes fold into one season entry, titled by the part of the name before the
        // comma.
        assertEquals("Friends S1", titles());
        click(0);
        intent = started();
        assertEquals(BookshelfEpisodesActivity.class.getName(), intent.getComponent().getClassName());
        // The season id is the episode id minus its last character: "DR01E01" gives "DR01E0".
        assertEquals("DR01E0", intent.getStringExtra("DramaID"));
        assertEquals("Friends S1", intent.getStringExtra("DramaSeasonName"));

        // The ICRT sub-tab's first item opens IcrtActivity, and selecting that sub-tab reports tab
        // 7 to the host.
        fragment.selectTab(BookshelfFragment.TAB_ICRT);
        click(0);
        assertEquals(IcrtActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(host.calls.contains("tab 7"));
    }

    @Test
    public void openingChecksTheClockAndTheSubscriptionThenDownloads() throws Exception {
        fragment.selectTab(BookshelfFragment.TAB_READING);
        // a clock set back before the last server time
        host.getSharedPreferences("MainActivity", 0).edit()
                .putLong("AppTimeMills", System.currentTimeMillis() + 86400000L).commit();
        // With AppTimeMills a day ahead of now, the device clock reads as earlier than a time
        // already seen, so the host is told and nothing opens.
        click(0);
        assertTrue(host.calls.contains("clock"));
        assertNull(started());

        // no subscription: Play is asked; without one the notice offers to subscribe
        host.getSharedPreferences("MainActivity", 0).edit().remove("AppTimeMills").commit();
        // With the stored end a day in the past the fragment asks the host to check, and the open
        // waits until pendingCheck is answered.
        subscribe(host, false);
        click(0);
        assertTrue(host.calls.contains("check"));
        // Answering false shows the notice; its positive button asks the host for the subscribe
        // screen and still opens no book.
        host.pendingCheck.onResult(false);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.calls.contains("subscribe"));
        assertNull(started());

        // subscribed, a book not yet on the device: downloaded from the server, then opened
        subscribe(host, true);
        // The server runs only around the download and is stopped in finally, so a failure does
        // not hold the port for other tests.
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            // AsyncTask work then runs on the calling thread, so the download has finished by the
            // time the looper idles.
            ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
            // VB001 has no folder yet, so showBook switches to the vocabulary tab, fetches the
            // book from the server, marks it downloaded and opens it.
            fragment.showBook("VB001", "Everyday Words", BookItem.TYPE_VOCABULARY);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
        assertEquals(BookshelfFragment.TAB_VOCABULARY, fragment.getCurrentTab());
        Intent intent = started();
        assertEquals(VocMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("VB001", intent.getStringExtra("DeliveryID"));
        assertTrue(new File(StorageHelper.getRootPath(host), "VB001").isDirectory());
        // The flag is read back from the shelf database, so the download must be recorded there.
        for (BookItem b : shelf.getBooks())
            if ("VB001".equals(b.bookId))
                assertTrue(b.downloaded);
    }

    @Test
    public void deleteModeClearAndSortWorkOnTheCurrentSubTab() {
        fragment.selectTab(BookshelfFragment.TAB_ICRT);
        assertFalse(fragment.isDeleteAvailable());

        fragment.selectTab(BookshelfFragment.TAB_READING);
        assertTrue(fragment.isDeleteAvailable());
        // On the reading sub-tab delete mode is on, so clicking a book asks to delete it rather
        // than opening it.
        assertTrue(fragment.isDeleteMode());
        click(0);
        // Confirming removes both the shelf row and the book's folder under StorageHelper's root.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shelf.contains("SB001"));
        assertFalse(new File(StorageHelper.getRootPath(host), "SB001").exists());
        assertNull(started());

        fragment.selectTab(BookshelfFragment.TAB_TEST);
        // Leaving the sub-tab turns delete mode off and tells the host with "delete false".
        assertFalse(fragment.isDeleteMode());
        assertTrue(host.calls.contains("delete false"));
        // Clearing, once confirmed, removes only the current sub-tab's books: TB001 goes and VB001
        // stays.
        fragment.clearBookshelf();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shelf.contains("TB001"));
        assertTrue(shelf.contains("VB001"));

        fragment.selectTab(BookshelfFragment.TAB_DRAMA);
        fragment.sortBookshelf();
        // The chosen order is kept in the fragment's preferences under "SortOrder"; -1 would mean
        // nothing was stored.
        assertEquals(Bookshelf.SORT_BY_OPENED, host.getSharedPreferences("BookshelfFragment", 0).getInt("SortOrder", -1));
    }
}

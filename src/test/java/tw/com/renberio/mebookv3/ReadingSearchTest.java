/*
 * Robolectric tests that drive the reader's in-leaf search screen, the whole-book search and
 * bookmark screens, and the text-segment page. Each screen is built from an Intent and checked
 * through its result code, result extras or next started activity. The helpers search and pick
 * share the common path: search starts ReadingSearchActivity with the large-book flag and leaf,
 * types a query, clicks search and drains the main looper; pick taps a hit row and reads back the
 * sentence index the activity finishes with. PageStore and BookStore are singletons opened by the
 * tests on copies of the sample books, so tearDown closes both after every test.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import tw.com.renberio.mebooksub.R;

/** Searching the reader's book (the sample books of stubs/content) and a text segment shown as a page. */
@RunWith(RobolectricTestRunner.class)
public class ReadingSearchTest {
    /**
     * The folder handed to ReaderStoresTest.copyBook; JUnit creates it before each test and
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // getInstance returns the same object across tests, so closing both here keeps a book
        // opened by one test from being seen by the next.
        PageStore.getInstance().close();
        BookStore.getInstance().close();
    }

    /**
     * Starts ReadingSearchActivity through setup (create, start, resume) with large and leaf in
     * the LargeReading and LargeLeafIndex extras. It then types the query, clicks search and idles
     * the main looper so posted work finishes before the caller reads the list.
     */
    private ReadingSearchActivity search(boolean large, int leaf, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingSearchActivity.class);
        intent.putExtra("LargeReading", large);
        intent.putExtra("LargeLeafIndex", leaf);
        ReadingSearchActivity activity = Robolectric.buildActivity(ReadingSearchActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.edit_search)).setText(text);
        activity.findViewById(R.id.btn_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Taps the given row of the hit list; the click must finish the activity with RESULT_OK, and
     * the returned SearchSentence extra is -1 if the result lacks it.
     */
    private int pick(ReadingSearchActivity activity, int row) {
        shadowOf((ListView) activity.findViewById(R.id.listview_search)).performItemClick(row);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("SearchSentence", -1);
    }

    @Test
    public void searchReturnsTheTappedHitsSentence() throws Exception {
        // The small sample book goes into PageStore, which the searches below read because they
        // pass large=false.
        PageStore.getInstance().open(ReaderStoresTest.copyBook(tmp, "SB001"), "SB001", 0, 0);
        // "read" is in sentence 3's text and in sentence 4's note
        ReadingSearchActivity activity = search(false, 0, "read");
        ListView list = (ListView) activity.findViewById(R.id.listview_search);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 belongs to sentence 4, the hit found in its note; its cell shows the text checked
        // below, and picking it returns index 4.
        TextView cell = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textview_search);
        assertEquals("Read the four sentences aloud,then read them again.", cell.getText().toString());
        assertEquals(4, pick(activity, 1));

        // A query with no hit leaves the adapter empty, and the emptyElement view shows the
        // not-found string.
        activity = search(false, 0, "zebra");
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview_search)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.store_search_not_found), ((TextView) activity.findViewById(R.id.emptyElement)).getText().toString());

        // a large book is searched in the reader's leaf: "you" is in both leaves, leaf 1 has it in its sentence 0
        BookStore.getInstance().open(ReaderStoresTest.copyBook(tmp, "LB001"), "LB001", 0, 0);
        // With large=true only leaf 1 is searched, so a word present in both leaves gives one row,
        // and the returned index 0 counts from the start of that leaf.
        activity = search(true, 1, "you");
        assertEquals(1, ((ListView) activity.findViewById(R.id.listview_search)).getAdapter().getCount());
        assertEquals(0, pick(activity, 0));
    }

    /**
     * Checks that the screen started ReadingContentActivity on LB001 in large mode at the given
     * leaf and sentence, and finished itself. The defaults -1 and false make a missing extra fail
     * the check.
     */
    private void assertOpensReader(Activity activity, int leaf, int sentence) {
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadingContentActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("LB001", reader.getStringExtra("BookID"));
        assertTrue(reader.getBooleanExtra("LargeReading", false));
        assertEquals(leaf, reader.getIntExtra("LargeLeafIndex", -1));
        assertEquals(sentence, reader.getIntExtra("SentenceIndex", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wholeBookSearchAndBookmarksOpenTheReaderAtTheirLeafAndSentence() throws Exception {
        BookStore.getInstance().open(ReaderStoresTest.copyBook(tmp, "LB001"), "LB001", 0, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingExSearchActivity.class);
        intent.putExtra("BookID", "LB001");
        // ReadingExSearchActivity searches every leaf of the book named by BookID, so the same
        // word gives two hits, one per leaf.
        ReadingExSearchActivity exSearch = Robolectric.buildActivity(ReadingExSearchActivity.class, intent).setup().get();
        ((EditText) exSearch.findViewById(R.id.edit_search)).setText("you");
        exSearch.findViewById(R.id.btn_search).performClick();
        // No looper idle follows the click: the hit list is already filled when performClick
        // returns.
        ListView hits = (ListView) exSearch.findViewById(R.id.listview_search);
        assertEquals(2, hits.getAdapter().getCount());
        // Row 1 is the leaf-1 hit, which opens the reader at leaf 1, sentence 0.
        shadowOf(hits).performItemClick(1);
        assertOpensReader(exSearch, 1, 0);

        // the reader's bookmarks of leaf 0 and leaf 1; the reader is closed, so the screen opens the store
        ArticleBookmarkStore store = new ArticleBookmarkStore(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.reading_ex_bookmark_db));
        // Bookmarks are written straight into the store named by the reading_ex_bookmark_db
        // string. The store is closed before the screen starts so the screen opens it itself.
        store.open();
        // Leaf 0 holds sentence 1 and leaf 1 holds sentences 0 and 1; the row of another book must
        // not appear, so three rows in all.
        store.saveBookmarks("LB001", 0, "{1}");
        store.saveBookmarks("LB001", 1, "{0, 1}");
        store.saveBookmarks("other", 0, "{0}");
        store.close();
        intent = new Intent(RuntimeEnvironment.getApplication(), ReadingExBookmarkActivity.class);
        intent.putExtra("BookID", "LB001");
        ReadingExBookmarkActivity exBookmarks = Robolectric.buildActivity(ReadingExBookmarkActivity.class, intent).setup().get();
        ListView rows = (ListView) exBookmarks.findViewById(R.id.listview_bookmark);
        assertEquals(3, rows.getAdapter().getCount());
        // Rows run leaf by leaf in saved order, so row 2 is leaf 1's sentence 1. Its title reads
        // Part 2 for leaf 1, and the second line shows the sentence's text.
        android.view.View row = rows.getAdapter().getView(2, null, rows);
        assertEquals("Part 2", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Let us read a book together.", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // Row 1, leaf 1's sentence 0, opens the reader there.
        shadowOf(rows).performItemClick(1);
        assertOpensReader(exBookmarks, 1, 0);
    }

    @Test
    public void textSegmentIsShownAsAPageOfItsBook() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NosTextActivity.class);
        // The CRLF in ContentKey must become a <br> in the loaded page. The base URL points at the
        // book's folder under the storage root, so the WebView resolves the page's relative
        // resources there.
        intent.putExtra("ContentKey", "Read the four sentences aloud,\r\nthen read them again.");
        intent.putExtra("BookID", "SB001");
        NosTextActivity activity = Robolectric.buildActivity(NosTextActivity.class, intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL();
        assertEquals("file://" + StorageHelper.getRootPath(activity) + "/SB001/", page.baseUrl);
        assertTrue(page.data.contains("aloud,<br>then read"));
    }
}

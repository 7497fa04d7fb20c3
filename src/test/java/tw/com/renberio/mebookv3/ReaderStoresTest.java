/*
 * Tests the reader's singleton stores against sample books copied into a temporary folder, so read
 * states written beside a script land in a private copy. PageStore and BookStore are process-wide
 * singletons, so tearDown closes both after every test and no book opened in one test is still
 * current in the next. The sentence-book test is a fixed sequence: failed open, catalog collapse,
 * sentence walk, time lookup, read-state save and reopen, then word-list queries that depend on a
 * book being open. The bookmark test opens and closes its own database-backed stores, whose
 * getInstance returns them only while they are open.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.soyong.utility.WordListProvider;
import tw.com.soyong.utility.WordQuery;

/** The reader's stores on the sample books of stubs/content: catalog, sentences, leaves, times, read states, search, bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class ReaderStoresTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        PageStore.getInstance().close();
        BookStore.getInstance().close();
    }

    /** Copies a sample book of the stand-in server into tmp; the path of its script. */
    static String copyBook(TemporaryFolder tmp, String bookId) throws Exception {
        File dir = tmp.newFolder(bookId);
        // listFiles returns null when the sample folder does not exist, so the loop throws
        // NullPointerException if the tests run from a directory without stubs/content.
        for (File f : new File("stubs/content/books/" + bookId).listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The script name is fixed as the book id plus "-01-03.syd", so every sample folder must
        // hold a file of that name.
        return new File(dir, bookId + "-01-03.syd").getPath();
    }

    @Test
    public void sentenceBookCatalogSentencesTimesAndReadStates() throws Exception {
        String syd = copyBook(tmp, "SB001");
        PageStore store = PageStore.getInstance();
        // A missing script makes open return false and leaves the catalog empty.
        assertFalse(store.open(syd + ".missing", "SB001", 0, 0));
        assertEquals(0, store.getItemCount());
        // chapter 0 expanded: Lesson 1, its two sections, Lesson 2
        assertTrue(store.open(syd, "SB001", 0, 0));
        assertEquals(4, store.getItemCount());
        CatalogItem lesson1 = store.getItemAt(0);
        assertTrue(lesson1.expandable && lesson1.expanded);
        assertEquals("Answer", store.getItemAt(2).title);
        // The count drops from 4 to 2 without any other call, so the visible list follows the
        // expanded flags at the moment it is read; the hidden "Answer" section then has index -1,
        // and position 2 is past the end and gives null.
        lesson1.expanded = false;
        assertEquals(2, store.getItemCount());
        assertEquals(-1, store.indexOf(store.findItem(2)));
        assertNull(store.getItemAt(2));
        // The lookup matches the plain title, while the stored title keeps its "{A}" prefix.
        assertEquals("{A}Greetings", store.findCatalogItem("Greetings").title);
        assertEquals(2, store.findCatalogItem("Answer").sentenceIndex);

        // walk sentences: forward to the end, back to the start
        assertEquals(5, store.getCount());
        assertEquals("湯姆，早安。", store.getCurrentSentence().translatedText);
        assertEquals(1, store.getCurrentSentence().explanation.size());
        // Starting at sentence 0 of 5, nextSentence succeeds four times and returns false at the
        // last, leaving the index at 4.
        int steps = 0;
        while (store.nextSentence()) {
            steps++;
        }
        assertEquals(4, steps);
        assertNull(store.getNextContent());
        assertTrue(store.getCurrentSentence().content.contains("\r\n"));
        assertTrue(store.isEnabled(4));
        assertTrue(store.previousSentence());
        assertEquals(3, store.getCurrentIndex());
        assertTrue(store.isEnabled(3));
        // Index 9 is beyond the five sentences, so goTo fails and getSentence returns null.
        assertFalse(store.goTo(9));
        assertNull(store.getSentence(9));

        // a time within a sentence, between two sentences, before the first
        assertEquals(1, store.findIndexByTime(3.0f));
        // A time after sentence 1 ends but before sentence 2 starts stays with sentence 1; 30 is
        // past the end and clamps to the last index, -1 to the first.
        assertEquals(1, store.findIndexByTime(3.7f));
        assertEquals(2, store.findIndexByTime(3.9f));
        assertEquals(4, store.findIndexByTime(30f));
        assertEquals(0, store.findIndexByTime(-1f));
        // Sentences 2 and 3 fall on either side of a chapter boundary, and "Answer" is section 1
        // under Lesson 1's node.
        assertEquals(0, store.getEntry(2).chapterIndex);
        assertEquals(1, store.getEntry(3).chapterIndex);
        CatalogItem answer = store.getEntry(2).catalogItem;
        assertEquals(1, store.findSectionIndex(answer.itemNode, answer.parentNode));
        assertSame(lesson1.itemNode, answer.parentNode);

        // read states persist beside the script
        store.setReadState(0, (byte) 1);
        store.setReadState(3, (byte) 1);
        assertTrue(store.isDirty());
        // After close, reopening with chapter 1 finds the two marks again, 2 read out of 5, and
        // Lesson 1 at item 0 is no longer expanded.
        store.close();
        assertTrue(store.open(syd, "SB001", 1, 0));
        assertEquals(2, store.getReadCount());
        assertEquals(5, store.getTotalCount());
        assertFalse(store.getItemAt(0).expanded);

        // word lists and style sheet of the open book
        WordListProvider words = WordListProvider.getInstance();
        assertEquals("color:#ff0000;", words.getStyle("text1"));
        // The levels are compared as one raw string, so the order and separators in the book's
        // word data must match exactly.
        assertEquals("how&1011,are&1011,you&1011,today&1022", words.getWordLevels("w2"));
        assertEquals(17, words.getWordList().length);
        assertEquals("[let, us, read, a, book, together]", WordQuery.getInstance().getWordList("w4").toString());
    }

    @Test
    public void largeBookLeavesAndSearchHits() throws Exception {
        BookStore store = BookStore.getInstance();
        assertTrue(store.open(copyBook(tmp, "LB001"), "LB001", 0, 0));
        assertEquals(2, store.getLeafCount());
        assertEquals(2, store.getCount());
        // The book has two leaves, so 1 selects the second; the later setLeafIndex(5) is ignored
        // and leaf 1 stays selected.
        store.setLeafIndex(1);
        store.setCurrentIndex(1);
        assertEquals(3.86f, store.getLeafFirstSentence().startTime, 0.001f);
        assertEquals(8.24f, store.getLastSegment().endTime, 0.001f);
        assertEquals(1, store.findIndexByTime(7f));
        store.setLeafIndex(5);
        assertEquals(1, store.getLeafIndex());
        assertEquals(1, store.findLeafIndex("L2"));
        assertEquals("Part 2", store.findItem(1).title);
        AudioEntry entry = store.getEntry(1);
        assertEquals("track01.mp3", entry.fileName);
        assertEquals(2, entry.startIndex);
        assertEquals(1, entry.level);

        // Upper-case "THANK" finds "thank you", so matching ignores case; the hit's leaf id and
        // page are what getPage takes to fetch the sentence.
        ArrayList<SearchResults.SearchHit> hits = store.search("THANK");
        assertEquals(1, hits.size());
        assertEquals("L2", hits.get(0).leafId);
        assertEquals(1, hits.get(0).type);
        assertEquals("I am fine, thank you.", store.getPage(hits.get(0).leafId, hits.get(0).page).originalText);
        // Leaf number 2 is past the two leaves and yields null.
        assertNull(store.getPage(2, 0));

        PageStore pages = PageStore.getInstance();
        assertTrue(pages.open(copyBook(tmp, "SB001"), "SB001", 0, 0));
        hits = pages.search("again");
        assertEquals(1, hits.size());
        assertEquals(4, hits.get(0).page);
        assertEquals(0, hits.get(0).type);
        // The hit on sentence 0 comes from its translated text, so search covers translations; a
        // lone space yields no hits.
        assertEquals(0, pages.search("早安").get(0).page);
        assertTrue(pages.search(" ").isEmpty());
    }

    @Test
    public void bookmarksSavedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        BookBookmarkStore books = new BookBookmarkStore(context, "readingbookmark.sqlite");
        ArticleBookmarkStore articles = new ArticleBookmarkStore(context, "exbookmark.sqlite");
        // Until open runs, no BookBookmarkStore instance is registered.
        assertNull(BookBookmarkStore.getInstance());
        books.open();
        articles.open();
        try {
            assertSame(books, BookBookmarkStore.getInstance());
            assertSame(articles, ArticleBookmarkStore.getInstance());
            assertNull(books.loadBookmarks("SB001"));
            books.saveBookmarks("SB001", "{1, 4}");
            // A second save for the same book replaces the first instead of adding to it.
            books.saveBookmarks("SB001", "{2}");
            assertEquals("{2}", books.loadBookmarks("SB001"));
            // Article bookmarks are keyed by book and index, so index 0 of the same book stays
            // empty.
            articles.saveBookmarks("LB001", 1, "{0, 1}");
            assertNull(articles.loadBookmarks("LB001", 0));
            assertEquals("{0, 1}", articles.loadBookmarks("LB001", 1));
        } finally {
            books.close();
            articles.close();
        }
        assertNull(BookBookmarkStore.getInstance());
        // A fresh store on the same database file reads "{2}" back, showing that the save reached
        // the file and not just the closed instance.
        BookBookmarkStore again = new BookBookmarkStore(context, "readingbookmark.sqlite");
        again.open();
        assertEquals("{2}", again.loadBookmarks("SB001"));
        again.close();
    }
}

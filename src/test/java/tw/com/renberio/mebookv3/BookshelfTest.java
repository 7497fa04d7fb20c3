/*
 * Opens Bookshelf on a real SQLite file under Robolectric and checks four things: rows survive
 * closing and reopening, the three sort orders arrange books as expected, season episodes are
 * found by id prefix, and books parsed from catalog XML by CatalogXmlHandler keep every field when
 * stored. Opening registers the shelf as the shared instance, and closing clears it.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    /**
     * Only id, name and type are set; the other fields keep BookItem's defaults.
     */
    private static BookItem book(String id, String name, int type) {
        BookItem b = new BookItem();
        b.bookId = id;
        b.bookName = name;
        b.bookType = type;
        return b;
    }

    /**
     * Ids joined by single spaces in list order, for example "X1 DRAMA01B DRAMA01A".
     */
    private static String ids(ArrayList<BookItem> books) {
        StringBuilder sb = new StringBuilder();
        for (BookItem b : books)
            sb.append(b.bookId).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void bookAddedIsFoundAgainAfterReopening() {
        Context ctx = RuntimeEnvironment.getApplication();
        Bookshelf shelf = new Bookshelf(ctx, "bookcase.sqlite");
        shelf.open();
        assertSame(shelf, Bookshelf.getInstance());
        BookItem b = book("B0000001", "Reader", BookItem.TYPE_READING);
        b.deliveryId = "D1";
        b.hasTrial = true;
        b.trial = 2;
        Bookshelf.getInstance().addBook(new BookItem(b));
        assertTrue(shelf.contains("B0000001"));
        // contains matches the whole id, so an id with a "_50" suffix is a separate entry.
        assertFalse(shelf.contains("B0000001_50"));
        shelf.close();
        assertNull(Bookshelf.getInstance());

        // A new Bookshelf on the same file name sees the row written before close.
        shelf = new Bookshelf(ctx, "bookcase.sqlite");
        shelf.open();
        assertTrue(shelf.contains("B0000001"));
        BookItem read = shelf.getBooks().get(0);
        assertEquals("Reader", read.bookName);
        assertEquals("D1", read.deliveryId);
        assertEquals(BookItem.TYPE_READING, read.bookType);
        assertTrue(read.hasTrial);
        assertEquals(2, read.trial);
        shelf.removeBook("B0000001");
        assertFalse(shelf.contains("B0000001"));
        shelf.close();
    }

    @Test
    public void sortOrdersFlagsAndDramaEpisodes() {
        Bookshelf shelf = new Bookshelf(RuntimeEnvironment.getApplication(), "bookcase.sqlite");
        shelf.open();
        shelf.addBook(book("DRAMA01A", "b", BookItem.TYPE_SEASON));
        shelf.addBook(book("DRAMA01B", "C", BookItem.TYPE_SEASON));
        shelf.addBook(book("X1", "a", BookItem.TYPE_VOCABULARY));
        // With no order chosen, the newest addition comes first: added A, B, X1 and listed X1, B,
        // A.
        assertEquals("X1 DRAMA01B DRAMA01A", ids(shelf.getBooks()));
        shelf.updateOpenTime("DRAMA01A", "20260101120000");
        shelf.setSortOrder(Bookshelf.SORT_BY_OPENED);
        // Ordered by open time, the only book with an open time leads, and the rest keep
        // newest-first order.
        assertEquals("DRAMA01A X1 DRAMA01B", ids(shelf.getBooks()));
        shelf.setSortOrder(Bookshelf.SORT_BY_NAME);
        // Ordered by name, case is ignored: "a", "b", "C", rather than upper-case "C" first.
        assertEquals("X1 DRAMA01A DRAMA01B", ids(shelf.getBooks()));

        shelf.updateDownloadState("DRAMA01B", true);
        shelf.saveUpdateDate("DRAMA01B", "20260102");
        // Episodes are the season books whose id starts with the prefix, A before B, each with its
        // stored download flag and update date.
        ArrayList<BookItem> episodes = shelf.getDramaBooks("DRAMA01");
        assertEquals("DRAMA01A DRAMA01B", ids(episodes));
        assertFalse(episodes.get(0).downloaded);
        assertTrue(episodes.get(1).downloaded);
        assertEquals("20260102", episodes.get(1).updateDate);
        // An underscore in the prefix is matched as itself, not as a one-character wildcard, so
        // "DRAMA0_" finds neither episode.
        assertEquals(0, shelf.getDramaBooks("DRAMA0_").size());
        shelf.close();
    }

    @Test
    public void catalogXmlFillsTheSameFieldsTheShelfKeeps() throws Exception {
        String xml = "<catalog><eBook><bid>B7</bid><bookName>Title</bookName><sku>s7</sku>"
                + "<Delivery-ID>D7</Delivery-ID><eBookType>6</eBookType><eBookTypeUser>Voc</eBookTypeUser>"
                + "<vocnumber>120</vocnumber><trial>1</trial><hasTrial>true</hasTrial></eBook></catalog>";
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        XMLReader xr = spf.newSAXParser().getXMLReader();
        CatalogXmlHandler handler = new CatalogXmlHandler();
        xr.setContentHandler(handler);
        xr.parse(new InputSource(new StringReader(xml)));
        BookItem b = handler.getBooks().get(0);
        // The eBook element's type counts as a supported vocabulary type.
        assertTrue(BookItem.isVocBook(b.bookType));
        assertTrue(BookItem.isSupportedBookType(b.bookType));

        Bookshelf shelf = new Bookshelf(RuntimeEnvironment.getApplication(), "bookcase.sqlite");
        shelf.open();
        shelf.addBook(b);
        BookItem read = shelf.getBooks().get(0);
        // Each text element lands in its own field and is read back unchanged after storing.
        assertEquals("Title s7 D7 Voc 120 1 true",
                read.bookName + " " + read.sku + " " + read.deliveryId + " " + read.bookTypeUser + " "
                        + read.vocNumber + " " + read.trial + " " + read.hasTrial);
        shelf.close();
    }
}

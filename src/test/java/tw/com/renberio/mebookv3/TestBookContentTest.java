/*
 * Builds the sample test book's content database from its SQL script before each test, opens it
 * through ContentDatabase, and checks what the catalog's queries and each question loader read
 * back from it. setUp writes the file at the path ContentDatabase resolves from the file name and
 * book folder, so the build has to come before openDatabase, and tearDown closes it again. Every
 * loader shares the one SQLiteDatabase handle from getDatabase. The negative cases pass an id from
 * another table, an unknown id or a null handle, and expect null or false back.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.renberio.mebookv3.ListeningFillinLoader.ListeningFillinItem;
import tw.com.renberio.mebookv3.ListeningIndependentLoader.ListeningIndependentItem;
import tw.com.renberio.mebookv3.ListeningIntegratedLoader.ListeningIntegratedItem;
import tw.com.renberio.mebookv3.ListeningSubQuestionLoader.ListeningSubQuestionItem;
import tw.com.renberio.mebookv3.ReadingFillinLoader.ReadingFillinItem;
import tw.com.renberio.mebookv3.ReadingIndependentLoader.ReadingIndependentItem;
import tw.com.renberio.mebookv3.ReadingIntegratedLoader.ReadingIntegratedItem;
import tw.com.renberio.mebookv3.ReadingPassageLoader.ReadingPassageItem;

/** The sample test book's content database, built from its .sql, opened through ContentDatabase. */
@RunWith(RobolectricTestRunner.class)
public class TestBookContentTest {
    private Context context;
    /**
     * Opened in setUp and closed in tearDown; db is its handle, passed to every loader.
     */
    private ContentDatabase content;
    private SQLiteDatabase db;

    /** Builds a .sqlite file from the sample book's .sql text, one statement a line. */
    static void buildSampleTestBook(File target) throws Exception {
        // The parent folders are created so openOrCreateDatabase can make the file under a fresh
        // storage root.
        target.getParentFile().mkdirs();
        // Any file left from an earlier test is removed, so the script's statements run against an
        // empty database.
        target.delete();
        SQLiteDatabase built = SQLiteDatabase.openOrCreateDatabase(target, null);
        try {
            // Each line is executed as one whole statement, so a statement split over several
            // lines of the script would fail; the path is relative to the test's working
            // directory.
            for (String line : Files.readAllLines(new File("stubs/content/books/TB001/TB001A-02-01.sql").toPath(), StandardCharsets.UTF_8)) {
                // Blank lines and lines starting with "--" are skipped; startsWith is applied to
                // the untrimmed line, so only comments that begin in the first column are dropped.
                if (line.trim().length() > 0 && !line.startsWith("--"))
                    built.execSQL(line);
            }
        } finally {
            // Closed in finally so the file is released even when a statement throws, before
            // ContentDatabase opens it.
            built.close();
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The target is StorageHelper's root plus the "TB001" folder, the same folder and file
        // name handed to ContentDatabase on the next line.
        buildSampleTestBook(new File(StorageHelper.getRootPath(context) + "/TB001/TB001A-02-01.sqlite"));
        content = new ContentDatabase(context, "TB001A-02-01.sqlite", "TB001");
        // openDatabase must run before getDatabase, which returns null while nothing is open.
        content.openDatabase();
        db = content.getDatabase();
    }

    @After
    public void tearDown() {
        content.close();
    }

    @Test
    public void menuAndQuestionCountAsTheCatalogReadsThem() {
        assertTrue(content.isOpened());
        // TestCatalogActivity.loadMenu's queries
        StringBuilder menu = new StringBuilder();
        // content_yn marks a menu entry that has questions; the builder below shows it as "+", so
        // "1_1" with flag 1 appends "1_1+ " and the heading "1" with flag 0 appends "1 ".
        Cursor cur = db.rawQuery("SELECT menu_id, menu_name, content_yn FROM menu ORDER BY menu_id", null);
        while (cur.moveToNext()) {
            MenuItem2 item = new MenuItem2();
            item.menuId = cur.getString(0);
            item.menuName = cur.getString(1);
            item.contentFlag = cur.getInt(2);
            menu.append(item.menuId).append(item.contentFlag == 1 ? "+ " : " ");
        }
        cur.close();
        assertEquals("1 1_1+ 1_2+ 1_3+ 2 2_1+ 2_2+ 2_3+ ", menu.toString());
        // sequence holds one row per question in test order; the ten rows match the "Questions:
        // 10" the catalog shows in VocQuizJobsTest.
        cur = db.rawQuery("SELECT [table], [qid] from sequence ORDER BY [test_order]", null);
        assertEquals(10, cur.getCount());
        cur.close();

        // This file was never built, so openDatabase leaves the database closed and getDatabase
        // null instead of throwing.
        ContentDatabase missing = new ContentDatabase(context, "TB009-02-01.sqlite", "TB001");
        missing.openDatabase();
        assertFalse(missing.isOpened());
        assertNull(missing.getDatabase());
    }

    @Test
    public void eachLoaderReadsItsItem() {
        ListeningIndependentItem li = new ListeningIndependentLoader(context, db).getItem("LI02");
        assertEquals("On platform two.", li.option1);
        assertEquals("六點半。", li.optionTranslation2);
        // optionText1 is null in this row while option1 holds text.
        assertNull(li.optionText1);
        assertEquals(2, li.answer);
        assertEquals("TB001A-L01", li.mp3Name);
        // The last two fields of a range are seconds and tenths, so "0:2:0-0:4:5" runs from 2.0 s
        // to 4.5 s; VocQuizJobsTest sees LI02 start at position 2000.
        assertEquals("0:2:0-0:4:5", li.mp3Time);
        assertEquals("What time does the train leave?", li.script);
        assertNull(li.getImageFileName());

        ListeningIntegratedLoader integratedLoader = new ListeningIntegratedLoader(context, db);
        ListeningIntegratedItem lg = integratedLoader.getItem("LG02");
        // An integrated question points at the shared sub-question (the conversation) through
        // subQuestionId.
        assertEquals("SQ01", lg.subQuestionId);
        assertEquals("Friday", lg.option2);
        assertEquals("0:13:5-0:15:0", lg.mp3Time);
        // Only LG01, the first question of its group, reports true.
        assertTrue(integratedLoader.isFirstQuestion("LG01"));
        assertFalse(integratedLoader.isFirstQuestion("LG02"));

        ListeningSubQuestionItem sq = new ListeningSubQuestionLoader(context, db).getItem(lg.subQuestionId);
        assertEquals("TB001A-L01", sq.mp3Name);
        // The sub-question carries the conversation's range, 4.9 s to 10.3 s, which the quiz plays
        // before each question of the group.
        assertEquals("0:4:9-0:10:3", sq.mp3Time);
        assertTrue(sq.script.startsWith("W: Are you coming"));

        ListeningFillinItem lf = new ListeningFillinLoader(context, db).getItem("LF01");
        assertEquals("0:15:4-0:17:8", lf.mp3Time);
        assertTrue(lf.question.startsWith("Please ______"));

        ReadingIndependentItem ri = new ReadingIndependentLoader(context, db).getItem("RI01");
        assertEquals("walks", ri.option2);
        assertEquals(2, ri.answer);
        assertEquals("她每天走路上學。", ri.translation);

        ReadingIntegratedLoader readingIntegratedLoader = new ReadingIntegratedLoader(context, db);
        ReadingIntegratedItem rg = readingIntegratedLoader.getItem("RG02");
        assertEquals("Children under 12", rg.option2);
        assertFalse(readingIntegratedLoader.isFirstQuestion("RG02"));
        assertTrue(readingIntegratedLoader.isFirstQuestion("RG01"));
        // passageId links a reading integrated question to its passage row.
        ReadingPassageItem passage = new ReadingPassageLoader(context, db).getItem(rg.passageId);
        assertTrue(passage.passage.startsWith("NOTICE"));

        ReadingFillinItem rf = new ReadingFillinLoader(context, db).getItem("RF01");
        // The quiz in VocQuizJobsTest accepts "Took off" against this answer string.
        assertEquals("take/took+off", rf.answer);

        // A question of another table, an unknown id, or no database (the content failed to open)
        assertNull(new ReadingFillinLoader(context, db).getItem("LF01"));
        // An unknown id gives null, as does a qid looked up through another table's loader.
        assertNull(new ReadingPassageLoader(context, db).getItem("P99"));
        // A null handle, as when the content failed to open, makes getItem return null and
        // isFirstQuestion false.
        assertNull(new ListeningIndependentLoader(context, null).getItem("LI01"));
        assertFalse(new ListeningIntegratedLoader(context, null).isFirstQuestion("LG01"));
    }
}

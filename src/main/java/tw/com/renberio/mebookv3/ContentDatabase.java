/*
 * Holds one read-only SQLite handle for a book's content file and opens it on demand. openDatabase
 * must run before getDatabase is used; isOpened reports whether that worked, and getDatabase
 * returns null otherwise, so callers must check. close releases the handle and lets openDatabase
 * open the file again. The path is built from the storage root, the book id and the file name
 * given to the constructor.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * The downloaded content of a test book, opened read-only from
 * {@code <StorageHelper.getRootPath>/<bookId>/<fileName>}, where the file name is
 * {@code <deliveryId>-02-01.sqlite}.
 *
 * <p>Content format: one SQLite file with these tables (text columns may be NULL; an option left
 * NULL ends the list of options, so options are filled from option1 on):
 * <pre>
 * menu(menu_id TEXT PRIMARY KEY, menu_name TEXT, content_yn INTEGER, [explain] TEXT)
 *     menu_id is hierarchical with '_' ("1", "1_1", "1_1_2"); content_yn 1 marks a menu that
 *     holds questions, 0 a heading; explain is an optional explanation (HTML) of the menu.
 * sequence(test_order INTEGER, menu1_id TEXT, menu2_id TEXT, menu3_id TEXT, remind TEXT,
 *          [set] TEXT, [table] TEXT, qid TEXT, mp3 TEXT, mp3_time TEXT)
 *     one row per question in test order: menu1_id..menu3_id are the menu ids of each level the
 *     question belongs to ("1", "1_2", "1_2_1"), remind an optional reminder shown before the
 *     first question, set the title shown above it, table the question table and qid the
 *     question's id in it.
 * listening_independent(qid TEXT PRIMARY KEY, question TEXT, image TEXT, mp3 TEXT, mp3_time TEXT,
 *          option1..option4 TEXT, option_text1..option_text4 TEXT,
 *          option_translation1..option_translation4 TEXT, answer INTEGER, analysis TEXT,
 *          keyword TEXT, script TEXT, script_translation TEXT)
 * listening_sub_question(sub_question_id TEXT PRIMARY KEY, question TEXT, mp3 TEXT NOT NULL,
 *          mp3_time TEXT, keyword TEXT, script TEXT, translation TEXT)
 *     the shared part (intro audio, talk, script) of a group of listening_integrated questions.
 * listening_integrated(qid TEXT PRIMARY KEY, sub_question_id TEXT NOT NULL, question TEXT,
 *          mp3 TEXT, mp3_time TEXT, option1..option4, option_text1..4, option_translation1..4,
 *          answer INTEGER, analysis TEXT, keyword TEXT, question_script TEXT,
 *          question_translation TEXT)
 * listening_fillin(qid TEXT PRIMARY KEY, question TEXT, mp3 TEXT, mp3_time TEXT)
 * reading_independent(qid TEXT PRIMARY KEY, question TEXT, translation TEXT, option1..option4,
 *          option_text1..4, option_translation1..4, answer INTEGER, analysis TEXT, keyword TEXT)
 * reading_passage(passage_id TEXT PRIMARY KEY, passage TEXT, translation TEXT, keyword TEXT)
 * reading_integrated(qid TEXT PRIMARY KEY, passage_id TEXT NOT NULL, question TEXT,
 *          question_translation TEXT, option1..option4, option_text1..4, option_translation1..4,
 *          answer INTEGER, analysis TEXT, keyword TEXT)
 * reading_fillin(qid TEXT PRIMARY KEY, question TEXT, answer TEXT, keyword TEXT, analysis TEXT)
 * </pre>
 * answer is 1-based for multiple choice (1 = option1); a fill-in answer joins the words with '+'
 * and a word's alternatives with '/' ("take/took+off"). mp3 names a file in the book folder (".mp3"
 * may be left out) and mp3_time a range "M:S:T-M:S:T" (T in tenths of a second; empty = the whole
 * file). A qid is unique within the book, over all question tables, and each question has one
 * sequence row. Integrated questions of one group (one passage) are asked in qid order. Text may
 * hold HTML; relative references resolve against the book folder.
 */
public class ContentDatabase {

    /**
     * Used only to find the storage root when the path is built.
     */
    private final Context context;
    private final String fileName;
    private final String bookId;

    /**
     * Null means never opened, failed to open, or closed; this field is the only holder of the
     * handle in this class.
     */
    private SQLiteDatabase database = null;

    public ContentDatabase(Context context, String fileName, String bookId) {
        this.context = context;
        this.fileName = fileName;
        this.bookId = bookId;
    }

    /**
     * Opens the file read-only. A missing or unreadable file leaves the database closed, which
     * isOpened reports.
     */
    public void openDatabase() {
        // A second call keeps the current handle instead of opening another one beside it.
        if (database != null)
            return;

        // Example: with root R, bookId "B1" and fileName "D9-02-01.sqlite", the path is
        // R/B1/D9-02-01.sqlite.
        File file = new File(String.format("%s/%s/%s", StorageHelper.getRootPath(context), bookId, fileName));
        // A missing path or a directory returns without calling SQLite, which leaves the database
        // closed.
        if (!file.isFile())
            return;

        try {
            // Read-only, so the content can't be changed through this handle.
            database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            e.printStackTrace();
            // Keeps the rule that a non-null field means an opened handle.
            database = null;
        }
    }

    public boolean isOpened() {
        // isOpen is checked as well because getDatabase hands out the handle itself, and a caller
        // may close it directly.
        return database != null && database.isOpen();
    }

    /**
     * Null while the database is not open.
     */
    public SQLiteDatabase getDatabase() {
        // Returning null for a handle that was closed elsewhere keeps callers off a dead
        // connection.
        return isOpened() ? database : null;
    }

    public void close() {
        if (database != null) {
            // Resetting the field lets openDatabase reopen later and makes a second close do
            // nothing.
            database.close();
            database = null;
        }
    }
}

/*
 * Keeps one text value per book id in an SQLite table and publishes itself as the current store
 * between open and close. The caller constructs it with a file name, calls open before any load or
 * save, and calls close when done. getInstance lets other code reach the open store without
 * holding a reference.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Bookmarks of sentence books: per book the bookmarked sentences as BitSet text ("{1, 4}"), in
 * the SQLite file the reader names (table bookmark(book_id TEXT PRIMARY KEY, bits TEXT)). The
 * reader opens it; while it is open getInstance returns it.
 */
public class BookBookmarkStore {
    private static BookBookmarkStore instance;

    private final Context context;
    private final String dbFile;
    private SQLiteDatabase db;

    public BookBookmarkStore(Context context, String dbFile) {
        this.context = context.getApplicationContext();
        this.dbFile = dbFile;
    }

    /**
     * The store that is open, null when none.
     */
    public static synchronized BookBookmarkStore getInstance() {
        return instance;
    }

    public boolean open() {
        // open must come before loadBookmarks and saveBookmarks, because db stays null until this
        // line runs.
        db = context.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (book_id TEXT PRIMARY KEY, bits TEXT)");
        // The instance is published only after the table exists, under the same class lock that
        // getInstance uses.
        synchronized (BookBookmarkStore.class) {
            instance = this;
        }
        return true;
    }

    public void close() {
        synchronized (BookBookmarkStore.class) {
            // The shared reference is cleared only while it still points here, so closing an older
            // store does not hide a newer one that is open.
            if (instance == this) {
                instance = null;
            }
        }
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * The book's bookmarks as saved, null when none were saved.
     */
    public String loadBookmarks(String bookId) {
        // try-with-resources closes the cursor on both the found and the not-found path.
        try (Cursor c = db.rawQuery("SELECT bits FROM bookmark WHERE book_id = ?", new String[] {bookId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void saveBookmarks(String bookId, String bits) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("bits", bits);
        // Replace on conflict keeps one row per book: saving again overwrites the earlier bits
        // instead of failing on the primary key.
        db.insertWithOnConflict("bookmark", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}

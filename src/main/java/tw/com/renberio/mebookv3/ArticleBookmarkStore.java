/*
 * Persists per-leaf sentence bookmarks in one SQLite file and exposes the open store through a
 * static slot. A caller constructs it with a file name, calls open before any load or save, and
 * calls close when done. open publishes the instance, and close withdraws it only if it is still
 * the published one, so closing an older store cannot unpublish a newer one.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Bookmarks of large books: per book and leaf the bookmarked sentences of the leaf as BitSet text
 * ("{1, 4}"), in the SQLite file the reader names (table bookmark(book_id TEXT, leaf INTEGER,
 * bits TEXT, PRIMARY KEY(book_id, leaf))). The reader opens it; while it is open getInstance
 * returns it.
 */
public class ArticleBookmarkStore {
    private static ArticleBookmarkStore instance;

    private final Context context;
    private final String dbFile;
    private SQLiteDatabase db;

    public ArticleBookmarkStore(Context context, String dbFile) {
        // Keeping the application context means the static instance does not hold on to the
        // caller's activity.
        this.context = context.getApplicationContext();
        this.dbFile = dbFile;
    }

    /**
     * The store that is open, null when none.
     */
    public static synchronized ArticleBookmarkStore getInstance() {
        return instance;
    }

    public boolean open() {
        // openOrCreateDatabase creates the file on first use, and CREATE TABLE IF NOT EXISTS makes
        // reopening harmless. The method returns true on every path that does not throw.
        db = context.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (book_id TEXT, leaf INTEGER, bits TEXT, PRIMARY KEY (book_id, leaf))");
        synchronized (ArticleBookmarkStore.class) {
            instance = this;
        }
        return true;
    }

    public void close() {
        synchronized (ArticleBookmarkStore.class) {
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
     * The leaf's bookmarks as saved, null when none were saved.
     */
    public String loadBookmarks(String bookId, int leafIndex) {
        // try-with-resources closes the cursor even when reading throws.
        try (Cursor c = db.rawQuery("SELECT bits FROM bookmark WHERE book_id = ? AND leaf = ?",
                new String[] {bookId, String.valueOf(leafIndex)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void saveBookmarks(String bookId, int leafIndex, String bits) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("leaf", leafIndex);
        values.put("bits", bits);
        // CONFLICT_REPLACE on the (book_id, leaf) key overwrites the previous bits, so each leaf
        // keeps a single row.
        db.insertWithOnConflict("bookmark", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}

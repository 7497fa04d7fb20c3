/*
 * Caches each month's news list XML in one SQLite table, keyed by the month string, with a flag
 * for whether that list is final. The constructor only builds the open helper. open() obtains the
 * writable database and must run before getMonth or saveMonth, because both use the database field
 * directly. close() releases the database and clears the field again. saveMonth overwrites any
 * earlier row for the same month, so a month can be refreshed until it is saved as complete.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Cache of the monthly news lists, one row per month ("YYYYMM"): the list XML as received and
 * whether the month is complete. Open it with open() before use and close it when done.
 */
public class NewsDatabase {

    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_MONTHS = "news_months";
    private static final String COLUMN_YEAR_MONTH = "year_month";
    private static final String COLUMN_CONTENT = "content";
    private static final String COLUMN_COMPLETE = "complete";

    private final OpenHelper helper;
    /**
     * Null until open() runs and null again after close(); getMonth and saveMonth dereference it
     * without a check.
     */
    private SQLiteDatabase database = null;

    public NewsDatabase(Context context, String dbFileName) {
        helper = new OpenHelper(context, dbFileName);
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        database = null;
    }

    /**
     * Returns the cached list of a month, or null if that month was never saved.
     */
    public CachedMonth getMonth(String yearMonth) {
        // year_month is the primary key, so at most one row can match and only the first row is
        // read.
        Cursor cursor = database.query(TABLE_MONTHS, new String[]{COLUMN_CONTENT, COLUMN_COMPLETE},
                COLUMN_YEAR_MONTH + " = ?", new String[]{yearMonth}, null, null, null);
        try {
            if (!cursor.moveToFirst())
                return null;

            CachedMonth month = new CachedMonth();
            month.content = cursor.getString(0);
            // saveMonth stores 1 or 0; any non-zero value reads as complete.
            month.complete = cursor.getInt(1) != 0;
            return month;
        } finally {
            cursor.close();
        }
    }

    /**
     * Saves a month's list, replacing what was cached for that month.
     */
    public void saveMonth(String yearMonth, String xml, boolean complete) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_YEAR_MONTH, yearMonth);
        values.put(COLUMN_CONTENT, xml);
        values.put(COLUMN_COMPLETE, complete ? 1 : 0);
        // CONFLICT_REPLACE removes an existing row with the same year_month before inserting, so
        // saving "202405" twice leaves one row that holds the second XML and flag.
        database.insertWithOnConflict(TABLE_MONTHS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_MONTHS + " (" + COLUMN_YEAR_MONTH + " TEXT PRIMARY KEY, "
                    + COLUMN_CONTENT + " TEXT, " + COLUMN_COMPLETE + " INTEGER NOT NULL DEFAULT 0)");
        }

        /**
         * Left empty because version 1 has nothing to migrate; if DATABASE_VERSION is raised
         * without code here, the existing table stays as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

/*
 * Stores one quiz result per question in a SQLite file through an SQLiteOpenHelper. openDatabase
 * has to run first: while the database field is null, addRecord does nothing and both counts
 * return 0. addRecord upserts by qid, so each count query over the table counts questions rather
 * than attempts. closeDatabase releases the helper and clears the field, so a later openDatabase
 * opens the file again instead of returning early.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A test book's answers (user data, the app's database folder, file
 * {@code <bookId>-quizhistory.sqlite}): one row per question, keyed by qid (unique within a
 * book), holding the latest answer, so a question answered again is still counted once. Each
 * record is committed at once, since the chapter list re-reads the file while the quiz is open.
 */
public class QuizHistoryDatabase {

    /**
     * The one table name used by the create statement and every query below.
     */
    private static final String TABLE = "quiz_history";

    private final Helper helper;
    /**
     * Null until openDatabase succeeds, and null again after closeDatabase or a failed open; every
     * method checks it before touching the table.
     */
    private SQLiteDatabase database = null;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context, String fileName) {
            // Version 1 with no cursor factory; onCreate runs only when the file has no schema
            // yet, on the first getWritableDatabase.
            super(context, fileName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // qid as primary key is what lets CONFLICT_REPLACE in addRecord overwrite an earlier
            // answer instead of adding a second row.
            db.execSQL("CREATE TABLE " + TABLE + " (qid TEXT PRIMARY KEY, menu_id TEXT, correct INTEGER NOT NULL, answered_at INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public QuizHistoryDatabase(Context context, String fileName) {
        helper = new Helper(context, fileName);
    }

    /**
     * Opens the file, creating it when missing. On failure the counts are 0 and records are
     * dropped.
     */
    public void openDatabase() {
        // A second call keeps the connection already open rather than opening another.
        if (database != null)
            return;
        try {
            database = helper.getWritableDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
            database = null;
        }
    }

    public void closeDatabase() {
        helper.close();
        // Clearing the field matters: otherwise openDatabase would return early and keep using the
        // handle the helper just closed.
        database = null;
    }

    /**
     * Records the answer to a question, replacing an earlier answer to it; correct is 1 or 0.
     */
    public void addRecord(String menuId, String qid, int correct) {
        if (database == null || qid == null)
            return;

        ContentValues values = new ContentValues();
        values.put("qid", qid);
        values.put("menu_id", menuId);
        values.put("correct", correct);
        // Stored with the row; neither count reads it.
        values.put("answered_at", System.currentTimeMillis());
        try {
            // REPLACE deletes the row with the same qid and inserts this one. A question answered
            // correctly and then wrongly therefore stays one answered row, counted as not correct.
            database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The number of questions answered at least once.
     */
    public int getAnsweredCount() {
        return count("SELECT COUNT(*) FROM " + TABLE);
    }

    /**
     * The number of questions whose latest answer was correct.
     */
    public int getCorrectCount() {
        return count("SELECT COUNT(*) FROM " + TABLE + " WHERE correct = 1");
    }

    /**
     * Runs a query that yields one number and returns the first column of the first row. It gives
     * 0 with no open database, with no row or on an SQL error, and the finally block closes the
     * cursor on every path.
     */
    private int count(String sql) {
        if (database == null)
            return 0;

        Cursor c = null;
        try {
            c = database.rawQuery(sql, null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (c != null)
                c.close();
        }
    }
}

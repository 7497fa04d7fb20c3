package tw.com.renberio.mebookv3;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * What the quiz loaders share: a test book's content database (format: ContentDatabase), the
 * query of one row by its key and the order of questions within a group. A null database (the
 * content failed to open) finds nothing.
 */
abstract class QuizLoader<T> {

    private final SQLiteDatabase db;

    QuizLoader(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The item made from the row the cursor stands on.
     */
    protected abstract T read(Cursor c);

    /**
     * The item of the first row that sql (one parameter, key) finds. Null when there is none, and
     * on an SQL error or a missing column.
     */
    protected T queryItem(String sql, String key) {
        if (db == null || key == null)
            return null;

        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[]{key});
            if (!c.moveToFirst())
                return null;

            return read(c);
        } catch (SQLException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * True when qid is the first question (lowest qid) of its group in table, the group named by
     * groupColumn.
     */
    protected boolean isFirstOfGroup(String qid, String table, String groupColumn) {
        if (db == null || qid == null)
            return false;

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT MIN(qid) FROM " + table + " WHERE " + groupColumn + " = " +
                    "(SELECT " + groupColumn + " FROM " + table + " WHERE qid = ?)", new String[]{qid});
            return c.moveToFirst() && qid.equals(c.getString(0));
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (c != null)
                c.close();
        }
    }

    protected static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}

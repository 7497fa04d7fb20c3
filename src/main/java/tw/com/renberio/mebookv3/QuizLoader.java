/*
 * Shared base of the quiz loaders. Subclasses supply the SQL and read(Cursor). queryItem binds one
 * key, turns the first row into an item through read, and closes the cursor on every path.
 * readChoices and text look columns up by name, so a missing column throws
 * IllegalArgumentException, which queryItem catches and turns into null. isFirstOfGroup uses one
 * nested query to tell whether a qid is the lowest in its group.
 */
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

    /**
     * May be null; each query method checks it first and answers null or false.
     */
    private final SQLiteDatabase db;

    /**
     * What the multiple-choice questions share: the qid, the question and up to four options
     * with their texts and translations; answer is 1-based.
     */
    static class ChoiceItem {
        public String qid;
        public String question;
        public String option1;
        public String option2;
        public String option3;
        public String option4;
        public String optionText1;
        public String optionText2;
        public String optionText3;
        public String optionText4;
        public String optionTranslation1;
        public String optionTranslation2;
        public String optionTranslation3;
        public String optionTranslation4;
        public int answer;
        public String analysis;
        public String keyword;
    }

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
        // A null key returns before rawQuery, so no query is ever bound with a null argument.
        if (db == null || key == null)
            return null;

        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[]{key});
            // Only the first matching row is read; any later rows with the same key are ignored.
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
            // The inner query finds the group value of qid, and the outer query takes the smallest
            // qid sharing it. For qids "a1" and "a2" on group "p1": "a1" gives true and "a2" gives
            // false. A qid missing from the table makes the inner value NULL, so nothing matches,
            // MIN is null and equals fails. MIN compares text, so "10" sorts before "9". table and
            // groupColumn are pasted into the SQL text, so callers pass fixed names.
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

    /**
     * Fills the fields of ChoiceItem from the columns qid, question, option1..4,
     * option_text1..4, option_translation1..4, answer, analysis and keyword.
     */
    protected static void readChoices(Cursor c, ChoiceItem item) {
        item.qid = text(c, "qid");
        item.question = text(c, "question");
        item.option1 = text(c, "option1");
        item.option2 = text(c, "option2");
        item.option3 = text(c, "option3");
        item.option4 = text(c, "option4");
        item.optionText1 = text(c, "option_text1");
        item.optionText2 = text(c, "option_text2");
        item.optionText3 = text(c, "option_text3");
        item.optionText4 = text(c, "option_text4");
        item.optionTranslation1 = text(c, "option_translation1");
        item.optionTranslation2 = text(c, "option_translation2");
        item.optionTranslation3 = text(c, "option_translation3");
        item.optionTranslation4 = text(c, "option_translation4");
        // The only field read as a number; the rest stay strings, null where the column is NULL.
        item.answer = c.getInt(c.getColumnIndexOrThrow("answer"));
        item.analysis = text(c, "analysis");
        item.keyword = text(c, "keyword");
    }

    /**
     * Looks the column up by name, so SELECT * rows work whatever their column order; a missing
     * column throws IllegalArgumentException.
     */
    protected static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}

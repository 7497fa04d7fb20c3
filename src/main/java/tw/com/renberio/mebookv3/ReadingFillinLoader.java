package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads questions of the table reading_fillin (format: ContentDatabase). A null database finds
 * nothing.
 */
public class ReadingFillinLoader {

    /**
     * A question answered by typing: answer joins the expected words with '+' and each word's
     * alternatives with '/' ("take/took+off").
     */
    public static class ReadingFillinItem {
        public String qid;
        public String question;
        public String answer;
        public String keyword;
        public String analysis;
    }

    private final SQLiteDatabase db;

    public ReadingFillinLoader(Context context, SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Null when the question is not found.
     */
    public ReadingFillinItem getItem(String qid) {
        if (db == null || qid == null)
            return null;

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT qid, question, answer, keyword, analysis FROM reading_fillin WHERE qid = ?", new String[]{qid});
            if (!c.moveToFirst())
                return null;

            ReadingFillinItem item = new ReadingFillinItem();
            item.qid = c.getString(0);
            item.question = c.getString(1);
            item.answer = c.getString(2);
            item.keyword = c.getString(3);
            item.analysis = c.getString(4);
            return item;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }
}

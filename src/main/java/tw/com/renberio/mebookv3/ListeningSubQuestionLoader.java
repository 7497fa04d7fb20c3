package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads the table listening_sub_question (format: ContentDatabase): the shared part of a group of
 * listening_integrated questions. A null database finds nothing.
 */
public class ListeningSubQuestionLoader {

    /**
     * The group's talk: its question (HTML), intro audio mp3Name (never null) with range mp3Time,
     * script and its translation.
     */
    public static class ListeningSubQuestionItem {
        public String subQuestionId;
        public String question;
        public String mp3Name;
        public String mp3Time;
        public String keyword;
        public String script;
        public String translation;
    }

    private final SQLiteDatabase db;

    public ListeningSubQuestionLoader(Context context, SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Null when the group is not found.
     */
    public ListeningSubQuestionItem getItem(String subQuestionId) {
        if (db == null || subQuestionId == null)
            return null;

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM listening_sub_question WHERE sub_question_id = ?", new String[]{subQuestionId});
            if (!c.moveToFirst())
                return null;

            ListeningSubQuestionItem item = new ListeningSubQuestionItem();
            item.subQuestionId = text(c, "sub_question_id");
            item.question = text(c, "question");
            item.mp3Name = text(c, "mp3");
            item.mp3Time = text(c, "mp3_time");
            item.keyword = text(c, "keyword");
            item.script = text(c, "script");
            item.translation = text(c, "translation");
            return item;
        } catch (SQLException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}

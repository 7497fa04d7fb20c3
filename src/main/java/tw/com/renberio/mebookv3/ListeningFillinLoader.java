package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads questions of the table listening_fillin (format: ContentDatabase). A null database finds
 * nothing.
 */
public class ListeningFillinLoader {

    /**
     * A dictation: the question (HTML) and the audio mp3Name with its range mp3Time.
     */
    public static class ListeningFillinItem {
        public String qid;
        public String question;
        public String mp3Name;
        public String mp3Time;
    }

    private final SQLiteDatabase db;

    public ListeningFillinLoader(Context context, SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Null when the question is not found.
     */
    public ListeningFillinItem getItem(String qid) {
        if (db == null || qid == null)
            return null;

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT qid, question, mp3, mp3_time FROM listening_fillin WHERE qid = ?", new String[]{qid});
            if (!c.moveToFirst())
                return null;

            ListeningFillinItem item = new ListeningFillinItem();
            item.qid = c.getString(0);
            item.question = c.getString(1);
            item.mp3Name = c.getString(2);
            item.mp3Time = c.getString(3);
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

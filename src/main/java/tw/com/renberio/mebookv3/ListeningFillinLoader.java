/*
 * Maps rows of the listening_fillin table to ListeningFillinItem objects. getItem runs a
 * single-row query by qid through the base QuizLoader, and read turns the current cursor row into
 * an item.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads questions of the table listening_fillin (format: ContentDatabase). A null database finds
 * nothing.
 */
public class ListeningFillinLoader extends QuizLoader<ListeningFillinLoader.ListeningFillinItem> {

    /**
     * A dictation: the question (HTML) and the audio mp3Name with its range mp3Time.
     */
    public static class ListeningFillinItem {
        public String qid;
        public String question;
        public String mp3Name;
        public String mp3Time;
    }

    public ListeningFillinLoader(Context context, SQLiteDatabase db) {
        super(db);
    }

    /**
     * Null when the question is not found.
     */
    public ListeningFillinItem getItem(String qid) {
        // qid is bound to the ? placeholder rather than concatenated into the SQL.
        return queryItem("SELECT qid, question, mp3, mp3_time FROM listening_fillin WHERE qid = ?", qid);
    }

    @Override
    protected ListeningFillinItem read(Cursor c) {
        // Column indexes follow the SELECT order: qid, question, mp3, mp3_time.
        ListeningFillinItem item = new ListeningFillinItem();
        item.qid = c.getString(0);
        item.question = c.getString(1);
        item.mp3Name = c.getString(2);
        item.mp3Time = c.getString(3);
        return item;
    }
}

/*
 * Loads one fill-in question by qid through QuizLoader.queryItem. The five selected columns are
 * read by position, so the query text and read() must change together.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads questions of the table reading_fillin (format: ContentDatabase). A null database finds
 * nothing.
 */
public class ReadingFillinLoader extends QuizLoader<ReadingFillinLoader.ReadingFillinItem> {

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

    public ReadingFillinLoader(Context context, SQLiteDatabase db) {
        super(db);
    }

    /**
     * Null when the question is not found.
     */
    public ReadingFillinItem getItem(String qid) {
        // The column list fixes the positions read() relies on: 0 qid, 1 question, 2 answer, 3
        // keyword, 4 analysis.
        return queryItem("SELECT qid, question, answer, keyword, analysis FROM reading_fillin WHERE qid = ?", qid);
    }

    @Override
    protected ReadingFillinItem read(Cursor c) {
        ReadingFillinItem item = new ReadingFillinItem();
        item.qid = c.getString(0);
        item.question = c.getString(1);
        item.answer = c.getString(2);
        item.keyword = c.getString(3);
        item.analysis = c.getString(4);
        return item;
    }
}

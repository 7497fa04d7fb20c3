/*
 * Fetches the shared part of a listening group by sub_question_id, the same key that
 * ListeningIntegratedLoader items carry in subQuestionId. getItem hands the bound id to
 * QuizLoader.queryItem, and read copies each column into a plain item. It never calls readChoices,
 * since ListeningSubQuestionItem is not a ChoiceItem and has no options or answer.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads the table listening_sub_question (format: ContentDatabase): the shared part of a group of
 * listening_integrated questions. A null database finds nothing.
 */
public class ListeningSubQuestionLoader extends QuizLoader<ListeningSubQuestionLoader.ListeningSubQuestionItem> {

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

    public ListeningSubQuestionLoader(Context context, SQLiteDatabase db) {
        super(db);
    }

    /**
     * Null when the group is not found.
     */
    public ListeningSubQuestionItem getItem(String subQuestionId) {
        return queryItem("SELECT * FROM listening_sub_question WHERE sub_question_id = ?", subQuestionId);
    }

    @Override
    protected ListeningSubQuestionItem read(Cursor c) {
        ListeningSubQuestionItem item = new ListeningSubQuestionItem();
        // No column is transformed here: the HTML in question and the range in mp3_time reach the
        // caller exactly as stored.
        item.subQuestionId = text(c, "sub_question_id");
        item.question = text(c, "question");
        item.mp3Name = text(c, "mp3");
        item.mp3Time = text(c, "mp3_time");
        item.keyword = text(c, "keyword");
        item.script = text(c, "script");
        item.translation = text(c, "translation");
        return item;
    }
}

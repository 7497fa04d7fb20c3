/*
 * Loads a listening_integrated question by qid through QuizLoader.queryItem, with read mapping the
 * row. readChoices fills the shared choice fields, and the remaining columns name the group and
 * the question's own audio and script. The subQuestionId read here is the key that
 * ListeningSubQuestionLoader.getItem takes to fetch the group's shared part. isFirstQuestion tells
 * a caller where a group begins.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads questions of the table listening_integrated (format: ContentDatabase). Each belongs to a
 * group (listening_sub_question) whose questions are asked in qid order. A null database finds
 * nothing.
 */
public class ListeningIntegratedLoader extends QuizLoader<ListeningIntegratedLoader.ListeningIntegratedItem> {

    /**
     * One question of a group: subQuestionId names the group, mp3Name/mp3Time the question's own
     * audio; answer is 1-based.
     */
    public static class ListeningIntegratedItem extends ChoiceItem {
        public String subQuestionId;
        public String mp3Name;
        public String mp3Time;
        public String questionScript;
        public String questionTranslation;
    }

    public ListeningIntegratedLoader(Context context, SQLiteDatabase db) {
        super(db);
    }

    /**
     * Null when the question is not found.
     */
    public ListeningIntegratedItem getItem(String qid) {
        return queryItem("SELECT * FROM listening_integrated WHERE qid = ?", qid);
    }

    @Override
    protected ListeningIntegratedItem read(Cursor c) {
        ListeningIntegratedItem item = new ListeningIntegratedItem();
        readChoices(c, item);
        // sub_question_id links this question to its row in listening_sub_question and to the
        // other questions of the same group.
        item.subQuestionId = text(c, "sub_question_id");
        item.mp3Name = text(c, "mp3");
        item.mp3Time = text(c, "mp3_time");
        item.questionScript = text(c, "question_script");
        item.questionTranslation = text(c, "question_translation");
        return item;
    }

    /**
     * True when qid is the first question (lowest qid) of its group.
     */
    public boolean isFirstQuestion(String qid) {
        // The table and group column go to QuizLoader's shared check, so "first" is judged only
        // among rows with the same sub_question_id: with qids 101, 102 and 103 in one group, only
        // 101 gives true.
        return isFirstOfGroup(qid, "listening_integrated", "sub_question_id");
    }
}

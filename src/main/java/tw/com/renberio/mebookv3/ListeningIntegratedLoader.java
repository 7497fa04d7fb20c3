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
    public static class ListeningIntegratedItem {
        public String qid;
        public String subQuestionId;
        public String question;
        public String mp3Name;
        public String mp3Time;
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
        item.qid = text(c, "qid");
        item.subQuestionId = text(c, "sub_question_id");
        item.question = text(c, "question");
        item.mp3Name = text(c, "mp3");
        item.mp3Time = text(c, "mp3_time");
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
        item.answer = c.getInt(c.getColumnIndexOrThrow("answer"));
        item.analysis = text(c, "analysis");
        item.keyword = text(c, "keyword");
        item.questionScript = text(c, "question_script");
        item.questionTranslation = text(c, "question_translation");
        return item;
    }

    /**
     * True when qid is the first question (lowest qid) of its group.
     */
    public boolean isFirstQuestion(String qid) {
        return isFirstOfGroup(qid, "listening_integrated", "sub_question_id");
    }
}

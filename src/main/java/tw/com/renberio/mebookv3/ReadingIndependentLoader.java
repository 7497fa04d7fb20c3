package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads questions of the table reading_independent (format: ContentDatabase). A null database
 * finds nothing.
 */
public class ReadingIndependentLoader extends QuizLoader<ReadingIndependentLoader.ReadingIndependentItem> {

    /**
     * A reading question with up to four options; answer is 1-based.
     */
    public static class ReadingIndependentItem {
        public String qid;
        public String question;
        public String translation;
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

    public ReadingIndependentLoader(Context context, SQLiteDatabase db) {
        super(db);
    }

    /**
     * Null when the question is not found.
     */
    public ReadingIndependentItem getItem(String qid) {
        return queryItem("SELECT * FROM reading_independent WHERE qid = ?", qid);
    }

    @Override
    protected ReadingIndependentItem read(Cursor c) {
        ReadingIndependentItem item = new ReadingIndependentItem();
        item.qid = text(c, "qid");
        item.question = text(c, "question");
        item.translation = text(c, "translation");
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
        return item;
    }
}

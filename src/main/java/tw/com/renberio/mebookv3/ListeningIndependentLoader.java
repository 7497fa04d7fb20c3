package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads questions of the table listening_independent (format: ContentDatabase) from a test book's
 * content database. A null database (the content failed to open) finds nothing.
 */
public class ListeningIndependentLoader extends QuizLoader<ListeningIndependentLoader.ListeningIndependentItem> {

    /**
     * A listening question with up to four options; answer is 1-based. mp3Name and mp3Time name
     * the audio and its range "M:S:T-M:S:T".
     */
    public static class ListeningIndependentItem {
        public String qid;
        public String question;
        public String image;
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
        public String script;
        public String scriptTranslation;

        /**
         * The question picture, a file in the book folder, or null when the question has none.
         */
        public String getImageFileName() {
            if (image == null || image.trim().length() == 0)
                return null;
            return image.trim();
        }
    }

    public ListeningIndependentLoader(Context context, SQLiteDatabase db) {
        super(db);
    }

    /**
     * Null when the question is not found.
     */
    public ListeningIndependentItem getItem(String qid) {
        return queryItem("SELECT * FROM listening_independent WHERE qid = ?", qid);
    }

    @Override
    protected ListeningIndependentItem read(Cursor c) {
        ListeningIndependentItem item = new ListeningIndependentItem();
        item.qid = text(c, "qid");
        item.question = text(c, "question");
        item.image = text(c, "image");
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
        item.script = text(c, "script");
        item.scriptTranslation = text(c, "script_translation");
        return item;
    }
}

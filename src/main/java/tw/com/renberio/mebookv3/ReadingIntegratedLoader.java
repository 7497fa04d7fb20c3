/*
 * Loads passage-based questions by qid, filling the ChoiceItem fields by column name plus the
 * passage id and question translation. isFirstQuestion tells the caller whether a question starts
 * its passage, meaning it has the lowest qid among the rows sharing its passage_id.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads questions of the table reading_integrated (format: ContentDatabase). The questions on one
 * passage (reading_passage) are asked in qid order. A null database finds nothing.
 */
public class ReadingIntegratedLoader extends QuizLoader<ReadingIntegratedLoader.ReadingIntegratedItem> {

    /**
     * One question on a passage: passageId names the passage; answer is 1-based.
     */
    public static class ReadingIntegratedItem extends ChoiceItem {
        public String passageId;
        public String questionTranslation;
    }

    public ReadingIntegratedLoader(Context context, SQLiteDatabase db) {
        super(db);
    }

    /**
     * Null when the question is not found.
     */
    public ReadingIntegratedItem getItem(String qid) {
        return queryItem("SELECT * FROM reading_integrated WHERE qid = ?", qid);
    }

    @Override
    protected ReadingIntegratedItem read(Cursor c) {
        ReadingIntegratedItem item = new ReadingIntegratedItem();
        readChoices(c, item);
        // passageId is the key that ReadingPassageLoader.getItem takes to fetch the passage text.
        item.passageId = text(c, "passage_id");
        item.questionTranslation = text(c, "question_translation");
        return item;
    }

    /**
     * True when qid is the first question (lowest qid) on its passage.
     */
    public boolean isFirstQuestion(String qid) {
        // For questions "q1" and "q2" on one passage, only "q1" gives true; a qid not in the table
        // gives false.
        return isFirstOfGroup(qid, "reading_integrated", "passage_id");
    }
}

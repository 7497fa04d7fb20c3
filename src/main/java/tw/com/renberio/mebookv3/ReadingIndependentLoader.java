/*
 * Loads one reading_independent question by qid with SELECT *. readChoices maps the shared option
 * columns by name, and read adds the translation column.
 */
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
    public static class ReadingIndependentItem extends ChoiceItem {
        public String translation;
    }

    public ReadingIndependentLoader(Context context, SQLiteDatabase db) {
        super(db);
    }

    /**
     * Null when the question is not found.
     */
    public ReadingIndependentItem getItem(String qid) {
        // SELECT * works because read looks columns up by name. A missing column makes the lookup
        // throw, and queryItem turns that into null.
        return queryItem("SELECT * FROM reading_independent WHERE qid = ?", qid);
    }

    @Override
    protected ReadingIndependentItem read(Cursor c) {
        ReadingIndependentItem item = new ReadingIndependentItem();
        readChoices(c, item);
        item.translation = text(c, "translation");
        return item;
    }
}

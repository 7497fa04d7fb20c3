/*
 * Loads one passage by passage_id through queryItem. Its four columns are read by position, in the
 * order the SELECT lists them.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads the table reading_passage (format: ContentDatabase): the text that a group of
 * reading_integrated questions is about. A null database finds nothing.
 */
public class ReadingPassageLoader extends QuizLoader<ReadingPassageLoader.ReadingPassageItem> {

    /**
     * The passage (HTML) with its translation and keyword notes.
     */
    public static class ReadingPassageItem {
        public String passageId;
        public String passage;
        public String translation;
        public String keyword;
    }

    public ReadingPassageLoader(Context context, SQLiteDatabase db) {
        super(db);
    }

    /**
     * Null when the passage is not found.
     */
    public ReadingPassageItem getItem(String passageId) {
        // The key is passage_id, the value ReadingIntegratedItem.passageId holds.
        return queryItem("SELECT passage_id, passage, translation, keyword FROM reading_passage WHERE passage_id = ?", passageId);
    }

    @Override
    protected ReadingPassageItem read(Cursor c) {
        // Positions 0 to 3 follow the SELECT list; changing one means changing the other. A NULL
        // column gives a null field.
        ReadingPassageItem item = new ReadingPassageItem();
        item.passageId = c.getString(0);
        item.passage = c.getString(1);
        item.translation = c.getString(2);
        item.keyword = c.getString(3);
        return item;
    }
}

/*
 * Maps one row of listening_independent to an item. getItem binds the qid as a query argument and
 * hands the lookup to QuizLoader.queryItem, which calls read on the row it finds. read first lets
 * readChoices fill the fields common to every ChoiceItem, then copies this table's picture, audio
 * and script columns.
 */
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
    public static class ListeningIndependentItem extends ChoiceItem {
        public String image;
        public String mp3Name;
        public String mp3Time;
        public String script;
        public String scriptTranslation;

        /**
         * The question picture, a file in the book folder, or null when the question has none.
         */
        public String getImageFileName() {
            // Blank or whitespace-only values count as no picture: " q12.png " gives "q12.png",
            // and "   " gives null.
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
        // The qid is passed as a bound argument, never spliced into the SQL text, so any
        // characters in it are matched literally.
        return queryItem("SELECT * FROM listening_independent WHERE qid = ?", qid);
    }

    @Override
    protected ListeningIndependentItem read(Cursor c) {
        ListeningIndependentItem item = new ListeningIndependentItem();
        // readChoices runs first for the fields shared with the other choice tables, and the lines
        // after it add only this table's own columns.
        readChoices(c, item);
        item.image = text(c, "image");
        item.mp3Name = text(c, "mp3");
        item.mp3Time = text(c, "mp3_time");
        item.script = text(c, "script");
        item.scriptTranslation = text(c, "script_translation");
        return item;
    }
}

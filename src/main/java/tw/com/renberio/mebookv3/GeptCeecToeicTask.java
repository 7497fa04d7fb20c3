/*
 * Runs one pass over the whole dictionary in the background and builds three comma-joined
 * percentage strings. The work splits into count, which tallies each word into a slot of two
 * parallel arrays, and percentages, which turns a range of slots into text. onPostExecute saves
 * the strings on the UI thread and then always notifies the caller.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

/**
 * Fills in the member's GEPT, CEEC and TOEIC progress from the built-in dictionary and the study
 * records, the open {@link DictionaryDatabase} and {@link StudyStatsManager} instances. Each exam
 * list is the dictionary's words of that level (Wordlist columns GEPT 1-3, CEEC 1-6, TOEIC 1); a
 * word is finished at the top familiarity level ({@link StudyStatsManager#MAX_LEVEL}). The share
 * of finished words of each list, in whole percent rounded down (an empty list counts 0), goes to
 * the MemberTag preferences SyncGeptPercentages ("g1,g2,g3"), SyncCeecPercentages (six entries)
 * and SyncToeicPercentages (one), the form a sync stores, so "100" marks a finished list. Nothing
 * is written when either store is not open. {@code execute()}; the callback runs on the UI thread.
 */
public class GeptCeecToeicTask extends AsyncTask<Void, Void, String[]> {

    public interface Callback {
        void onDone();
    }

    private Context context;
    private Callback callback;

    public GeptCeecToeicTask(Context context, Callback callback) {
        // Only the application context is kept, so the running task holds no reference to the
        // calling activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        DictionaryDatabase dictionary = DictionaryDatabase.getInstance();
        StudyStatsManager studyStats = StudyStatsManager.getInstance();
        SQLiteDatabase database = (dictionary != null) ? dictionary.getDatabase() : null;
        // A null result makes onPostExecute skip the preference write but still call the callback.
        if (database == null || studyStats == null)
            return null;
        // Word counts per list: GEPT 1-3 at 0-2, CEEC 1-6 at 3-8, TOEIC at 9.
        int[] total = new int[10];
        int[] done = new int[10];
        Cursor cursor = database.rawQuery("SELECT Entry, GEPT, CEEC, TOEIC FROM Wordlist", null);
        try {
            while (cursor.moveToNext()) {
                // A word counts as finished only at exactly MAX_LEVEL; any lower familiarity
                // leaves it counted in the total but not in done.
                boolean finished = studyStats.getFamiliarity(cursor.getString(0)) == StudyStatsManager.MAX_LEVEL;
                // One word can count in all three exams; a level of 0, which is also what getInt
                // returns for a NULL column, is skipped by count.
                count(total, done, finished, cursor.getInt(1), 0, 3);
                count(total, done, finished, cursor.getInt(2), 3, 6);
                count(total, done, finished, cursor.getInt(3), 9, 1);
            }
        } finally {
            cursor.close();
        }
        return new String[] { percentages(total, done, 0, 3), percentages(total, done, 3, 6),
                percentages(total, done, 9, 1) };
    }

    /** Counts a word of the given level (1..levels) in the list at first + level - 1. */
    private static void count(int[] total, int[] done, boolean finished, int level, int first, int levels) {
        // Out-of-range levels are ignored; for example a CEEC level of 7 adds nothing.
        if (level < 1 || level > levels)
            return;
        // Example: GEPT level 2 maps to slot 0 + 2 - 1 = 1, and TOEIC level 1 maps to slot 9 + 1 -
        // 1 = 9.
        total[first + level - 1]++;
        if (finished)
            done[first + level - 1]++;
    }

    private static String percentages(int[] total, int[] done, int first, int levels) {
        StringBuilder result = new StringBuilder();
        for (int i = first; i < first + levels; i++) {
            if (i > first)
                result.append(',');
            // Integer division rounds down, so 2 finished of 3 words gives 66, and a list with no
            // words gives 0 rather than dividing by zero.
            result.append((total[i] > 0) ? done[i] * 100 / total[i] : 0);
        }
        return result.toString();
    }

    @Override
    protected void onPostExecute(String[] result) {
        if (result != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE).edit();
            editor.putString("SyncGeptPercentages", result[0]);
            editor.putString("SyncCeecPercentages", result[1]);
            editor.putString("SyncToeicPercentages", result[2]);
            // apply commits in memory at once and writes to disk asynchronously, so the callback
            // can already read the new values.
            editor.apply();
        }
        if (callback != null)
            callback.onDone();
    }
}

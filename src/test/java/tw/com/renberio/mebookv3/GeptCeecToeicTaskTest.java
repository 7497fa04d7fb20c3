/*
 * Fills the study records, runs GeptCeecToeicTask in the background and checks the comma-separated
 * percentages it stores in the "MemberTag" preferences for the GEPT, CEEC and TOEIC word lists.
 * Each number is the share of a list's words at StudyStatsManager.MAX_LEVEL, rounded down. The
 * dictionary must be copied and open and the records loaded before the task runs. Both are
 * released before the assertions, which read only preferences.
 */
package tw.com.renberio.mebookv3;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeptCeecToeicTaskTest {

    @Test
    public void studyRecordsGiveTheExamListPercentages() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DictionaryDatabase dictionary = new DictionaryDatabase(ctx);
        dictionary.copyIfMissing();
        dictionary.open();
        StudyStatsManager stats = new StudyStatsManager(ctx);
        stats.load();
        // the asset: GEPT 1 = apple book read go child study, GEPT 2 = vocabulary; CEEC 1 = apple
        // book read go child, CEEC 2 = study, CEEC 3 = vocabulary; TOEIC = all seven
        for (String word : new String[] { "apple", "Book", "read", "go", "study", "vocabulary" })
            stats.setFamiliarity(word, StudyStatsManager.MAX_LEVEL);
        // One below the top level does not count, which leaves GEPT 1 at 5 of 6. The capitalised
        // "Book" still counts toward that 83, so the lookup ignores case.
        stats.setFamiliarity("child", StudyStatsManager.MAX_LEVEL - 1);
        final boolean[] done = { false };
        new GeptCeecToeicTask(ctx, new GeptCeecToeicTask.Callback() {
            @Override
            public void onDone() {
                done[0] = true;
            }
        }).execute().get(10, SECONDS);
        // onDone is delivered on the main looper, so it runs only once the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        stats.release();
        dictionary.close();

        // Without this check, a task that never reached onDone could still leave old preference
        // values to pass the asserts below.
        assertTrue(done[0]);
        SharedPreferences prefs = ctx.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        // rounded down (5 of 6 is 83, 6 of 7 is 85); a list without words counts 0
        assertEquals("83,100,0", prefs.getString("SyncGeptPercentages", null));
        assertEquals("80,100,100,0,0,0", prefs.getString("SyncCeecPercentages", null));
        assertEquals("85", prefs.getString("SyncToeicPercentages", null));
    }
}

/*
 * Robolectric tests of the vocabulary test flow and the statistics screen, both built on the
 * familiarity levels kept by StudyStatsManager. setUp loads the records and sets three words to
 * levels 7, 2 and 0; the same manager is used to seed levels and to read what the screens wrote,
 * and tearDown releases it. The vocabulary test runs from the options screen to
 * MyWordsSpeedupActivity, which offers the words below level 7. A word marked known goes up by
 * one, and a word marked unknown goes down by one, not below 0.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.renberio.mebooksub.R;

/** The screens of issue 10 over the member's words (StudyStatsManager): the vocabulary test, the statistics. */
@RunWith(RobolectricTestRunner.class)
public class Screens1WordsTest {
    /**
     * Seeds and reads back the member's word levels; released after each test.
     */
    private StudyStatsManager stats;

    @Before
    public void setUp() {
        stats = new StudyStatsManager(RuntimeEnvironment.getApplication());
        stats.load();
        // Level 7 counts as known, so apple is left out of the test, while book and cat are
        // offered.
        stats.setFamiliarity("apple", 7);
        stats.setFamiliarity("book", 2);
        stats.setFamiliarity("cat", 0);
    }

    @After
    public void tearDown() {
        stats.release();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void vocabularyTestRaisesKnownWordsLowersOthersAndGoesAgain() {
        Intent options = new Intent(RuntimeEnvironment.getApplication(), VocTestOptionsActivity.class);
        // ShowTestNotice makes the notice visible; the unfamiliar-words option is checked by
        // default.
        options.putExtra("ShowTestNotice", true);
        VocTestOptionsActivity optionsActivity = Robolectric.buildActivity(VocTestOptionsActivity.class, options).setup().get();
        assertEquals(View.VISIBLE, optionsActivity.findViewById(R.id.textview_voc_test_notice).getVisibility());
        assertTrue(((RadioButton) optionsActivity.findViewById(R.id.radio_voc_test_unfamiliar)).isChecked());
        // With words left to test, start finishes the options screen with RESULT_OK.
        optionsActivity.findViewById(R.id.btn_voc_test_start).performClick();
        assertTrue(optionsActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(optionsActivity).getResultCode());

        // the two words below level 7, in some order: the first known, the second not
        MyWordsSpeedupActivity speedup = Robolectric.buildActivity(MyWordsSpeedupActivity.class).setup().get();
        // The progress reads 1 / 2 because two words are below level 7.
        assertEquals("1 / 2", text(speedup, R.id.textview_speedup_progress));
        String first = text(speedup, R.id.textview_speedup_word);
        // Each level is read before its button is pressed so the change can be checked. Known adds
        // 1 and unknown subtracts 1 with a floor of 0, so 2 becomes 1 and 0 stays 0.
        int firstLevel = stats.getFamiliarity(first);
        speedup.findViewById(R.id.btn_speedup_known).performClick();
        String second = text(speedup, R.id.textview_speedup_word);
        int secondLevel = stats.getFamiliarity(second);
        speedup.findViewById(R.id.btn_speedup_unknown).performClick();
        assertFalse(first.equals(second) || "apple".equals(first) || "apple".equals(second));
        assertEquals(firstLevel + 1, stats.getFamiliarity(first));
        assertEquals(Math.max(secondLevel - 1, 0), stats.getFamiliarity(second));
        // After the last word the result panel shows how many were known; again finishes the
        // screen with RESULT_OK.
        assertEquals(View.VISIBLE, speedup.findViewById(R.id.layout_speedup_result).getVisibility());
        assertEquals("You knew 1 of 2 words.", text(speedup, R.id.textview_speedup_result));
        speedup.findViewById(R.id.btn_speedup_again).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(speedup).getResultCode());

        // every word known: nothing to test, the options stay
        stats.setFamiliarity("book", 7);
        stats.setFamiliarity("cat", 7);
        // Without the ShowTestNotice extra the notice is gone, and with nothing to test start does
        // not finish the screen.
        VocTestOptionsActivity again = Robolectric.buildActivity(VocTestOptionsActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.textview_voc_test_notice).getVisibility());
        again.findViewById(R.id.btn_voc_test_start).performClick();
        assertFalse(again.isFinishing());
    }

    @Test
    public void statisticsCountTheWordsAtEachLevel() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticsActivity.class);
        intent.putExtra("BookID", "VB001");
        intent.putExtra("BookName", "Everyday Words");
        intent.putExtra("BookTypeNo", 6);
        intent.putExtra("FromBookshelf", true);
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
        assertEquals("Everyday Words", text(activity, R.id.textview_statistics_book_name));
        // The totals match the three seeded words.
        assertEquals("Words studied: 3", text(activity, R.id.textview_statistics_total));
        LinearLayout rows = activity.findViewById(R.id.layout_statistics_levels);
        // There is one row per level from 0 to 7, so 8 rows; each level holding one seeded word
        // reads 1.
        assertEquals(8, rows.getChildCount());
        assertEquals("Level 0: 1", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Level 2: 1", ((TextView) rows.getChildAt(2)).getText().toString());
        assertEquals("Level 7: 1", ((TextView) rows.getChildAt(7)).getText().toString());
    }
}

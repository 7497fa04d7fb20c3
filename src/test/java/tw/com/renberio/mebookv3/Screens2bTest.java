/*
 * Robolectric tests of the vocabulary book screens, the quiz explanation page and the news search.
 * Most tests use the sample book VB001. openBook loads it straight into the ContentManager
 * singleton, while startBook copies its script under the storage root and starts VocMainActivity
 * as the shelf would, keeping the controller in book. tearDown destroys that activity, closes
 * ContentManager and releases the StudyStatsManager so their state does not reach later tests.
 * Tabs are switched through tab, which clicks a tab button, drains the main looper and returns the
 * fragment now in layout_content.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;

/** Screens of issue 11: the vocabulary book's word page and tabs, the quiz's explanation page, the news search. */
@RunWith(RobolectricTestRunner.class)
public class Screens2bTest {
    /**
     * Relative path of the sample script, read in place by openBook and used as the source of the
     * copy in startBook.
     */
    private static final String SYD = "stubs/content/books/VB001/VB001A-01-03.syd";
    /**
     * Both stay null unless a test opens them, which is why tearDown checks each before use.
     */
    private StudyStatsManager stats = null;
    private ActivityController<VocMainActivity> book = null;

    @After
    public void tearDown() {
        if (null != book) {
            // Running the activity through pause, stop and destroy lets its teardown run before
            // ContentManager is closed below.
            book.pause().stop().destroy();
        }
        ContentManager.getInstance().close();
        if (null != stats) {
            stats.release();
        }
    }

    /** The sample vocabulary book open and the member's records loaded, as VocMainActivity has them. */
    private void openBook() {
        // open returns false on failure, so the assertion stops the test before any screen reads
        // an unopened book.
        assertTrue(ContentManager.getInstance().open(SYD, "VB001", 0, 0));
        stats = new StudyStatsManager(RuntimeEnvironment.getApplication());
        stats.load();
    }

    /** VocMainActivity on the sample book copied where the shelf keeps it, its first tab shown. */
    private VocMainActivity startBook() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(StorageHelper.getRootPath(context), "VB001");
        folder.mkdirs();
        // Files.copy fails if the target already exists, so this helper can run only once per
        // test.
        Files.copy(new File(SYD).toPath(), new File(folder, "VB001A-01-03.syd").toPath());
        stats = new StudyStatsManager(context);
        stats.load();

        Intent intent = new Intent(context, VocMainActivity.class);
        intent.putExtra("BookID", "VB001");
        intent.putExtra("DeliveryID", "VB001A");
        intent.putExtra("BookName", "Everyday Words");
        intent.putExtra("BookTypeNo", BookItem.TYPE_VOCABULARY);
        // setup runs create, start and resume; idle then lets work posted during start-up finish
        // before the tests look at the first tab.
        book = Robolectric.buildActivity(VocMainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return book.get();
    }

    private static Fragment tab(Activity activity, int tabButton) {
        // The click's fragment change takes effect only after idle, so findFragmentById then
        // returns the fragment now in layout_content.
        activity.findViewById(tabButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.layout_content);
    }

    @Test
    public void wordPagePlaysTheWordsAudioOverItsRange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(StorageHelper.getRootPath(context), "VB002");
        folder.mkdirs();
        File script = new File(folder, "VB002A-01-03.syd");
        // A one-word script whose WORD line names the audio file words and a range; the checks
        // below expect playback to begin at 1000 ms.
        Files.write(script.toPath(), ("COURSE\tC1\nLESSON\tL1\tLesson 1\nWORD\tkite\t風箏\t\t\twords\t0:1:0-0:2:5\n")
                .getBytes("UTF-8"));
        assertTrue(ContentManager.getInstance().open(script.getPath(), "VB002", 0, 0));
        String audio = new File(folder, "words.mp3").getPath();
        // ShadowMediaPlayer needs media info registered for the data source: a 5000 ms duration
        // that covers the range, and 0 as the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(5000, 0));

        Intent intent = new Intent(context, VocContentActivity.class);
        intent.putExtra("WordArray", new ArrayList<String>(Arrays.asList("kite")));
        intent.putExtra("BookID", "VB002");
        VocContentActivity activity = Robolectric.buildActivity(VocContentActivity.class, intent).setup().get();
        View play = activity.findViewById(R.id.btn_play_word);
        assertEquals(View.VISIBLE, play.getVisibility());

        final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // The create listener captures the shadow of the player the screen makes when play is
        // clicked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        play.performClick();
        // Play must use the mp3 next to the script as its source and start at once.
        assertEquals(ShadowMediaPlayer.State.STARTED, created[0].getState());
        assertEquals(DataSource.toDataSource(audio), created[0].getDataSource());
        shadowOf(Looper.getMainLooper()).idle();
        // After idle, the player has been moved to the start of the range, 1000 ms.
        assertEquals(1000, created[0].getCurrentPositionRaw());

        // the range ends at 2.5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(ShadowMediaPlayer.State.PAUSED, created[0].getState());
        // Clearing the listener keeps it from capturing players in later tests.
        ShadowMediaPlayer.setCreateListener(null);
        activity.finish();
    }

    @Test
    public void courseTabChoosesLessonsAndOpensTheirWords() throws Exception {
        VocMainActivity activity = startBook();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.layout_content);
        assertTrue(fragment instanceof CourseFragment);
        ExpandableListView list = (ExpandableListView) fragment.getView().findViewById(R.id.listview_courses);
        // the current course is open: course 1, its two lessons, course 2
        assertEquals(4, list.getAdapter().getCount());
        list.getAdapter().getView(2, null, list);

        // lesson 2 of course 1
        list.performItemClick(null, 2, 0);
        SharedPreferences prefs = activity.getSharedPreferences("VocMainActivity", Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("InitialChapterKey", -1));
        assertEquals(1, prefs.getInt("InitialSectionKey", -1));
        Intent unit = shadowOf(activity).getNextStartedActivity();
        assertEquals(VocUnitActivity.class.getName(), unit.getComponent().getClassName());
        assertEquals("VB001", unit.getStringExtra("BookID"));

        // the unit lists that lesson's words and opens one on the word page
        VocUnitActivity unitActivity = Robolectric.buildActivity(VocUnitActivity.class, unit).setup().get();
        // The title joins the lesson's label and name.
        assertEquals("Lesson 2 In the living room", text(unitActivity, R.id.textview_title));
        ListView words = (ListView) unitActivity.findViewById(R.id.listview1);
        // Position 2 of the four words opens VocContentActivity with the whole list and WordIndex
        // 2, so the word page can step to the neighbouring words.
        words.performItemClick(null, 2, 0);
        Intent word = shadowOf(unitActivity).getNextStartedActivity();
        assertEquals(VocContentActivity.class.getName(), word.getComponent().getClassName());
        assertEquals(Arrays.asList("sofa", "lamp", "window", "clock"), word.getSerializableExtra("WordArray"));
        assertEquals(2, word.getIntExtra("WordIndex", -1));

        // opening course 2 makes its first lesson current
        list.performItemClick(null, 3, 0);
        assertEquals(1, prefs.getInt("InitialChapterKey", -1));
        assertEquals(0, prefs.getInt("InitialSectionKey", -1));
        assertEquals("VB001-2-1", ContentManager.getInstance().getCurrent().id);
    }

    @Test
    public void planTabSavesThePlanAndOpensItsSchedule() throws Exception {
        VocMainActivity activity = startBook();
        Fragment fragment = tab(activity, R.id.btn_plan);
        View view = fragment.getView();
        // The total counts all 16 words of the book; the schedule button stays disabled until a
        // plan is saved.
        assertEquals("This book has 16 words.", text(view, R.id.textview_plan_total));
        assertFalse(view.findViewById(R.id.btn_schedule).isEnabled());

        ((NumberPicker) view.findViewById(R.id.picker_words_per_day)).setValue(5);
        view.findViewById(R.id.btn_save_plan).performClick();
        assertTrue(activity.getSharedPreferences("PlanFragment", Context.MODE_PRIVATE).getBoolean("VB001PlannedAlready", false));
        // Day 1 has only new words, since nothing has been learned before it.
        assertEquals("Day 1 of the plan: 5 new words, 0 words to review.", text(view, R.id.textview_plan_today));

        view.findViewById(R.id.btn_schedule).performClick();
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        // Each row is one day. Row 3, day 4, gets the last word (5 + 5 + 5 + 1 = 16), and the
        // final review falls on row 3 + 30 = 33, hence 34 rows.
        int[][] table = (int[][]) schedule.getSerializableExtra("ScheduleTableKey");
        // 16 words at 5 a day: new words on days 1-4, the last reviews 30 days after day 4
        assertEquals(34, table.length);
        assertArrayEquals(new int[] {5, 0, 0, 0, 0, 0, 0, 5}, table[0]);
        assertArrayEquals(new int[] {1, 5, 5, 0, 0, 0, 0, 1}, table[3]);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 1, 0}, table[33]);
    }

    @Test
    public void wordbookTabKeepsGroupsChosenInTheWordChoice() throws Exception {
        VocMainActivity activity = startBook();
        WordbookFragment fragment = (WordbookFragment) tab(activity, R.id.btn_wordbank);
        View view = fragment.getView();
        // With no group yet, the empty text is visible.
        assertEquals(View.VISIBLE, view.findViewById(R.id.textview_empty).getVisibility());

        view.findViewById(R.id.btn_new_group).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Food");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(VocWordGroupEditWordsActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals("Food", choose.getStringExtra("GroupNameKey"));
        // A new group goes to the choice screen with all 16 words offered and an empty selection.
        assertEquals(16, choose.getStringArrayExtra("AllWordListKey").length);
        assertEquals(0, choose.getStringArrayExtra("GroupWordListKey").length);

        // GroupWordsReturn is a semicolon-separated list; onActivityResult is called directly with
        // the answer the choice screen would give.
        Intent result = new Intent().putExtra("GroupNameKey", "Food").putExtra("GroupWordsReturn", "apple;bread");
        fragment.onActivityResult(WordbookFragment.REQUEST_EDIT_GROUP, Activity.RESULT_OK, result);
        ListView groups = (ListView) view.findViewById(R.id.listview_groups);
        View row = groups.getAdapter().getView(0, null, groups);
        assertEquals("Food", text(row, R.id.textview_group_name));
        // The count reads the two words of apple;bread.
        assertEquals("2 words", text(row, R.id.textview_group_count));

        // Tapping the group opens the word page on its words in their saved order.
        groups.performItemClick(row, 0, 0);
        Intent study = shadowOf(activity).getNextStartedActivity();
        assertEquals(VocContentActivity.class.getName(), study.getComponent().getClassName());
        assertEquals(Arrays.asList("apple", "bread"), study.getSerializableExtra("WordArray"));

        // choosing no word removes the group
        fragment.onActivityResult(WordbookFragment.REQUEST_EDIT_GROUP, Activity.RESULT_OK,
                new Intent().putExtra("GroupNameKey", "Food"));
        assertEquals(0, groups.getAdapter().getCount());
    }

    @Test
    public void recordTabCountsStudiedWords() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The levels are written and released before the book opens, so VocMainActivity finds them
        // when it starts.
        StudyStatsManager before = new StudyStatsManager(context);
        before.load();
        before.setFamiliarity("apple", 3);
        before.setFamiliarity("map", 7);
        before.release();
        VocMainActivity activity = startBook();

        View view = tab(activity, R.id.btn_record).getView();
        // Two of the 16 words have a level above 0 and the other 14 stay at level 0, so level 0
        // reads 14 and level 7 holds one word.
        assertEquals("Words studied: 2 of 16", text(view, R.id.textview_studied));
        LinearLayout levels = (LinearLayout) view.findViewById(R.id.layout_levels);
        assertEquals("Level 0: 14 words", text(levels.getChildAt(0), R.id.textview_level_count));
        assertEquals("Level 7: 1 words", text(levels.getChildAt(7), R.id.textview_level_count));
        // today's count, written by VocMainActivity when the book opened
        String today = ((TextView) ((LinearLayout) view.findViewById(R.id.layout_days)).getChildAt(0)).getText().toString();
        // The message argument prints the actual text if the suffix check fails; only the count at
        // the end is checked.
        assertTrue(today, today.endsWith(": 2 words"));
    }

    @Test
    public void newsSearchListsArticlesFromTheServerAndOpensThemThroughTheTrialRule() throws Exception {
        // The server is started inside the test and stopped in finally, so a failed assertion
        // still frees the port.
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            IcrtNewsSearchActivity activity = Robolectric.buildActivity(IcrtNewsSearchActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.edittext_search)).setText("FREE");
            activity.findViewById(R.id.bt_search).performClick();
            ListView list = (ListView) activity.findViewById(R.id.listview1);
            // The search result arrives asynchronously, so the loop polls up to 200 times, 50 ms
            // apart (about 10 s), idling the looper each round until the list fills.
            for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // no subscription: the trial copy of the one news item holding the text
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Story 2", text(row, R.id.textview_article));
            assertEquals("Rides are free for the first week.", text(row, R.id.textview_sentence));

            // Without the article's folder under the storage root, tapping shows the
            // download-first toast and starts nothing.
            list.performItemClick(row, 0, 0);
            assertEquals(activity.getString(R.string.icrt_search_download_first), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());

            // Creating the folder makes the article count as downloaded, so the next tap opens
            // IcrtNewsCatalogActivity with the news id, year and article.
            File news = new File(StorageHelper.getRootPath(activity), "icrt2026/N20261208_50");
            news.mkdirs();
            list.performItemClick(row, 0, 0);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(IcrtNewsCatalogActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("N20261208_50", open.getStringExtra("NewsID"));
            assertEquals(2026, open.getIntExtra("NewsYear", 0));
            assertEquals("Story 2", open.getStringExtra("NewsArticle"));
            // The key GotoNewsContnet is kept exactly as written; a missing extra reads false.
            assertTrue(open.getBooleanExtra("GotoNewsContnet", false));

            // the ninth trial opening shows the subscription notice instead
            activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("TrialCount", 8).commit();
            list.performItemClick(row, 0, 0);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            server.stop();
        }
    }

    /**
     * Reads a TextView by id from a row or fragment view; the overload below does the same from an
     * activity.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wordPageStepsThroughTheWordsAndSetsTheirLevel() {
        // openBook loads the sample book straight into ContentManager, without VocMainActivity.
        openBook();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VocContentActivity.class);
        intent.putExtra("UnitName", "Lesson 1 In the kitchen");
        intent.putExtra("ContentMode", 0);
        intent.putExtra("WordArray", new ArrayList<String>(Arrays.asList("apple", "bread", "cup")));
        // WordIndex 1 opens on the middle of three words, so the position reads 2 / 3.
        intent.putExtra("WordIndex", 1);
        intent.putExtra("BookID", "VB001");
        VocContentActivity activity = Robolectric.buildActivity(VocContentActivity.class, intent).setup().get();

        assertEquals("Lesson 1 In the kitchen", text(activity, R.id.textview_title));
        assertEquals("bread", text(activity, R.id.textview_word));
        assertEquals("麵包", text(activity, R.id.textview_meaning));
        assertEquals("We need some bread for breakfast.", text(activity, R.id.textview_example));
        assertEquals("2 / 3", text(activity, R.id.textview_position));
        // Level down starts disabled at level 0. Two ups and one down leave bread at level 1,
        // which the remember1 image reflects.
        assertFalse(activity.findViewById(R.id.btn_level_down).isEnabled());

        activity.findViewById(R.id.btn_level_up).performClick();
        activity.findViewById(R.id.btn_level_up).performClick();
        activity.findViewById(R.id.btn_level_down).performClick();
        assertEquals(1, stats.getFamiliarity("bread"));
        assertEquals(R.drawable.remember1, shadowOf(((ImageView) activity.findViewById(R.id.image_familiarity))
                .getDrawable()).getCreatedFromResId());

        // Next reaches cup, the last word, and disables itself; two steps back reach apple and
        // disable previous.
        activity.findViewById(R.id.btn_next_word).performClick();
        assertEquals("cup", text(activity, R.id.textview_word));
        assertFalse(activity.findViewById(R.id.btn_next_word).isEnabled());
        activity.findViewById(R.id.btn_previous_word).performClick();
        activity.findViewById(R.id.btn_previous_word).performClick();
        assertEquals("apple", text(activity, R.id.textview_word));
        assertFalse(activity.findViewById(R.id.btn_previous_word).isEnabled());
    }

    @Test
    public void explanationPageShowsTitleAndContent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericContentActivity.class);
        // The CRLF in ContentKey must become a <br> in the page loaded into the WebView.
        intent.putExtra("ContentKey", "Choose the word that fits.\r\nRead all four first.");
        intent.putExtra("Title", "Explanation");
        GenericContentActivity activity = Robolectric.buildActivity(GenericContentActivity.class, intent).setup().get();

        assertEquals("Explanation", ((TextView) activity.findViewById(R.id.textview_title)).getText().toString());
        String page = shadowOf((WebView) activity.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Choose the word that fits.<br>Read all four first."));

        // bt_back finishes the screen.
        activity.findViewById(R.id.bt_back).performClick();
        assertTrue(activity.isFinishing());
    }
}

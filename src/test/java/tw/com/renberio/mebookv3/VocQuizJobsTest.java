/*
 * Drives the app end to end under Robolectric, starting from MainActivity's launcher intent. Each
 * book is saved with a subscription, put on the shelf and downloaded from StandInServer, and its
 * screens are then exercised: the test book's quizzes, the vocabulary book's unit and word-group
 * screens, and the member tab's vocabulary test loop. Each screen is built from the very intent
 * the previous one started, and results go back to the caller explicitly through receiveResult.
 * ShadowMediaPlayer's create listener keeps the newest player's shadow in player, so tests can
 * read its state and position as idleFor moves the main looper's clock. Every controller is kept
 * in built and torn down in reverse before ContentManager and the server are closed.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;

/** The vocabulary book, the test book and its quiz, the vocabulary test loop: run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class VocQuizJobsTest {
    /**
     * The subscription product id, used both for the test purchase and for saveSubscription, so
     * the two records agree.
     */
    private static final String MONTHLY = "tw.com.renberio.mebooksub01.4719180228093";
    /**
     * Started in setUp and stopped in tearDown; the shelf's download dialog fetches book files
     * from it.
     */
    private StandInServer server;
    private Context context;
    private MainActivity main;
    /**
     * Set by the create listener registered in openTestBook; when a quiz creates a new
     * MediaPlayer, the checks follow that newest one.
     */
    private ShadowMediaPlayer player;
    /**
     * Every controller made by build, destroyed in reverse order so later screens close before the
     * screens that started them.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The create listener is static shadow state; clearing it keeps this test's lambda from
        // receiving players created in later tests.
        ShadowMediaPlayer.setCreateListener(null);
        for (int i = built.size() - 1; i >= 0; i--)
            built.get(i).pause().stop().destroy();
        // The ContentManager singleton is closed after the screens are destroyed, so the next test
        // starts without an open book.
        ContentManager.getInstance().close();
        if (server != null) server.stop();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock; delayed tasks
        // wait for play.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener at once; idle then drains whatever it posted.
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void playing() {
        assertEquals(State.STARTED, player.getState());
    }

    private void paused() {
        assertEquals(State.PAUSED, player.getState());
    }

    /** Lets the audio play that long. */
    private static void play(long millis) {
        // idleFor moves the looper's clock forward and runs the tasks that fall due, which is how
        // the shadow player's position advances and the pauses scheduled at a range's end fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View row(AbsListView list, int position) {
        // populateItems lays out the list so its adapter can be asked for rows; a null convertView
        // makes getView build a fresh row from the adapter's current data, not the one on screen.
        shadowOf(list).populateItems();
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickRow(AbsListView list, int position) {
        // Fires the list's OnItemClickListener with that row and position and id 0.
        list.performItemClick(row(list, position), position, 0);
        idle();
    }

    /** Built, started and resumed; destroyed after the test (the screens close their databases). */
    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in order.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        built.add(controller);
        idle();
        return controller.get();
    }

    /** The activity that {@code from} started, built with that very intent. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // can be claimed once; openFromShelf only peeks, which leaves it queued for this call.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return build(cls, intent);
    }

    /**
     * The app from its launcher with a subscription saved as MainActivity saves it and the book on the
     * shelf; the book's cell on its bookshelf sub-tab tapped: the download dialog fetches it from the
     * stand-in server (DownloadTask), then the shelf starts the book's screen.
     */
    private Intent openFromShelf(String bookId, String name, String deliveryId, int type, int tab) throws Exception {
        // Written before MainActivity is built, so the launch sees it.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("ShowQuickGuide", false).commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        main = build(MainActivity.class, launch);
        idle();
        // The purchase is registered with BillingClient and the looper drained before the
        // subscription is saved.
        BillingClient.addTestPurchase(context, BillingClient.SkuType.SUBS, MONTHLY, false);
        idle();
        long now = System.currentTimeMillis();
        // The end lies 30 days ahead, 30 × 86,400,000 = 2,592,000,000 ms, which is over the int
        // maximum of 2,147,483,647, hence the long literal; the start lies a day back, so now
        // falls inside the saved period.
        MainActivity.saveSubscription(context, MONTHLY, now + 30 * 86400000L, now - 86400000L, false);
        BookItem book = new BookItem();
        book.bookId = bookId;
        book.bookName = name;
        book.deliveryId = deliveryId;
        book.bookType = type;
        // The book has to be on the shelf before the tab opens, so the grid lists it at position
        // 0.
        Bookshelf.getInstance().addBook(book);
        click(main, R.id.btn_tab_bookshelf);
        ((ViewGroup) main.findViewById(R.id.layout_bookshelf_tabs)).getChildAt(tab).performClick();
        idle();
        clickRow((GridView) main.findViewById(R.id.gridview_bookshelf), 0);
        File folder = new File(StorageHelper.getRootPath(context), bookId);
        // The download runs off the main thread, so the loop polls up to 200 times with a 50 ms
        // sleep each, 10 s in all, draining the looper each time until the shelf has started the
        // book's screen.
        for (int i = 0; i < 200 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // The book's folder must exist by now, proving the download wrote it before its screen
        // opened.
        assertTrue(folder.isDirectory());
        return shadowOf(main).peekNextStartedActivity();
    }

    /** The test book opened from the shelf: its chapter list, the sample audio known to the host's MediaPlayer. */
    private TestCatalogActivity openTestBook() throws Exception {
        Intent intent = openFromShelf("TB001", "Sample English Test", "TB001A", BookItem.TYPE_TEST, BookshelfFragment.TAB_TEST);
        // For a test book the shelf passes the delivery id as "BookDeliveryID"; the vocabulary
        // book's intent carries "DeliveryID" instead, as openVocabularyBook checks.
        assertEquals("TB001A", intent.getStringExtra("BookDeliveryID"));
        String audio = new File(StorageHelper.getRootPath(context), "TB001/TB001A-L01.mp3").getPath();
        // The shadow needs media info registered for a data source before a player uses it: 18,000
        // ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(18000, 0));
        // Registered before the catalog is built, so every player it or a quiz creates lands in
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = shadow);
        return next(main, TestCatalogActivity.class);
    }

    /** In the test's copy of the book, the question's audio becomes a file of its own, which takes half a second to prepare. */
    private void ownAudioFile(String table, String qid) {
        File folder = new File(StorageHelper.getRootPath(context), "TB001");
        // A 500 ms preparation delay keeps a player on this file in PREPARING until play(500) or
        // more has passed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(folder, "TB001A-L02.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(18000, 500));
        // The downloaded content is edited in place, so it has to happen before the quiz that
        // reads the row is opened; the table name is concatenated into the SQL and the values are
        // bound.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(folder, "TB001A-02-01.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE " + table + " SET mp3 = ? WHERE qid = ?", new Object[] {"TB001A-L02", qid});
        db.close();
    }

    /** The chapter at {@code position} tapped: the quiz the catalog starts for a result. */
    private VocQuizActivity openChapter(TestCatalogActivity catalog, int position) {
        // The chapter list and a quiz's options are both ListViews with id listview1, so answer
        // serves to tap a chapter too.
        answer(catalog, position);
        // The catalog starts the quiz for a result; the first test sends back 2 for home.
        Intent intent = shadowOf(catalog).getNextStartedActivityForResult().intent;
        assertEquals(VocQuizActivity.class.getName(), intent.getComponent().getClassName());
        VocQuizActivity quiz = build(VocQuizActivity.class, intent);
        idle();
        return quiz;
    }

    private static void answer(Activity quiz, int option) {
        clickRow((ListView) quiz.findViewById(R.id.listview1), option);
    }

    private static String page(Activity activity, int webViewId) {
        // The HTML last passed to loadDataWithBaseURL on that WebView.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
    }

    /** The book's answers as the catalog counts them: answered, correct. */
    private String history() {
        // The answers live in their own file, opened fresh here so the counts include everything
        // the quiz has written so far.
        QuizHistoryDatabase db = new QuizHistoryDatabase(context, "TB001-quizhistory.sqlite");
        db.openDatabase();
        String counts = db.getAnsweredCount() + " answered, " + db.getCorrectCount() + " correct";
        db.closeDatabase();
        return counts;
    }

    @Test
    public void testBookListeningQuizPlaysRangesAndRecordsAnswers() throws Exception {
        TestCatalogActivity catalog = openTestBook();
        assertEquals("Sample English Test", text(catalog, R.id.textview_book_name));
        assertEquals("Questions: 10", text(catalog, R.id.textview_question_count));
        ListView chapters = (ListView) catalog.findViewById(R.id.listview1);
        // Eight menu rows, headings included; row 1 is the sub-menu 1_1, whose name is indented.
        assertEquals(8, chapters.getAdapter().getCount());
        assertEquals("   Short questions", text(row(chapters, 1), R.id.textViewName));

        // the second question's audio is a file of its own
        ownAudioFile("listening_independent", "LI02");

        VocQuizActivity quiz = openChapter(catalog, 1);
        assertEquals("Part 1 Short questions", text(quiz, R.id.textview_title));
        // the first question: the reminder first, the audio once it is closed, over LI01's range
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.layout_remind).getVisibility());
        assertTrue(page(quiz, R.id.webview_remind).contains("Each question is played once."));
        // While the reminder shows, the audio is prepared but not started.
        assertEquals(State.PREPARED, player.getState());
        click(quiz, R.id.btn_close_remind);
        playing();
        play(1700);
        paused();
        // After 1.7 s the player is paused with its position at 1.6 s or more, so playback stopped
        // at LI01's range end rather than running on through the 18 s file.
        assertTrue(player.getCurrentPositionRaw() >= 1600);

        // the menu's explanation
        click(quiz, R.id.quiz_bt_menu_explain);
        Intent explain = shadowOf(quiz).getNextStartedActivity();
        assertEquals(GenericContentActivity.class.getName(), explain.getComponent().getClassName());
        assertEquals("Listen to the question and choose the best answer.", explain.getStringExtra("ContentKey"));

        // (A) is right: recorded at once, the answer shown, the analysis and keyword pages open
        answer(quiz, 0);
        assertEquals("Correct answer: A", text(quiz, R.id.textview_correct_answer));
        // The answer is recorded when it is tapped, before the analysis or the next question.
        assertEquals("1 answered, 1 correct", history());
        click(quiz, R.id.quiz_btn_analyze);
        QuizAnalyzeActivity analyze = next(quiz, QuizAnalyzeActivity.class);
        assertTrue(page(analyze, R.id.content_webview).contains("The question asks for a place"));
        click(quiz, R.id.quiz_btn_keyword);
        QuizKeywordActivity keyword = next(quiz, QuizKeywordActivity.class);
        assertTrue(page(keyword, R.id.content_webview).contains("library"));
        click(quiz, R.id.quiz_btn_show_text);
        assertTrue(page(quiz, R.id.webview_question).contains("Where is the library?"));

        // the last question plays its own range once its file is prepared, even when repeat is
        // tapped while it prepares; a wrong answer; the menu starts over next time
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        click(quiz, R.id.quiz_btn_next);
        // LI02 is the last question of 1_1, so next is disabled.
        assertFalse(quiz.findViewById(R.id.quiz_btn_next).isEnabled());
        click(quiz, R.id.quiz_btn_repeat);
        // Repeat while the new file prepares leaves it preparing; play(500) covers the 500 ms
        // delay.
        assertEquals(State.PREPARING, player.getState());
        play(500);
        playing();
        // LI02's range starts at 0:2:0, so playback begins at position 2000.
        assertEquals(2000, player.getCurrentPositionRaw());
        answer(quiz, 0);
        assertEquals("Correct answer: B", text(quiz, R.id.textview_correct_answer));
        // Answering the last question resets the saved index for "1_1" to 0, so the chapter starts
        // over.
        assertEquals(0, QuizStateStore.getInstance().getQuizIndex("1_1"));

        // home closes the quiz and the catalog
        click(quiz, R.id.quiz_bt_to_home);
        // 2 is the code the quiz returns for home; the catalog gets it only through receiveResult
        // and finishes itself.
        assertEquals(2, shadowOf(quiz).getResultCode());
        shadowOf(catalog).receiveResult(quiz.getIntent(), 2, null);
        assertTrue(catalog.isFinishing());
        // 20 agrees with 2 answered questions out of the book's 10.
        assertEquals(20, TestCatalogActivity.getBookProgress(catalog, "TB001"));
    }

    @Test
    public void integratedListeningPlaysTheConversationThenEachQuestionAndFillInPlaysItsRange() throws Exception {
        TestCatalogActivity catalog = openTestBook();
        // the first question's audio is a file of its own
        ownAudioFile("listening_integrated", "LG01");
        // Row 2 is 1_2, the integrated listening questions.
        VocQuizActivity quiz = openChapter(catalog, 2);
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertEquals("What will the man do on Friday?", text(quiz, R.id.textview_sub_question));
        assertTrue(page(quiz, R.id.webview_question).contains("Listen to the conversation."));
        // the conversation (4.9 s to 10.3 s), then the first question's range once its file is
        // prepared; repeat while it prepares starts the conversation again
        playing();
        // 4900 is the conversation's start, 0:4:9.
        assertEquals(4900, player.getCurrentPositionRaw());
        // 5.5 s later the position would be 10.4 s, past the conversation's end at 10.3 s, so the
        // player has moved on to LG01's own file, still in its 500 ms preparation.
        play(5500);
        assertEquals(State.PREPARING, player.getState());
        // Repeat while the file prepares starts the conversation again at 4900.
        click(quiz, R.id.quiz_btn_repeat);
        playing();
        assertEquals(4900, player.getCurrentPositionRaw());
        play(6000);
        playing();
        // After 6 s the conversation has ended again and LG01's range is playing from its own
        // file.
        assertTrue(player.getCurrentPositionRaw() >= 10700);
        play(2500);
        // 2.5 s more reach the end of LG01's range, where it pauses.
        paused();

        // the second question of the conversation plays only its own range
        click(quiz, R.id.quiz_btn_next);
        // Next skips the conversation and starts at LG02's own range, 0:13:5, which is 13500.
        assertEquals(13500, player.getCurrentPositionRaw());
        answer(quiz, 1);
        click(quiz, R.id.quiz_btn_keyword);
        // The keyword page receives its text through the "ContentKey" extra.
        assertEquals("work late: 加班", shadowOf(quiz).getNextStartedActivity().getStringExtra("ContentKey"));
        click(quiz, R.id.quiz_btn_show_text);
        assertTrue(page(quiz, R.id.webview_question).contains("I'd like to, but I have to work late."));
        // repeat goes back to the conversation
        click(quiz, R.id.quiz_btn_repeat);
        // Within an integrated group, repeat starts from the conversation, not from the question's
        // range.
        assertEquals(4900, player.getCurrentPositionRaw());
        click(quiz, R.id.quiz_bt_back);

        // dictation: no answer check, its own range
        quiz = openChapter(catalog, 3);
        assertEquals(View.GONE, quiz.findViewById(R.id.quiz_btn_show_answer).getVisibility());
        assertTrue(page(quiz, R.id.webview_question).contains("Please ______ the door"));
        // LF01's range starts at 0:15:4, so 15400.
        assertEquals(15400, player.getCurrentPositionRaw());
        // 2.6 s from 15.4 s reaches 18.0 s, past the range's end at 17.8 s, so the player is
        // paused by then.
        play(2600);
        paused();
        // The single answer counted is LG02's; the dictation adds nothing.
        assertEquals("1 answered, 1 correct", history());
    }

    @Test
    public void readingQuizzesCheckChoicesAndFilledInWordsAndTheStatisticsShowTheShareCorrect() throws Exception {
        TestCatalogActivity catalog = openTestBook();
        // Row 5 is 2_1, the reading independent questions.
        VocQuizActivity quiz = openChapter(catalog, 5);
        answer(quiz, 1);
        // RI01's answer is 2 and rows count from 0, so row 1 is right and shows test_ic_answer02;
        // a wrong pick shows test_ic_answer03.
        assertEquals(R.drawable.test_ic_answer02, drawable(quiz.findViewById(R.id.image_correctornot)));
        click(quiz, R.id.quiz_btn_show_text);
        assertTrue(page(quiz, R.id.webview_question).contains("她每天走路上學。"));
        click(quiz, R.id.quiz_btn_next);
        answer(quiz, 0);
        assertEquals(R.drawable.test_ic_answer03, drawable(quiz.findViewById(R.id.image_correctornot)));
        click(quiz, R.id.quiz_bt_back);

        // the notice: the passage above, the question below; keywords of both
        quiz = openChapter(catalog, 6);
        assertTrue(page(quiz, R.id.webview_question).contains("The swimming pool will be closed on Monday"));
        assertEquals("Why is the pool closed on Monday?", text(quiz, R.id.textview_sub_question));
        click(quiz, R.id.quiz_btn_next);
        answer(quiz, 1);
        click(quiz, R.id.quiz_btn_keyword);
        // The keyword text is compared verbatim, its "<br>" and CRLF separators included.
        assertEquals("notice: 公告<br>adult: 成人\r\n\r\nunder: 未滿", shadowOf(quiz).getNextStartedActivity().getStringExtra("ContentKey"));
        click(quiz, R.id.quiz_bt_back);

        // fill in the blank: either form of the verb, the answer shown
        quiz = openChapter(catalog, 7);
        ((EditText) quiz.findViewById(R.id.edittext_fillin)).setText("Took off");
        ((EditText) quiz.findViewById(R.id.edittext_fillin)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // IME_ACTION_DONE submits the text; "Took off" is accepted against take/took+off, so the
        // check ignores case and takes either "take" or "took" followed by "off".
        idle();
        assertEquals(R.drawable.test_ic_answer02, drawable(quiz.findViewById(R.id.image_correctornot)));
        assertEquals("Correct answer: take/took+off", text(quiz, R.id.textview_correct_answer));
        click(quiz, R.id.quiz_bt_back);
        assertEquals("3 answered, 2 correct", history());

        // the test record from the chapter list: correct answers out of the book's multiple-choice questions
        click(catalog, R.id.btn_test_record);
        TestingStatisticActivity statistic = next(catalog, TestingStatisticActivity.class);
        assertEquals("Sample English Test", text(statistic, R.id.textview_bookname));
        // 25.00% is 2 correct out of the 8 multiple-choice questions, the book's 10 less the two
        // fill-ins LF01 and RF01.
        assertEquals("25.00%", text(statistic, R.id.textview_progress_percentage));
        assertEquals("2", text(statistic, R.id.textview_correct_count_number));
        assertEquals("8", text(statistic, R.id.textview_total_count_number));
    }

    /** The vocabulary book opened from the shelf: VocMainActivity on its course tab. */
    private VocMainActivity openVocabularyBook() throws Exception {
        Intent intent = openFromShelf("VB001", "Everyday Words", "VB001A", BookItem.TYPE_VOCABULARY, BookshelfFragment.TAB_VOCABULARY);
        // The vocabulary book's intent carries its delivery id as "DeliveryID".
        assertEquals("VB001A", intent.getStringExtra("DeliveryID"));
        return next(main, VocMainActivity.class);
    }

    /** The play range dialog: its item chosen. */
    private static void playRange(VocUnitActivity unit, int item) {
        click(unit, R.id.unit_btn_play_range);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static int drawable(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void unitListsItsWordsByPlayRangeAndChangesTheirLevels() throws Exception {
        VocMainActivity voc = openVocabularyBook();
        // The course tab is the fragment VocMainActivity shows first.
        Fragment course = voc.getFragmentManager().findFragmentById(R.id.layout_content);
        assertTrue(course instanceof CourseFragment);
        StudyStatsManager stats = StudyStatsManager.getInstance();
        // Set before the unit is opened, so its rows show these levels.
        stats.setFamiliarity("apple", 7);
        stats.setFamiliarity("bread", 3);
        ((ExpandableListView) course.getView().findViewById(R.id.listview_courses)).performItemClick(null, 1, 0);
        VocUnitActivity unit = next(voc, VocUnitActivity.class);
        ListView words = (ListView) unit.findViewById(R.id.listview1);
        assertEquals("Lesson 1 In the kitchen", text(unit, R.id.textview_title));
        assertEquals(4, words.getAdapter().getCount());
        assertEquals(R.drawable.remember7, drawable(row(words, 0).findViewById(R.id.image_familiarity)));
        assertEquals(R.drawable.remember3, drawable(row(words, 1).findViewById(R.id.image_familiarity)));

        // play range: the words not yet familiar, then level 3 only, then all again
        playRange(unit, 1);
        // Item 1 lists the words at levels 0 to 6, so apple at 7 drops out and 3 of the 4 remain.
        assertEquals(3, words.getAdapter().getCount());
        assertEquals(R.drawable.unit_btn_play_level0to6, drawable(unit.findViewById(R.id.unit_btn_play_range)));
        playRange(unit, 5);
        // Item 5 keeps only level 3, which is bread alone.
        assertEquals(1, words.getAdapter().getCount());
        assertEquals("bread", words.getAdapter().getItem(0));
        playRange(unit, 0);
        assertEquals(4, words.getAdapter().getCount());

        // the bulb: asked once (not again), then switched at once
        row(words, 2).findViewById(R.id.unit_btn_bulb).performClick();
        press(AlertDialog.BUTTON_NEUTRAL);
        // The first tap asks; after the neutral button cup stands at level 7.
        assertEquals(7, stats.getFamiliarity("cup"));
        row(words, 2).findViewById(R.id.unit_btn_bulb).performClick();
        // The second tap asks nothing and switches cup straight back to 0.
        assertEquals(0, stats.getFamiliarity("cup"));

        // edit mode: a level up, then every listed word back to 0
        click(unit, R.id.unit_btn_edit_familiarity);
        assertEquals(View.VISIBLE, unit.findViewById(R.id.unit_btn_reset_familiarity).getVisibility());
        row(words, 1).findViewById(R.id.unit_btn_inc_level).performClick();
        assertEquals(4, stats.getFamiliarity("bread"));
        // apple is still at level 7, and its increase button is disabled.
        assertFalse(row(words, 0).findViewById(R.id.unit_btn_inc_level).isEnabled());
        click(unit, R.id.unit_btn_reset_familiarity);
        // The reset asks first; the positive button confirms it for every listed word.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, stats.getFamiliarity("apple"));
        assertEquals(0, stats.getFamiliarity("bread"));
        click(unit, R.id.unit_btn_ok);
        // OK leaves edit mode and hides itself.
        assertEquals(View.INVISIBLE, unit.findViewById(R.id.unit_btn_ok).getVisibility());
    }

    @Test
    public void wordGroupTakesTheWordsChosen() throws Exception {
        VocMainActivity voc = openVocabularyBook();
        click(voc, R.id.btn_wordbank);
        WordbookFragment wordbook = (WordbookFragment) voc.getFragmentManager().findFragmentById(R.id.layout_content);
        wordbook.getView().findViewById(R.id.btn_new_group).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Home");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent choose = shadowOf(voc).getNextStartedActivityForResult().intent;
        VocWordGroupEditWordsActivity edit = build(VocWordGroupEditWordsActivity.class, choose);
        ListView words = (ListView) edit.findViewById(R.id.listview1);
        // All 16 of the book's words are offered.
        assertEquals(16, words.getAdapter().getCount());
        assertEquals(R.drawable.voc_wordbook_bt_all, drawable(edit.findViewById(R.id.wordbook_bt_all)));
        click(edit, R.id.wordbook_bt_all);
        assertEquals(R.drawable.voc_wordbook_bt_none, drawable(edit.findViewById(R.id.wordbook_bt_all)));
        // The all button switches between all and none, so two taps leave nothing chosen.
        click(edit, R.id.wordbook_bt_all);
        row(words, 4).findViewById(R.id.generic_btn_radio).performClick();
        // Rows 4 and 1 are picked in that order, yet the result reads "bread;sofa", in list order:
        // bread is row 1 and sofa row 4.
        row(words, 1).findViewById(R.id.generic_btn_radio).performClick();
        assertEquals(R.drawable.bt_043b, drawable(row(words, 1).findViewById(R.id.generic_btn_radio)));
        click(edit, R.id.wordbook_bt_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals("bread;sofa", result.getStringExtra("GroupWordsReturn"));

        // back on the word book: the group and its two words
        shadowOf(voc).receiveResult(choose, Activity.RESULT_OK, result);
        idle();
        ListView groups = (ListView) wordbook.getView().findViewById(R.id.listview_groups);
        assertEquals("2 words", text(row(groups, 0), R.id.textview_group_count));
    }

    @Test
    public void memberTabVocabularyTestLoopsUntilFinished() {
        // a member signed in, as LoginActivity leaves the account; words studied
        context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE).edit().putBoolean("IsLoggedIn", true)
                .putString("UidKey", "M1").putString("PasswordKey", "secret").commit();
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("ShowQuickGuide", false).commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        main = build(MainActivity.class, launch);
        idle();
        // apple at level 2 gives the test a studied word to show.
        StudyStatsManager.getInstance().setFamiliarity("apple", 2);
        click(main, R.id.btn_tab_member);
        click(main, R.id.btn_voc_test);

        Intent options = shadowOf(main).getNextStartedActivityForResult().intent;
        // The first round of the loop shows the notice.
        assertTrue(options.getBooleanExtra("ShowTestNotice", false));
        VocTestOptionsActivity optionsActivity = build(VocTestOptionsActivity.class, options);
        click(optionsActivity, R.id.btn_voc_test_start);
        // The options screen's result code is passed back by hand; MainActivity then starts the
        // speedup screen.
        shadowOf(main).receiveResult(options, shadowOf(optionsActivity).getResultCode(), null);
        idle();

        Intent speedup = shadowOf(main).getNextStartedActivityForResult().intent;
        MyWordsSpeedupActivity speedupActivity = build(MyWordsSpeedupActivity.class, speedup);
        assertEquals("apple", text(speedupActivity, R.id.textview_speedup_word));
        click(speedupActivity, R.id.btn_speedup_known);
        // "Known" raises apple's level by one, from 2 to 3.
        assertEquals(3, StudyStatsManager.getInstance().getFamiliarity("apple"));
        click(speedupActivity, R.id.btn_speedup_again);
        // "Again" ends this round; its result brings the options back.
        shadowOf(main).receiveResult(speedup, shadowOf(speedupActivity).getResultCode(), null);
        idle();

        // again: the options without the notice; finishing offers the sync
        options = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VocTestOptionsActivity.class.getName(), options.getComponent().getClassName());
        // Later rounds leave out the notice.
        assertFalse(options.getBooleanExtra("ShowTestNotice", true));
        // A cancelled options screen ends the loop and asks whether to sync the study records.
        shadowOf(main).receiveResult(speedup, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(main.getString(R.string.msg_confirm_sync_study_resords), message());
    }

    @Test
    public void quizResumesAtTheSavedQuestionRemindsBeforeFillInAndFailsWithoutContent() throws Exception {
        TestCatalogActivity catalog = openTestBook();
        VocQuizActivity quiz = openChapter(catalog, 5);
        click(quiz, R.id.quiz_btn_next);
        click(quiz, R.id.quiz_bt_back);
        quiz = openChapter(catalog, 5);
        // Back after next saved index 1, so reopening 2_1 shows RI02.
        assertTrue(page(quiz, R.id.webview_question).contains("A place where you can borrow books"));
        assertTrue(quiz.findViewById(R.id.quiz_btn_prev).isEnabled());
        // RI02 is the last of the two, so next is disabled and prev enabled.
        assertFalse(quiz.findViewById(R.id.quiz_btn_next).isEnabled());
        click(quiz, R.id.quiz_btn_prev);
        assertTrue(page(quiz, R.id.webview_question).contains("She ______ to school"));
        // Stepping back saves the position at once, 0 for the first question.
        assertEquals(0, QuizStateStore.getInstance().getQuizIndex("2_1"));
        click(quiz, R.id.quiz_bt_back);

        // a position saved beyond the list starts the menu over
        QuizStateStore.getInstance().setQuizIndex("2_1", 7);
        quiz = openChapter(catalog, 5);
        assertTrue(page(quiz, R.id.webview_question).contains("She ______ to school"));
        assertFalse(quiz.findViewById(R.id.quiz_btn_prev).isEnabled());
        assertTrue(quiz.findViewById(R.id.quiz_btn_next).isEnabled());
        click(quiz, R.id.quiz_bt_back);

        // a dictation that begins with a reminder plays once the reminder is closed
        File content = new File(StorageHelper.getRootPath(context), "TB001/TB001A-02-01.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(content.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A non-empty remind on a sequence row puts a reminder in front of that question.
        db.execSQL("UPDATE sequence SET remind = ? WHERE qid = ?", new Object[] {"Write what you hear.", "LF01"});
        db.execSQL("UPDATE sequence SET remind = ? WHERE qid = ?", new Object[] {"Two words.", "RF01"});
        db.close();
        quiz = openChapter(catalog, 3);
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.layout_remind).getVisibility());
        // The dictation's audio waits in PREPARED until the reminder is closed.
        assertEquals(State.PREPARED, player.getState());
        click(quiz, R.id.btn_close_remind);
        playing();
        click(quiz, R.id.quiz_bt_back);
        quiz = openChapter(catalog, 7);
        assertTrue(page(quiz, R.id.webview_remind).contains("Two words."));
        click(quiz, R.id.quiz_bt_back);

        // the content gone: the error, and back to the chapters
        assertTrue(content.delete());
        quiz = openChapter(catalog, 1);
        assertEquals(quiz.getString(R.string.msg_fail_to_open_test_content), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(quiz.isFinishing());
        // The quiz returns result code 1 once the error is confirmed.
        assertEquals(1, shadowOf(quiz).getResultCode());
    }

    @Test
    public void vocabularyBookWithoutItsContentSaysSoAndCloses() {
        // the extras MainActivity's resume button passes, for a book whose files are gone
        Intent intent = new Intent(context, VocMainActivity.class);
        intent.putExtra("BookID", "VB001");
        intent.putExtra("DeliveryID", "VB001A");
        intent.putExtra("BookName", "Everyday Words");
        intent.putExtra("BookTypeNo", BookItem.TYPE_VOCABULARY);
        VocMainActivity voc = build(VocMainActivity.class, intent);
        // VocMainActivity reports the missing content on create and never adds its course
        // fragment.
        assertEquals(context.getString(R.string.msg_fail_to_open_content), message());
        assertEquals(null, voc.getFragmentManager().findFragmentById(R.id.layout_content));
        // The neutral button closes the book's screen.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(voc.isFinishing());
    }
}

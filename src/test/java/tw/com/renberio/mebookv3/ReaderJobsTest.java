/*
 * Runs the reader's journeys end to end. Each test downloads a book through DownloadTask from
 * StandInServer and opens ReadingCatalogActivity with the bookshelf's extras. A catalogue row then
 * starts ReadingContentActivity, and the test drives it by buttons, taps, settings and dialogs.
 * Playback moves on only when the test advances the main looper's clock. The singletons PageStore
 * (sentence books) and BookStore (large books) expose the current sentence or leaf, and the trace
 * helpers sample them every 700 ms. setUp opens the statistics and dictionary the reader relies
 * on; tearDown closes them and both stores so one test's position does not carry into the next.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;

/** The reader's jobs: a book downloaded from the stand-in server, opened from its catalogue as the bookshelf opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderJobsTest.ShadowSpeedMediaPlayer.class)
public class ReaderJobsTest {
    /** The host's MediaPlayer with playback parameters (Robolectric's gives none: getPlaybackParams returns null). */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static so the asserts can read the speed last set on any player without reaching its
         * shadow instance.
         */
        static float speed;
        /**
         * Starts at speed 1.0 so code that reads getPlaybackParams before any set gets a value
         * rather than null.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1.0f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // Keeps the params for later gets on this player and copies the speed into the static
            // field for the asserts.
            this.params = params;
            speed = params.getSpeed();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private StudyStatsManager stats;
    private DictionaryDatabase dictionary;

    @Before
    public void setUp() throws Exception {
        // what MainActivity.onPostCreate opens before a book is opened
        stats = new StudyStatsManager(context);
        // The statistics are loaded, and the dictionary file is copied into place if absent before
        // it is opened. Opening first would find no file on a fresh run.
        stats.load();
        dictionary = new DictionaryDatabase(context);
        dictionary.copyIfMissing();
        dictionary.open();
    }

    @After
    public void tearDown() {
        stats.release();
        dictionary.close();
        // Both stores are process-wide singletons, so closing them after each test keeps positions
        // and open books from one test out of the next.
        PageStore.getInstance().close();
        BookStore.getInstance().close();
    }

    /** Downloads the book as the bookshelf's DownloadDialog does; registers its track with the host. */
    private void download(String bookId, String track) throws Exception {
        // The server runs only for the download and is stopped in finally even when the assert
        // fails, so the port is free for the next test's download.
        StandInServer server = StandInServer.start(StandInServer.PORT);
        // The download URL comes from one format resource, filled with the domain resource and the
        // book id.
        String url = String.format(Locale.getDefault(), context.getString(R.string.url_download_renberio_file),
                context.getString(R.string.renberio_domain_name), bookId);
        String zip = StorageHelper.getRootPath(context) + "/" + bookId + ".zip";
        try {
            // get waits up to 10 s for the task's Boolean result, which must be true. The book is
            // then unpacked under root/bookId/, the folder the later paths use.
            assertTrue(new DownloadTask(context, bookId, null, null).execute(url, zip).get(10, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
        // Tells Robolectric's player the track is 9000 ms long and prepares with no delay. Without
        // this entry the shadow player would have no information for that data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StorageHelper.getRootPath(context) + "/" + bookId + "/" + track),
                new ShadowMediaPlayer.MediaInfo(9000, 0));
    }

    /** The catalogue with the extras BookshelfFragment.openBookScreen passes. */
    private ReadingCatalogActivity catalog(String bookId, int type, boolean large) {
        Intent intent = new Intent(context, ReadingCatalogActivity.class);
        intent.putExtra("BookID", bookId);
        intent.putExtra("BookName", "Sample");
        intent.putExtra("BookTypeNo", type);
        intent.putExtra("BookDeliveryID", bookId);
        intent.putExtra("BookLarge", large);
        // setup() takes the catalogue through create, start and resume, and idling runs whatever
        // it posted while loading.
        ReadingCatalogActivity activity = Robolectric.buildActivity(ReadingCatalogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The sentence book's reader, opened from catalogue row. */
    private ReadingContentActivity openSentenceBook(int row) throws Exception {
        download("SB001", "SB001-01-04.mp3");
        ReadingCatalogActivity catalog = catalog("SB001", 1, false);
        // The row number counts the list's rows from the top as its adapter currently shows them.
        shadowOf((ListView) catalog.findViewById(R.id.listview1)).performItemClick(row);
        return start(ReadingContentActivity.class, catalog);
    }

    /**
     * The controller of the screen built most recently by start, so a test can pause, stop or
     * destroy it. start inside choose replaces it with the settings screen.
     */
    private ActivityController<? extends Activity> last;

    /** Builds the activity that from last started, with that intent. */
    private <T extends Activity> T start(Class<T> cls, Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // built only once. The assert fails if the wrong screen was asked for.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        last = controller;
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Hands the finished screen's result back to the reader. */
    private void returnTo(ReadingContentActivity reader, Activity done) {
        // Precondition: the screen must already have finished itself.
        assertTrue(done.isFinishing());
        // Delivers the finished screen's result code and data as the reply to the reader's most
        // recent startActivityForResult, which is how the reader's result handling is reached
        // here.
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent,
                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(long millis) {
        // Moves Robolectric's clock forward by millis and runs every main-thread task due in that
        // span. Timed playback steps and waits advance only through this.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static String page(ReadingContentActivity reader) {
        // Compares only the body of the HTML last loaded into the WebView. The offset 6 skips the
        // "<body>" tag itself.
        String html = shadowOf((WebView) reader.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
        return html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>"));
    }

    private static String title(ReadingContentActivity reader) {
        return ((TextView) reader.findViewById(R.id.textview_title_name)).getText().toString();
    }

    private static int playIcon(ReadingContentActivity reader) {
        // The resource the play button's background was created from tells whether it currently
        // offers play or pause.
        return shadowOf(reader.findViewById(R.id.btn_play).getBackground()).getCreatedFromResId();
    }

    /** A short tap on the right third of the page: the next sentence. */
    private static void tapRight(ReadingContentActivity reader) {
        // 5 px inside the right edge, well within the right third on any width.
        tap(reader, reader.getResources().getDisplayMetrics().widthPixels - 5);
    }

    /** A short tap on the left third of the page: the previous sentence. */
    private static void tapLeft(ReadingContentActivity reader) {
        tap(reader, 5);
    }

    private static void tap(ReadingContentActivity reader, float x) {
        View web = reader.findViewById(R.id.content_webview);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, at y = 20, so the touch counts as a short tap
        // and not a long press or a drag.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reader's settings screen: one choice made, then back to the reader. */
    private void choose(ReadingContentActivity reader, int spinnerId, int position) {
        click(reader, R.id.btn_settings);
        ReadingSettingActivity settings = start(ReadingSettingActivity.class, reader);
        ((Spinner) settings.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Back finishes the settings screen. returnTo then hands its result to the reader, which
        // is where the choice takes effect.
        click(settings, R.id.btn_back);
        returnTo(reader, settings);
    }

    /** The sentence shown every 700 ms of playing. */
    private static String trace(int steps) {
        // Appends one index per 700 ms step, and each index here is a single digit, so the string
        // reads as the sequence of sentences shown. For example, "334" means two samples on
        // sentence 3 and then one on sentence 4.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            play(700);
            shown.append(PageStore.getInstance().getCurrentIndex());
        }
        return shown.toString();
    }

    /**
     * Expected page bodies, compared character for character. The highlighted words carry the span
     * colour the reader gives their level.
     */
    private static final String READING = "Let us <span style=\"background-color:#ff9974;\">read</span> a book "
            + "<span style=\"background-color:#a8cc33;\">together</span>.<br><br>我們一起讀一本書吧。";

    private static final String ANSWER = "I am <span style=\"background-color:#d8bd00;\">fine</span>, "
            + "<span style=\"background-color:#ff9974;\">thank</span> you.<br><br>我很好，謝謝你。";

    @Test
    public void sentenceBookOpensFromItsCatalogueAndPlaysPageByPage() throws Exception {
        download("SB001", "SB001-01-04.mp3");
        ReadingCatalogActivity catalog = catalog("SB001", 1, false);
        ListView list = (ListView) catalog.findViewById(R.id.listview1);
        // the saved chapter (0) opens expanded; tapping it folds and unfolds its sections
        assertEquals(4, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(4, list.getAdapter().getCount());
        // Row 2 opens the sentence at index 2, titled "Answer". A right tap then moves to index 3,
        // "Reading".
        shadowOf(list).performItemClick(2);
        ReadingContentActivity reader = start(ReadingContentActivity.class, catalog);
        assertEquals("Answer", title(reader));
        assertEquals(ANSWER, page(reader));

        // the next page, its words coloured by level
        tapRight(reader);
        assertEquals("Reading", title(reader));
        assertEquals(READING, page(reader));

        // by sentence: sentence 3, then the note, then (start again from the beginning, the default) the book again
        click(reader, R.id.btn_play);
        assertEquals(R.drawable.main_bt_pause, playIcon(reader));
        // Each digit is the index after another 700 ms. Sentence 3 lasts two samples and the note
        // at 4 one sample. The book then starts again at 0 for two samples and goes on to 1.
        assertEquals("3340011", trace(7));
        click(reader, R.id.btn_play);
        assertEquals(R.drawable.main_bt_play, playIcon(reader));

        // leaving keeps the place; the catalogue's "last progress" opens the reader there
        last.pause().stop();
        click(catalog, R.id.btn_last_progress);
        reader = start(ReadingContentActivity.class, catalog);
        assertEquals(1, PageStore.getInstance().getCurrentIndex());
        assertEquals("Greetings", title(reader));

        // home: the reader and its catalogue close
        click(reader, R.id.btn_to_home);
        assertTrue(reader.isFinishing());
        // The catalogue gets the reader's result code with no data, as though the reader had
        // returned to it, and is then expected to finish too.
        shadowOf(catalog).receiveResult(shadowOf(catalog).getNextStartedActivityForResult().intent,
                shadowOf(reader).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(catalog.isFinishing());
    }

    @Test
    public void largeBookPlaysByLeaf() throws Exception {
        download("LB001", "track01.mp3");
        // Type 2 opened as a large book gives three catalogue rows. Row 2 opens on the last leaf,
        // so only previous is enabled.
        ReadingCatalogActivity catalog = catalog("LB001", 2, true);
        ListView list = (ListView) catalog.findViewById(R.id.listview1);
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(2);
        ReadingContentActivity reader = start(ReadingContentActivity.class, catalog);
        assertEquals("Answer", title(reader));
        assertTrue(reader.findViewById(R.id.btn_previous_leaf).isEnabled());
        assertFalse(reader.findViewById(R.id.btn_next_leaf).isEnabled());

        // leaf 2 plays its two sentences from its own start in the track, then stops
        click(reader, R.id.btn_play);
        // Samples come from BookStore. The leaf's sentence 0 lasts two samples and sentence 1 the
        // rest. Playing stops after that sentence instead of moving to another leaf, and the
        // button goes back to play.
        assertEquals("0011111111", traceLeaf(10));
        assertEquals(R.drawable.main_bt_play, playIcon(reader));

        click(reader, R.id.btn_previous_leaf);
        // Leaf indices count from 0, so the move from "Answer" back to "Greetings" leaves leaf 1
        // for leaf 0.
        assertEquals(0, BookStore.getInstance().getLeafIndex());
        assertEquals("Greetings", title(reader));
        assertTrue(page(reader).contains("Good morning, Tom.<br><br>湯姆，早安。"));
        assertFalse(reader.findViewById(R.id.btn_previous_leaf).isEnabled());
        click(reader, R.id.btn_next_leaf);
        assertEquals(1, BookStore.getInstance().getLeafIndex());
        assertEquals("Answer", title(reader));
    }

    /**
     * Same sampling as trace, but it reads BookStore, whose index the large-book reader advances
     * in place of PageStore's.
     */
    private static String traceLeaf(int steps) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            play(700);
            shown.append(BookStore.getInstance().getCurrentIndex());
        }
        return shown.toString();
    }

    @Test
    public void abRangeAndBookmarksRange() throws Exception {
        ReadingContentActivity reader = openSentenceBook(1);
        // Catalogue row 1 opens at sentence 0.
        assertEquals(0, PageStore.getInstance().getCurrentIndex());
        // A at sentence 0, B at sentence 1: playing loops over the two
        click(reader, R.id.btn_mark_ab);
        tapRight(reader);
        click(reader, R.id.btn_mark_ab);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.panel_ab).getVisibility());
        // The times are shown as h:mm:ss: A is the start of sentence 0 and B is 3 s into the
        // track, where sentence 1 starts.
        assertEquals("0:00:00", ((TextView) reader.findViewById(R.id.textview_a_time)).getText().toString());
        assertEquals("0:00:03", ((TextView) reader.findViewById(R.id.textview_b_time)).getText().toString());
        click(reader, R.id.btn_play);
        // Playback never goes past sentence 1. When it reaches the end of B it goes back to A, so
        // the samples alternate between 1 and 0.
        assertEquals("10001100", trace(8));
        click(reader, R.id.btn_play);
        // With both marks set, a further press clears the range and hides its panel.
        click(reader, R.id.btn_mark_ab);
        assertEquals(View.GONE, reader.findViewById(R.id.panel_ab).getVisibility());

        // bookmarks on sentences 0 and 2, listed; a row jumps back to its sentence
        click(reader, R.id.btn_add_bookmark);
        tapRight(reader);
        tapRight(reader);
        click(reader, R.id.btn_add_bookmark);
        click(reader, R.id.btn_bookmark_index);
        ReadingBookmarkActivity bookmarks = start(ReadingBookmarkActivity.class, reader);
        ListView rows = (ListView) bookmarks.findViewById(R.id.listview_bookmark);
        assertEquals(2, rows.getAdapter().getCount());
        // Picking a row finishes the bookmark list, and the reader jumps to that row's sentence
        // only once the result reaches it.
        shadowOf(rows).performItemClick(0);
        returnTo(reader, bookmarks);
        assertEquals(0, PageStore.getInstance().getCurrentIndex());

        // the bookmarks range plays 0 and 2 only, then waits at the first bookmark
        click(reader, R.id.btn_range);
        // Item 2 of the range dialog is the bookmarks range, and item 1 is the A-B range, as the
        // refusals test shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(reader, R.id.btn_play);
        // Only the bookmarked sentences 0 and 2 are played. After the last bookmark the reader
        // returns to the first one and stops, which is why the button shows play.
        assertEquals("00222000", trace(8));
        assertEquals(R.drawable.main_bt_play, playIcon(reader));
    }

    @Test
    public void largeBookPlayWhileALeafPreparesAndTheBookmarkOnTheFirstLeaf() throws Exception {
        download("LB001", "track01.mp3");
        // the track takes half a second to prepare
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StorageHelper.getRootPath(context) + "/LB001/track01.mp3"),
                new ShadowMediaPlayer.MediaInfo(9000, 500));
        ReadingCatalogActivity catalog = catalog("LB001", 2, true);
        shadowOf((ListView) catalog.findViewById(R.id.listview1)).performItemClick(1);
        ReadingContentActivity reader = start(ReadingContentActivity.class, catalog);
        play(500);
        assertEquals("Greetings", title(reader));
        // at the end of a part, go on to the next part
        choose(reader, R.id.spinner_play_mode, 2);
        // This bookmark lands on the first sentence of leaf 0.
        click(reader, R.id.btn_add_bookmark);

        // play while the next part's audio is still being prepared: nothing plays yet
        click(reader, R.id.btn_next_leaf);
        click(reader, R.id.btn_play);
        // Play pressed while leaf 1's audio is still preparing starts nothing, so the button keeps
        // its play icon.
        assertEquals(R.drawable.main_bt_play, playIcon(reader));
        play(500);

        // bookmarks range on its second sentence: back goes to the bookmark on the first part
        tapRight(reader);
        click(reader, R.id.btn_add_bookmark);
        click(reader, R.id.btn_range);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // From the first sentence of leaf 1, going back inside the bookmarks range lands on the
        // bookmark on leaf 0. The reader therefore changes leaf, and play(500) lets that leaf's
        // audio prepare before the checks.
        tapLeft(reader);
        play(500);
        assertEquals(0, BookStore.getInstance().getLeafIndex());
        assertEquals("Greetings", title(reader));
    }

    @Test
    public void repeatAndLoopFromTheSettings() throws Exception {
        ReadingContentActivity reader = openSentenceBook(3);
        assertEquals(3, PageStore.getInstance().getCurrentIndex());
        // each sentence twice, and the book again from the start
        choose(reader, R.id.spinner_repeat_times, 1);
        click(reader, R.id.btn_play);
        // Each sentence is played twice. Sentence 3 played twice spans three samples, the book
        // starts again at 0 and plays it twice (six samples), and 1 follows.
        assertEquals("333000000111", trace(12));
        // a faster speed while playing, kept for the next time
        click(reader, R.id.btn_play_speed);
        AlertDialog speeds = ShadowAlertDialog.getLatestAlertDialog();
        // Item 5 of the speed list is applied to the player as soon as OK is pressed, while
        // playing, and saved as index 5 under "SpeedIndex". The 3 passed to getInt is only what
        // would be read if nothing had been saved.
        shadowOf(speeds).clickOnItem(5);
        speeds.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.4f, ShadowSpeedMediaPlayer.speed, 0.001f);
        assertEquals(5, reader.getSharedPreferences("ReadingContentActivity", 0).getInt("SpeedIndex", 3));
        // the current sentence over and over
        click(reader, R.id.btn_play_repeat);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.image_repeat_indicator).getVisibility());
        // With repeat on, the reader stays on sentence 1 for every sample and does not move on.
        assertEquals("11111111", trace(8));
    }

    @Test
    public void playButtonAfterAWaitAtTheTrackEndAndOnClosing() throws Exception {
        download("SB001", "SB001-01-04.mp3");
        // a track that ends at 7 s, inside sentence 3
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StorageHelper.getRootPath(context) + "/SB001/SB001-01-04.mp3"),
                new ShadowMediaPlayer.MediaInfo(7000, 0));
        ReadingCatalogActivity catalog = catalog("SB001", 1, false);
        shadowOf((ListView) catalog.findViewById(R.id.listview1)).performItemClick(1);
        ReadingContentActivity reader = start(ReadingContentActivity.class, catalog);
        // Kept here because the call to start inside choose makes last point at the settings
        // screen instead of the reader.
        ActivityController<? extends Activity> screen = last;
        // a second's wait after each sentence
        choose(reader, R.id.spinner_repeat_interval, 1);

        // play during the wait after sentence 0 goes on at once
        click(reader, R.id.btn_play);
        // Sentence 0 and the second's wait after it together fill three samples.
        assertEquals("000", trace(3));
        // Play pressed during a wait ends the wait and goes on to the next sentence instead of
        // pausing, so the icon still offers pause.
        click(reader, R.id.btn_play);
        assertEquals(R.drawable.main_bt_pause, playIcon(reader));
        assertEquals("1112", trace(4));
        // after a wait: pause, then play again
        click(reader, R.id.btn_play);
        assertEquals(R.drawable.main_bt_play, playIcon(reader));
        click(reader, R.id.btn_play);
        assertEquals(R.drawable.main_bt_pause, playIcon(reader));
        // the track ends: the book starts again from sentence 0, and play pauses it
        assertEquals("2223300", trace(7));
        click(reader, R.id.btn_play);
        assertEquals(R.drawable.main_bt_play, playIcon(reader));

        // closed during a wait: the wait's end has nothing to go on with
        click(reader, R.id.btn_play);
        assertEquals("00", trace(2));
        // The reader is destroyed while a wait is pending. play(2000) then lets the wait's end run
        // with the reader gone, and the test passes only if that raises nothing.
        screen.pause().stop().destroy();
        play(2000);
    }

    @Test
    public void searchJumpsToTheHit() throws Exception {
        ReadingContentActivity reader = openSentenceBook(1);
        click(reader, R.id.btn_search);
        ReadingSearchActivity search = start(ReadingSearchActivity.class, reader);
        ((EditText) search.findViewById(R.id.edit_search)).setText("fine");
        click(search, R.id.btn_search);
        // The first hit for "fine" lies in sentence 2, so returning to the reader shows the ANSWER
        // page.
        shadowOf((ListView) search.findViewById(R.id.listview_search)).performItemClick(0);
        returnTo(reader, search);
        assertEquals(2, PageStore.getInstance().getCurrentIndex());
        assertEquals(ANSWER, page(reader));
    }

    /** The selection menu's lookup on the selected text (the WebView's part: the selection, JSON-quoted). */
    private static AlertDialog lookUp(final ReadingContentActivity reader, String selection) {
        // The reader is handed this menu through onActionModeStarted and is expected to add its
        // lookup item to it.
        final RoboMenu menu = new RoboMenu(reader);
        reader.onActionModeStarted(new ActionMode() {
            public void setTitle(CharSequence title) { }
            public void setTitle(int resId) { }
            public void setSubtitle(CharSequence subtitle) { }
            public void setSubtitle(int resId) { }
            public void setCustomView(View view) { }
            public void invalidate() { }
            // finish reports back through onActionModeFinished, as a real action mode would when
            // it closes.
            public void finish() { reader.onActionModeFinished(this); }
            public Menu getMenu() { return menu; }
            public CharSequence getTitle() { return null; }
            public CharSequence getSubtitle() { return null; }
            public View getCustomView() { return null; }
            public MenuInflater getMenuInflater() { return null; }
        });
        ((RoboMenuItem) menu.findItem(R.id.item_lookup)).click();
        shadowOf((WebView) reader.findViewById(R.id.content_webview)).getLastEvaluatedJavascriptCallback().onReceiveValue(selection);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(Activity activity) {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void refusalsAndWhatIsNotThere() throws Exception {
        // a book not on the device: the catalogue says so and closes
        ReadingCatalogActivity missing = catalog("sb404", 1, false);
        assertEquals(context.getString(R.string.msg_fail_to_open_content), message(missing));
        // The dialog's neutral button dismisses it and closes the catalogue.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(missing.isFinishing());

        // no A-B range and no bookmark: neither range can be chosen
        ReadingContentActivity reader = openSentenceBook(3);
        click(reader, R.id.btn_range);
        // Item 1 of the range dialog is the A-B range. With no A and B set it is refused, and the
        // bookmarks range at item 2 is refused the same way with no bookmark.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(context.getString(R.string.msg_cannot_play_by_ab), message(reader));
        click(reader, R.id.btn_range);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(context.getString(R.string.msg_cannot_play_by_bookmark), message(reader));

        // a word the dictionary doesn't know
        AlertDialog dialog = lookUp(reader, "\"zebra\"");
        // The unknown word is formatted into the message, and the button that raises a word's
        // level is hidden because there is no entry to raise.
        assertEquals(String.format(context.getString(R.string.msg_word_not_in_dictionary), "zebra"),
                ((TextView) dialog.findViewById(R.id.textview_content)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_wordlevel_add1).getVisibility());

        // the note has no English sentence to practise
        tapRight(reader);
        click(reader, R.id.btn_speech_recognition);
        assertEquals(context.getString(R.string.msg_cannot_speech_recognition_for_this_sentence), message(reader));
    }

    @Test
    public void dictionaryLookupAndWordLevels() throws Exception {
        ReadingContentActivity reader = openSentenceBook(3);
        assertEquals(READING, page(reader));
        // word frequency level 2 off: "read" loses its colour
        click(reader, R.id.level_icon_wf2);
        assertTrue(page(reader).startsWith("Let us read a book <span"));

        // the WebView's selection menu: look up the selected word ("books" is a form of "book")
        AlertDialog dialog = lookUp(reader, "\"Books\"");
        assertEquals("book", ((TextView) dialog.findViewById(R.id.textview_vocabulary)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.textview_content)).getText().toString().contains("書"));
        // one level up in the study records, which the statistics count
        dialog.findViewById(R.id.btn_wordlevel_add1).performClick();
        // The click raises "book" to level 1 in stats, the same StudyStatsManager set up before
        // the reader opened.
        assertEquals(1, stats.findWord("book").level);

        // an entry without an explanation still shows its pronunciation
        SQLiteDatabase words = SQLiteDatabase.openDatabase(context.getApplicationInfo().dataDir + "/"
                + context.getString(R.string.renberio_word_db), null, SQLiteDatabase.OPEN_READWRITE);
        words.execSQL("INSERT INTO Wordlist VALUES ('us', 'ʌs', NULL, 'ʌs', 1, 1, 1, 1)");
        words.execSQL("INSERT INTO Wordlist VALUES ('news', 'nuz', '#S# 新聞', 'njuːz', 1, 1, 1, 1)");
        words.close();
        play(500);
        dialog = lookUp(reader, "\"us\"");
        assertEquals("us", ((TextView) dialog.findViewById(R.id.textview_vocabulary)).getText().toString());
        // the singular tag gets the singular label
        play(500);
        dialog = lookUp(reader, "\"news\"");
        assertTrue(((TextView) dialog.findViewById(R.id.textview_content)).getText().toString().contains("sing. 新聞"));
    }

    /** Replaces text in the downloaded sentence book's script (the test's own copy). */
    private void editScript(String from, String to) throws Exception {
        File syd = new File(StorageHelper.getRootPath(context) + "/SB001/SB001-01-03.syd");
        String text = new String(Files.readAllBytes(syd.toPath()), StandardCharsets.UTF_8);
        // Fails when the text to replace is absent, so an edit cannot quietly leave the script as
        // it was.
        assertTrue(text.contains(from));
        Files.write(syd.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void wordsWithInlineTagsAndProviderStyles() throws Exception {
        download("SB001", "SB001-01-04.mp3");
        // tags inside a possessive and behind a leading digit; a style colour without ';' in the note
        editScript("Let us read a book together.", "Let us <b>read</b>'s a 2<i>book</i> together.");
        editScript("color:#0000ff;", "color:#0000ff");
        editScript("Read the four", "Read the <span class=\"text2\">four</span>");
        ReadingCatalogActivity catalog = catalog("SB001", 1, false);
        shadowOf((ListView) catalog.findViewById(R.id.listview1)).performItemClick(3);
        ReadingContentActivity reader = start(ReadingContentActivity.class, catalog);
        // The page is compared verbatim, so the tags from the edited script must come through
        // unchanged inside and beside the highlight spans.
        assertEquals("Let us <span style=\"background-color:#ff9974;\"><b>read</b></span>'s a 2<i>book</i> "
                + "<span style=\"background-color:#a8cc33;\">together</span>.<br><br>我們一起讀一本書吧。", page(reader));
    }

    @Test
    public void explanationNoteSpeechPracticeAndSleepLearning() throws Exception {
        ReadingContentActivity reader = openSentenceBook(1);
        // the sentence's explanation
        assertTrue(reader.findViewById(R.id.btn_explain).isEnabled());
        click(reader, R.id.btn_explain);
        Intent explain = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReadingExplainActivity.class.getName(), explain.getComponent().getClassName());
        String text = explain.getStringExtra("ExplainText");
        // The explanation extra holds HTML: the word in bold with its part of speech and meaning,
        // followed by the sentence's note.
        assertTrue(text, text.contains("<b>morning</b> n. 早晨") && text.contains("A morning greeting."));
        // a note's text segment opens the note page
        reader.onTextSegmentClicked(4, true);
        Intent note = shadowOf(reader).getNextStartedActivity();
        assertEquals(NosTextActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("Read the four sentences aloud,\r\nthen read them again.", note.getStringExtra("ContentKey"));

        // speech practice on the current sentence
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(reader, R.id.btn_speech_recognition);
        // The dialog is found by the tag the reader shows it under. Its next button asks the
        // reader for the following sentence.
        PlayerController speech = (PlayerController) reader.getFragmentManager().findFragmentByTag("Speech Recognition");
        assertEquals("Good morning, Tom.", ((TextView) speech.getDialog().findViewById(R.id.textview_speech_sentence)).getText().toString());
        speech.getDialog().findViewById(R.id.btn_speech_next).performClick();
        assertEquals("How are you today?", ((TextView) speech.getDialog().findViewById(R.id.textview_speech_sentence)).getText().toString());
        speech.getDialog().findViewById(R.id.btn_speech_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // sleep learning: the chosen minutes are kept and playing starts until cancelled
        click(reader, R.id.btn_sleep_learning);
        SleepLearningDialog sleep = (SleepLearningDialog) reader.getFragmentManager().findFragmentByTag("sleep learning");
        AlertDialog choose = (AlertDialog) sleep.getDialog();
        ((NumberPicker) choose.findViewById(R.id.picker_sleep_minutes)).setValue(1);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, reader.getSharedPreferences("ReadingContentActivity", 0).getInt("SleepLearningTime", 0));
        assertEquals(R.drawable.main_bt_pause, playIcon(reader));
        // While sleep learning runs, an alert shows in_sleep_learning. Its positive button cancels
        // the run and pauses playback.
        AlertDialog running = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reader.getString(R.string.in_sleep_learning), shadowOf(running).getMessage().toString());
        running.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.main_bt_play, playIcon(reader));
    }

    @Test
    public void statisticsFromTheCatalogue() throws Exception {
        download("SB001", "SB001-01-04.mp3");
        // Familiarity 7 for "book" makes it the one mastered word out of the book's 17.
        stats.setFamiliarity("book", 7);
        ReadingCatalogActivity catalog = catalog("SB001", 1, false);
        // the book's words mastered
        assertEquals("1", ((TextView) catalog.findViewById(R.id.textVocDone)).getText().toString());
        assertEquals("17", ((TextView) catalog.findViewById(R.id.textVocCount)).getText().toString());
        click(catalog, R.id.btn_analyze);
        StatisticsActivity statistics = start(StatisticsActivity.class, catalog);
        assertEquals("Sample", ((TextView) statistics.findViewById(R.id.textview_statistics_book_name)).getText().toString());
        // The statistics screen shows the book name passed from the catalogue, and the total line
        // is formatted with the same count of 1.
        assertEquals(context.getString(R.string.statistics_total_words_format, 1),
                ((TextView) statistics.findViewById(R.id.textview_statistics_total)).getText().toString());
    }
}

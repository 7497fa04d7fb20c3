/*
 * Drives MainActivity and the screens it starts under Robolectric, against StandInServer. It
 * covers ICRT news listing, downloading and reading; trial and subscription rules; the offline
 * month cache; settings; study alarms; the quick guide; and the plan schedule. Each helper that
 * clicks a view, presses a dialog button or builds an activity then idles the main looper, so
 * posted work and AsyncTask results land before the next assertion. Next-screen helpers build each
 * activity from the intent its caller actually fired. State passes between screens through the
 * "MainActivity", "IcrtActivity", "MemberTag" and "StudyProgressTag" preferences and the news
 * folders under the storage root.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;
import android.webkit.WebView;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;

/** The jobs of the ICRT news, the settings, the study alarms and the help, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class IcrtSettingsJobsTest {
    private StandInServer server;
    private Context context;
    /**
     * Kept so a test can pause and resume the home screen after start has returned it.
     */
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        context = RuntimeEnvironment.getApplication();
        // Background work of paused AsyncTasks runs at once on the calling thread, so each request
        // has finished by the time the helpers idle the looper for its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        PageStore.getInstance().close();
        // One test stops the server itself and sets the field to null, which is why it is checked
        // here.
        if (server != null) server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The app as the launcher starts it; the first-run guide only when asked. */
    private MainActivity start(boolean firstRun) {
        if (!firstRun)
            prefs("MainActivity").edit().putBoolean("ShowQuickGuide", false).commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start and resume, as a launch from the launcher would.
        mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return mainController.get();
    }

    /** Builds the activity that {@code from} started, with the very intent it started. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building from that very intent gives the new screen the same extras its caller set.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static View row(AbsListView list, int position) {
        // populateItems makes the shadow list ask its adapter for its rows before a row is built.
        shadowOf(list).populateItems();
        // getView with no view to reuse builds a fresh row on each call. Checks made after a click
        // must therefore fetch the row again to see its new state.
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickRow(AbsListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void press(int which) {
        // Only the latest alert dialog is used, so the dialog being answered must be the last one
        // shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    /** How many alert dialogs shown so far carry the message. */
    private static int shown(String message) {
        int count = 0;
        // Every alert dialog shown since the test began is counted, so an unchanged count proves
        // no new one appeared.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                count++;
        return count;
    }

    // ---------------------------------------------------------------- ICRT news

    /** Bookshelf, sub-tab 7, the news entry: IcrtActivity. */
    private IcrtActivity openNews(MainActivity main) {
        click(main, R.id.btn_tab_bookshelf);
        ((ViewGroup) main.findViewById(R.id.layout_bookshelf_tabs)).getChildAt(7).performClick();
        idle();
        // The first cell of the news sub-tab is the news entry, which starts IcrtActivity.
        clickRow((GridView) main.findViewById(R.id.gridview_bookshelf), 0);
        return next(main, IcrtActivity.class);
    }

    /** The month picker, set to a month and confirmed. */
    private static void chooseMonth(IcrtActivity icrt, int year, int month) {
        click(icrt, R.id.btn_date);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.year_picker)).setValue(year);
        ((NumberPicker) dialog.findViewById(R.id.month_picker)).setValue(month);
        // Both pickers are set before confirming; the activity reads them only on the positive
        // button.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private File newsDir(String id) {
        // Matches the year folder DownloadTask unpacks into, with the item id as the last part.
        return new File(StorageHelper.getRootPath(context) + "/" + context.getString(R.string.icrt) + "2026/" + id);
    }

    @Test
    @Config(shadows = ReaderJobsTest.ShadowSpeedMediaPlayer.class) // MediaPlayer speed: the host's part
    public void newsOfAMonthIsDownloadedOpenedAndReadSentenceBySentence() throws Exception {
        IcrtActivity icrt = openNews(start(false));
        // Choosing the month lists it from the server, which the label and list below then show.
        chooseMonth(icrt, 2026, 11);
        assertEquals("2026/11", ((TextView) icrt.findViewById(R.id.textViewYearMonth)).getText().toString());
        ListView list = icrt.findViewById(R.id.listview1);
        // Without a subscription only the trial copy of the trial news is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("News 2026/11/05", text(row(list, 0), R.id.textViewName));

        // The first click on a news row not yet on the device downloads it; the second click opens
        // its catalog.
        clickRow(list, 0);
        assertTrue(new File(newsDir("N20261105_50"), "N20261105_50.syd").isFile());
        clickRow(list, 0);
        IcrtNewsCatalogActivity catalog = next(icrt, IcrtNewsCatalogActivity.class);
        ListView rows = catalog.findViewById(R.id.listview1);
        // Row 1 of the catalog starts ReadingContentActivity, taken below from the catalog's next
        // started intent.
        clickRow(rows, 1);

        String audio = new File(newsDir("N20261105_50"), "N20261105_50.mp3").getPath();
        // The shadow player only knows sources registered this way; the entry gives this audio a
        // length of 9000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(9000, 0));
        ActivityController<ReadingContentActivity> run = Robolectric.buildActivity(ReadingContentActivity.class,
                shadowOf(catalog).getNextStartedActivity()).setup();
        ReadingContentActivity reader = run.get();
        idle();
        WebView page = reader.findViewById(R.id.content_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("I am fine, thank you."));
        // The reader keeps its player in a private field, read here by reflection.
        MediaPlayer player = ReflectionHelpers.getField(reader, "mediaPlayer");
        assertEquals(DataSource.toDataSource(audio), shadowOf(player).getDataSource());
        click(reader, R.id.btn_play);
        // Playing on: the next sentence with the audio.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(player.isPlaying());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Let us read a book together."));

        // Left, then continued from the catalog: at that sentence.
        run.pause();
        click(catalog, R.id.btn_previous_sentence);
        reader = next(catalog, ReadingContentActivity.class);
        // The intent carries -1, yet the page shows the sentence reached before the pause rather
        // than the first one.
        assertEquals(-1, reader.getIntent().getIntExtra("SentenceIndex", 0));
        page = reader.findViewById(R.id.content_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Let us read a book together."));
    }

    /** IcrtActivity as the news tab starts it, showing 2026/11. */
    private IcrtActivity newsOf202611() {
        // Built directly with a plain intent rather than through the home screen, then set to
        // November 2026.
        IcrtActivity icrt = Robolectric.buildActivity(IcrtActivity.class, new Intent(context, IcrtActivity.class)).setup().get();
        idle();
        chooseMonth(icrt, 2026, 11);
        return icrt;
    }

    private void subscribe(long expiry) {
        // SubscriptionState 1 with EpochMills as the expiry in epoch milliseconds; tests pass a
        // time ahead of or behind now.
        prefs("MainActivity").edit().putInt("SubscriptionState", 1).putLong("EpochMills", expiry).commit();
    }

    @Test
    public void trialNoticeEveryEighthOpeningSubscriptionRefreshAndDelete() {
        IcrtActivity icrt = newsOf202611();
        ListView list = icrt.findViewById(R.id.listview1);
        // This click downloads the trial copy, so the clicks below open it instead.
        clickRow(list, 0);
        assertTrue(newsDir("N20261105_50").isDirectory());

        // The 9th trial opening shows the notice; subscribing goes to SubscribeActivity (1002).
        prefs("MainActivity").edit().putInt("TrialCount", 8).commit();
        clickRow(list, 0);
        assertEquals(context.getString(R.string.msg_subscription_notice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The request intent is kept so the subscription result can be fed back for that same
        // request.
        Intent subscribeIntent = shadowOf(icrt).getNextStartedActivityForResult().intent;
        assertEquals(SubscribeActivity.class.getName(), subscribeIntent.getComponent().getClassName());
        // The 10th opens at once.
        clickRow(list, 0);
        assertEquals("N20261105_50", shadowOf(icrt).getNextStartedActivity().getStringExtra("NewsID"));
        // Both openings after the reset were counted, the one with the notice and the one without:
        // 8 + 2 = 10.
        assertEquals(10, prefs("MainActivity").getInt("TrialCount", 0));

        // Subscribed on return: every news of the month under its own id, none downloaded yet.
        subscribe(System.currentTimeMillis() + 86400000L);
        // Returning RESULT_OK makes the screen list the month again, now with both news under
        // their own ids.
        shadowOf(icrt).receiveResult(subscribeIntent, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("N20261117", ((NewsItem) list.getAdapter().getItem(1)).id);
        // The radio button of a news not on the device is disabled.
        assertFalse(row(list, 1).findViewById(R.id.btn_radio).isEnabled());
        clickRow(list, 1);
        // The row is fetched again after the download, since row builds a new view each time.
        View row = row(list, 1);
        assertTrue(row.findViewById(R.id.btn_radio).isEnabled());

        // Tick the downloaded news, delete it after the confirmation.
        View delete = icrt.findViewById(R.id.bt_delete_news);
        // Delete stays disabled until at least one downloaded news is ticked.
        assertFalse(delete.isEnabled());
        row.findViewById(R.id.btn_radio).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();
        assertEquals(context.getString(R.string.msg_confirm_delete_selected_news),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newsDir("N20261117").exists());
        // Only the ticked news is deleted; the trial copy downloaded earlier stays.
        assertTrue(newsDir("N20261105_50").exists());
    }

    @Test
    public void monthsComeFromTheCacheOfflineAndFailuresAreReported() {
        IcrtActivity icrt = newsOf202611();
        ListView list = icrt.findViewById(R.id.listview1);
        TextView label = icrt.findViewById(R.id.textViewYearMonth);
        // October 2026 has no news on the server, so the list is empty and a message says so.
        chooseMonth(icrt, 2026, 10);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(shown(context.getString(R.string.msg_no_icrt_news_of_this_month)) > 0);

        // Offline: a month over is read from the cache; a month never listed can't be shown.
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later in the test.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network is how the screen sees being offline.
        shadowOf(network).setActiveNetworkInfo(null);
        // November was listed with news when the screen opened, so it is complete in the cache and
        // shows 1 row without a network.
        chooseMonth(icrt, 2026, 11);
        assertEquals(1, list.getAdapter().getCount());
        chooseMonth(icrt, 2026, 9);
        assertTrue(shown(context.getString(R.string.msg_icrt_no_network_connection)) > 0);
        // The label still shows November, so a month that can't be shown leaves the previous month
        // in place.
        assertEquals("2026/11", label.getText().toString());
        // A corrupt cached month can't be shown either, and the list shows no row that is gone.
        NewsDatabase cache = new NewsDatabase(context, "icrtnews.sqlite");
        cache.open();
        // The XML is cut short but saved as complete, so only the cached copy is tried, and it
        // can't be parsed.
        cache.saveMonth("202612", "<newsList><totalCount>2</totalCount><news><newsId>N2026", true);
        cache.close();
        chooseMonth(icrt, 2026, 12);
        assertEquals("2026/11", label.getText().toString());
        // An equal count of child views and adapter items shows no row view is left over from the
        // month before.
        assertEquals(list.getAdapter().getCount(), list.getChildCount());

        // Online again, the server gone: a month cached without news (not complete) is fetched again, and fails.
        shadowOf(network).setActiveNetworkInfo(online);
        server.stop();
        // Set to null so tearDown does not stop the server a second time.
        server = null;
        // October was cached without news and so not complete; being online, the screen fetches it
        // again, and the stopped server makes that fail.
        chooseMonth(icrt, 2026, 10);
        assertTrue(shown(context.getString(R.string.store_connection_fail)) > 0);
    }

    @Test
    public void newsScreenClosedWhileItsListIsFetchedLeavesNoDialogAndDoesNotCrash() {
        java.util.List<Runnable> requests = new java.util.ArrayList<>();
        // Requests are collected instead of run, so the list fetch is still pending when the
        // screen closes.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        ActivityController<IcrtActivity> closed = Robolectric.buildActivity(IcrtActivity.class,
                new Intent(context, IcrtActivity.class)).setup();
        // The latest dialog is the one shown while the list is fetched.
        android.app.Dialog spinner = ShadowDialog.getLatestDialog();
        closed.pause().stop().destroy();
        // Destroying the screen must have dismissed that dialog.
        assertFalse(spinner.isShowing());
        // The list request ends after the screen is gone.
        for (Runnable request : requests)
            request.run();
        idle();
    }

    @Test
    public void searchFindsNewsAndOpensADownloadedOneAtTheArticle() {
        IcrtActivity icrt = newsOf202611();
        click(icrt, R.id.bt_search);
        IcrtNewsSearchActivity search = next(icrt, IcrtNewsSearchActivity.class);
        ((TextView) search.findViewById(R.id.edittext_search)).setText("fine");
        click(search, R.id.bt_search);
        ListView hits = search.findViewById(R.id.listview1);
        assertEquals(1, hits.getAdapter().getCount());
        assertEquals("Story 1", text(row(hits, 0), R.id.textview_article));

        // Not on the device yet: download it from the list first.
        clickRow(hits, 0);
        assertEquals(context.getString(R.string.icrt_search_download_first), ShadowToast.getTextOfLatestToast());
        // The first row of the news list downloads the trial copy, since this test has no
        // subscription.
        clickRow((ListView) icrt.findViewById(R.id.listview1), 0);
        clickRow(hits, 0);
        // After the download, the search hit opens the catalog, which at once starts the reader.
        IcrtNewsCatalogActivity catalog = next(search, IcrtNewsCatalogActivity.class);
        Intent reader = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ReadingContentActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("N20261105_50", reader.getStringExtra("BookID"));
        // The reader is asked to open at sentence 0 of the matched article.
        assertEquals(0, reader.getIntExtra("SentenceIndex", -1));

        ((TextView) search.findViewById(R.id.edittext_search)).setText("no such words");
        click(search, R.id.bt_search);
        // A query with no hits empties the list and shows the not-found text in the result count.
        assertEquals(0, hits.getAdapter().getCount());
        assertEquals(context.getString(R.string.store_search_not_found),
                ((TextView) search.findViewById(R.id.textview_result_count)).getText().toString());
    }

    @Test
    public void newsIsClearedAndCleanedUpAfterTheSubscriptionEnds() {
        String message = context.getString(R.string.msg_warning_delete_all_news);
        // Without a subscription this downloads the trial copy.
        clickRow((ListView) newsOf202611().findViewById(R.id.listview1), 0);
        assertTrue(newsDir("N20261105_50").exists());

        // Subscribed: the trial copies go once; every news can be downloaded.
        long day = 86400000L;
        subscribe(System.currentTimeMillis() + day);
        // Opening the news screen while subscribed removes the trial copies and records that with
        // DeleteTrialNewsDone, so it happens once.
        IcrtActivity icrt = newsOf202611();
        assertFalse(newsDir("N20261105_50").exists());
        assertTrue(prefs("IcrtActivity").getBoolean("DeleteTrialNewsDone", false));
        ListView list = icrt.findViewById(R.id.listview1);
        clickRow(list, 0);
        // Rows 0 and 1 are now the two full news, both downloaded here.
        clickRow(list, 1);
        assertTrue(newsDir("N20261105").exists() && newsDir("N20261117").exists());

        // Ended 3 days ago: a warning only; 8 days ago: the full news are deleted.
        subscribe(System.currentTimeMillis() - 3 * day);
        newsOf202611();
        assertTrue(shown(message) > 0);
        assertTrue(prefs("IcrtActivity").getBoolean("WarnDeleteAll", false));
        assertTrue(newsDir("N20261117").exists());
        // At 8 days past, opening the screen deletes all full news and sets DeleteAllNewsDone.
        subscribe(System.currentTimeMillis() - 8 * day);
        icrt = newsOf202611();
        assertFalse(newsDir("N20261105").exists() || newsDir("N20261117").exists());
        assertTrue(prefs("IcrtActivity").getBoolean("DeleteAllNewsDone", false));

        // Clear all stored news, after two confirmations.
        clickRow((ListView) icrt.findViewById(R.id.listview1), 0);
        assertTrue(newsDir("N20261105_50").exists());
        click(icrt, R.id.bt_clear);
        // The first confirmation leads to a second dialog, checked before it is also confirmed.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.msg_confirm_delete_all_news),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newsDir("N20261105_50").exists());
    }

    // ---------------------------------------------------------------- settings, alarms, help

    /** The drawer's settings row (3 in the subscription edition): AppSettingActivity for 1001. */
    private AppSettingActivity openSettings(MainActivity main) {
        click(main, R.id.btn_menu);
        // The drawer list is inside the drawer layout, so it is searched from there rather than
        // from the whole screen.
        clickRow((ListView) main.findViewById(R.id.layout_drawer_menu).findViewById(R.id.listview1), 3);
        // The settings screen is started for a result, so the request code can be checked and fed
        // back later.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertEquals(AppSettingActivity.class.getName(), started.intent.getComponent().getClassName());
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class, started.intent).setup().get();
        idle();
        return settings;
    }

    @Test
    public void settingsRowsAndStorageChangeRefreshTheBookshelf() {
        MainActivity main = start(false);
        click(main, R.id.btn_tab_bookshelf);
        // The bookshelf fragment is kept so a later check can tell whether it was replaced.
        android.app.Fragment shelf = main.getFragmentManager().findFragmentByTag("Bookshelf");
        AppSettingActivity settings = openSettings(main);
        ListView list = settings.findViewById(R.id.listview1);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(context.getString(R.string.setting_study_alarm), text(row(list, 3), R.id.textview_title));
        // The sync notice is for signed-in members only.
        assertFalse(row(list, 0).findViewById(R.id.switch_sync_notification).isEnabled());

        // Storage: the warning, then the choice; device -> external, then external again (no change).
        // The host's part: an external storage, mounted.
        ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // Each round clicks the storage row, accepts the warning, picks an item and confirms. The
        // second round picks the same item as the first, so storage does not change again.
        for (int choice : new int[]{1, 1}) {
            clickRow(list, 2);
            press(DialogInterface.BUTTON_POSITIVE);
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(picker).clickOnItem(choice);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(1, StorageHelper.getStorageLocation(context));
        assertEquals(context.getString(R.string.bookshelf_sd_storage), text(row(list, 2), R.id.textview_storage_path));
        click(settings, R.id.bt_back);
        // Result code 1 follows a storage change, while
        // syncNoticeAndMemberTipSwitchesTakeEffectOnTheHomeScreen gets 0 with no change.
        assertEquals(1, shadowOf(settings).getResultCode());
        // Feeding result 1 back makes the home screen build a new bookshelf fragment, compared by
        // identity below.
        shadowOf(main).receiveResult(settings.getIntent(), 1, null);
        idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("Bookshelf") != shelf);
    }

    @Test
    public void syncNoticeAndMemberTipSwitchesTakeEffectOnTheHomeScreen() {
        // A signed-in member (as the login stores it) with 20 study changes not yet synced.
        prefs("MemberTag").edit().putBoolean("IsLoggedIn", true).putString("UidKey", "u1").putString("PasswordKey", "secret1").commit();
        // Twenty study changes not yet synced make the home screen ask to sync when it starts.
        prefs("StudyProgressTag").edit().putInt("StudyProgressChangeCount", 20).commit();
        MainActivity main = start(false);
        String ask = context.getString(R.string.msg_confirm_sync_study_resords);
        assertEquals(1, shown(ask));
        // Declining leaves the member tips running in the marquee.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_marquee).getVisibility());

        AppSettingActivity settings = openSettings(main);
        ListView list = settings.findViewById(R.id.listview1);
        View sync = row(list, 0).findViewById(R.id.switch_sync_notification);
        // Signed in, the sync switch is now enabled.
        assertTrue(sync.isEnabled());
        // These two clicks turn off the sync reminder and the member tip.
        sync.performClick();
        row(list, 1).findViewById(R.id.switch_show_member_tip).performClick();
        click(settings, R.id.bt_back);
        assertEquals(0, shadowOf(settings).getResultCode());

        // Back home on another day: no reminder, no tips.
        prefs("MainActivity").edit().remove("LastResumeDate").commit();
        mainController.pause().resume();
        idle();
        // The count is still 1, so no new sync question appeared after the switch was turned off.
        assertEquals(1, shown(ask));
        assertEquals(View.GONE, main.findViewById(R.id.layout_marquee).getVisibility());
    }

    @Test
    public void studyAlarmIsAddedScheduledFiredRescheduledAfterBootAndDeleted() {
        AppSettingActivity settings = openSettings(start(false));
        // Row 3 is the study alarm row; it opens a dialog holding the day and time pickers and the
        // alarm list.
        clickRow((ListView) settings.findViewById(R.id.listview1), 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_day_picker)).setSelection(2);
        TimePicker time = dialog.findViewById(R.id.timepicker1);
        // The hour is in 24-hour form, 7 here, with minute 30.
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView alarms = dialog.findViewById(R.id.listview1);
        assertEquals(1, alarms.getAdapter().getCount());

        ShadowAlarmManager manager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = manager.getNextScheduledAlarm();
        // The alarm repeats every 7 days of 86400000 ms each.
        assertEquals(7 * 86400000L, alarm.getIntervalMs());
        // DAY_OF_WEEK 2 is Calendar.MONDAY; the trigger is checked in the default time zone.
        assertWhen(alarm.getTriggerAtMs(), 2, 7, 30);

        // The alarm fires: a notification that opens the app.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlarmBroadcastReceiver().onReceive(context, fired);
        // The test expects the notice under id 1.
        Notification notice = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(String.format(context.getString(R.string.msg_alarm_notification), context.getString(R.string.app_name)),
                String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // After a reboot the receiver the manifest names sets the alarm again (the same request
        // code: it replaces the one set before), at the same time.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Only receivers the manifest declares for BOOT_COMPLETED are returned, so this also
        // checks that the boot action reaches AlarmBroadcastReceiver.
        for (android.content.pm.ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            assertEquals(AlarmBroadcastReceiver.class.getName(), info.activityInfo.name);
            new AlarmBroadcastReceiver().onReceive(context, boot);
        }
        // Setting it again after boot replaced the earlier alarm rather than adding a second.
        assertEquals(1, manager.getScheduledAlarms().size());
        assertWhen(manager.getNextScheduledAlarm().getTriggerAtMs(), 2, 7, 30);

        // Deleted from the list: cancelled.
        row(alarms, 0).findViewById(R.id.btn_delete_alarm).performClick();
        // Deleting the row also cancels the scheduled alarm, leaving none.
        assertEquals(0, alarms.getAdapter().getCount());
        assertTrue(manager.getScheduledAlarms().isEmpty());
    }

    private static void assertWhen(long millis, int dayOfWeek, int hour, int minute) {
        // A Calendar in the default time zone, the same zone the trigger time is checked in.
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(millis);
        assertEquals(dayOfWeek, when.get(Calendar.DAY_OF_WEEK));
        assertEquals(hour, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, when.get(Calendar.MINUTE));
    }

    @Test
    public void firstRunShowsTheQuickGuideWithItsExitTip() {
        // ShowQuickGuide is left unset, so the home screen starts HelpActivity for the quick
        // guide.
        MainActivity main = start(true);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1004, started.requestCode);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started.intent).setup().get();
        click(help, R.id.btn_icrt);
        assertTrue(((ViewPager) help.findViewById(R.id.viewpager)).getAdapter().getCount() > 0);
        // Close does not finish at once; it first shows the exit tip.
        click(help, R.id.btn_close);
        assertFalse(help.isFinishing());
        assertEquals(context.getString(R.string.msg_help_exit_tip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(help.isFinishing());
        // The cancelled result is fed back to the home screen, which then sets FillGeptCeecToeic.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(prefs("MainActivity").getBoolean("FillGeptCeecToeic", false));
        // Not on the next start.
        assertFalse(prefs("MainActivity").getBoolean("ShowQuickGuide", true));
    }

    @Test
    public void scheduleListsTheDaysOfThePlanThatHaveWords() {
        // The table as the vocabulary plan tab hands it on: 16 words at 5 a day.
        int[][] table = PlanFragment.buildSchedule(16, 5);
        Intent intent = new Intent(context, ScheduleActivity.class).putExtra("ScheduleTableKey", table);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ViewGroup rows = schedule.findViewById(R.id.ll_scrollview);
        int days = 0;
        for (int[] day : table)
            for (int n : day)
                if (n > 0) { days++; break; }
        // Each day with words adds two child views to the scroll layout.
        assertEquals(2 * days, rows.getChildCount());
        assertEquals(String.format(context.getString(R.string.plan_the_day), 1), text(rows.getChildAt(0), R.id.textview_day));
        // Day 4 {1, 5, 5, 0, 0, 0, 0, 1}: 1 new word, 10 to practise, 11 in all.
        View day4 = rows.getChildAt(6);
        assertEquals("4", text(day4, R.id.textview_day));
        assertEquals("1", text(day4, R.id.textview_first_time));
        // The practice figure is the 5 + 5 in the middle of the array, and the total is that plus
        // the first entry.
        assertEquals("10", text(day4, R.id.textview_practice));
        assertEquals("11", text(day4, R.id.textview_total));
    }
}

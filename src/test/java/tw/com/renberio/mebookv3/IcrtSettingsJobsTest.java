package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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

    @Before
    public void setUp() throws Exception {
        // The fixed port may be held a moment by another run on this machine: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = StandInServer.start(StandInServer.PORT);
            } catch (java.net.BindException e) {
                if (tries > 300) throw e;
                Thread.sleep(500);
            }
        }
        context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        PageStore.getInstance().close();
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
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return main;
    }

    /** Builds the activity that {@code from} started, with the very intent it started. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static View row(AbsListView list, int position) {
        shadowOf(list).populateItems();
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
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    // ---------------------------------------------------------------- ICRT news

    /** Bookshelf, sub-tab 7, the news entry: IcrtActivity. */
    private IcrtActivity openNews(MainActivity main) {
        click(main, R.id.btn_tab_bookshelf);
        ((ViewGroup) main.findViewById(R.id.layout_bookshelf_tabs)).getChildAt(7).performClick();
        idle();
        clickRow((GridView) main.findViewById(R.id.gridview_bookshelf), 0);
        return next(main, IcrtActivity.class);
    }

    /** The month picker, set to a month and confirmed. */
    private static void chooseMonth(IcrtActivity icrt, int year, int month) {
        click(icrt, R.id.btn_date);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.year_picker)).setValue(year);
        ((NumberPicker) dialog.findViewById(R.id.month_picker)).setValue(month);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private File newsDir(String id) {
        return new File(StorageHelper.getRootPath(context) + "/" + context.getString(R.string.icrt) + "2026/" + id);
    }

    @Test
    public void newsOfAMonthIsDownloadedOpenedAndReadSentenceBySentence() throws Exception {
        IcrtActivity icrt = openNews(start(false));
        chooseMonth(icrt, 2026, 11);
        assertEquals("2026/11", ((TextView) icrt.findViewById(R.id.textViewYearMonth)).getText().toString());
        ListView list = icrt.findViewById(R.id.listview1);
        // Without a subscription only the trial copy of the trial news is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("News 2026/11/05", text(row(list, 0), R.id.textViewName));

        clickRow(list, 0);
        assertTrue(new File(newsDir("N20261105_50"), "N20261105_50.syd").isFile());
        clickRow(list, 0);
        IcrtNewsCatalogActivity catalog = next(icrt, IcrtNewsCatalogActivity.class);
        ListView rows = catalog.findViewById(R.id.listview1);
        clickRow(rows, 1);

        String audio = new File(newsDir("N20261105_50"), "N20261105_50.mp3").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(9000, 0));
        ReadingContentActivity reader = next(catalog, ReadingContentActivity.class);
        WebView page = reader.findViewById(R.id.content_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("I am fine, thank you."));
        MediaPlayer player = ReflectionHelpers.getField(reader, "mediaPlayer");
        assertEquals(DataSource.toDataSource(audio), shadowOf(player).getDataSource());
    }

    /** IcrtActivity as the news tab starts it, showing 2026/11. */
    private IcrtActivity newsOf202611() {
        IcrtActivity icrt = Robolectric.buildActivity(IcrtActivity.class, new Intent(context, IcrtActivity.class)).setup().get();
        idle();
        chooseMonth(icrt, 2026, 11);
        return icrt;
    }

    private void subscribe(long expiry) {
        prefs("MainActivity").edit().putInt("SubscriptionState", 1).putLong("EpochMills", expiry).commit();
    }

    @Test
    public void trialNoticeEveryEighthOpeningSubscriptionRefreshAndDelete() {
        IcrtActivity icrt = newsOf202611();
        ListView list = icrt.findViewById(R.id.listview1);
        clickRow(list, 0);
        assertTrue(newsDir("N20261105_50").isDirectory());

        // The 9th trial opening shows the notice; subscribing goes to SubscribeActivity (1002).
        prefs("MainActivity").edit().putInt("TrialCount", 8).commit();
        clickRow(list, 0);
        assertEquals(context.getString(R.string.msg_subscription_notice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent subscribeIntent = shadowOf(icrt).getNextStartedActivityForResult().intent;
        assertEquals(SubscribeActivity.class.getName(), subscribeIntent.getComponent().getClassName());
        // The 10th opens at once.
        clickRow(list, 0);
        assertEquals("N20261105_50", shadowOf(icrt).getNextStartedActivity().getStringExtra("NewsID"));
        assertEquals(10, prefs("MainActivity").getInt("TrialCount", 0));

        // Subscribed on return: every news of the month under its own id, none downloaded yet.
        subscribe(System.currentTimeMillis() + 86400000L);
        shadowOf(icrt).receiveResult(subscribeIntent, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("N20261117", ((NewsItem) list.getAdapter().getItem(1)).id);
        assertFalse(row(list, 1).findViewById(R.id.btn_radio).isEnabled());
        clickRow(list, 1);
        View row = row(list, 1);
        assertTrue(row.findViewById(R.id.btn_radio).isEnabled());

        // Tick the downloaded news, delete it after the confirmation.
        View delete = icrt.findViewById(R.id.bt_delete_news);
        assertFalse(delete.isEnabled());
        row.findViewById(R.id.btn_radio).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();
        assertEquals(context.getString(R.string.msg_confirm_delete_selected_news),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newsDir("N20261117").exists());
        assertTrue(newsDir("N20261105_50").exists());
    }
}

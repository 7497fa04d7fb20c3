/*
 * Every test drives the app through Robolectric in paused-looper mode, so it pairs each user
 * action with idle() to run the main-looper work that action posted. It also forces AsyncTask
 * background work onto the calling thread, so one idle() completes a server round trip against the
 * local StandInServer. Screens are never built directly when the app starts them: next() and
 * nextForResult() pop the intent the app actually sent, check its target class, and build that
 * activity from it. answer() then hands a finished screen's result code and intent back to its
 * caller. State passes between screens and launches only through the app's SharedPreferences
 * files, databases and singletons, which the tests seed and inspect by name.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;
import tw.com.soyong.utility.FileUtils;

/**
 * The member tab and the drawer, run from the start as the app joins them: MainActivity launched from
 * the launcher, the user's clicks, each next screen built with the intent the app started, against the
 * stand-in server on 127.0.0.1:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    /**
     * The member's number in the international form the app stores; screens accept it typed as
     * 0912345678 or 912345678.
     */
    private static final String PHONE = "+886912345678";
    /**
     * The Robolectric application context, used to seed and read the same preference files and
     * databases the app uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started fresh in every setUp on StandInServer.PORT and stopped in tearDown, so each test
     * sees an empty member store.
     */
    private StandInServer server;
    /**
     * Holds only the latest launch; tests that relaunch destroy the old controller themselves
     * before launch() replaces it.
     */
    private ActivityController<MainActivity> mainController;

    /**
     * Runs before every test: it starts the server, then makes AsyncTask work run synchronously on
     * the caller. Without that override the fetches would sit in a background executor and the
     * assertions after idle() would see no data.
     */
    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    }

    @After
    public void tearDown() {
        // Null when a test never calls launch(), for example when SignUpActivity is built on its
        // own.
        if (mainController != null)
            mainController.pause().stop().destroy();
        // Frees the fixed port so the next test's start() can bind it again.
        server.stop();
    }

    // ------------------------------------------------------------------ helpers

    /** The app as the launcher starts it; the first run's quick guide is left unopened. */
    private MainActivity launch() {
        // Uses the package manager's launcher intent so MainActivity starts with the same action
        // and category the home screen would send.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives create, start, resume and visible, so the first-run logic in those
        // callbacks runs before idle().
        mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        // Discards screens started during startup, so the next next() or nextForResult() returns
        // only what the test's own click started.
        shadowOf(mainController.get()).clearNextStartedActivities();
        return mainController.get();
    }

    /** Ann (PHONE, password secret1) on the server, signed in on the device as LoginActivity leaves her. */
    private String signedIn() {
        String uid = server.members().create(PHONE, "secret1", "Ann");
        AccountHelper.saveAccount(context, uid, "secret1", PHONE, "", "Ann");
        return uid;
    }

    /**
     * Runs every task queued on the paused main looper, including AsyncTask completion callbacks
     * and posted UI updates; clicks and dialog presses call it so their effects are visible
     * immediately.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here instead of silently doing nothing.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /**
     * Sets text without idling; the click that follows reads the field and then idles.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next screen the activity started for a result (kept in out[0]), built with the app's own intent. */
    private static <T extends Activity> T nextForResult(Activity from, Class<T> cls, IntentForResult[] out) {
        // Pops the oldest pending for-result start; out[0] keeps its request code and intent so
        // answer() can route the result back to the right caller.
        out[0] = shadowOf(from).getNextStartedActivityForResult();
        return build(out[0].intent, cls);
    }

    /** The next screen the activity started, built with the app's own intent. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Pops the oldest plain start; if nothing was started, the null intent fails inside
        // build().
        return build(shadowOf(from).getNextStartedActivity(), cls);
    }

    private static <T extends Activity> T build(Intent intent, Class<T> cls) {
        // Fails when the app started a different screen than the test expects, and fails on an
        // intent with no explicit component.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void answer(Activity caller, IntentForResult request, Activity finished) {
        // Ensures the screen has called finish(), so the result read below is the final one the
        // app set.
        assertTrue(finished.isFinishing());
        // Delivers the result the way the framework would after the screen closes, which runs the
        // caller's onActivityResult; idle() then lets any follow-up work finish.
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    private static String message(Dialog dialog) {
        // Reads the platform message TextView of an AlertDialog; throws if the dialog has no
        // message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The six-digit code the Firebase Auth stand-in "sent" last (it logs it). */
    private static String smsCode() {
        // Log entries come back in the order they were written, so the last one belongs to the
        // most recent code request. With no entry, get(-1) throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String msg = logs.get(logs.size() - 1).msg;
        // Takes the final six characters: a message ending in "code 123456" yields "123456".
        return msg.substring(msg.length() - 6);
    }

    private SharedPreferences memberTag() {
        // The preference file where the app keeps the signed-in state and sync results, under keys
        // such as IsLoggedIn, UidKey, PhoneNumberKey and SyncTime.
        return context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
    }

    /** Opens the drawer and taps its row; returns the row's label. */
    private static String drawer(MainActivity main, int position) {
        // The drawer rows are clicked by position, and positions depend on the edition: the
        // default build has sync at row 5, while the paid edition adds two restore rows at 0 and 1
        // and has sync at 7.
        click(main, R.id.btn_menu);
        ListView list = (ListView) main.findViewById(R.id.listview1);
        // getView builds a fresh row view for the click, so the list needs no layout pass. The
        // label is read back through getItem, which assumes the adapter holds Strings.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
        return (String) list.getAdapter().getItem(position);
    }

    private static void press(int button) {
        // Acts on the most recently shown AlertDialog; throws NullPointerException if none has
        // been shown in this test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** The member's password checked again, then the member data screen MainActivity opens. */
    private static MemberInfoActivity memberInfo(MainActivity main, String password, IntentForResult[] request) {
        // The edit button first asks for the password in a dialog. Only the right password starts
        // MemberInfoActivity; a wrong one shows a toast and starts nothing, as
        // editingNeedsTheRightPasswordAndAFirstNicknameIsGreeted checks.
        click(main, R.id.btn_edit_member);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_input_password)).setText(password);
        dialog.findViewById(R.id.btn_next).performClick();
        idle();
        return nextForResult(main, MemberInfoActivity.class, request);
    }

    private static String get(String url) throws Exception {
        // The delimiter \A matches only at the start of input, so next() returns the whole
        // response body in one token; an empty body throws NoSuchElementException.
        try (InputStream in = new URL(url).openStream(); Scanner all = new Scanner(in, "UTF-8")) {
            return all.useDelimiter("\\A").next();
        }
    }

    private static void post(String url, String body) throws Exception {
        // Sends the body raw as a POST with no content type set; callers percent-encode any form
        // value that needs it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // Reading the status forces the request to complete, and anything other than 200 fails the
        // test at the point of setup.
        assertEquals(200, connection.getResponseCode());
    }

    private void setEdition(String edition) {
        // Replaces the whole metaData bundle of the package's info with one holding only edition.
        // It must run before launch() so MainActivity reads the new value when it builds its
        // drawer.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        Bundle meta = new Bundle();
        meta.putString("edition", edition);
        info.applicationInfo.metaData = meta;
    }

    // ------------------------------------------------------------------ one test per job

    @Test
    public void signUpByPhoneThenTheMemberTabLogsIn() {
        MainActivity main = launch();
        click(main, R.id.webpage_btn_sign_in);
        IntentForResult[] request = new IntentForResult[1];
        // The sign-in button on the member tab opens SignUpActivity for a result; request[0] keeps
        // the request for answer() below.
        SignUpActivity signUp = nextForResult(main, SignUpActivity.class, request);

        click(signUp, R.id.btn_agree);
        type(signUp, R.id.edit_input_phone_number, "0912345678");
        click(signUp, R.id.btn_phone_page_next);
        type(signUp, R.id.edit_input_nickname, "Ann");
        type(signUp, R.id.edit_input_password, "secret1");
        type(signUp, R.id.edit_input_password_again, "secret1");
        click(signUp, R.id.btn_password_page_next);
        // Reads the code only after the password page's next button has requested it and idle()
        // has run.
        type(signUp, R.id.edit_input_verification_code, smsCode());
        click(signUp, R.id.btn_send_input_code);
        assertEquals(signUp.getString(R.string.msg_create_member_successfully), text(signUp, R.id.textview_create_result));

        // This button finishes the sign-up screen with the new member signed in, and MainActivity
        // refreshes from the result.
        click(signUp, R.id.btn_login_member);
        answer(main, request[0], signUp);
        assertTrue(memberTag().getBoolean("IsLoggedIn", false));
        assertEquals(PHONE, memberTag().getString("PhoneNumberKey", null));
        assertEquals(main.getString(R.string.msg_greetings_format, "Ann"), text(main, R.id.textviewGreetings));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_web_after_login).getVisibility());
    }

    @Test
    public void logInFromTheMemberTabShowsTheMembersPage() {
        server.members().create(PHONE, "secret1", "Ann");
        MainActivity main = launch();
        click(main, R.id.webpage_btn_log_in);
        IntentForResult[] request = new IntentForResult[1];
        LoginActivity login = nextForResult(main, LoginActivity.class, request);
        // The account field takes the national number without the leading 0 and +886; it still
        // matches the member created as PHONE.
        type(login, R.id.edit_login_account, "912345678");
        type(login, R.id.edit_login_password, "secret1");
        click(login, R.id.btn_login);
        answer(main, request[0], login);

        assertEquals(main.getString(R.string.msg_greetings_format, "Ann"), text(main, R.id.textviewGreetings));
        assertEquals(View.GONE, main.findViewById(R.id.layout_web_intro).getVisibility());
        // A freshly created member has no synced statistics, so the book count shows 0.
        assertEquals("0", text(main, R.id.textview_my_mebooks_number));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_logout).getVisibility());
        // a phone but no e-mail: the member is offered to bind one
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_to_bind).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("IsBindingEmail", false));
        // Accepting the offer also clears MemberHintBindEmail, which defaults to true when absent,
        // so the offer is not shown again.
        assertFalse(context.getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE).getBoolean("MemberHintBindEmail", true));
    }

    @Test
    public void memberPagesOpenTheServersPagesOfTheMember() throws Exception {
        String uid = signedIn();
        MainActivity main = launch();
        // buttons[i] and pages[i] are paired by index: each button must open a page whose HTML
        // contains the matching heading.
        int[] buttons = {R.id.btn_member_center, R.id.btn_my_vocs, R.id.btn_my_friends};
        String[] pages = {"<h1>Member center</h1>", "<h1>My words</h1>", "<h1>My friends</h1>"};
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            GenericWebActivity web = next(main, GenericWebActivity.class);
            String url = shadowOf((WebView) web.findViewById(R.id.webview_member_center)).getLastLoadedUrl();
            // The loaded URL must carry the member's uid, and fetching it from the server proves
            // the app built a real page address.
            assertTrue(url, url.contains("/member/" + uid + "/"));
            assertTrue(get(url).contains(pages[i]));
        }
    }

    @Test
    public void editMemberDataAfterThePasswordIsCheckedAgain() {
        signedIn();
        MainActivity main = launch();
        IntentForResult[] request = new IntentForResult[1];
        MemberInfoActivity info = memberInfo(main, "secret1", request);
        assertEquals("Ann", text(info, R.id.textview_member_info_nickname));

        // One holder serves both edits because each request is answered before the next one is
        // started.
        IntentForResult[] edit = new IntentForResult[1];
        click(info, R.id.btn_member_info_edit_nickname);
        EditNicknameActivity nickname = nextForResult(info, EditNicknameActivity.class, edit);
        type(nickname, R.id.edit_input_nickname, "Annie");
        click(nickname, R.id.btn_ok);
        answer(info, edit[0], nickname);
        click(info, R.id.btn_member_info_edit_email);
        EditEmailActivity email = nextForResult(info, EditEmailActivity.class, edit);
        type(email, R.id.edit_input_email, "ann@example.com");
        click(email, R.id.btn_ok);
        // OK saves the address and the close button ends the screen; answer() would fail if the
        // screen were not finishing.
        click(email, R.id.bt_close);
        answer(info, edit[0], email);
        assertEquals("ann@example.com", text(info, R.id.textview_member_info_email));

        click(info, R.id.btn_member_info_back);
        answer(main, request[0], info);
        // The nickname changed two screens deep reaches the home greeting only after
        // MemberInfoActivity returns its result.
        assertEquals(main.getString(R.string.msg_greetings_format, "Annie"), text(main, R.id.textviewGreetings));
    }

    @Test
    public void aNicknameAndAnEmailWithSignsReachTheServerAsTyped() throws Exception {
        String bob = server.members().create("+886922222222", "secret2", "Bob");
        // Percent-encoded form body, so the server decodes and stores Bob's address with a literal
        // plus sign and at sign.
        post("http://127.0.0.1:8765/member/" + bob + "/email", "email=bob%2B1%40example.com");
        signedIn();
        MemberInfoActivity info = memberInfo(launch(), "secret1", new IntentForResult[1]);
        IntentForResult[] edit = new IntentForResult[1];
        click(info, R.id.btn_member_info_edit_nickname);
        EditNicknameActivity nickname = nextForResult(info, EditNicknameActivity.class, edit);
        type(nickname, R.id.edit_input_nickname, "Ann & Bo+1");
        click(nickname, R.id.btn_ok);
        answer(info, edit[0], nickname);
        // The ampersand and plus in the nickname survive the round trip, so the app encodes them
        // before sending.
        assertEquals("Ann & Bo+1", text(info, R.id.textview_member_info_nickname));

        click(info, R.id.btn_member_info_edit_email);
        EditEmailActivity email = nextForResult(info, EditEmailActivity.class, edit);
        type(email, R.id.edit_input_email, "bob+1@example.com");
        click(email, R.id.btn_ok);
        // Bob's address typed verbatim is reported as used, which works only if the plus sign
        // reached the server unaltered and matched the stored address.
        assertEquals(email.getString(R.string.msg_this_email_is_used), text(email, R.id.textview_warning));
        type(email, R.id.edit_input_email, "ann+1@example.com");
        click(email, R.id.btn_ok);
        click(email, R.id.bt_close);
        answer(info, edit[0], email);
        assertEquals("ann+1@example.com", text(info, R.id.textview_member_info_email));
    }

    @Test
    public void changeThePhoneNumberProvedByItsSmsCode() {
        signedIn();
        MainActivity main = launch();
        MemberInfoActivity info = memberInfo(main, "secret1", new IntentForResult[1]);
        IntentForResult[] edit = new IntentForResult[1];
        click(info, R.id.btn_member_info_edit_phone);
        EditPhoneNumberActivity phone = nextForResult(info, EditPhoneNumberActivity.class, edit);
        // Typed without the country code; the app sends the code request and stores the result as
        // +886922333444.
        type(phone, R.id.edit_input_phone_number, "922333444");
        click(phone, R.id.btn_send_phone_code);
        type(phone, R.id.edit_input_phone_code, smsCode());
        click(phone, R.id.btn_verify_phone_code);
        // A correct code updates both the server and the device: the info screen shows the number
        // read back, and MemberTag holds it too.
        answer(info, edit[0], phone);
        // the number the server now holds for the member
        assertEquals("+886922333444", text(info, R.id.textview_member_info_phone));
        assertEquals("+886922333444", memberTag().getString("PhoneNumberKey", null));
    }

    @Test
    public void syncFromTheDrawerShowsTheServersStatistics() {
        signedIn();
        MainActivity main = launch();
        BookItem book = new BookItem();
        book.bookId = "SB001";
        book.bookName = "Good Morning";
        book.bookType = BookItem.TYPE_READING;
        // Bookshelf is a process-wide singleton; the one book added here is what the sync reports
        // as one book.
        Bookshelf.getInstance().addBook(book);

        assertEquals("Sync study records", drawer(main, 5));
        // Tapping the sync row only asks for confirmation; nothing is sent until the positive
        // button is pressed.
        assertEquals(main.getString(R.string.msg_confirm_sync_study_resords), message(ShadowAlertDialog.getLatestAlertDialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.msg_data_sync_succeed), message(ShadowDialog.getLatestDialog()));
        assertEquals("1", text(main, R.id.textview_my_mebooks_number));
        String syncTime = memberTag().getString("SyncTime", "");
        // A synced time is stored as 14 characters, while the preset value in
        // statisticsShowOnlyCompletedLevelsAndTheLastSyncTime has 12, and both display.
        assertEquals(14, syncTime.length());
        // The displayed time starts with the stored first four characters read as a number,
        // followed by a dash.
        assertTrue(text(main, R.id.textview_last_sync_time).startsWith(Integer.parseInt(syncTime.substring(0, 4)) + "-"));
    }

    @Test
    public void syncCarriesTheStudyRecordsToAFreshDeviceOfTheMember() {
        String uid = signedIn();
        MainActivity main = launch();
        BookItem book = new BookItem();
        book.bookId = "TB001";
        book.bookType = BookItem.TYPE_TEST;
        Bookshelf.getInstance().addBook(book);
        // a finished test book and word levels, as TestCatalogActivity and the units leave them;
        // the dictionary's CEEC 1 list: apple book read go child; study is GEPT 1 and CEEC 2
        context.getSharedPreferences("TB001", Context.MODE_PRIVATE).edit().putInt("BookProgress", 100).commit();
        for (String word : new String[] {"apple", "book", "read", "go", "child"})
            StudyStatsManager.getInstance().setFamiliarity(word, StudyStatsManager.MAX_LEVEL);
        StudyStatsManager.getInstance().setFamiliarity("study", 3);
        drawer(main, 5);
        press(AlertDialog.BUTTON_POSITIVE);
        // Destroys the first home screen so the relaunch below builds a new MainActivity on wiped
        // storage.
        mainController.pause().stop().destroy();

        // a fresh device: the app's data wiped, A signed in, one word studied there a minute later
        for (String db : context.databaseList())
            context.deleteDatabase(db);
        // Preference files are listed by their file names, so .xml is stripped to get the names
        // deleteSharedPreferences expects.
        for (String prefs : new File(context.getDataDir(), "shared_prefs").list())
            context.deleteSharedPreferences(prefs.replace(".xml", ""));
        AccountHelper.saveAccount(context, uid, "secret1", PHONE, "", "Ann");
        main = launch();
        // Zero proves the wipe removed the local study records before the second sync.
        assertEquals(0, StudyStatsManager.getInstance().getCount());
        // Moves the clock a minute ahead, so the familiarity set for study on this device is newer
        // than the value synced earlier.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60000);
        StudyStatsManager.getInstance().setFamiliarity("study", 5);
        drawer(main, 5);
        press(AlertDialog.BUTTON_POSITIVE);
        // apple was never set on this device, so its top level can only have come back from the
        // server.
        assertEquals(StudyStatsManager.MAX_LEVEL, StudyStatsManager.getInstance().getFamiliarity("apple"));
        // study keeps the newer local 5 rather than the synced 3, so for a word on both sides the
        // later change wins.
        assertEquals(5, StudyStatsManager.getInstance().getFamiliarity("study"));
        assertEquals("1", text(main, R.id.textview_my_mebooks_number));
        assertEquals("1", text(main, R.id.textview_my_finished_books_number));
        // Six words are known in total, and five of them are at MAX_LEVEL.
        assertEquals("6", text(main, R.id.textview_my_words_number));
        assertEquals("5", text(main, R.id.textview_my_finished_words_number));
        assertEquals("83,0,0", memberTag().getString("SyncGeptPercentages", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_ceec_level1).getVisibility());
    }

    @Test
    public void syncIsOfferedOnTheFirstReturnOfADayAfterTwentyChanges() {
        signedIn();
        MainActivity main = launch();
        // Twenty familiarity changes, each counted toward the automatic sync threshold.
        for (int i = 0; i < 20; i++)
            StudyStatsManager.getInstance().setFamiliarity("word" + i, 1);
        // the home screen comes back on another day
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("LastResumeDate", "20000101").commit();
        // Only pause then resume runs the resume check; the app is not relaunched.
        mainController.pause().resume();
        idle();
        assertEquals(main.getString(R.string.msg_confirm_sync_study_resords), message(ShadowAlertDialog.getLatestAlertDialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("20", text(main, R.id.textview_my_words_number));
        // A successful sync resets the change count to 0; the -1 default would expose a removed
        // key.
        assertEquals(0, context.getSharedPreferences("StudyProgressTag", Context.MODE_PRIVATE).getInt("StudyProgressChangeCount", -1));
    }

    @Test
    public void logOutClearsTheMemberAndShowsTheIntro() {
        signedIn();
        MainActivity main = launch();
        // The member photo file is present after launch for a signed-in member; logging out must
        // delete it.
        File photo = new File(FileUtils.getDataPath(main), main.getString(R.string.member_photo_file));
        assertTrue(photo.isFile());
        click(main, R.id.btn_logout);
        // The first positive press confirms the logout, and the app then asks whether to sync
        // first.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.msg_confirm_sync_before_logout), message(ShadowAlertDialog.getLatestAlertDialog()));
        // Declining the sync still completes the logout, so every assertion below checks the
        // cleared state.
        press(AlertDialog.BUTTON_NEGATIVE);

        assertFalse(memberTag().getBoolean("IsLoggedIn", true));
        assertNull(memberTag().getString("UidKey", null));
        assertFalse(photo.exists());
        assertEquals(main.getString(R.string.app_welcome), text(main, R.id.textviewGreetings));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_web_intro).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());
    }

    @Test
    public void drawerOpensAbout() {
        MainActivity main = launch();
        assertEquals("About", drawer(main, 0));
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals(main.getString(R.string.app_name), text(about, R.id.textview_about_app_name));
    }

    @Test
    public void drawerSharesTheApp() {
        MainActivity main = launch();
        drawer(main, 1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_app_message, main.getString(R.string.app_name)),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerRatesTheAppOnPlay() {
        MainActivity main = launch();
        drawer(main, 2);
        Dialog rating = ShadowDialog.getLatestDialog();
        // Opened from the drawer, the rating dialog hides its not-now row; the launch-count prompt
        // shows it.
        assertEquals(View.GONE, rating.findViewById(R.id.layout_not_now).getVisibility());
        rating.findViewById(R.id.btn_goto_rating).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void drawerOpensTheSettings() {
        MainActivity main = launch();
        drawer(main, 3);
        IntentForResult[] request = new IntentForResult[1];
        AppSettingActivity settings = nextForResult(main, AppSettingActivity.class, request);
        // The settings screen is started with request code 1001, and its list has four rows.
        assertEquals(1001, request[0].requestCode);
        assertEquals(4, ((ListView) settings.findViewById(R.id.listview1)).getAdapter().getCount());
    }

    @Test
    public void drawerListsTheRecommendedApps() {
        MainActivity main = launch();
        drawer(main, 4);
        RecommendActivity apps = next(main, RecommendActivity.class);
        // The list is fetched after the screen is built, so a further idle() is needed before
        // counting the single app.
        idle();
        assertEquals(1, ((GridView) apps.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void messagesAreFetchedAndTheHomeScreenHintsAtTheUnreadOne() {
        MainActivity main = launch();
        click(main, R.id.btn_member_news);
        AppMessagesActivity messages = next(main, AppMessagesActivity.class);
        idle();
        assertEquals(1, ((ListView) messages.findViewById(R.id.listview1)).getAdapter().getCount());
        // Resuming the home screen re-reads the message state and shows the unread hint.
        mainController.pause().resume();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_news_hint).getVisibility());
    }

    @Test
    public void messagesScreenClosedWhileFetchingLeavesNoDialogNorErrorAndTheMessageComesNextTime() {
        MainActivity main = launch();
        List<Runnable> fetches = new java.util.ArrayList<>();
        // From here AsyncTask work is only queued into fetches, so the fetch is still pending when
        // the screen closes.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        click(main, R.id.btn_member_news);
        ActivityController<AppMessagesActivity> closed = Robolectric.buildActivity(AppMessagesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The latest dialog is the loading spinner the messages screen shows while it fetches.
        Dialog spinner = ShadowDialog.getLatestDialog();
        closed.pause().stop().destroy();
        // Destroying the screen must dismiss its spinner; a dialog left showing would outlive its
        // window.
        assertFalse(spinner.isShowing());
        // The fetch ends after the screen is gone.
        for (Runnable fetch : fetches)
            fetch.run();
        idle();
        // The late result must not surface as the format-error toast, even though its screen no
        // longer exists.
        assertFalse(ShadowToast.showedToast(context.getString(R.string.msg_app_messages_format_error)));

        // Back to synchronous fetches, so the second visit loads the message the first visit never
        // showed.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        click(main, R.id.btn_member_news);
        AppMessagesActivity messages = next(main, AppMessagesActivity.class);
        idle();
        assertEquals(1, ((ListView) messages.findViewById(R.id.listview1)).getAdapter().getCount());
    }

    @Test
    public void otherEditionRestoresPurchasesAndBuiltInBooks() {
        // Must precede launch(), which reads the edition to choose the drawer rows.
        setEdition("paid");
        MainActivity main = launch();
        // The purchase is registered with the billing client before the drawer row asks to restore
        // purchases.
        BillingClient.addTestPurchase(main, BillingClient.SkuType.INAPP, "tw.com.renberio.mebook.sb001.4719180228000", false);
        idle();
        assertEquals("Restore purchases", drawer(main, 0));
        // The restored purchase adds book SB001 to the shelf.
        assertTrue(Bookshelf.getInstance().contains("SB001"));
        assertEquals(main.getString(R.string.msg_restore_inapp_purchases_successfully), ShadowToast.getTextOfLatestToast());

        assertEquals("Restore built-in books", drawer(main, 1));
        assertTrue(Bookshelf.getInstance().contains(main.getString(R.string.buildin_voc_book_bid)));
        assertEquals(main.getString(R.string.msg_restore_buildin_content_successfully), message(ShadowDialog.getLatestDialog()));
        // With the two restore rows added in this edition, sync moves down to row 7.
        assertEquals("Sync study records", drawer(main, 7));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void signUpRefusesAUsedNumberABadPasswordAndAWrongCode() {
        server.members().create("+886911111111", "secret1", "Bob");
        // Built directly without MainActivity, so the screen gets no caller and no result is
        // checked.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        click(signUp, R.id.btn_agree);
        type(signUp, R.id.edit_input_phone_number, "0911111111");
        click(signUp, R.id.btn_phone_page_next);
        assertEquals(signUp.getString(R.string.msg_this_phone_number_is_used), text(signUp, R.id.textview_phone_warning));
        type(signUp, R.id.edit_input_phone_number, "0922222222");
        click(signUp, R.id.btn_phone_page_next);

        type(signUp, R.id.edit_input_nickname, "Ann");
        // Each row holds a password, its repeat, and the expected warning: a five-character
        // password, a mismatch, a 13-character one and one with a hyphen are all refused.
        Object[][] passwords = {
                {"abc12", "abc12", R.string.msg_please_input_password1},
                {"secret1", "secret2", R.string.msg_password1_password2_mismatch},
                {"secret1234567", "secret1234567", R.string.msg_not_match_password_rule},
                {"secret-1", "secret-1", R.string.msg_not_match_password_rule}};
        for (Object[] p : passwords) {
            type(signUp, R.id.edit_input_password, (String) p[0]);
            type(signUp, R.id.edit_input_password_again, (String) p[1]);
            click(signUp, R.id.btn_password_page_next);
            assertEquals(signUp.getString((Integer) p[2]), text(signUp, R.id.textview_password_warning));
        }
        // A valid pair moves the form to the code page, which triggers a code request.
        type(signUp, R.id.edit_input_password, "secret1");
        type(signUp, R.id.edit_input_password_again, "secret1");
        click(signUp, R.id.btn_password_page_next);
        // Picks whichever of two fixed codes differs from the one just sent, so the typed code is
        // always wrong.
        type(signUp, R.id.edit_input_verification_code, "000000".equals(smsCode()) ? "111111" : "000000");
        click(signUp, R.id.btn_send_input_code);
        assertEquals(signUp.getString(R.string.msg_phone_authentication_error), text(signUp, R.id.textview_verification_warning));
        // The create-member section stays hidden because no account was created.
        assertEquals(View.GONE, signUp.findViewById(R.id.layout_create_member).getVisibility());
    }

    @Test
    public void statisticsShowOnlyCompletedLevelsAndTheLastSyncTime() {
        signedIn();
        // Preset statistics read at launch with no sync: only a token that is exactly 100 lights a
        // badge, so 80, 100 with a leading space, and 100.0 do not.
        memberTag().edit().putString("SyncTime", "202612150905").putInt("SyncMyMebooks", 3).putInt("SyncMyWords", 40)
                .putString("SyncGeptPercentages", "100,100,80").putString("SyncCeecPercentages", "100, 100,100.0,0,0,100")
                .putString("SyncToeicPercentages", "100").commit();
        context.getSharedPreferences("BookshelfFragment", Context.MODE_PRIVATE).edit().putString("LastOpenBookName", "Good Morning").commit();
        MainActivity main = launch();
        assertEquals("3", text(main, R.id.textview_my_mebooks_number));
        assertEquals("40", text(main, R.id.textview_my_words_number));
        assertEquals("Good Morning", text(main, R.id.textview_last_opened_book_name));
        // Hour and minute are shown without leading zeros, so a stored 0905 becomes 9:5.
        assertEquals("2026-12-15 9:5", text(main, R.id.textview_last_sync_time));
        int[] badges = {R.id.image_gept_level1, R.id.image_gept_level2, R.id.image_gept_level3, R.id.image_ceec_level1,
                R.id.image_ceec_level2, R.id.image_ceec_level3, R.id.image_ceec_level6, R.id.image_toeic_level};
        // shown[i] belongs to badges[i]: GEPT levels 1 and 2, CEEC levels 1 and 6, and TOEIC are
        // visible.
        boolean[] shown = {true, true, false, true, false, false, true, true};
        for (int i = 0; i < badges.length; i++)
            assertEquals("badge " + i, shown[i] ? View.VISIBLE : View.GONE, main.findViewById(badges[i]).getVisibility());
    }

    @Test
    public void automaticSyncWaitsForTwentyChangesItsSettingAndANewDay() {
        signedIn();
        SharedPreferences progress = context.getSharedPreferences("StudyProgressTag", Context.MODE_PRIVATE);
        // One change short of the threshold, so the first launch asks nothing.
        progress.edit().putInt("StudyProgressChangeCount", 19).commit();
        launch();
        // Null means no AlertDialog has been shown at all in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 20 changes, but the home screen was already shown today
        progress.edit().putInt("StudyProgressChangeCount", 20).commit();
        // The resume date was recorded by this launch, so reaching 20 changes on the same day
        // still asks nothing.
        mainController.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // another day, the reminder turned off in the settings
        SharedPreferences home = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        home.edit().putString("LastResumeDate", "20000101").commit();
        SharedPreferences settings = context.getSharedPreferences("AppSettingActivity", Context.MODE_PRIVATE);
        // With the sync reminder turned off in the settings, even a new day with 20 changes asks
        // nothing.
        settings.edit().putBoolean("SyncDataNotification", false).commit();
        mainController.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        settings.edit().putBoolean("SyncDataNotification", true).commit();
        mainController.pause().resume();
        // Turning the setting back on makes the next resume ask for the sync.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void editingNeedsTheRightPasswordAndAFirstNicknameIsGreeted() {
        AccountHelper.saveAccount(context, server.members().create(PHONE, "secret1", "Ann"),
                "secret1", PHONE, "", null);
        MainActivity main = launch();
        assertEquals(main.getString(R.string.app_welcome), text(main, R.id.textviewGreetings));
        click(main, R.id.btn_edit_member);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_input_password)).setText("secret2");
        dialog.findViewById(R.id.btn_next).performClick();
        idle();
        assertEquals(main.getString(R.string.msg_input_password_error), ShadowToast.getTextOfLatestToast());
        // Null: the wrong password started no screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        IntentForResult[] request = new IntentForResult[1];
        MemberInfoActivity info = memberInfo(main, "secret1", request);
        // Writes the nickname directly, as EditNicknameActivity would, to show that MainActivity
        // reads it back when the info screen returns.
        MemberPreferences.saveNickname(context, "Annie"); // as EditNicknameActivity leaves it
        click(info, R.id.btn_member_info_back);
        answer(main, request[0], info);
        assertEquals(main.getString(R.string.msg_greetings_format, "Annie"), text(main, R.id.textviewGreetings));
    }

    @Test
    public void syncNeedsASignedInMemberTheServerKnows() {
        MainActivity main = launch();
        drawer(main, 5);
        assertEquals(main.getString(R.string.msg_must_log_in_before_sync_data), ShadowToast.getTextOfLatestToast());
        // Without a signed-in member the app shows a toast and never opens the confirm dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        mainController.pause().stop().destroy();

        // A uid the server does not know, saved as if signed in.
        AccountHelper.saveAccount(context, "M999999", "secret1", PHONE, "", "Ann");
        main = launch();
        drawer(main, 5);
        press(AlertDialog.BUTTON_POSITIVE);
        // The server refuses the unknown uid, the toast uses the login-failure text formatted with
        // 30, and no SyncTime is written.
        assertEquals(main.getString(R.string.msg_error_login_failure, 30), ShadowToast.getTextOfLatestToast());
        assertNull(memberTag().getString("SyncTime", null));
    }

    @Test
    public void laterLaunchesAskForARatingEveryTenthTimeElseTellOfUnreadMessagesOnceADay() {
        SharedPreferences home = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // The stored count of 9 makes this launch the tenth; the quick guide and first-run level
        // prompt are switched off so only the rating dialog appears.
        home.edit().putBoolean("ShowQuickGuide", false).putBoolean("FillGeptCeecToeic", true).putInt("LaunchCount", 9).commit();
        MessageDatabase messages = new MessageDatabase(context);
        messages.open();
        // A stored message, unread, for the second launch below to report.
        messages.insertMessage("Hello", "20260101090000");
        messages.close();
        launch();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, rating.findViewById(R.id.layout_not_now).getVisibility());
        rating.findViewById(R.id.btn_no_rating_alert).performClick();
        // Choosing not to rate stores NoRatingDialog, so later launches skip the rating prompt.
        assertTrue(home.getBoolean("NoRatingDialog", false));
        mainController.pause().stop().destroy();

        MainActivity main = launch();
        // With the rating prompt gone, the next launch tells of the unread message instead.
        assertEquals(main.getString(R.string.msg_unread_message_notice), message(ShadowAlertDialog.getLatestAlertDialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppMessagesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        mainController.pause().stop().destroy();
        launch();
        // The third launch on the same day shows no new notice, so the latest alert is the one
        // already dismissed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void pullingDownTheMembersPageSyncs() throws Exception {
        signedIn();
        MainActivity main = launch();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeToRefresh);
        assertTrue(swipe.isEnabled());
        // No swipe gesture is simulated, so the refresh listener is read from the layout's private
        // field and called directly, as a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh asks for confirmation like the drawer row, and the positive press runs the
        // sync.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.msg_data_sync_succeed), message(ShadowDialog.getLatestDialog()));
        assertEquals(14, memberTag().getString("SyncTime", "").length());
    }

    @Test
    public void credentialsOfTheOlderMemberPageLogInOnceByEmail() throws Exception {
        String uid = server.members().create(PHONE, "secret1", "Ann");
        post("http://127.0.0.1:8765/member/" + uid + "/email", "email=ann@example.com");
        // The MemberFragment preference file holds a login by e-mail and password, along with a
        // synced word count.
        SharedPreferences older = context.getSharedPreferences("MemberFragment", Context.MODE_PRIVATE);
        older.edit().putBoolean("IsLoggedIn", true).putString("EmailKey", "ann@example.com")
                .putString("PasswordKey", "secret1").putInt("SyncMyWords", 7).commit();
        MainActivity main = launch();
        // Launching signs in with those credentials: the greeting comes from the server's
        // nickname.
        assertEquals(main.getString(R.string.msg_greetings_format, "Ann"), text(main, R.id.textviewGreetings));
        assertEquals("7", text(main, R.id.textview_my_words_number));
        // The uid is now stored in MemberTag, so later launches use the newer member data.
        assertEquals(uid, memberTag().getString("UidKey", null));
        // The older file is marked logged out, so the e-mail login happens only once.
        assertFalse(older.getBoolean("IsLoggedIn", true));
    }
}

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
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;

/**
 * The member tab and the drawer, run from the start as the app joins them: MainActivity launched from
 * the launcher, the user's clicks, each next screen built with the intent the app started, against the
 * stand-in server on 127.0.0.1:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    }

    @After
    public void tearDown() {
        if (mainController != null)
            mainController.pause().stop().destroy();
        server.stop();
    }

    // ------------------------------------------------------------------ helpers

    /** The app as the launcher starts it; the first run's quick guide is left unopened. */
    private MainActivity launch() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        shadowOf(mainController.get()).clearNextStartedActivities();
        return mainController.get();
    }

    /** A member on the server, signed in on the device as LoginActivity leaves one. */
    private String signedIn(String phone, String password, String nickname) {
        String uid = server.members().create(phone, password, nickname);
        AccountHelper.saveAccount(context, uid, password, phone, "", nickname);
        return uid;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next screen the activity started for a result, built with the app's own intent. */
    private static <T extends Activity> T nextForResult(Activity from, Class<T> cls, ShadowActivity.IntentForResult[] out) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        out[0] = started;
        return Robolectric.buildActivity(cls, started.intent).setup().get();
    }

    /** The next screen the activity started, built with the app's own intent. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void answer(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The six-digit code the Firebase Auth stand-in "sent" last (it logs it). */
    private static String smsCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String msg = logs.get(logs.size() - 1).msg;
        return msg.substring(msg.length() - 6);
    }

    private SharedPreferences memberTag() {
        return context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------ one test per job

    @Test
    public void signUpByPhoneThenTheMemberTabLogsIn() {
        MainActivity main = launch();
        click(main, R.id.webpage_btn_sign_in);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SignUpActivity signUp = nextForResult(main, SignUpActivity.class, request);

        click(signUp, R.id.btn_agree);
        type(signUp, R.id.edit_input_phone_number, "0912345678");
        click(signUp, R.id.btn_phone_page_next);
        type(signUp, R.id.edit_input_nickname, "Ann");
        type(signUp, R.id.edit_input_password, "secret1");
        type(signUp, R.id.edit_input_password_again, "secret1");
        click(signUp, R.id.btn_password_page_next);
        type(signUp, R.id.edit_input_verification_code, smsCode());
        click(signUp, R.id.btn_send_input_code);
        assertEquals(signUp.getString(R.string.msg_create_member_successfully), text(signUp, R.id.textview_create_result));

        click(signUp, R.id.btn_login_member);
        answer(main, request[0], signUp);
        assertTrue(memberTag().getBoolean("IsLoggedIn", false));
        assertEquals("+886912345678", memberTag().getString("PhoneNumberKey", null));
        assertEquals(main.getString(R.string.msg_greetings_format, "Ann"), text(main, R.id.textviewGreetings));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_web_after_login).getVisibility());
    }

    @Test
    public void logInFromTheMemberTabShowsTheMembersPage() {
        server.members().create("+886912345678", "secret1", "Ann");
        MainActivity main = launch();
        click(main, R.id.webpage_btn_log_in);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        LoginActivity login = nextForResult(main, LoginActivity.class, request);
        type(login, R.id.edit_login_account, "912345678");
        type(login, R.id.edit_login_password, "secret1");
        click(login, R.id.btn_login);
        answer(main, request[0], login);

        assertEquals(main.getString(R.string.msg_greetings_format, "Ann"), text(main, R.id.textviewGreetings));
        assertEquals(View.GONE, main.findViewById(R.id.layout_web_intro).getVisibility());
        assertEquals("0", text(main, R.id.textview_my_mebooks_number));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_logout).getVisibility());
        // a phone but no e-mail: the member is offered to bind one
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_to_bind));
    }
}

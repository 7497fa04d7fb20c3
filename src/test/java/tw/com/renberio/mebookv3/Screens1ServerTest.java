/*
 * Robolectric tests of the screens that call StandInServer: phone log-in, the member data screen
 * and its edit screens, phone binding and book download. setUp starts the server before every test
 * and makes ShadowPausedAsyncTask run tasks on the calling thread through a direct executor. A
 * click therefore runs the network work at once and only the results wait on the main looper, so
 * each test idles the looper before checking dialogs, SharedPreferences or finish state. Members
 * are created per test in the server's members() registry, and the server is stopped in tearDown
 * so the port is free again.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;

/** The screens of issue 10 that talk to the stand-in server (127.0.0.1:8765): log-in, member data, phone, book download. */
@RunWith(RobolectricTestRunner.class)
public class Screens1ServerTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own instance and the port is
     * released between tests.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        // the screens' tasks run at once on the calling thread; their results are posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    }

    @After
    public void tearDown() {
        // Without this stop, the next setUp would start another server on the same port.
        server.stop();
    }

    /**
     * Sets an EditText by id; the screens read their fields when the button is clicked, so typing
     * must come before the click.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void loginByPhoneWritesTheMemberAndAnswersOk() {
        // The member is stored under the full international number, while the log-in below types
        // only the local part.
        String uid = server.members().create("+886912345678", "secret1", "Ann");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SharedPreferences tag = activity.getSharedPreferences("MemberTag", Activity.MODE_PRIVATE);
        // Seeds MemberTag with a different member's uid and a sync count, so the test can check
        // that a log-in clears data left by someone else.
        tag.edit().putString("LastUidKey", "M999999").putInt("SyncMyWords", 42).commit();

        // a wrong password: the message of code 31, nobody logged in
        type(activity, R.id.edit_login_account, "912345678");
        type(activity, R.id.edit_login_password, "wrong");
        // The click runs the log-in task at once, and idle delivers its result: an AlertDialog
        // with the password-mismatch string, the screen still open and IsLoggedIn still false.
        activity.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_error_password_mismatch),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(tag.getBoolean("IsLoggedIn", false));

        // the right one, the number typed without its nation prefix (Taiwan, the first nation)
        type(activity, R.id.edit_login_password, "secret1");
        activity.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A successful log-in writes the server's uid, the typed password, the full number and the
        // nickname into MemberTag, sets IsLoggedIn, and finishes with RESULT_OK.
        assertEquals(uid, tag.getString("UidKey", null));
        assertEquals("secret1", tag.getString("PasswordKey", null));
        assertEquals("+886912345678", tag.getString("PhoneNumberKey", null));
        assertEquals("Ann", tag.getString("Nickname", null));
        assertTrue(tag.getBoolean("IsLoggedIn", false));
        // another member's synced statistics are gone
        assertEquals(0, tag.getInt("SyncMyWords", -1));
        assertNull(tag.getString("SyncTime", null));
    }

    @Test
    public void downloadDialogUnpacksTheBookAndReportsIt() {
        // A bare Activity hosts the dialog fragment. The listener appends which callback fired and
        // the book id, so one string shows the outcome.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder outcome = new StringBuilder();
        DownloadDialog.Listener listener = new DownloadDialog.Listener() {
            public void onProgress(String bookId) { }
            public void onFailure(String bookId) { outcome.append("failure ").append(bookId); }
            public void onSuccess(String bookId) { outcome.append("success ").append(bookId); }
        };
        // Showing the dialog starts the download; with the direct executor the transfer runs at
        // once, and idle delivers the callback.
        DownloadDialog.create("TB001", "TB001 is downloading.", listener)
                .show(activity.getFragmentManager(), "DownloadingRenberio");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success TB001", outcome.toString());
        // Success means the archive was unpacked into the book's folder under the storage root,
        // the .zip beside it deleted, and the dialog removed from the fragment manager.
        File folder = new File(StorageHelper.getRootPath(activity), "TB001");
        assertTrue(new File(folder, "TB001A-02-01.sqlite").isFile());
        assertFalse(new File(folder.getPath() + ".zip").exists());
        assertNull(activity.getFragmentManager().findFragmentByTag("DownloadingRenberio"));

        // a book the server doesn't have: a failure, nothing left behind
        outcome.setLength(0);
        DownloadDialog.create("XX404", "XX404", listener).show(activity.getFragmentManager(), "DownloadingRenberio");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failure XX404", outcome.toString());
        // A failed download leaves no folder for the book.
        assertFalse(new File(StorageHelper.getRootPath(activity), "XX404").exists());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void memberInfoOpensEachEditScreenAndReloadsTheDataAfterAnEdit() {
        // The server holds a different nickname from the one in the Intent. The screen first shows
        // the Intent's data and shows the server's only after an edit reloads it.
        String uid = server.members().create("+886912345678", "secret1", "Annie");
        // The member's uid goes into MemberTag before the screen starts, for the reload after the
        // edit.
        RuntimeEnvironment.getApplication().getSharedPreferences("MemberTag", 0).edit().putString("UidKey", uid).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberInfoActivity.class);
        intent.putExtra("Nickname", "Ann");
        intent.putExtra("PhoneNo", "+886912345678");
        intent.putExtra("Email", "");
        intent.putExtra("Password", "secret1");
        MemberInfoActivity activity = Robolectric.buildActivity(MemberInfoActivity.class, intent).setup().get();
        assertEquals("Ann", text(activity, R.id.textview_member_info_nickname));
        assertEquals("+886912345678", text(activity, R.id.textview_member_info_phone));
        ShadowActivity shadow = shadowOf(activity);

        // The phone and email edit screens are started for a result with IsBindingPhone and
        // IsBindingEmail false; the default true makes a missing extra fail the check.
        activity.findViewById(R.id.btn_member_info_edit_phone).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(EditPhoneNumberActivity.class.getName(), started.intent.getComponent().getClassName());
        assertFalse(started.intent.getBooleanExtra("IsBindingPhone", true));
        activity.findViewById(R.id.btn_member_info_edit_email).performClick();
        started = shadow.getNextStartedActivityForResult();
        assertEquals(EditEmailActivity.class.getName(), started.intent.getComponent().getClassName());
        assertFalse(started.intent.getBooleanExtra("IsBindingEmail", true));

        // the nickname screen answers OK: the server's data is shown and kept
        activity.findViewById(R.id.btn_member_info_edit_nickname).performClick();
        started = shadow.getNextStartedActivityForResult();
        assertEquals(EditNicknameActivity.class.getName(), started.intent.getComponent().getClassName());
        // receiveResult hands the OK result to onActivityResult; idle lets the reload it triggers
        // finish before the shown and stored nickname are checked.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("Nickname", "Annie"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Annie", text(activity, R.id.textview_member_info_nickname));
        assertEquals("Annie", activity.getSharedPreferences("MemberTag", 0).getString("Nickname", null));
    }

    @Test
    public void phoneOfAnotherMemberIsRefused() {
        // Another member already owns this number, so binding it here must be refused.
        server.members().create("+886911111111", "pw", "Bob");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPhoneNumberActivity.class);
        // IsBindingPhone true selects the binding title checked below.
        intent.putExtra("IsBindingPhone", true);
        EditPhoneNumberActivity activity = Robolectric.buildActivity(EditPhoneNumberActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.bind_phone_number), text(activity, R.id.textview_edit_phone_title));
        type(activity, R.id.edit_input_phone_number, "911111111");
        // The send-code click asks the server. Idle brings back the dialog with the number-in-use
        // message, and the screen stays open.
        activity.findViewById(R.id.btn_send_phone_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_this_phone_number_is_used),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}

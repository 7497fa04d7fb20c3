/*
 * Collects an account and a password, builds a log-in URL and runs LoginTask. The task's callback
 * turns server codes into messages and passes a success to onLoggedIn, which saves the account,
 * clears another member's synced statistics and closes with RESULT_OK. The radio group switches
 * byPhone, which decides the URL, the prompts, how error codes are worded and whether the nation
 * choice is saved. nationIndex starts from the saved NationIndex and is refreshed from the spinner
 * on each log-in tap.
 */
package tw.com.renberio.mebookv3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import tw.com.renberio.mebooksub.R;

/**
 * Member log-in, by phone number (with the nation's dialling prefix, as SignUpActivity builds it)
 * or by e-mail, through LoginTask ({@code url_phone_log_in} / {@code url_email_log_in}). On success
 * the account goes into the preferences "MemberTag" (AccountHelper.saveAccount: UidKey, PasswordKey,
 * PhoneNumberKey, EmailKey, Nickname, IsLoggedIn); when another member than the last one logs in,
 * the last member's synced statistics (SyncTime, Sync*) are cleared, since they are not this
 * member's until the next sync. The chosen nation is kept as NationIndex. Then RESULT_OK.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The resource array shown in the spinner. PhoneUtils.getNationNumber is given this array and
     * nationIndex to get the prefix for a bare local number.
     */
    private String[] phoneNations;
    private int nationIndex = 0;
    /**
     * Starts true, and the listener fires only on a change, so until the member picks a radio the
     * screen acts as a phone log-in.
     */
    private boolean byPhone = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        phoneNations = getResources().getStringArray(R.array.phone_nations);
        // An out-of-range saved index falls back to 0, so setSelection and getNationNumber always
        // get a valid position: a saved 7 with five nations gives 0.
        int saved = getSharedPreferences("MemberTag", MODE_PRIVATE).getInt("NationIndex", 0);
        nationIndex = (saved >= 0 && saved < phoneNations.length) ? saved : 0;

        final Spinner nationSpinner = (Spinner) findViewById(R.id.spinner_login_nations);
        if (null != nationSpinner) {
            // The spinner is filled from the same array resource as phoneNations, so spinner
            // positions match the indexes used for the prefix.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.phone_nations, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nationSpinner.setAdapter(adapter);
            nationSpinner.setSelection(nationIndex);
        }

        final EditText accountEdit = (EditText) findViewById(R.id.edit_login_account);
        RadioGroup byGroup = (RadioGroup) findViewById(R.id.radiogroup_login_by);
        if (null != byGroup) {
            byGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any checked id other than the phone radio means e-mail mode. This includes
                    // -1, which RadioGroup reports when it is cleared.
                    byPhone = (R.id.radio_login_by_phone == checkedId);
                    // The nation choice is hidden in e-mail mode, where no prefix is ever added.
                    if (null != nationSpinner)
                        nationSpinner.setVisibility(byPhone ? View.VISIBLE : View.GONE);
                    if (null != accountEdit)
                        accountEdit.setHint(byPhone ? R.string.msg_please_input_phone_number : R.string.msg_please_input_email);
                }
            });
        }

        Button loginButton = (Button) findViewById(R.id.btn_login);
        if (null != loginButton) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read when the button is tapped rather than through a selection
                    // listener, so it always matches the spinner when the request is built.
                    if (null != nationSpinner)
                        nationIndex = nationSpinner.getSelectedItemPosition();
                    EditText passwordEdit = (EditText) findViewById(R.id.edit_login_password);
                    // The account is trimmed but the password is not, so spaces in a password are
                    // sent exactly as typed.
                    String account = (null != accountEdit) ? accountEdit.getText().toString().trim() : "";
                    String password = (null != passwordEdit) ? passwordEdit.getText().toString() : "";
                    login(account, password);
                }
            });
        }

        Button backButton = (Button) findViewById(R.id.btn_login_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    private void login(String account, String password) {
        // Both empty checks return before any network call. The prompt for an empty account
        // follows the current mode.
        if (0 == account.length()) {
            AppUtils.showMessage(this, byPhone ? R.string.msg_please_input_phone_number : R.string.msg_please_input_email);
            return;
        }
        if (0 == password.length()) {
            AppUtils.showMessage(this, R.string.member_please_input_password);
            return;
        }
        final String phoneNumber;
        final String email;
        String url;
        if (byPhone) {
            // A number that PhoneUtils.hasNationNumber says already carries a nation prefix is
            // sent as typed. Otherwise the chosen nation's prefix is put directly in front of the
            // local number with no separator.
            phoneNumber = PhoneUtils.hasNationNumber(account) ? account
                    : PhoneUtils.getNationNumber(phoneNations, nationIndex) + account;
            email = null;
            // Both values are URL-encoded as UTF-8 before going into the template, so "+" becomes
            // "%2B" and "@" becomes "%40" and neither breaks the query string.
            url = String.format(getString(R.string.url_phone_log_in), getString(R.string.renberio_domain_name),
                    encode(phoneNumber), encode(password));
        } else {
            phoneNumber = null;
            email = account;
            url = String.format(getString(R.string.url_email_log_in), getString(R.string.renberio_domain_name),
                    encode(email), encode(password));
        }
        new LoginTask(this, new LoginTask.LoginCallback() {
            @Override
            public void onError(String message) {
                AppUtils.showMessage(LoginActivity.this, message);
            }

            // In phone mode, codes 30, 31 and 50 have their own texts. Every other case, including
            // -1 for an unreadable reply, uses the generic failure format with the code number
            // filled in.
            @Override
            public void onErrorCode(int code) {
                // By e-mail every code has the one failure text, as MemberTabFragment's e-mail log-in
                if (byPhone && 30 == code)
                    AppUtils.showMessage(LoginActivity.this, R.string.msg_error_no_such_phone_number);
                else if (byPhone && 31 == code)
                    AppUtils.showMessage(LoginActivity.this, R.string.msg_error_password_mismatch);
                else if (byPhone && 50 == code)
                    AppUtils.showMessage(LoginActivity.this, R.string.msg_error_login_db_fail);
                else
                    AppUtils.showMessage(LoginActivity.this, String.format(Locale.getDefault(),
                            getString(R.string.msg_error_login_failure), code));
            }

            @Override
            public void onSuccess(String uid, String nickname, String accountPhoneNumber, String accountEmail) {
                // The saved password is the one typed here. The phone number and e-mail saved are
                // the ones the server returned, not the ones typed.
                onLoggedIn(uid, password, nickname, accountPhoneNumber, accountEmail);
            }
        }).execute(url);
    }

    private void onLoggedIn(String uid, String password, String nickname, String phoneNumber, String email) {
        SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
        // The previous member's uid is read before anything is written for the new one.
        String lastUid = prefs.getString("LastUidKey", null);
        // When saveAccount reports failure, the screen stays open and nothing else in MemberTag is
        // changed.
        if (!AccountHelper.saveAccount(this, uid, password, phoneNumber, email, nickname))
            return;
        SharedPreferences.Editor editor = prefs.edit();
        // A first log-in with no LastUidKey also counts as a new member, because uid.equals(null)
        // is false.
        if (!uid.equals(lastUid)) {
            editor.remove("SyncTime");
            editor.putInt("SyncMyMebooks", 0);
            editor.putInt("SyncMyFinishedBooks", 0);
            editor.putInt("SyncMyWords", 0);
            editor.putInt("SyncMyFinishedWords", 0);
            editor.remove("SyncGeptPercentages");
            editor.remove("SyncCeecPercentages");
            editor.remove("SyncToeicPercentages");
        }
        editor.putString("LastUidKey", uid);
        // Only phone log-ins save NationIndex. An e-mail log-in leaves the last nation choice for
        // next time.
        if (byPhone)
            editor.putInt("NationIndex", nationIndex);
        // commit writes synchronously, so the values are stored before the caller handles
        // RESULT_OK.
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }

    private static String encode(String value) {
        try {
            // Java requires every platform to support UTF-8, so this catch does not fire in
            // practice.
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}

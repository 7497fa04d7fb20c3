/*
 * Two buttons drive the flow in order. Send builds the full number, asks the server whether it is
 * free and, if so, starts Firebase phone verification; Verify turns the typed SMS code into a
 * credential. A Firebase sign-in with that credential, whether it comes from the typed code or
 * from automatic verification, leads to bindPhone, which posts the number together with the
 * member's UidKey from MemberTag. phoneNumber and verificationId carry state between these
 * callbacks, and parseReturnCode reads both server replies. Back just finishes, with no result.
 */
package tw.com.renberio.mebookv3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import tw.com.renberio.mebooksub.R;

/**
 * Binds a phone number to the signed-in member (extra IsBindingPhone true, from the member tab's
 * hint) or changes it (false, from MemberInfoActivity). The number, with the nation's dialling
 * prefix as SignUpActivity builds it, must be free on the server ({@code url_verify_binded_phone}:
 * 0 free, 1 registered); then the member proves it with the SMS code (Firebase phone sign-in), and
 * the server binds it ({@code url_bind_member_phone}, POST {@code phone=<number>}, result 0). The
 * number is then kept as MemberTag/PhoneNumberKey, returned in the extra PhoneNumberKey, RESULT_OK.
 */
public class EditPhoneNumberActivity extends AppCompatActivity {

    /**
     * Entries of the phone_nations array, in the same order as the spinner's items, so a spinner
     * position indexes this array.
     */
    private String[] phoneNations;
    /**
     * Set only after the server reports the number free; bindPhone sends this value, not whatever
     * the edit box holds by then.
     */
    private String phoneNumber = null;
    /**
     * Null until Firebase sends a code, and cleared whenever a new number is checked, so a code
     * for an earlier number is refused.
     */
    private String verificationId = null;
    private TextView statusText;

    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallback =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Firebase calls this when it verifies without a typed code (for example by reading the
        // SMS itself), so the Verify button is not needed.
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            signInWithCredential(credential);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // The failure text comes straight from Firebase; phoneNumber is kept, so Send can be
            // pressed again.
            showStatus(e.getMessage());
        }

        @Override
        public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
            super.onCodeSent(id, token);
            verificationId = id;
            showStatus(getString(R.string.msg_please_input_verification_code));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone_number);

        boolean binding = getIntent().getBooleanExtra("IsBindingPhone", false);
        TextView titleText = (TextView) findViewById(R.id.textview_edit_phone_title);
        if (null != titleText)
            titleText.setText(binding ? R.string.bind_phone_number : R.string.change_phone_number);
        statusText = (TextView) findViewById(R.id.textview_edit_phone_status);

        phoneNations = getResources().getStringArray(R.array.phone_nations);
        final Spinner nationSpinner = (Spinner) findViewById(R.id.spinner_edit_phone_nations);
        if (null != nationSpinner) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.phone_nations, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nationSpinner.setAdapter(adapter);
            // The saved NationIndex is used only when it is a valid position; otherwise the
            // spinner keeps its first entry.
            int saved = getSharedPreferences("MemberTag", MODE_PRIVATE).getInt("NationIndex", 0);
            if (saved >= 0 && saved < phoneNations.length)
                nationSpinner.setSelection(saved);
        }

        final EditText phoneEdit = (EditText) findViewById(R.id.edit_input_phone_number);
        Button sendButton = (Button) findViewById(R.id.btn_send_phone_code);
        if (null != sendButton) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Surrounding spaces are trimmed, and empty input stops here with a toast.
                    String typed = (null != phoneEdit) ? phoneEdit.getText().toString().trim() : "";
                    if (0 == typed.length()) {
                        AppUtils.showToast(EditPhoneNumberActivity.this, R.string.msg_please_input_phone_number);
                        return;
                    }
                    int nation = (null != nationSpinner) ? nationSpinner.getSelectedItemPosition() : 0;
                    // Text that PhoneUtils.hasNationNumber accepts is sent as typed; otherwise the
                    // selected nation's prefix from PhoneUtils.getNationNumber is put in front.
                    // Position 0 is used when there is no spinner.
                    String full = PhoneUtils.hasNationNumber(typed) ? typed
                            : PhoneUtils.getNationNumber(phoneNations, nation) + typed;
                    checkPhoneIsFree(full);
                }
            });
        }

        final EditText codeEdit = (EditText) findViewById(R.id.edit_input_phone_code);
        Button verifyButton = (Button) findViewById(R.id.btn_verify_phone_code);
        if (null != verifyButton) {
            verifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = (null != codeEdit) ? codeEdit.getText().toString().trim() : "";
                    // a code typed before one was sent is ignored
                    if ((null == verificationId) || (0 == code.length())) {
                        AppUtils.showToast(EditPhoneNumberActivity.this, R.string.msg_please_input_verification_code);
                        return;
                    }
                    signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code));
                }
            });
        }

        Button backButton = (Button) findViewById(R.id.btn_edit_phone_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void showStatus(String message) {
        if (null != statusText)
            statusText.setText(message);
    }

    private String getUid() {
        SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
        return prefs.getString("UidKey", null);
    }

    /** Asks the server whether the number is free, then sends the SMS code to it. */
    private void checkPhoneIsFree(final String number) {
        String encoded;
        try {
            // URLEncoder turns "+" into %2B and spaces into "+", so the whole number arrives as
            // one query value.
            encoded = URLEncoder.encode(number, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encoded = "";
        }
        String url = String.format(getString(R.string.url_verify_binded_phone),
                getString(R.string.renberio_domain_name), encoded);
        new EmailVerifyTask(this, new EmailVerifyTask.VerifyCallback() {
            @Override
            public void onFailure() {
                AppUtils.showToast(EditPhoneNumberActivity.this, R.string.generic_connection_failure);
            }

            @Override
            public void onSuccess(String responseData) {
                // Reply codes: 0 means free, 1 means already registered, and anything else,
                // including -1 for an unreadable reply, is treated as a server error.
                int code = parseReturnCode(responseData);
                if (0 == code) {
                    phoneNumber = number;
                    verificationId = null;
                    showStatus(getString(R.string.msg_verification_in_progress));
                    // Firebase waits up to 120 seconds for automatic verification and ties the
                    // callbacks to this activity.
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 120, TimeUnit.SECONDS,
                            EditPhoneNumberActivity.this, verificationCallback);
                } else if (1 == code) {
                    AppUtils.showMessage(EditPhoneNumberActivity.this, R.string.msg_this_phone_number_is_used);
                } else {
                    AppUtils.showMessage(EditPhoneNumberActivity.this, R.string.msg_server_verification_error);
                }
            }
        }, getString(R.string.msg_please_wait)).execute(url);
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        // The listener is bound to this activity, so Firebase drops it when the activity stops
        // rather than calling into a finished screen.
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // A successful sign-in proves the member holds the phone; only then is the
                        // server asked to bind the number.
                        if (task.isSuccessful())
                            bindPhone();
                        else
                            showStatus(getString(R.string.msg_phone_authentication_error));
                    }
                });
    }

    /** The number is proven: the server binds it to the member. */
    private void bindPhone() {
        String uid = getUid();
        // Without a stored uid or a checked number, nothing is posted and no message is shown.
        if ((null == uid) || (0 == uid.length()) || (null == phoneNumber))
            return;
        String url = String.format(getString(R.string.url_bind_member_phone),
                getString(R.string.renberio_domain_name), uid);
        // Captured now, so the number that is saved and returned is exactly the one posted.
        final String number = phoneNumber;
        new CreateMemberTask(this, new CreateMemberTask.CreateMemberCallback() {
            @Override
            public void onSuccess(String response) {
                int code = parseReturnCode(response);
                // A 1 here means the number was taken between the free check and the bind.
                if (0 == code) {
                    SharedPreferences.Editor editor = getSharedPreferences("MemberTag", MODE_PRIVATE).edit();
                    editor.putString("PhoneNumberKey", number);
                    // commit writes synchronously, so the number is stored before the activity
                    // finishes and the caller reads it.
                    editor.commit();
                    Intent data = new Intent();
                    data.putExtra("PhoneNumberKey", number);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (1 == code) {
                    AppUtils.showMessage(EditPhoneNumberActivity.this, R.string.msg_this_phone_number_is_used);
                } else {
                    AppUtils.showToast(EditPhoneNumberActivity.this, R.string.update_member_info_server_failure);
                }
            }

            @Override
            public void onFailure() {
                AppUtils.showToast(EditPhoneNumberActivity.this, R.string.update_member_info_connection_failure);
            }
        }, getString(R.string.msg_updating_member_field)).execute(url, "phone=" + number);
    }

    /** The result code of a server reply; -1 when it can't be read. */
    private static int parseReturnCode(String response) {
        try {
            // Any failure, such as a null or malformed reply or a parser setup error, ends in -1,
            // which callers treat as a server error.
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            CreateMemberResponseHandler handler = new CreateMemberResponseHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(response)));
            // A reply without a code element also gives -1.
            return handler.getReturnCode();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}

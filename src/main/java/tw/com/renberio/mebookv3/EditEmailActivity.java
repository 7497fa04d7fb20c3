/*
 * Lets a member enter a new email address, checks it with the server and then binds it to the
 * account. OK first validates the input locally. verifyEmail then asks the server whether the
 * address is usable and parses its XML reply into a code, and only code 0 leads to updateEmail.
 * updateEmail sends the address and shows the server's HTML reply in a web view. Both network
 * calls need a non-empty "UidKey" in the "MemberTag" preferences and silently do nothing without
 * it. The "IsBindingEmail" extra switches the heading texts, and closing returns RESULT_OK only
 * after a successful update.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;

public class EditEmailActivity extends AppCompatActivity {

    private TextView warningView;
    /**
     * Set by updateEmail's success callback and read by finishWithResult.
     */
    private boolean emailChanged = false;

    private void hideKeyboard(EditText editText) {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((inputManager != null) && (editText != null)) {
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void updateEmail(final String email) {
        // Returns silently on empty input or a missing uid, so the user sees no message in those
        // cases.
        if ((email == null) || (email.length() == 0)) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("MemberTag", MODE_PRIVATE);
        final String uid = preferences.getString("UidKey", null);
        if ((uid == null) || (uid.length() == 0)) {
            return;
        }

        // The URL template takes the domain and then the uid. The address travels in the separate
        // contents string, not the URL.
        String apiUrl = String.format(getString(R.string.url_bind_member_email),
                getString(R.string.renberio_domain_name), uid);

        String contents = String.format("email=%s", Uri.encode(email));

        CreateMemberTask.CreateMemberCallback callback = new CreateMemberTask.CreateMemberCallback() {
            @Override
            public void onFailure() {
                AppUtils.showToast(EditEmailActivity.this, R.string.update_member_info_connection_failure);
            }

            @Override
            public void onSuccess(String response) {
                // Any reply that reaches onSuccess counts as a change. Its body is only displayed
                // here and is not parsed for a result code.
                emailChanged = true;
                showResult(response);
            }
        };

        new CreateMemberTask(this, callback, getString(R.string.msg_updating_member_field))
                .execute(apiUrl, contents);
    }

    private void verifyEmail(final String email, final EmailVerifyListener listener) {
        if ((email == null) || (email.length() == 0)) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("MemberTag", MODE_PRIVATE);
        final String uid = preferences.getString("UidKey", null);
        if ((uid == null) || (uid.length() == 0)) {
            return;
        }

        // This template takes the domain, then the encoded address, then the uid.
        String apiUrl = String.format(getString(R.string.url_verify_binded_email),
                getString(R.string.renberio_domain_name), Uri.encode(email), uid);

        EmailVerifyTask.VerifyCallback callback = new EmailVerifyTask.VerifyCallback() {
            @Override
            public void onFailure() {
                // A connection failure is written straight to the warning text. The listener is
                // not called in this case.
                if (warningView != null) {
                    warningView.setText(R.string.generic_connection_failure);
                }
            }

            @Override
            public void onSuccess(String response) {
                int result;
                try {
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    SAXParser parser = parserFactory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    ResultXmlHandler resultXmlHandler = new ResultXmlHandler();
                    reader.setContentHandler(resultXmlHandler);
                    reader.parse(new InputSource(new StringReader(response)));
                    // A parse failure gives -1, which the listener reports through the generic
                    // server-error message.
                    result = resultXmlHandler.getReturnCode();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result = -1;
                }

                if (listener != null) {
                    listener.onResult(result);
                }
            }
        };

        new EmailVerifyTask(this, callback, getString(R.string.msg_verification_in_progress)).
                execute(apiUrl);
    }

    private void showResult(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }

        WebView webView = (WebView)findViewById(R.id.webview_result);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            // The reply is rendered as HTML with the assets folder as base URL, so relative
            // references in it resolve to bundled files.
            webView.loadDataWithBaseURL("file:///android_asset/", message, "text/html", "utf-8", "");
        }
    }

    private void finishWithResult() {
        // If nothing changed, no result is set and the caller receives RESULT_CANCELED.
        if (emailChanged) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_email);

        warningView = (TextView)findViewById(R.id.textview_warning);

        Intent intent = getIntent();
        boolean isBindingEmail = intent.getBooleanExtra("IsBindingEmail", false);

        TextView textView = (TextView)findViewById(R.id.textview_title);
        if (null != textView) {
            // In binding mode the top title is blank, and the larger tip text below carries the
            // message.
            String title = isBindingEmail ? "" : getString(R.string.msg_edit_member_email);
            textView.setText(title);
        }

        textView = (TextView)findViewById(R.id.textview_change_email_tip);
        if (null != textView) {
            String title;
            float fontSize;
            if (isBindingEmail) {
                title = getString(R.string.msg_bind_member_email);
                textView.setTextColor(ContextCompat.getColor(EditEmailActivity.this,
                        R.color.member_field_name_color));
                fontSize = 24;
            } else {
                title = getString(R.string.msg_change_email_tip);
                textView.setTextColor(Color.BLACK);
                fontSize = 18;
            }
            textView.setText(title);
            // The size is in dp: 24 in binding mode and 18 otherwise.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }

        final EditText inputEmail = (EditText)findViewById(R.id.edit_input_email);

        Button btnOk = (Button)findViewById(R.id.btn_ok);
        if (null != btnOk) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (inputEmail == null) {
                        return;
                    }

                    if (warningView != null) {
                        // Clears a warning left from the previous attempt before checking again.
                        warningView.setText("");
                    }

                    hideKeyboard(inputEmail);

                    // Trimmed so that surrounding spaces don't make the pattern check fail.
                    final String email = inputEmail.getText().toString().trim();

                    if (0==email.length()) {
                        AppUtils.showToast(EditEmailActivity.this, R.string.msg_please_input_email);
                        return;
                    }

                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        AppUtils.showToast(EditEmailActivity.this, R.string.msg_please_input_valid_email_address);
                        return;
                    }

                    // Codes 0, 1 and 2 have their own handling. Any other value, including -1 from
                    // a parse failure, is formatted into the server-error message.
                    EmailVerifyListener listener = new EmailVerifyListener() {
                        @Override
                        public void onFailure() {
                            if (warningView != null) {
                                warningView.setText(R.string.generic_connection_failure);
                            }
                        }

                        @Override
                        public void onResult(int result) {
                            if (0==result) {
                                // verified ok
                                updateEmail(email);
                            } else if (1==result) {
                                // email already in use
                                if (warningView == null) {
                                    return;
                                }
                                warningView.setText(R.string.msg_this_email_is_used);
                            } else if (2==result) {
                                // same as the current email
                                if (warningView == null) {
                                    return;
                                }
                                warningView.setText(R.string.msg_email_is_the_same);
                            } else {
                                // any other result code
                                String message = String.format(getString(R.string.msg_server_verification_error),
                                        result);
                                if (warningView != null) {
                                    warningView.setText(message);
                                }
                            }
                        }
                    };
                    verifyEmail(email, listener);
                }
            });
        }

        ImageButton btnClose = (ImageButton)findViewById(R.id.bt_close);
        if (null != btnClose) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closing goes through finishWithResult so a successful update is reported to
                    // the caller.
                    finishWithResult();
                }
            });
        }
    }

}

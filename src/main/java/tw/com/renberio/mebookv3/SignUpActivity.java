/*
 * Drives a member sign-up screen as a series of pages inside one layout: an agreement web page, a
 * phone number page, a nickname and password page, an SMS code page and a result page, switched by
 * toggling visibility. The phone page asks a server whether the number is already bound. The
 * password page checks the fields locally, then starts Firebase phone verification together with a
 * two-minute countdown, and the code page turns the typed code into a credential for
 * signInWithCredential. A successful sign-in triggers createMemberAccount, which posts the
 * collected data to the member server and parses its XML reply. Fields such as phoneNumber,
 * password, nationIndex and verificationId carry state between pages, so each page relies on the
 * earlier ones having run, and the login button finally returns the full phone number and password
 * to the caller as an activity result.
 */
package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;

public class SignUpActivity extends AppCompatActivity
{
    /**
     * The four page containers. onCreate hides them all, so the agreement web view and bottom bar
     * show first, and each click handler hides one page and shows the next.
     */
    private LinearLayout phonePageLayout;
    private LinearLayout passwordPageLayout;
    private LinearLayout verificationPageLayout;
    private LinearLayout createMemberLayout;

    private EditText nicknameInput;
    private EditText phoneNumberInput;
    private EditText passwordInput;
    private EditText passwordConfirmInput;
    /**
     * Shared by the password and confirmation inputs; the eye button toggles it and switches both
     * fields together.
     */
    private boolean passwordVisible;
    private TextView passwordWarningText;
    private TextView phoneWarningText;
    private TextView verificationWarningText;
    /**
     * Written every second by the countdown and cleared when sign-in succeeds or a resend starts;
     * if this view is absent, startCountDown creates no timer at all.
     */
    private TextView remainingTimeText;
    private TextView createResultText;
    private Button sendCodeButton;
    private Button prevVerificationButton;
    private Button resendCodeButton;
    private Button loginMemberButton;

    private EditText verificationCodeInput;

    /**
     * Non-null only while a countdown runs; onFinish, a successful sign-in and the back button set
     * it to null, which is how later code tells whether a cancel is needed.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Set by onCodeSent and null before any code has been sent, in which case verifyCode ignores
     * the typed code.
     */
    private String verificationId;

    /**
     * Entries of the phone_nations array, the same resource the spinner shows, so nationIndex
     * indexes both alike; PhoneUtils.getNationNumber derives the dialing prefix from the selected
     * entry.
     */
    private String[] phoneNations;
    private int nationIndex;

    /**
     * Set only by the phone page's next button, after trimming and dropping one leading zero;
     * every later step rebuilds the full number from it and nationIndex.
     */
    private String phoneNumber; // 不含區碼的電話號碼
    private String nickname;
    private String password;
    /**
     * Only compared with password on the password page and not sent anywhere.
     */
    private String passwordConfirm;

    /**
     * Switches to the result page and posts the collected phone, password and nickname to the
     * member server; it is reached only from a successful Firebase sign-in. The login button is
     * hidden on bad data, a failed request or a non-zero return code, and is left untouched after
     * a zero return code.
     */
    private void createMemberAccount()
    {
        if (null != verificationPageLayout)
            verificationPageLayout.setVisibility(View.GONE);

        if (null != createMemberLayout)
            createMemberLayout.setVisibility(View.VISIBLE);

        // Cleared first so a message from an earlier attempt does not linger while the request
        // runs.
        if (null != createResultText)
            createResultText.setText("");

        // An empty phone number or a missing nickname or password shows a data error instead of
        // sending a request.
        if (0 >= phoneNumber.length() || null == nickname || null == password)
        {
            if (null != createResultText)
                createResultText.setText(R.string.msg_create_member_data_error);

            if (null != loginMemberButton)
                loginMemberButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            String phoneNationNumber = PhoneUtils.getNationNumber(phoneNations, nationIndex);
            // The nation prefix is added unless PhoneUtils.hasNationNumber reports that the stored
            // number already carries one; every page that needs the full number uses this same
            // rule.
            String fullPhoneNumber = (PhoneUtils.hasNationNumber(phoneNumber)) ? phoneNumber : phoneNationNumber + phoneNumber;

            // The member-creation URL resource is a format string whose placeholder takes the
            // domain name resource.
            String url = String.format(getString(R.string.url_create_renberio_member), getString(R.string.renberio_domain_name));
            // The server receives the three fields as one comma-separated name=value string,
            // passed to CreateMemberTask together with the URL.
            String param = String.format("phone=%s,password=%s,nickname=%s", fullPhoneNumber, password, nickname);

            new CreateMemberTask(this, new CreateMemberTask.CreateMemberCallback()
            {
                @Override
                public void onSuccess(String responseData)
                {
                    // Stays -1 when parsing throws, so a malformed reply is reported as a failure
                    // with code -1 rather than as success.
                    int returnCode = -1;
                    String reason = null;
                    try
                    {
                        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                        SAXParser parser = parserFactory.newSAXParser();
                        XMLReader xmlReader = parser.getXMLReader();
                        CreateMemberResponseHandler handler = new CreateMemberResponseHandler();
                        xmlReader.setContentHandler(handler);
                        xmlReader.parse(new InputSource(new StringReader(responseData)));
                        returnCode = handler.getReturnCode();
                        reason = handler.getReason();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Only a return code of 0 counts as a created account; any other code,
                    // including the -1 default, leads to the failure message.
                    if (0 == returnCode)
                    {
                        if (null != createResultText)
                            createResultText.setText(R.string.msg_create_member_successfully);
                    }
                    else
                    {
                        String warningString = getString(R.string.msg_create_member_failure);
                        if (null == reason)
                            reason = getString(R.string.unknown_reason);

                        // The failure format takes the numeric code and the reason. For example, a
                        // reply that failed to parse shows code -1 with the unknown_reason text.
                        String msg = String.format(Locale.getDefault(), warningString, returnCode, reason);

                        if (null != createResultText)
                            createResultText.setText(msg);

                        if (null != loginMemberButton)
                            loginMemberButton.setVisibility(View.INVISIBLE);
                    }
                }

                // Called when the request itself fails, as opposed to the server answering with an
                // error code.
                @Override
                public void onFailure()
                {
                    if (null != createResultText)
                        createResultText.setText(R.string.generic_connection_failure);

                    if (null != loginMemberButton)
                        loginMemberButton.setVisibility(View.INVISIBLE);
                }
            }, getString(R.string.msg_creating_member_account)).execute(url, param);
        }
    }

    /**
     * Shown on the verification page whenever the task returned by signInWithCredential does not
     * succeed.
     */
    private void showPhoneAuthError()
    {
        if (null != verificationWarningText)
            verificationWarningText.setText(R.string.msg_phone_authentication_error);
    }

    /**
     * Receives Firebase's phone verification events for sendVerificationCode. Instant verification
     * or automatic SMS retrieval arrives in onVerificationCompleted and signs in without the user
     * typing a code; otherwise onCodeSent supplies the id that verifyCode pairs with the typed
     * code.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks()
    {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential)
        {
            signInWithCredential(phoneAuthCredential);
        }

        @Override
        public void onVerificationFailed(FirebaseException e)
        {
            // A failure only shows the Firebase message in a toast; the countdown keeps running
            // and the resend button appears when it ends.
            Toast.makeText(SignUpActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token)
        {
            super.onCodeSent(verificationId, token);

            // Overwrites the field, so after a resend the newest id is paired with the code the
            // user types.
            SignUpActivity.this.verificationId = verificationId;
        }
    };

    /**
     * The 120000 ms (two-minute) countdown matches the 120-second timeout in sendVerificationCode.
     * No timer is created if remainingTimeText is missing, so in that case the resend button is
     * never revealed. Any earlier timer is overwritten without cancel, so callers must clear it
     * first. Resend is only visible after onFinish nulls it; the back button and onDestroy cancel it.
     */
    private void startCountDown()
    {
        if (null != remainingTimeText)
        {
            // Runs for 120000 ms with a tick every 1000 ms.
            countDownTimer = new CountDownTimer(120000, 1000L)
            {
                @Override
                public void onFinish()
                {
                    // When time runs out the user can no longer submit or go back from this page;
                    // only the resend button remains, and resending restarts the countdown.
                    remainingTimeText.setText(getString(R.string.msg_time_is_up));
                    // Cleared so that later cancel checks skip a timer that has already finished.
                    countDownTimer = null;

                    if (null != sendCodeButton)
                        sendCodeButton.setVisibility(View.INVISIBLE);

                    if (null != prevVerificationButton)
                        prevVerificationButton.setVisibility(View.INVISIBLE);

                    if (null != resendCodeButton)
                        resendCodeButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onTick(long remainingTime)
                {
                    // Remaining milliseconds are floored to whole seconds and split. For example,
                    // 95000 ms gives 95 s, shown as 1 minute and 35 seconds, while 999 ms gives 0
                    // and 0.
                    int minutes = (int)(remainingTime / 1000) / 60;
                    int seconds = (int)(remainingTime / 1000) % 60;
                    // The resource is a format string that takes minutes, then seconds, as
                    // integers.
                    String infoFormat = getString(R.string.msg_verification_remaining_time);
                    String remainingTimeInfo = String.format(Locale.getDefault(), infoFormat, minutes, seconds);
                    remainingTimeText.setText(remainingTimeInfo);
                }
            };

            countDownTimer.start();
        }
    }

    /**
     * Hide the soft keyboard shown for the given input
     */
    private void hideKeyboard(EditText targetEdit)
    {
        // Hiding by window token works for whichever view in that window holds focus; a null
        // manager or view skips the call.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (null != imm && null != targetEdit)
            imm.hideSoftInputFromWindow(targetEdit.getWindowToken(), 0);
    }

    /**
     * Signs in to Firebase with a credential from either automatic verification or a typed code;
     * on success it freezes the verification page and moves on to account creation.
     */
    private void signInWithCredential(PhoneAuthCredential credential)
    {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Returns without any message if no auth instance is available.
        if (null == firebaseAuth)
            return;

        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(SignUpActivity.this, new OnCompleteListener<AuthResult>()
            {
                @Override
                public void onComplete(Task<AuthResult> task)
                {
                    if (task.isSuccessful())
                    {
                        // Disabled rather than hidden, so a second tap cannot submit the code
                        // again while the account is being created.
                        if (null != sendCodeButton)
                            sendCodeButton.setEnabled(false);

                        // The timer must stop here, or onFinish would later swap the buttons on a
                        // page that is no longer shown.
                        if (null != countDownTimer)
                        {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }

                        if (null != remainingTimeText)
                            remainingTimeText.setText("");

                        // Account creation starts only after Firebase has accepted the phone
                        // credential.
                        createMemberAccount();
                    }
                    else
                        showPhoneAuthError();
                }
            });
    }

    /**
     * Asks Firebase to send an SMS to the full number, with results coming back through
     * verificationCallback. A null or empty number is ignored without a message, and the caller's
     * countdown still runs.
     */
    private void sendVerificationCode(String phoneNumber)
    {
        if (null == phoneNumber || 0 == phoneNumber.length())
            return;

        // The 120-second timeout matches the countdown length, and passing this activity ties the
        // callbacks to its lifecycle.
        PhoneAuthProvider.getInstance()
                .verifyPhoneNumber(phoneNumber,
                        120,
                        TimeUnit.SECONDS,
                        SignUpActivity.this,
                        verificationCallback);
    }

    /**
     * Asks the member server whether the phone number is already bound and hands a numeric return
     * code to the listener. The phone page treats 0 as free, 1 as already registered and anything
     * else as a server error. A null or empty number returns without calling the listener.
     */
    private void verifyBoundPhone(String phoneNumber, final EmailVerifyListener listener)
    {
        if (null == phoneNumber || 0 == phoneNumber.length())
            return;

        String url = getString(R.string.url_verify_binded_phone);
        String encodedPhone = "";
        try
        {
            // URL-encoding keeps characters such as a leading '+' from being read as a space in
            // the query string.
            encodedPhone = URLEncoder.encode(phoneNumber, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // The URL resource is a format string that takes the domain name first and the encoded
        // phone number second.
        String finalUrl = String.format(url, getString(R.string.renberio_domain_name), encodedPhone);

        final EmailVerifyTask task = new EmailVerifyTask(this, new EmailVerifyTask.VerifyCallback()
        {
            @Override
            public void onFailure()
            {
                if (null != listener)
                    listener.onFailure();
            }

            @Override
            public void onSuccess(String responseData)
            {
                int returnCode;
                try
                {
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    SAXParser parser = parserFactory.newSAXParser();
                    XMLReader xmlReader = parser.getXMLReader();
                    ResultXmlHandler xmlHandler = new ResultXmlHandler();
                    xmlReader.setContentHandler(xmlHandler);
                    xmlReader.parse(new InputSource(new StringReader(responseData)));
                    returnCode = xmlHandler.getReturnCode();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // A reply that cannot be parsed is reported as -1, which the phone page shows
                    // as a server verification error with that code.
                    returnCode = -1;
                }

                if (null != listener)
                    listener.onResult(returnCode);
            }
        }, getString(R.string.msg_verification_in_progress));

        task.execute(finalUrl);
    }

    /**
     * Pairs the typed code with the id from onCodeSent. If no code has been sent yet, the tap does
     * nothing; a wrong code shows up only when the sign-in task fails.
     */
    private void verifyCode(String code)
    {
        if (null == verificationId)
            return;

        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);

        signInWithCredential(credential);
    }

    /**
     * Confirms leaving sign-up from the close button, with a message that depends on whether only
     * the agreement page is showing. The dialog cannot be cancelled with back or an outside touch,
     * so the user must pick continue or exit.
     */
    private void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_signup_title);
        int messageId;
        if (isAllPagesHidden())
            messageId = R.string.msg_exit_signup_message1;
        else
            messageId = R.string.msg_exit_signup_message2;
        builder.setMessage(messageId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.to_continue, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.to_exit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Only this button ends the activity from the dialog; no result is set, so the
                // caller receives the default cancelled result.
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Looks up the page widgets and wires each page's buttons. The handlers read the layout and
     * widget fields when clicked, not when wired, so they see whatever those fields hold at that
     * moment.
     */
    private void initViews()
    {
        // 同意協議頁
        final RelativeLayout bottomBar = (RelativeLayout)findViewById(R.id.layout_bottom_bar);
        final WebView agreementWebView = (WebView)findViewById(R.id.webview_agreement);
        // Agreeing hides the agreement web view and bottom bar, reveals the phone page and clears
        // any old phone warning.
        Button agreementButton = (Button)findViewById(R.id.btn_agree);
        if (null != agreementButton)
        {
            agreementButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (null != bottomBar)
                        bottomBar.setVisibility(View.GONE);

                    if (null != agreementWebView)
                        agreementWebView.setVisibility(View.GONE);

                    if (null != phonePageLayout)
                        phonePageLayout.setVisibility(View.VISIBLE);

                    if (null != phoneWarningText)
                        phoneWarningText.setText("");
                }
            });
        }

        // 設定電話號碼頁
        phoneNumberInput = (EditText)findViewById(R.id.edit_input_phone_number);
        phoneWarningText = (TextView)findViewById(R.id.textview_phone_warning);
        Spinner phoneNationSpinner = (Spinner)findViewById(R.id.spinner_nations);
        if (null != phoneNationSpinner)
        {
            phoneNationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Re-selecting the stored index changes nothing; the stored index is what
                    // later builds the full phone number.
                    if (position == nationIndex)
                        return;

                    nationIndex = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            // Built from the same phone_nations array as phoneNations, so spinner positions and
            // array indexes line up, and setSelection below starts the spinner on the restored or
            // default nation.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.phone_nations, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            phoneNationSpinner.setAdapter(adapter);
            phoneNationSpinner.setSelection(nationIndex);
        }
        // Going back from the phone page returns to the agreement page.
        Button phoneCancelButton = (Button)findViewById(R.id.btn_phone_page_prev);
        if (null != phoneCancelButton)
        {
            phoneCancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hideKeyboard(phoneNumberInput);

                    if (null != bottomBar)
                        bottomBar.setVisibility(View.VISIBLE);

                    if (null != agreementWebView)
                        agreementWebView.setVisibility(View.VISIBLE);

                    if (null != phonePageLayout)
                        phonePageLayout.setVisibility(View.GONE);
                }
            });
        }
        Button phoneNextButton = (Button)findViewById(R.id.btn_phone_page_next);
        if (null != phoneNextButton)
        {
            phoneNextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (null == phoneNumberInput)
                        return;

                    hideKeyboard(phoneNumberInput);

                    if (null != phoneWarningText)
                        phoneWarningText.setText("");

                    // Trimmed input with one leading zero dropped, e.g. "0123456" becomes
                    // "123456". A lone "0" becomes empty and is rejected below.
                    String tmp = phoneNumberInput.getText().toString().trim();
                    if (0 < tmp.length())
                    {
                        // Drop a single leading 0
                        char ch = tmp.charAt(0);
                        if ('0' == ch)
                            tmp = tmp.substring(1);
                    }

                    if (0 == tmp.length())
                    {
                        AppUtils.showMessage(SignUpActivity.this, R.string.msg_please_input_phone_number);
                        return;
                    }

                    // Stored before the server check, so the later pages use this value even if
                    // the user edits the field afterwards without pressing next again.
                    phoneNumber = tmp;

                    String phoneNationNumber = PhoneUtils.getNationNumber(phoneNations, nationIndex);
                    String fullPhoneNumber = (PhoneUtils.hasNationNumber(phoneNumber)) ? phoneNumber : phoneNationNumber + phoneNumber;
                    // Check whether the phone number has already been registered
                    verifyBoundPhone(fullPhoneNumber, new EmailVerifyListener()
                    {
                        // A connection failure only shows a warning and keeps the user on the
                        // phone page.
                        @Override
                        public void onFailure()
                        {
                            if (null != phoneWarningText)
                                phoneWarningText.setText(R.string.generic_connection_failure);
                        }

                        @Override
                        public void onResult(int returnCode)
                        {
                            // Only code 0 advances to the password page, clearing any old password
                            // warning.
                            if (0 == returnCode)
                            {
                                if (null != phonePageLayout)
                                    phonePageLayout.setVisibility(View.GONE);

                                if (null != passwordPageLayout)
                                    passwordPageLayout.setVisibility(View.VISIBLE);

                                if (null != passwordWarningText)
                                    passwordWarningText.setText("");
                            }
                            else if (1 == returnCode) // 電話號碼已被註冊
                            {
                                if (null != phoneWarningText)
                                    phoneWarningText.setText(R.string.msg_this_phone_number_is_used);
                            }
                            else
                            {
                                // Any other code, including -1 from an unparseable reply, is shown
                                // through a format string that takes the code.
                                String warning = getString(R.string.msg_server_verification_error);
                                String msg = String.format(warning, returnCode);

                                if (null != phoneWarningText)
                                    phoneWarningText.setText(msg);
                            }
                        }
                    });
                }
            });
        }

        // 密碼設定頁
        nicknameInput = (EditText)findViewById(R.id.edit_input_nickname);
        passwordInput = (EditText)findViewById(R.id.edit_input_password);
        passwordConfirmInput = (EditText)findViewById(R.id.edit_input_password_again);
        // Starts false, so the first tap on the eye button switches both fields to visible text.
        passwordVisible = false;
        passwordWarningText = (TextView)findViewById(R.id.textview_password_warning);
        final ImageButton passwordVisibleButton = (ImageButton)findViewById(R.id.btn_show_password1);
        if (null != passwordVisibleButton)
        {
            passwordVisibleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Both password fields always get the same input type, so they are masked or
                    // revealed together, and the button background changes with the state.
                    passwordVisible = !passwordVisible;

                    int backgroundId;
                    if (passwordVisible)
                        backgroundId = R.drawable.member_pw_hide;
                    else
                        backgroundId = R.drawable.member_pw_show;
                    passwordVisibleButton.setBackgroundResource(backgroundId);

                    int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    if (passwordVisible)
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

                    if (null != passwordInput)
                        passwordInput.setInputType(inputType);

                    if (null != passwordConfirmInput)
                        passwordConfirmInput.setInputType(inputType);
                }
            });
        }
        Button passwordCancelButton = (Button)findViewById(R.id.btn_password_page_prev);
        if (null != passwordCancelButton)
        {
            passwordCancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Going back keeps the typed nickname and passwords in their fields and
                    // returns to the phone page.
                    hideKeyboard(passwordConfirmInput);

                    if (null != passwordPageLayout)
                        passwordPageLayout.setVisibility(View.GONE);

                    if (null != phonePageLayout)
                        phonePageLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        Button passwordNextButton = (Button)findViewById(R.id.btn_password_page_next);
        if (null != passwordNextButton)
        {
            passwordNextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hideKeyboard(passwordConfirmInput);

                    if (null == nicknameInput || null == passwordInput || null == passwordConfirmInput)
                        return;

                    // The checks run in order and stop at the first failure, each with its own
                    // warning: empty nickname, password under 6 characters, confirmation under 6,
                    // mismatch, then the character rule.
                    nickname = nicknameInput.getText().toString().trim();
                    if (0 == nickname.length())
                    {
                        if (null != passwordWarningText)
                            passwordWarningText.setText(R.string.msg_please_input_nickname);

                        return;
                    }

                    password = passwordInput.getText().toString().trim();
                    if (6 > password.length())
                    {
                        if (null != passwordWarningText)
                            passwordWarningText.setText(R.string.msg_please_input_password1);

                        return;
                    }

                    passwordConfirm = passwordConfirmInput.getText().toString().trim();
                    if (6 > passwordConfirm.length())
                    {
                        if (null != passwordWarningText)
                            passwordWarningText.setText(R.string.msg_please_input_password2);

                        return;
                    }

                    // compareTo returns 0 only for identical strings, so this is an exact,
                    // case-sensitive match.
                    if (0 != password.compareTo(passwordConfirm))
                    {
                        if (null != passwordWarningText)
                            passwordWarningText.setText(R.string.msg_password1_password2_mismatch);

                        return;
                    }

                    // Passwords must be 6 to 12 ASCII letters or digits. For example, "abc123"
                    // passes, while "abc 123" or a 13-character password fails here even though
                    // the length checks above passed.
                    if (!password.matches("[a-zA-Z0-9]{6,12}"))
                    {
                        if (null != passwordWarningText)
                            passwordWarningText.setText(R.string.msg_not_match_password_rule);

                        return;
                    }

                    // From here the page switches to code entry, with submit and back visible and
                    // resend hidden until the countdown ends.
                    if (null != passwordPageLayout)
                        passwordPageLayout.setVisibility(View.GONE);

                    if (null != verificationPageLayout)
                        verificationPageLayout.setVisibility(View.VISIBLE);

                    if (null != sendCodeButton)
                        sendCodeButton.setVisibility(View.VISIBLE);

                    if (null != prevVerificationButton)
                        prevVerificationButton.setVisibility(View.VISIBLE);

                    if (null != resendCodeButton)
                        resendCodeButton.setVisibility(View.INVISIBLE);

                    if (null != verificationWarningText)
                        verificationWarningText.setText("");

                    String phoneNationNumber = PhoneUtils.getNationNumber(phoneNations, nationIndex);
                    String fullPhoneNumber = (PhoneUtils.hasNationNumber(phoneNumber)) ? phoneNumber : phoneNationNumber + phoneNumber;
                    // The SMS language follows the selected nation's prefix: zh-TW when
                    // PhoneUtils.isTaiwanNationNumber accepts it, otherwise en-US.
                    String languageCode = (PhoneUtils.isTaiwanNationNumber(phoneNationNumber))? "zh-TW": "en-US";
                    FirebaseAuth.getInstance().setLanguageCode(languageCode);
                    sendVerificationCode(fullPhoneNumber);
                    // The countdown starts right after the send request rather than in onCodeSent,
                    // so it measures time from the request.
                    startCountDown();
                }
            });
        }

        // 簡訊驗證碼頁
        verificationCodeInput = (EditText)findViewById(R.id.edit_input_verification_code);
        remainingTimeText = (TextView)findViewById(R.id.textview_remaining_time);
        verificationWarningText = (TextView)findViewById(R.id.textview_verification_warning);
        prevVerificationButton = (Button)findViewById(R.id.btn_verification_prev);
        if (null != prevVerificationButton)
        {
            prevVerificationButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Going back stops the countdown; returning through the password page sends a
                    // new code and starts a fresh countdown.
                    if (null != countDownTimer)
                    {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }

                    if (null != verificationPageLayout)
                        verificationPageLayout.setVisibility(View.GONE);

                    if (null!= passwordPageLayout)
                        passwordPageLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        sendCodeButton = (Button)findViewById(R.id.btn_send_input_code);
        if (null != sendCodeButton)
        {
            sendCodeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hideKeyboard(verificationCodeInput);

                    if (null != verificationWarningText)
                        verificationWarningText.setText("");

                    if (null != verificationCodeInput)
                    {
                        String tmp = verificationCodeInput.getText().toString().trim();
                        // An empty code is rejected with a message; anything else goes to
                        // verifyCode, which needs the id from onCodeSent.
                        if (0 == tmp.length())
                        {
                            AppUtils.showMessage(SignUpActivity.this, R.string.msg_please_input_verification_code);
                            return;
                        }

                        verifyCode(tmp);
                    }
                }
            });
        }
        resendCodeButton = (Button)findViewById(R.id.btn_resend_verification_code);
        if (null != resendCodeButton)
        {
            resendCodeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Resending repeats the password page's send step for the same stored number
                    // and restores the buttons that onFinish hid.
                    String phoneNationNumber = PhoneUtils.getNationNumber(phoneNations, nationIndex);
                    String fullPhoneNumber = (PhoneUtils.hasNationNumber(phoneNumber)) ? phoneNumber : phoneNationNumber + phoneNumber;
                    String languageCode = (PhoneUtils.isTaiwanNationNumber(phoneNationNumber))? "zh-TW": "en-US";
                    FirebaseAuth.getInstance().setLanguageCode(languageCode);
                    sendVerificationCode(fullPhoneNumber);

                    if (null != sendCodeButton)
                        sendCodeButton.setVisibility(View.VISIBLE);

                    if (null != prevVerificationButton)
                        prevVerificationButton.setVisibility(View.VISIBLE);

                    if (null != resendCodeButton)
                        resendCodeButton.setVisibility(View.INVISIBLE);

                    if (null != verificationWarningText)
                        verificationWarningText.setText("");

                    // Cleared so the time-is-up text disappears until the first tick of the new
                    // countdown.
                    if (null != remainingTimeText)
                        remainingTimeText.setText("");

                    startCountDown();
                }
            });
        }

        // 會員帳號建立結果頁
        createResultText = (TextView)findViewById(R.id.textview_create_result);
        loginMemberButton = (Button)findViewById(R.id.btn_login_member);
        if (null != loginMemberButton)
        {
            loginMemberButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 帶兩個參數回去：用來登入的電話號碼和密碼
                    String phoneNationNumber = PhoneUtils.getNationNumber(phoneNations, nationIndex);
                    String fullPhoneNumber = (PhoneUtils.hasNationNumber(phoneNumber)) ? phoneNumber : phoneNationNumber + phoneNumber;

                    // RESULT_OK with both extras lets the caller log in with the new account; the
                    // keys PhoneNumberKey and PasswordKey must match what the caller reads.
                    Intent intent = new Intent();
                    intent.putExtra("PhoneNumberKey", fullPhoneNumber);
                    intent.putExtra("PasswordKey", password);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    /**
     * 是否目前開出的頁面為「同意授權條款頁」 - 這個頁面的設計沒有退回鈕，視同可以退出同意流程
     */
    private boolean isAllPagesHidden()
    {
        // Checks each page layout in turn, and a missing layout counts as hidden; true therefore
        // means no page is visible, which leaves the agreement page on screen.
        if (null != phonePageLayout && View.VISIBLE == phonePageLayout.getVisibility())
            return false;

        if (null != passwordPageLayout && View.VISIBLE == passwordPageLayout.getVisibility())
            return false;

        if (null != verificationPageLayout && View.VISIBLE == verificationPageLayout.getVisibility())
            return false;

        if (null != createMemberLayout && View.VISIBLE == createMemberLayout.getVisibility())
            return false;

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_sign_up);

        // Cleared so no code id exists until onCodeSent supplies one.
        verificationId = null;

        // 取得國碼清單，並還原上次選擇的國家；無效時預設為 Taiwan
        phoneNations = getResources().getStringArray(R.array.phone_nations);
        // -1 is the default when nothing is stored under NationIndex, and the range check below
        // treats it as invalid, as it does an index past the end of the array.
        int savedIndex = getSharedPreferences("MemberTag", MODE_PRIVATE).getInt("NationIndex", -1);

        if (savedIndex < 0 || savedIndex >= phoneNations.length)
        {
            nationIndex = 0;

            if (null != phoneNations && 0 < phoneNations.length)
            {
                for (int i = 0; i < phoneNations.length; i++)
                {
                    // indexOf equal to 0 means the entry starts with "Taiwan". The first such
                    // entry wins, and index 0 remains if none matches.
                    int index = phoneNations[i].indexOf("Taiwan");
                    if (0 == index)
                    {
                        nationIndex = i;
                        break;
                    }
                }
            }
        }
        else
            nationIndex = savedIndex;

        // 同意協議頁
        WebView webView = (WebView)findViewById(R.id.webview_agreement);
        // The agreement page is the starting page and loads the terms-of-service URL from
        // resources.
        if (null != webView)
        {
            String urlString = getString(R.string.url_terms_of_service);
            webView.loadUrl(urlString);
        }

        // 設定電話號碼頁
        phonePageLayout = (LinearLayout)findViewById(R.id.layout_reg_phone_number);
        // Every page starts hidden, so only the agreement is visible until the user agrees.
        if (null != phonePageLayout)
            phonePageLayout.setVisibility(View.GONE);

        // 密碼設定頁
        passwordPageLayout = (LinearLayout)findViewById(R.id.layout_set_password);
        if (null != passwordPageLayout)
            passwordPageLayout.setVisibility(View.GONE);

        // 簡訊驗證碼頁
        verificationPageLayout = (LinearLayout)findViewById(R.id.layout_input_verification_code);
        if (null != verificationPageLayout)
            verificationPageLayout.setVisibility(View.GONE);

        // 會員帳號建立結果頁
        createMemberLayout = (LinearLayout)findViewById(R.id.layout_create_member);
        if (null != createMemberLayout)
            createMemberLayout.setVisibility(View.GONE);

        // init views
        initViews();

        // The close button works from every page and always asks for confirmation before leaving.
        ImageButton closeButton = (ImageButton)findViewById(R.id.bt_close);
        if (null != closeButton)
        {
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showExitDialog();
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling stops onTick and onFinish from updating the views of a destroyed activity.
        if (null != countDownTimer)
            countDownTimer.cancel();
        super.onDestroy();
    }
}

/*
 * Shows the member fields from the launching intent and sends each edit button to its screen
 * through startActivityForResult, with request codes 1 to 3. A RESULT_OK from any of them triggers
 * reloadFromServer. It sends the held password, parses the reply with MemberInfoXmlHandler and, on
 * code 1, updates the fields, MemberTag and the views together. The password extra is kept in
 * memory only for these reloads; without it, or without a saved uid, no reload happens and the
 * fields stay as they were.
 */
package tw.com.renberio.mebookv3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import tw.com.renberio.mebooksub.R;

/**
 * The member's data after the password was checked again (MainActivity, request 1005): nickname,
 * phone number and e-mail as the server gave them (extras Nickname, PhoneNo, Email; Password is the
 * password just checked). Each field has its edit screen: EditNicknameActivity,
 * EditPhoneNumberActivity (IsBindingPhone false) and EditEmailActivity (IsBindingEmail false).
 * When an edit screen answers RESULT_OK, the data is asked of the server again with that password
 * ({@code url_verify_member_password}, as MainActivity does), shown, and kept in MemberTag
 * (Nickname, PhoneNumberKey, EmailKey); MainActivity re-reads MemberTag/Nickname when this screen
 * closes.
 */
public class MemberInfoActivity extends AppCompatActivity {

    /**
     * The three codes are consecutive so that onActivityResult can accept them with one range
     * check. A new edit screen needs a code inside that range, or that check must change.
     */
    private static final int REQUEST_NICKNAME = 1;
    private static final int REQUEST_PHONE = 2;
    private static final int REQUEST_EMAIL = 3;

    /**
     * These copies of what is shown change only after a successful reload.
     */
    private String nickname;
    private String phoneNo;
    private String email;
    /**
     * Sent again as the pwd form value on every reload.
     */
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);

        // Without extras, every field stays null and is shown as empty text.
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            nickname = extras.getString("Nickname");
            phoneNo = extras.getString("PhoneNo");
            email = extras.getString("Email");
            password = extras.getString("Password");
        }
        showFields();

        // Each intent is built once here and reused for every tap of its button.
        setButton(R.id.btn_member_info_edit_nickname, new Intent(this, EditNicknameActivity.class), REQUEST_NICKNAME);
        Intent phoneIntent = new Intent(this, EditPhoneNumberActivity.class);
        phoneIntent.putExtra("IsBindingPhone", false);
        setButton(R.id.btn_member_info_edit_phone, phoneIntent, REQUEST_PHONE);
        Intent emailIntent = new Intent(this, EditEmailActivity.class);
        emailIntent.putExtra("IsBindingEmail", false);
        setButton(R.id.btn_member_info_edit_email, emailIntent, REQUEST_EMAIL);

        Button backButton = (Button) findViewById(R.id.btn_member_info_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back always answers RESULT_OK, whether or not anything was edited.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    private void setButton(int id, final Intent intent, final int requestCode) {
        Button button = (Button) findViewById(id);
        // A button missing from the layout leaves its edit screen unreachable, with no error.
        if (null == button)
            return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(intent, requestCode);
            }
        });
    }

    private void showFields() {
        setText(R.id.textview_member_info_nickname, nickname);
        setText(R.id.textview_member_info_phone, phoneNo);
        setText(R.id.textview_member_info_email, email);
    }

    private void setText(int id, String value) {
        TextView view = (TextView) findViewById(id);
        // A null value is shown as empty text, so a field the server left out clears the view.
        if (null != view)
            view.setText((null != value) ? value : "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled edits and results for any other request code leave the data as it is.
        if ((RESULT_OK == resultCode) && (REQUEST_NICKNAME <= requestCode) && (requestCode <= REQUEST_EMAIL))
            reloadFromServer();
    }

    /** Asks the server for the member's data again; a failure leaves the fields as they are. */
    private void reloadFromServer() {
        String uid = getSharedPreferences("MemberTag", MODE_PRIVATE).getString("UidKey", null);
        // Without a saved uid or the password extra, nothing is requested and the fields keep
        // their values.
        if ((null == uid) || (null == password))
            return;
        // Only the uid goes into the URL template. The password is passed separately as the "pwd="
        // argument to execute.
        String url = String.format(getString(R.string.url_verify_member_password),
                getString(R.string.renberio_domain_name), uid);
        new CreateMemberTask(this, new CreateMemberTask.CreateMemberCallback() {
            @Override
            public void onSuccess(String response) {
                MemberInfoXmlHandler handler = new MemberInfoXmlHandler();
                try {
                    XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(new StringReader(response)));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Only code 1 updates anything. Any other code, including -1 when the reply had no
                // code element, is ignored silently, unlike a connection failure, which shows a
                // toast.
                if (1 != handler.getResultCode())
                    return;
                // A field missing from the reply becomes null here, is stored as null in MemberTag
                // and is shown as empty.
                nickname = handler.getNickname();
                phoneNo = handler.getPhoneNo();
                email = handler.getEmail();
                SharedPreferences.Editor editor = getSharedPreferences("MemberTag", MODE_PRIVATE).edit();
                editor.putString("Nickname", nickname);
                editor.putString("PhoneNumberKey", phoneNo);
                editor.putString("EmailKey", email);
                // commit writes before showFields runs, so MemberTag already holds the new values
                // if the screen closes right afterwards.
                editor.commit();
                showFields();
            }

            @Override
            public void onFailure() {
                AppUtils.showToast(MemberInfoActivity.this, R.string.generic_connection_failure);
            }
        }, getString(R.string.msg_please_wait)).execute(url, "pwd=" + password);
    }
}

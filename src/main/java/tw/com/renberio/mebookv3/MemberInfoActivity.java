package tw.com.renberio.mebookv3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

/**
 * The member's data after the password was checked again (MainActivity, request 1005): nickname,
 * phone number and e-mail as the server gave them (extras Nickname, PhoneNo, Email; Password is the
 * password just checked). Each field has its edit screen: EditNicknameActivity,
 * EditPhoneNumberActivity (IsBindingPhone false) and EditEmailActivity (IsBindingEmail false).
 * A changed value comes back from the edit screen's result or from MemberTag, where the edit screens
 * keep it, and is shown at once; MainActivity re-reads MemberTag/Nickname when this screen closes.
 */
public class MemberInfoActivity extends AppCompatActivity {

    private static final int REQUEST_NICKNAME = 1;
    private static final int REQUEST_PHONE = 2;
    private static final int REQUEST_EMAIL = 3;

    private String nickname;
    private String phoneNo;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            nickname = extras.getString("Nickname");
            phoneNo = extras.getString("PhoneNo");
            email = extras.getString("Email");
        }
        showFields();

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
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    private void setButton(int id, final Intent intent, final int requestCode) {
        Button button = (Button) findViewById(id);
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
        if (null != view)
            view.setText((null != value) ? value : "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK != resultCode)
            return;
        SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
        if (REQUEST_NICKNAME == requestCode) {
            String value = (null != data) ? data.getStringExtra("Nickname") : null;
            nickname = (null != value) ? value : prefs.getString("Nickname", nickname);
        } else if (REQUEST_PHONE == requestCode) {
            String value = (null != data) ? data.getStringExtra("PhoneNumberKey") : null;
            phoneNo = (null != value) ? value : prefs.getString("PhoneNumberKey", phoneNo);
        } else if (REQUEST_EMAIL == requestCode) {
            email = prefs.getString("EmailKey", email);
        }
        showFields();
    }
}

/*
 * Sends a trimmed new nickname to the server for the member identified by "UidKey". On a reply
 * whose parsed return code is 0, it stores the nickname locally and returns it to the caller.
 * Empty input shows a prompt toast instead, and a missing uid makes the request quietly skip. A
 * network failure, or a non-zero or unreadable reply, leaves the screen open with a toast.
 */
package tw.com.renberio.mebookv3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;

public class EditNicknameActivity extends AppCompatActivity {

    private void updateNickname(final String nickname) {
        if ((nickname == null) || (nickname.length() == 0)) {
            AppUtils.showToast(this, R.string.msg_please_input_new_nickname);
            return;
        }

        SharedPreferences preferences = getSharedPreferences("MemberTag", MODE_PRIVATE);
        final String uid = preferences.getString("UidKey", null);
        if ((uid == null) || (uid.length() == 0)) {
            return;
        }

        String apiUrl = String.format(getString(R.string.url_change_member_nickname),
                getString(R.string.renberio_domain_name), uid);

        // Uri.encode turns spaces and non-ASCII characters into percent escapes so the nickname
        // fits in one form field.
        String contents = String.format("nickname=%s", Uri.encode(nickname));

        CreateMemberTask.CreateMemberCallback callback = new CreateMemberTask.CreateMemberCallback() {
            @Override
            public void onFailure() {
                AppUtils.showToast(EditNicknameActivity.this, R.string.update_member_info_connection_failure);
            }

            @Override
            public void onSuccess(String response) {
                int result;
                try {
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    SAXParser parser = parserFactory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    CreateMemberResponseHandler handler = new CreateMemberResponseHandler();
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(new StringReader(response)));
                    result = handler.getReturnCode();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // An unreadable reply is mapped to -1 and falls into the server-failure toast
                    // below.
                    result = -1;
                }

                if (result==0) {
                    // Saved locally first, then passed back to the caller under the "Nickname"
                    // extra with RESULT_OK.
                    MemberPreferences.saveNickname(EditNicknameActivity.this, nickname);
                    Intent intent = new Intent();
                    intent.putExtra("Nickname", nickname);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    AppUtils.showToast(EditNicknameActivity.this, R.string.update_member_info_server_failure);
                }
            }
        };

        new CreateMemberTask(this, callback, getString(R.string.msg_updating_member_field))
                .execute(apiUrl, contents);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nickname);

        final EditText inputNickname = (EditText)findViewById(R.id.edit_input_nickname);

        Button btnOk = (Button)findViewById(R.id.btn_ok);
        if (null != btnOk) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (inputNickname == null) {
                        return;
                    }

                    String nickname = inputNickname.getText().toString().trim();

                    updateNickname(nickname);
                }
            });
        }

        ImageButton btnClose = (ImageButton)findViewById(R.id.bt_close);
        if (null != btnClose) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closes without setting a result, so the caller receives RESULT_CANCELED.
                    finish();
                }
            });
        }
    }

}

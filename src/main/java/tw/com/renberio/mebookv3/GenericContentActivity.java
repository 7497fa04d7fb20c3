/*
 * Displays the text passed in the intent as HTML under an optional title, with a back button that
 * closes the screen. Each view is looked up and used only when both the view and its extra are
 * present, so a missing extra leaves that part as the layout defines it.
 */
package tw.com.renberio.mebookv3;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

/**
 * Shows a text or HTML page under a title: extras ContentKey (the text) and Title. The quiz opens
 * it for a menu's explanation.
 */
public class GenericContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_content);

        String title = getIntent().getStringExtra("Title");
        String content = getIntent().getStringExtra("ContentKey");

        TextView titleView = (TextView) findViewById(R.id.textview_title);
        if (null != titleView && null != title) {
            titleView.setText(title);
        }

        WebView webView = (WebView) findViewById(R.id.content_webview);
        if (null != webView && null != content) {
            // The asset base URL lets relative references in the generated HTML, such as styles or
            // images, resolve to files in the app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", AppUtils.toHtml(content, 130), "text/html", "utf-8", null);
            // Transparent so the activity's own background shows behind the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        Button backButton = (Button) findViewById(R.id.bt_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}

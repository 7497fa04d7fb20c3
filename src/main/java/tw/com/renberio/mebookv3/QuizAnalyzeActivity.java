/*
 * Displays quiz analysis text from the launching intent as HTML in a transparent WebView, with
 * relative paths resolved against the app's bundled assets; onCreate stores the text, wires the
 * back button to finish, then renders.
 */
package tw.com.renberio.mebookv3;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

public class QuizAnalyzeActivity extends AppCompatActivity {
    private String content;

    private void loadContent() {
        WebView webView = (WebView) findViewById(R.id.content_webview);

        if ( null == webView ) {
            return;
        }

        // A null or empty string leaves the WebView blank instead of loading an empty page.
        if (null==content || 0==content.length()) {

            return;
        }
        String htmlContent = AppUtils.toHtml(content,130);
        // Relative references in the generated HTML load from the packaged asset folder.
        String baseURL = "file:///android_asset/";

        webView.loadDataWithBaseURL(baseURL, htmlContent, "text/html", "utf-8", "");
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_analyze);

        content = getIntent().getStringExtra("ContentKey");
        String bookId = getIntent().getStringExtra("BookID");

        ImageButton backButton = (ImageButton) findViewById(R.id.common_bt_back);

        if ( null != backButton ) {

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // Runs after setContentView so the WebView lookup finds the inflated view.
        loadContent();
    }
}

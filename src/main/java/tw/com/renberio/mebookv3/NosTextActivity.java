/*
 * Shows a text passage from the launching intent as HTML in a transparent WebView, with relative
 * links resolved against the book's folder under the app storage root; onCreate reads the extras,
 * renders once, and wires the back button to close the screen.
 */
package tw.com.renberio.mebookv3;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

public class NosTextActivity extends AppCompatActivity {
    private String content;
    private String bookId ;
    private void loadContent() {

        if ( null == content ) {
            return;
        }

        WebView webView = (WebView) findViewById(R.id.content_webview);

        if ( null == webView ) {
            return;
        }

        // Windows line breaks become <br> tags before wrapping, because HTML would otherwise
        // collapse them into spaces.
        String htmlContent = AppUtils.toHtml(content.replace("\r\n", "<br>"),130);
        String basePath = StorageHelper.getRootPath(this);
        String baseURL = String.format("file://%s/%s/", basePath, bookId);
        webView.loadDataWithBaseURL(baseURL, htmlContent, "text/html", "utf-8", "");
        //透明
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nos_text);

        // Both extras must be stored before loadContent runs, since it reads these fields rather
        // than the intent.
        this.content = getIntent().getStringExtra("ContentKey");
        this.bookId = getIntent().getStringExtra("BookID");
        this.loadContent();

        ImageButton backButton = (ImageButton) findViewById(R.id.bt_back);

        if ( null != backButton ) {

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }
}

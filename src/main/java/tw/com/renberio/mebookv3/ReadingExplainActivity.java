/*
 * Shows one HTML explanation passed in the intent, converted by AppUtils.toHtml, in a transparent
 * web view; the back button closes the screen.
 */
package tw.com.renberio.mebookv3;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

/**
 * The explanations of the reader's current sentence: extra "ExplainText" (HTML, its header images
 * extend_01.png/extend_02.png named relative to the app's assets) shown in a web view.
 */
public class ReadingExplainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_explain);

        String explainText = getIntent().getStringExtra("ExplainText");
        WebView webView = (WebView) findViewById(R.id.content_webview);
        // Transparent so the layout's own background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // With the asset folder as base URL, relative image names in the HTML resolve to files in
        // the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", AppUtils.toHtml(explainText, 100), "text/html", "utf-8", null);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

/*
 * Shows one web page in an embedded WebView with back, forward, reload and close buttons, taking
 * the address and an optional title from the launching intent's "UrlAddress" and "Title" extras.
 * onCreate wires every button before it looks up the WebView, so each click handler checks webView
 * for null first. A spinner dialog is shown before the first load. The WebViewClient dismisses it
 * in onPageFinished and also calls updateNavButtons there, so prev and next follow the WebView's
 * own history.
 */
package tw.com.renberio.mebookv3;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

public class GenericWebActivity extends AppCompatActivity {
    /**
     * Set only when the layout contains webview_member_center. It stays null otherwise, which is
     * why every use of it is guarded.
     */
    private WebView webView;
    // Progress dialog
    private ProgressDialog progressDialog;

    private String url = null;

    private ImageButton prevButton;
    private ImageButton nextButton;

    /**
     * Enables prev only while the WebView has a back entry, and next only while it has a forward
     * entry. It is called after each finished page and on each prev/next click. With no WebView it
     * returns early, so both buttons stay disabled as onCreate left them.
     */
    private void updateNavButtons() {
        if (null == webView) {
            return;
        }

        if (null != prevButton) {
            prevButton.setEnabled(webView.canGoBack());
        }

        if (null != nextButton) {
            nextButton.setEnabled(webView.canGoForward());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_web);
        // May be null. The load below then falls back to the url_renberio string resource.
        url = getIntent().getStringExtra("UrlAddress");

        TextView titleView = (TextView) findViewById(R.id.textview_title);
        if (null != titleView) {
            String title = getIntent().getStringExtra("Title");
            if (null != title) {
                titleView.setText(title);
            }
        }

        prevButton = (ImageButton) findViewById(R.id.bt_web_prev);
        if (null != prevButton) {
            // Starts disabled because there is no history until the first page finishes.
            prevButton.setEnabled(false);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the history as it is before goBack runs. The state after the
                    // navigation is set again when onPageFinished fires for the new page.
                    updateNavButtons();

                    if (null != webView) {
                        webView.goBack();
                    }
                }
            });
        }

        nextButton = (ImageButton) findViewById(R.id.bt_web_next);
        if (null != nextButton) {
            nextButton.setEnabled(false);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateNavButtons();

                    if (null != webView) {
                        webView.goForward();
                    }
                }
            });
        }

        ImageButton reloadButton = (ImageButton) findViewById(R.id.bt_web_refresh);
        if (null != reloadButton) {
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != webView) {
                        webView.reload();
                    }
                }
            });
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        // If the WebView is missing from the layout, nothing below dismisses this dialog, so being
        // cancelable is the only way the user can close it.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        WebView wv = (WebView) findViewById(R.id.webview_member_center);
        if (null != wv) {
            webView = wv;

            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(null != url ? url : getString(R.string.url_renberio));
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressDialog.dismiss();
                    updateNavButtons();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return false;
                }
            });
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.bt_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes only this screen; the page state is not kept.
                    finish();
                }
            });
        }
    }
}

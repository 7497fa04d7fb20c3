/*
 * Shows a grid of recommended apps fetched as XML from a server URL built from string resources.
 * onCreate starts FetchAppListTask, which downloads the text on a background thread behind a
 * progress dialog and reports the outcome through AppListListener. On success, parseAppList turns
 * the XML into AppInfo entries, drops the entry naming this app's own package, and replaces the
 * shared apps list that AppGridAdapter reads. Each grid cell shows a title and an icon cached as a
 * file under the data path, downloading the icon first when the file is missing. Tapping an icon
 * opens an intro dialog whose buttons lead to the app store page.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;

public class RecommendActivity extends AppCompatActivity {

    /**
     * Shared list read by AppGridAdapter on every call. parseAppList replaces it wholesale after a
     * successful parse, so the adapter must be told with notifyDataSetChanged after each
     * replacement.
     */
    private ArrayList<AppInfo> apps = new ArrayList<>();
    private AppGridAdapter adapter = null;
    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    private FetchAppListTask task = null;

    /**
     * Reads the whole stream as UTF-8 text in chunks of up to 1024 chars until read returns -1;
     * the caller owns and closes the stream. For example, a 2500-char body takes reads of 1024,
     * 1024 and 452 chars before -1.
     */
    private String readStream(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, "UTF-8");
        char[] buffer = new char[1024];
        StringBuilder text = new StringBuilder();

        for (;;) {
            int readSize = reader.read(buffer);
            if (-1 == readSize)
                break;
            text.append(buffer, 0, readSize);
        }

        return text.toString();
    }

    /**
     * Fetches one URL on a background thread and hands the body to the listener on the UI thread.
     * resultCode carries the outcome from doInBackground to onPostExecute: 0 for success, 1 for a
     * malformed URL, and 2 for any other failure, including a failure to close the stream.
     */
    public class FetchAppListTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog progressDialog;
        private AppListListener listener;
        private int resultCode = 0;
        private Context context;

        public FetchAppListTask(Context context, AppListListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is used, so execute must be given at least one URL.
            String url = params[0];

            HttpURLConnection conn = null;
            InputStream is = null;
            String responseString = null;

            try {
                URL target = new URL(url);
                conn = (HttpURLConnection) target.openConnection();
                // Timeouts are in milliseconds: 15 s to connect and 10 s for each read.
                conn.setReadTimeout(10 * 1000);
                conn.setConnectTimeout(15 * 1000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                // The status value is not kept. A 4xx or 5xx status makes getInputStream throw an
                // IOException, which the generic catch turns into resultCode 2.
                conn.getResponseCode();

                is = conn.getInputStream();
                responseString = readStream(is);
                resultCode = 0;
            } catch (MalformedURLException e) {
                resultCode = 1;
                e.printStackTrace();
            } catch (Exception e) {
                resultCode = 2;
                e.printStackTrace();
            } finally {
                // Runs on both the success and failure paths. On failure, responseString stays
                // null, which onPostExecute also treats as a failure.
                if (conn != null) {
                    conn.disconnect();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        resultCode = 2;
                        e.printStackTrace();
                    }
                }
            }

            return responseString;
        }

        @Override
        protected void onCancelled(String msg) {
            // Runs instead of onPostExecute after cancel, so a cancelled fetch never reaches the
            // listener.
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String response) {
            progressDialog.dismiss();
            // An empty body counts as a failure even when resultCode is 0, so onSuccess only ever
            // receives non-empty text.
            if (resultCode != 0 || response == null || response.length() == 0) {
                if (listener != null) {
                    listener.onFailure();
                }
            } else {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            // Runs on the UI thread before doInBackground. The dialog can be dismissed with the
            // back key, but no cancel listener is set, so dismissing it leaves the fetch running.
            progressDialog.setMessage(getResources().getString(R.string.msg_loading_recommentation));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMax(100);
            progressDialog.show();
        }

    }

    /**
     * Callback for FetchAppListTask: one of the two methods is called per completed, uncancelled
     * fetch, on the UI thread.
     */
    static public interface AppListListener {
        void onSuccess(String content);
        void onFailure();
    }

    /**
     * Cached child views stored as the cell's tag, so recycled cells skip the findViewById
     * lookups.
     */
    static class AppViewHolder {
        TextView titleView;
        ImageButton iconButton;
    }

    /**
     * Adapter over the activity's apps field, which it reads fresh on every call; replacing the
     * list and calling notifyDataSetChanged is enough to refresh the grid.
     */
    public class AppGridAdapter extends BaseAdapter {
        private Context context;

        public AppGridAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable ids, so every position reports 0.
            return 0;
        }

        @Override
        public int getCount() {
            if (apps != null) {
                return apps.size();
            }
            return 0;
        }

        @Override
        public AppInfo getItem(int position) {
            if (apps != null) {
                return apps.get(position);
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated only when there is no view to reuse; otherwise the holder
            // comes from the recycled view's tag.
            View view = null;
            AppViewHolder holder = null;

            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_app_grid_item, parent, false);
                holder = new AppViewHolder();
                holder.iconButton = (ImageButton) view.findViewById(R.id.btn_app_icon);
                holder.titleView = view.findViewById(R.id.tv_app_title);
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (AppViewHolder) view.getTag();
            }

            final AppInfo info = getItem(position);
            if (info == null) {
                return view;
            }

            if (holder.titleView != null) {
                holder.titleView.setText(info.title);
            }

            if (holder.iconButton != null) {
                // A recycled cell drops the previous item's icon until this item's is decoded.
                holder.iconButton.setImageDrawable(null);
                if (info.iconUrl != null && info.iconUrl.length() > 0) {
                    // The cache file is named after the URL's last path segment. For example,
                    // ".../img/abc.png" maps to "<dataPath>/abc.png", and a URL with no slash is
                    // used whole.
                    int index = info.iconUrl.lastIndexOf("/");
                    String file = null;
                    if (index >= 0) {
                        file = info.iconUrl.substring(index + 1);
                    } else {
                        file = info.iconUrl;
                    }
                    String path = String.format("%s/%s", FileUtils.getDataPath(context), file);

                    // When the file is missing, a download to that path starts. On completion the
                    // whole grid is refreshed, so getView runs again, finds the file and decodes
                    // it.
                    if (!FileUtils.exists(path)) {
                        new CoverDownloadTask(context, new CoverDownloadTask.CoverDownloadCallback() {
                            @Override
                            public void onComplete() {
                                adapter.notifyDataSetChanged();
                            }
                        }).execute(info.iconUrl, path);
                    } else {
                        Bitmap bitmap = null;
                        // Decoding happens on the UI thread on every bind; a null bitmap leaves
                        // the icon blank.
                        bitmap = BitmapUtils.decodeFile(path);
                        if (bitmap != null) {
                            holder.iconButton.setImageBitmap(bitmap);
                        }
                    }
                }

                // The listener is reset on each bind, so a recycled cell opens the intro for the
                // item it currently shows.
                holder.iconButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showIntroDialog(info);
                    }
                });
            }

            return view;
        }
    }

    /**
     * Opens the market: link for the package id. When no activity handles that scheme, it falls
     * back to the https store page.
     */
    private void openAppStore(String appId) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + appId));
        try {
            startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            startActivity(installIntent);
        }
    }

    /**
     * Builds a dialog around an inflated layout: a web view showing the item's intro page, plus
     * close, purchase and trial buttons. Each button dismisses the dialog before it acts.
     */
    private void showIntroDialog(final AppInfo info) {
        RelativeLayout root = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_app_intro, null);
        if (root == null){
            return;
        }
        final WebView webview = (WebView) root.findViewById(R.id.content_webview);
        webview.loadUrl(info.introUrl);
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(root);
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button closeBtn = (Button) root.findViewById(R.id.bt_close);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        Button goPurchaseBtn = (Button) root.findViewById(R.id.bt_go_purchase);
        if (goPurchaseBtn != null) {
            // The purchase button is hidden when the item has no purchase URL.
            if (info.purchaseUrl != null && info.purchaseUrl.length() > 0) {
                goPurchaseBtn.setVisibility(View.VISIBLE);
            } else {
                goPurchaseBtn.setVisibility(View.GONE);
            }
            goPurchaseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    if(info.purchaseUrl == null || info.purchaseUrl.length() <= 0) {
                        return;
                    }

                    // 開啟 google play store
                    int index = info.purchaseUrl.lastIndexOf("?id=");
                    if (index >= 0) {
                        // The app id is everything after the last "?id=". For example,
                        // "...details?id=a.b.c" gives "a.b.c". A URL without that marker only
                        // closes the dialog.
                        String appId = info.purchaseUrl.substring(index + 4);
                        openAppStore(appId);
                    }
                }
            });
        }

        Button goTrialBtn = (Button) root.findViewById(R.id.bt_go_trial);
        if (goTrialBtn != null) {
            if (info.trialUrl != null && info.trialUrl.length() > 0) {
                goTrialBtn.setVisibility(View.VISIBLE);
            } else {
                goTrialBtn.setVisibility(View.GONE);
            }
            // The trial button's label depends on purchaseUrl: with a purchase link it offers a
            // trial, and without one it offers a plain download.
            if (info.purchaseUrl != null && info.purchaseUrl.length() > 0) {
                goTrialBtn.setText(R.string.go_trial);
            } else {
                goTrialBtn.setText(R.string.go_download);
            }
            goTrialBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    if(info.trialUrl == null || info.trialUrl.length() <= 0) {
                        return;
                    }

                    // 開啟 google play store
                    int index = info.trialUrl.lastIndexOf("?id=");
                    if (index >= 0) {
                        String appId = info.trialUrl.substring(index + 4);
                        openAppStore(appId);
                    }
                }
            });
        }
    }

    /**
     * Parses the XML into AppInfo entries and returns how many remain after this app's own entry
     * is removed. It returns 0 for empty input, an empty result or any parse error, and in those
     * cases apps is left as it was.
     */
    private int parseAppList(String content) {
        if (content == null || content.length() == 0) {
            return 0;
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities resolve to nothing
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            AppListXmlHandler handler = new AppListXmlHandler();
            xr.setContentHandler(handler);

            InputSource is = new InputSource(new StringReader(content));
            xr.parse(is);

            ArrayList<AppInfo> list = handler.getAppList();
            if (list == null || list.size() == 0) {
                return 0;
            }

            // The parsed list replaces the shared one before filtering, so the removal below
            // changes what the adapter shows.
            apps = list;

            String pkg = getPackageName();

            // the entry for this app itself is removed from the list
            for (int i = 0; i < apps.size(); ++i) {
                AppInfo info = apps.get(i);
                String urlString = null;
                // The package id comes from purchaseUrl when present, otherwise from trialUrl;
                // entries with neither are always kept.
                if (info.purchaseUrl != null && info.purchaseUrl.length() > 0) {
                    urlString = info.purchaseUrl;
                } else if (info.trialUrl != null && info.trialUrl.length() > 0) {
                    urlString = info.trialUrl;
                }

                if (urlString == null) {
                    continue;
                }

                // Here the first "?id=" is used, and it must appear after position 0; the package
                // comparison ignores case.
                int index = urlString.indexOf("?id=");
                if (index > 0) {
                    String packageName = urlString.substring(index + 4);
                    if (packageName.compareToIgnoreCase(pkg) == 0) {
                        // Only the first matching entry is removed, because the loop stops right
                        // after it.
                        apps.remove(i);
                        break;
                    }
                }
            }

            return apps.size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);

        GridView gridView = (GridView) findViewById(R.id.gridview);
        if (gridView != null) {
            adapter = new AppGridAdapter(this);
            gridView.setAdapter(adapter);
        }

        // The fetch URL is a format-string resource filled in with the domain-name resource.
        String url = String.format(Locale.getDefault(), getString(R.string.url_get_recommend_apps),
                getString(R.string.renberio_domain_name));
        task = new FetchAppListTask(this, new AppListListener() {
            @Override
            public void onSuccess(String content) {
                // Runs on the UI thread, the same thread the grid reads apps on, so the list swap
                // and the notify happen between grid reads. A count of 0 leaves the grid
                // unchanged.
                int count = parseAppList(content);
                if (count > 0 && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure() {
                // A failure, including an empty body, only shows a message, and the grid stays
                // empty.
                AppUtils.showMessage(RecommendActivity.this, R.string.msg_fail_to_get_app_list);
            }
        });
        // The fetch runs once per activity instance, so a recreated activity fetches again.
        task.execute(url);

        ImageButton backBtn = (ImageButton) findViewById(R.id.bt_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled, and its dialog closed while its window still exists.
        if (task != null) {
            // cancel(true) interrupts the background thread; onCancelled then runs in place of the
            // listener callbacks.
            task.cancel(true);
            task.progressDialog.dismiss();
        }
    }
}

/*
 * Sends the typed text to the server, parses the XML answer into NewsHit objects with a SAX
 * handler, and shows them in a list. Searches run on UrlFetchTask. Only one runs at a time:
 * starting another, or leaving the screen, cancels the current one. Results are filtered by
 * subscription before display, and tapping a hit first checks the download folder, then may show
 * the subscription notice, and finally opens the article screen. The hits list is the single
 * source shared by the adapter and the click handler.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.FileUtils;

/**
 * Searches the ICRT news on the server (url_search_icrt_news) for a text and lists the news
 * articles holding it. A downloaded news item opens at the article (IcrtNewsCatalogActivity with
 * NewsArticle and GotoNewsContnet). As in the news list, members without a subscription find only
 * the trial copies ({@code <id>_50}), and opening one of them counts as a trial opening.
 *
 * <p>The server answers
 * {@code <newsSearch><totalCount>n</totalCount><news><newsId/><trial/><title/><article/><sentence/></news>...</newsSearch>}:
 * one news element per article holding the text, with the news item's title, the article's title
 * and the first sentence holding the text.
 */
public class IcrtNewsSearchActivity extends AppCompatActivity {

    /**
     * Captures the first four of the eight digits that end the id as the year, with an optional
     * _50 after them; for example an id ending in 20190312_50 gives year 2019.
     */
    private static final Pattern NEWS_DATE = Pattern.compile("(\\d{4})\\d{4}(_50)?$");

    /** One article found. */
    static class NewsHit {
        String newsId;
        boolean trial;
        String title;
        String article;
        String sentence;
    }

    /** Reads the server's answer. */
    static class NewsSearchHandler extends TextXmlHandler {
        /**
         * Hits in answer order; only complete news elements with a non-empty newsId are added.
         */
        final ArrayList<NewsHit> hits = new ArrayList<NewsHit>();
        /**
         * The news element being filled, or null between news elements.
         */
        private NewsHit hit = null;

        @Override
        protected void onStart(String tag) {
            // Each news start tag begins a fresh hit, so fields never carry over from the previous
            // article.
            if ("news".equals(tag)) {
                hit = new NewsHit();
            }
        }

        @Override
        protected void onElement(String tag, String value) {
            if ("news".equals(tag)) {
                // A news element without a newsId is dropped, since the id is needed later to find
                // the folder and the year.
                if (null != hit && null != hit.newsId && hit.newsId.length() > 0) {
                    hits.add(hit);
                }
                hit = null;
            } else if (null != hit) {
                // Boolean.parseBoolean gives true only for "true" in any case; any other value or
                // a missing element leaves the hit non-trial.
                if ("newsId".equals(tag)) hit.newsId = value;
                else if ("trial".equals(tag)) hit.trial = Boolean.parseBoolean(value);
                else if ("title".equals(tag)) hit.title = value;
                else if ("article".equals(tag)) hit.article = value;
                else if ("sentence".equals(tag)) hit.sentence = value;
            }
        }
    }

    /**
     * Shared by the adapter and the click handler, so a click position indexes straight into it.
     */
    private final ArrayList<NewsHit> hits = new ArrayList<NewsHit>();
    private HitAdapter adapter = null;
    private EditText searchText = null;
    private TextView countView = null;
    /**
     * The search in flight, cancelled when a new search starts and when the activity is destroyed.
     */
    private UrlFetchTask task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icrt_news_search);

        searchText = (EditText) findViewById(R.id.edittext_search);
        countView = (TextView) findViewById(R.id.textview_result_count);
        ListView listView = (ListView) findViewById(R.id.listview1);
        adapter = new HitAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openHit(hits.get(position));
            }
        });

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != task) {
            // cancel(true) also interrupts the fetch thread, and a cancelled AsyncTask never runs
            // onPostExecute, so the answer does not reach a destroyed screen.
            task.cancel(true);
        }
    }

    void search() {
        // Surrounding spaces are dropped; a blank entry does nothing.
        String text = searchText.getText().toString().trim();
        if (text.length() == 0)
            return;
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, R.string.msg_icrt_no_network_connection);
            return;
        }
        String query;
        try {
            // Form-encodes the text for the query string, for example turning a space into +. Java
            // always supports UTF-8, so the catch is not reached in practice.
            query = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        // Cancelling the older search keeps a late answer from overwriting the newer results.
        if (null != task) {
            task.cancel(true);
        }
        String url = String.format(Locale.US, getString(R.string.url_search_icrt_news), getString(R.string.renberio_domain_name), query);
        task = new UrlFetchTask(this, true, new UrlFetchTask.FetchCallback() {
            @Override
            public void onError() {
                AppUtils.showToast(IcrtNewsSearchActivity.this, R.string.store_connection_fail);
            }

            @Override
            public void onSuccess(String response) {
                showHits(response);
            }
        });
        // The thread pool executor runs the fetch at once instead of queuing it behind other
        // AsyncTasks on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void showHits(String xml) {
        // Cleared first so old results never mix with the new answer.
        hits.clear();
        NewsSearchHandler handler = new NewsSearchHandler();
        try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            // A null answer is parsed as empty text, which fails and shows the connection toast.
            reader.parse(new InputSource(new StringReader(null != xml ? xml : "")));
        } catch (Exception e) {
            e.printStackTrace();
            // Parsing continues past the error into the filter loop, so any hits read before the
            // failure are still shown.
            AppUtils.showToast(this, R.string.store_connection_fail);
        }

        // as in the news list: without a subscription only the trial copies, under their own ids
        boolean subscribed = AppUtils.isSubscribed(this);
        for (NewsHit hit : handler.hits) {
            if (subscribed) {
                hits.add(hit);
            } else if (hit.trial) {
                // Example: a trial hit with id N20190312 becomes N20190312_50, matching the folder
                // of the trial copy.
                hit.newsId = hit.newsId + "_50";
                hits.add(hit);
            }
        }
        adapter.notifyDataSetChanged();
        // The count reflects the filtered list, so a non-subscriber may see fewer hits than the
        // server found.
        countView.setText(hits.isEmpty() ? getString(R.string.store_search_not_found)
                : getString(R.string.store_search_result_count, hits.size()));
    }

    private void openHit(final NewsHit hit) {
        Matcher date = NEWS_DATE.matcher(hit.newsId);
        // An id that does not end in the expected digits is ignored without a message.
        if (!date.find())
            return;
        final int year = Integer.parseInt(date.group(1));
        // The folder is built as the storage root, then the icrt string followed by the year, then
        // the news id.
        String newsDir = String.format(Locale.getDefault(), "%s/%s%d/%s", StorageHelper.getRootPath(this), getString(R.string.icrt), year, hit.newsId);
        // Only a downloaded news item can open, since the catalog screen reads it from that
        // folder.
        if (!FileUtils.exists(newsDir)) {
            AppUtils.showToast(this, R.string.icrt_search_download_first);
            return;
        }

        if (AdPolicy.isTrialBook(this, hit.newsId) && !AppUtils.isSubscribed(this)) {
            // the news list's trial rule: the notice on every eighth trial opening after the first
            int trialCount = MainActivity.incrementTrialCount(this);
            // The count is raised on every trial opening; the notice shows when it reaches 9, 17,
            // 25 and so on, but not at 1.
            if (trialCount > 1 && 1 == trialCount % 8) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.msg_subscription_notice);
                // Not cancelable, so the user must choose a button; choosing Subscribe does not
                // open the article.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(IcrtNewsSearchActivity.this, SubscribeActivity.class));
                    }
                });
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openArticle(year, hit);
                    }
                });
                builder.create().show();
                // Returns here so the article opens only from the Close button, not twice.
                return;
            }
        }
        openArticle(year, hit);
    }

    private void openArticle(int year, NewsHit hit) {
        Intent intent = new Intent(this, IcrtNewsCatalogActivity.class);
        Bundle bundle = new Bundle();
        // These extras are read by IcrtNewsCatalogActivity; GotoNewsContnet keeps its spelling
        // because that key must match what the catalog screen reads.
        bundle.putInt("NewsYear", year);
        bundle.putString("NewsID", hit.newsId);
        bundle.putString("NewsTitle", hit.title);
        bundle.putString("NewsArticle", hit.article);
        bundle.putBoolean("GotoNewsContnet", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reads the activity's hits list directly, so notifyDataSetChanged must follow every change to
     * that list.
     */
    private class HitAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return hits.size();
        }

        @Override
        public NewsHit getItem(int position) {
            return hits.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since hits carry no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, inflating a new row only when it
            // does not.
            View view = (null != convertView) ? convertView
                    : LayoutInflater.from(IcrtNewsSearchActivity.this).inflate(R.layout.list_cell_icrt_search, parent, false);
            NewsHit hit = getItem(position);
            ((TextView) view.findViewById(R.id.textview_news_title)).setText(hit.title);
            ((TextView) view.findViewById(R.id.textview_article)).setText(hit.article);
            ((TextView) view.findViewById(R.id.textview_sentence)).setText(hit.sentence);
            return view;
        }
    }
}

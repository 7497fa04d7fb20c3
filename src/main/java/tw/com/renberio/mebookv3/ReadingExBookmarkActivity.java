/*
 * Lists every bookmarked sentence of one large book and sends the reader to a tapped one. onCreate
 * reads the book id, then loadBookmarks walks BookStore's leaves and parses each leaf's stored
 * bit-set text into {leaf, sentence} rows, all before the adapter is attached. The adapter fetches
 * titles and sentence text from BookStore as rows are drawn. When no ArticleBookmarkStore instance
 * exists, the screen opens its own and closes it in onDestroy, leaving a shared one alone;
 * ReadingExSearchActivity also uses openReader.
 */
package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;

/**
 * The bookmarks of every leaf of the large book that the catalog screen has open (BookStore,
 * extra "BookID"), from the reader's ArticleBookmarkStore (opened here when the reader has none
 * open). Each row shows the leaf's catalog title and the sentence; a tapped row opens the reader
 * at that leaf and sentence.
 */
public class ReadingExBookmarkActivity extends AppCompatActivity {
    private String bookId;
    /**
     * Non-null only when this screen opened the store itself; onDestroy closes only this one.
     */
    private ArticleBookmarkStore ownStore;
    /**
     * Rows: {leaf index, sentence index in the leaf}.
     */
    private final ArrayList<int[]> bookmarks = new ArrayList<int[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_ex_bookmark);

        // Without this extra, loadBookmarks returns at once and the list shows its empty view.
        bookId = getIntent().getStringExtra("BookID");
        loadBookmarks();

        ListView listView = (ListView) findViewById(R.id.listview_bookmark);
        // bookmarks is complete before the adapter is set and never changes afterwards, so no
        // notifyDataSetChanged is needed.
        listView.setAdapter(new ExBookmarkAdapter());
        listView.setEmptyView(findViewById(R.id.emptyElement));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes bookmarks directly, because the adapter's rows are that list in
                // order.
                int[] row = bookmarks.get(position);
                openReader(ReadingExBookmarkActivity.this, bookId, row[0], row[1]);
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (ownStore != null) {
            ownStore.close();
            ownStore = null;
        }
        super.onDestroy();
    }

    /**
     * Reads each leaf's saved bookmarks ("{1, 4}", BitSet text) in leaf order.
     */
    private void loadBookmarks() {
        if (bookId == null) {
            return;
        }
        ArticleBookmarkStore store = ArticleBookmarkStore.getInstance();
        if (store == null) {
            ownStore = new ArticleBookmarkStore(this, getString(R.string.reading_ex_bookmark_db));
            ownStore.open();
            store = ownStore;
        }
        // Leaves are indexed 0 to leafCount - 1, the same index that findItem and getPage take in
        // the adapter.
        int leafCount = BookStore.getInstance().getLeafCount();
        for (int leaf = 0; leaf < leafCount; leaf++) {
            String bits = store.loadBookmarks(bookId, leaf);
            // "{}" or anything shorter means no bookmark on this leaf; the length test also keeps
            // the substring below from running on fewer than two characters.
            if (bits == null || bits.length() <= 2) {
                continue;
            }
            // Strips the braces and splits on commas: "{1, 4}" gives "1" and " 4", trimmed into
            // rows {leaf, 1} and {leaf, 4}. Rows therefore run by leaf, then in stored order
            // within a leaf.
            for (String part : bits.substring(1, bits.length() - 1).split(",")) {
                String number = part.trim();
                if (number.length() == 0) {
                    continue;
                }
                try {
                    bookmarks.add(new int[] {leaf, Integer.parseInt(number)});
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The reader at sentence of leaf of large book bookId, as the catalog screen opens it; activity
     * closes.
     */
    static void openReader(Activity activity, String bookId, int leaf, int sentence) {
        Intent intent = new Intent(activity, ReadingContentActivity.class);
        // CLEAR_TOP brings an existing reader to the top and removes the screens above it, instead
        // of stacking a second reader.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", bookId);
        bundle.putBoolean("LargeReading", true);
        bundle.putInt("LargeLeafIndex", leaf);
        bundle.putInt("SentenceIndex", sentence);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
    }

    private class ExBookmarkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public int[] getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Inflates only when no recycled view is passed in; the platform two-line layout
                // supplies text1 for the title and text2 for the sentence.
                view = LayoutInflater.from(ReadingExBookmarkActivity.this).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            int[] row = getItem(position);
            BookStore store = BookStore.getInstance();

            String title = "";
            // row[0] is the leaf index and row[1] the sentence index within it.
            CatalogItem item = store.findItem(row[0]);
            if (item != null && item.title != null) {
                title = item.title;
                // a leading "{...}" tag is not shown
                if (title.startsWith("{") && title.indexOf('}') > 0) {
                    // Drops everything up to the first '}': "{A}Chapter 1" becomes "Chapter 1".
                    // The indexOf > 0 test requires a closing brace after the opening one.
                    title = title.substring(title.indexOf('}') + 1);
                }
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(title);

            String text = "";
            PageContent page = store.getPage(row[0], row[1]);
            if (page != null) {
                // The first non-empty text wins, in the order original, translation, explanation,
                // then content.
                String html = page.originalText;
                if (html == null || html.length() == 0) {
                    html = page.translatedText;
                }
                if (html == null || html.length() == 0) {
                    html = page.explanationText;
                }
                if (html == null || html.length() == 0) {
                    html = page.content;
                }
                // CRLF pairs are removed from the stripped text before it is shown.
                text = AppUtils.stripHtml(html).replace("\r\n", "");
            }
            ((TextView) view.findViewById(android.R.id.text2)).setText(text);
            return view;
        }
    }
}

/*
 * Runs a text search over the current book and lists the hits. onCreate reads the extras, then
 * builds the list through the hooks titleId, largeBook, openHit and findHits, which
 * ReadingExSearchActivity overrides to cover a whole large book. search() trims the input, calls
 * findHits and hands the text and hits to SearchResultAdapter. This base version returns the
 * tapped hit's sentence to the caller and closes.
 */
package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;

/**
 * Search in the book the reader shows: a sentence book (PageStore) as a whole, a large book
 * (BookStore, extra "LargeReading") in its leaf "LargeLeafIndex", the one the reader can jump in.
 * A tapped hit returns RESULT_OK with the sentence index in "SearchSentence" (request 1002).
 */
public class ReadingSearchActivity extends AppCompatActivity {
    /**
     * From "LargeReading"; false, the default, means the sentence book in PageStore.
     */
    private boolean largeReading;
    /**
     * 0 when the extra is missing.
     */
    private int leafIndex;
    private EditText searchEdit;
    private TextView emptyView;
    private SearchResultAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_search);

        largeReading = getIntent().getBooleanExtra("LargeReading", false);
        leafIndex = getIntent().getIntExtra("LargeLeafIndex", 0);

        TextView titleText = (TextView) findViewById(R.id.textview_title);
        // The hooks are called from onCreate, so overrides must not depend on state a subclass
        // sets up afterwards.
        titleText.setText(titleId());

        // largeBook() is read once here; the adapter keeps that choice for the life of the screen.
        adapter = new SearchResultAdapter(this, largeBook());
        ListView listView = (ListView) findViewById(R.id.listview_search);
        listView.setAdapter(adapter);
        emptyView = (TextView) findViewById(R.id.emptyElement);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openHit(adapter.getItem(position));
            }
        });

        searchEdit = (EditText) findViewById(R.id.edit_search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** The screen's title; ReadingExSearchActivity names its own. */
    int titleId() {
        return R.string.reading_search_title;
    }

    /** Whether the hits are of a large book (BookStore); the adapter shows them so. */
    boolean largeBook() {
        return largeReading;
    }

    /** A tapped hit: RESULT_OK with its sentence index in "SearchSentence". */
    void openHit(SearchResults.SearchHit hit) {
        Intent intent = new Intent();
        // hit.page carries the sentence index the reader jumps to.
        intent.putExtra("SearchSentence", hit.page);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void search() {
        String text = searchEdit.getText().toString().trim();
        // Empty or blank input keeps the current list and the current empty text.
        if (text.length() == 0) {
            return;
        }
        // Text and items are both set before notifyDataSetChanged, so the list redraws once with
        // both.
        adapter.setSearchText(text);
        adapter.setItems(findHits(text));
        adapter.notifyDataSetChanged();
        // The not-found message is set only after a search, so before the first search the empty
        // view keeps its layout text.
        emptyView.setText(R.string.store_search_not_found);
    }

    /** The hits of text: in the whole sentence book, or in leaf "LargeLeafIndex" of a large book. */
    ArrayList<SearchResults.SearchHit> findHits(String text) {
        ArrayList<SearchResults.SearchHit> hits;
        if (largeReading) {
            BookStore store = BookStore.getInstance();
            hits = new ArrayList<SearchResults.SearchHit>();
            for (SearchResults.SearchHit hit : store.search(text)) {
                // BookStore.search covers every leaf; only hits in the reader's open leaf are
                // kept, because the caller can jump only within it. With leafIndex 2 and hits in
                // leaves 1, 2 and 2, two hits remain.
                if (store.findLeafIndex(hit.leafId) == leafIndex) {
                    hits.add(hit);
                }
            }
        } else {
            hits = PageStore.getInstance().search(text);
        }
        return hits;
    }
}

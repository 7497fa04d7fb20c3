package tw.com.renberio.mebookv3;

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

import tw.com.renberio.mebooksub.R;

/**
 * Search in every leaf of the large book that the catalog screen has open (BookStore, extra
 * "BookID"). A tapped hit opens the reader at its leaf and sentence.
 */
public class ReadingExSearchActivity extends AppCompatActivity {
    private String bookId;
    private EditText searchEdit;
    private TextView emptyView;
    private SearchResultAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_search);

        bookId = getIntent().getStringExtra("BookID");

        TextView titleText = (TextView) findViewById(R.id.textview_title);
        titleText.setText(R.string.reading_ex_search_title);

        adapter = new SearchResultAdapter(this, true);
        ListView listView = (ListView) findViewById(R.id.listview_search);
        listView.setAdapter(adapter);
        emptyView = (TextView) findViewById(R.id.emptyElement);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResults.SearchHit hit = adapter.getItem(position);
                openReader(BookStore.getInstance().findLeafIndex(hit.bookPath), hit.page);
            }
        });

        searchEdit = (EditText) findViewById(R.id.edit_search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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

    private void search() {
        String text = searchEdit.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        adapter.setSearchText(text);
        adapter.setItems(BookStore.getInstance().search(text));
        adapter.notifyDataSetChanged();
        emptyView.setText(R.string.store_search_not_found);
    }

    /**
     * The reader at sentence of leaf, as the catalog screen opens it; this screen closes.
     */
    private void openReader(int leaf, int sentence) {
        Intent intent = new Intent(this, ReadingContentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", bookId);
        bundle.putBoolean("LargeReading", true);
        bundle.putInt("LargeLeafIndex", leaf);
        bundle.putInt("SentenceIndex", sentence);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
}

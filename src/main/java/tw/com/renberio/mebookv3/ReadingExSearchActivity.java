/*
 * Reuses the search screen for a whole large book by overriding its hooks. It supplies its own
 * title, reports a large book so the adapter shows leaf hits, searches every leaf with no leaf
 * filter, and starts the reader on a tap instead of returning a result.
 */
package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;

/**
 * Search in every leaf of the large book that the catalog screen has open (BookStore, extra
 * "BookID"). A tapped hit opens the reader at its leaf and sentence. The screen is
 * ReadingSearchActivity's, with its own title, hits and tap.
 */
public class ReadingExSearchActivity extends ReadingSearchActivity {

    @Override
    int titleId() {
        return R.string.reading_ex_search_title;
    }

    @Override
    boolean largeBook() {
        return true;
    }

    @Override
    ArrayList<SearchResults.SearchHit> findHits(String text) {
        return BookStore.getInstance().search(text);
    }

    /** The reader at the hit's leaf and sentence, as the catalog screen opens it; this screen closes. */
    @Override
    void openHit(SearchResults.SearchHit hit) {
        // findLeafIndex turns the hit's leaf id into the leaf position openReader expects;
        // hit.page is the sentence within that leaf.
        ReadingExBookmarkActivity.openReader(this, getIntent().getStringExtra("BookID"),
                BookStore.getInstance().findLeafIndex(hit.leafId), hit.page);
    }
}

/*
 * Lists the saved bookmarks of a book, or of one leaf of a large-reading book, and lets the user
 * jump to one or delete several. onPostCreate parses the stored bookmark string into a BitSet of
 * positions and a list of rows, which the nested adapter renders with text previews. Checked rows
 * enable delete; deleting clears their bits and saves the BitSet string back, while tapping a row
 * returns its position to the caller.
 */
package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.BitSet;

import tw.com.renberio.mebooksub.R;

public class ReadingBookmarkActivity extends AppCompatActivity {
    /**
     * Adapter over the activity's bookmarkItems list; it reads that list directly, so the activity
     * must call notifyDataSetChanged after changing it.
     */
    private class BookmarkAdapter extends BaseAdapter {
        private final Context context;

        public BookmarkAdapter(Context context) {
            this.context = context;
        }

        /**
         * True as soon as any row has a nonzero selected flag; an empty list yields false.
         */
        private boolean hasCheckedItems() {
            for (BookmarkItem item : bookmarkItems) {
                if ( item.selected != 0 ) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public int getCount() {
            return bookmarkItems.size();
        }

        @Override
        public BookmarkItem getItem(int i) {
            return bookmarkItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            BookmarkItem item = getItem(i);

            if ( null==item ) {
                return null;
            }

            // Inflates only when the list offers no recycled row; a reused row still shows its old
            // item's text and checkbox until they are set below.
            if ( null == view ) {
                view = LayoutInflater.from(context).inflate(R.layout.list_cell_read_bookmark, viewGroup, false);
            }

            TextView text = (TextView) view.findViewById(R.id.textview_bookmark);
            if ( null != text ) {
                // Cleared first so a recycled row whose item has no preview text does not keep the
                // previous item's text.
                text.setText("");

                PageContent contentItem;
                // In large-reading mode the position indexes a page within the current leaf;
                // otherwise it indexes a sentence of the single book.
                if ( largeReading ) {
                    BookStore store = BookStore.getInstance();
                    contentItem = store.getPage(leafIndex, item.position);
                } else {
                    PageStore store = PageStore.getInstance();
                    contentItem = store.getSentence(item.position);
                }
                // The preview takes the first non-empty field in the order original, translated,
                // explanation, stripped of HTML and line breaks; only the original text goes
                // through trimLines first.
                if ( null != contentItem ) {
                    if ( null!=contentItem.originalText && contentItem.originalText.length()>0 ) {
                        String html = AppUtils.trimLines(contentItem.originalText);
                        String plainText = AppUtils.stripHtml(html);
                        plainText = plainText.replace("\r\n", "");
                        text.setText(plainText);
                    }
                    else if ( null!=contentItem.translatedText && contentItem.translatedText.length()>0 ) {
                        String html = contentItem.translatedText;
                        String plainText = AppUtils.stripHtml(html);
                        plainText = plainText.replace("\r\n", "");
                        text.setText(plainText);
                    }
                    else if ( null!=contentItem.explanationText && contentItem.explanationText.length()>0 ) {
                        String html = contentItem.explanationText;
                        String plainText = AppUtils.stripHtml(html);
                        plainText = plainText.replace("\r\n", "");
                        text.setText(plainText);
                    }
                }
            }

            final ImageButton checkbox = (ImageButton) view.findViewById(R.id.btn_checkbox);
            checkbox.setBackgroundResource(item.selected != 0 ? R.drawable.mark_bt01_1a: R.drawable.mark_bt01_1);
            // Storing the row index in the tag lets the click handler look the item up at click
            // time.
            checkbox.setTag(i);
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int pos = (Integer) view.getTag();
                    BookmarkItem item = getItem(pos);
                    if (null==item) {
                        return;
                    }

                    // Toggles between 0 and 1 and swaps the image to match, without redrawing the
                    // list.
                    if ( item.selected == 0 ) {
                        item.selected = 1;
                        checkbox.setBackgroundResource(R.drawable.mark_bt01_1a);
                    } else {
                        item.selected = 0;
                        checkbox.setBackgroundResource(R.drawable.mark_bt01_1);
                    }
                    // Delete stays enabled only while at least one row is checked, rechecked over
                    // the whole list on every toggle.
                    if ( hasCheckedItems() ) {
                        deleteButton.setEnabled(true);
                    } else {
                        deleteButton.setEnabled(false);
                    }
                }
            });


            return view;
        }
    }

    /**
     * Chooses between the large-reading pair (BookStore with ArticleBookmarkStore keyed by leaf)
     * and the single-book pair (PageStore with BookBookmarkStore).
     */
    private boolean largeReading;
    private String bookId;
    private int leafIndex = 0;
    private ListView bookmarkList;
    private ImageButton deleteButton;
    private BookmarkAdapter adapter;
    private BookBookmarkStore bookBookmarkStore = null;
    private ArticleBookmarkStore articleBookmarkStore = null;
    /**
     * Holds every bookmarked position in the form written back to storage, while bookmarkItems is
     * the form shown in the list; both must change together.
     */
    private BitSet bookmarkBits = new BitSet();
    private ArrayList<BookmarkItem> bookmarkItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_bookmark);

        Intent intent = getIntent();
        this.bookId = intent.getStringExtra("BookID");
        this.largeReading = intent.getBooleanExtra("LargeReading", false);

        if (largeReading) {
            leafIndex  = intent.getIntExtra("LargeLeafIndex", 0);
        }

        TextView titleText = (TextView) findViewById(R.id.textview_title);
        if ( null != titleText ) {
            titleText.setText(largeReading ? R.string.article_bookmark_index : R.string.reading_bookmark_index);
        }

        adapter = new BookmarkAdapter(this);

        bookmarkList = (ListView) findViewById(R.id.listview_bookmark);

        if ( null != bookmarkList ) {
            bookmarkList.setAdapter(adapter);
            bookmarkList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            bookmarkList.setEmptyView(findViewById(R.id.emptyElement));
            bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Picking a row ends the screen and hands the bookmark's position back under
                    // BookmarkSentence.
                    BookmarkItem item = adapter.getItem(i);
                    Intent intent = new Intent();
                    intent.putExtra("BookmarkSentence", item.position);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }

        deleteButton = (ImageButton) findViewById(R.id.btn_delete);

        if ( null != deleteButton ) {
            deleteButton.setEnabled(false);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean needSave = false;
                    // Walks backwards so removing index i does not shift the entries still to be
                    // visited.
                    for (int i = bookmarkItems.size() - 1; i >= 0; --i) {
                        BookmarkItem item = bookmarkItems.get(i);
                        if (item.selected != 0) {
                            bookmarkItems.remove(i);
                            bookmarkBits.clear(item.position);
                            needSave = true;
                        }
                    }

                    if(needSave) {
                        adapter.notifyDataSetChanged();
                        if(largeReading) {
                            if (null != articleBookmarkStore) {
                                // BitSet.toString writes the set as braces around comma-separated
                                // indexes, for example {2, 7}, which is the format onPostCreate
                                // parses.
                                articleBookmarkStore.saveBookmarks(bookId, leafIndex, bookmarkBits.toString());
                            }
                        } else {
                            if (null != bookBookmarkStore) {
                                bookBookmarkStore.saveBookmarks(bookId, bookmarkBits.toString());
                            }
                        }
                        // RESULT_OK without data tells the caller bookmarks changed; a later row
                        // tap replaces it with a result carrying a position.
                        setResult(Activity.RESULT_OK);

                        deleteButton.setEnabled(false);
                    }
                }
            });
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);

        if ( null != backButton ) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * Loading runs here, after onCreate has built the adapter and found the views, so the final
     * notifyDataSetChanged has an adapter to refresh.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without a book id nothing is loaded and the list stays empty.
        if (null==bookId) {
            return;
        }

        String bookMarkBitString = null;

        if(largeReading){
            BookStore store = BookStore.getInstance();
            int leafCount = store.getCount();
            bookmarkBits = new BitSet(leafCount);

            articleBookmarkStore = ArticleBookmarkStore.getInstance();

            if ( null != articleBookmarkStore ) {
                bookMarkBitString = articleBookmarkStore.loadBookmarks(bookId, leafIndex);
            }
        }else{
            PageStore store = PageStore.getInstance();
            int pageCount = store.getCount();
            bookmarkBits = new BitSet(pageCount);

            bookBookmarkStore = BookBookmarkStore.getInstance();

            if ( null != bookBookmarkStore ) {
                bookMarkBitString = bookBookmarkStore.loadBookmarks(bookId);
            }
        }

        // Strings of two characters or fewer, such as {}, hold no positions. Otherwise the outer
        // braces are cut and the rest split on commas: {2, 7} yields 2 and 7 after trimming,
        // setting bits 2 and 7 and adding two unselected items in stored order.
        if (null != bookMarkBitString && bookMarkBitString.length() > 2) {
            String filteredString = bookMarkBitString.substring(1, bookMarkBitString.length() - 1);
            String[] bookmarks = filteredString.split(",");
            for (String bookmark : bookmarks) {
                String trimmedString = bookmark.trim();
                if (0 == trimmedString.length()) {
                    continue;
                }

                try {
                    int value = Integer.parseInt(trimmedString);
                    bookmarkBits.set(value);

                    BookmarkItem item = new BookmarkItem();
                    item.position = value;
                    item.selected = 0;
                    bookmarkItems.add(item);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Refreshes the list, which until now showed the empty view.
        adapter.notifyDataSetChanged();
    }
}

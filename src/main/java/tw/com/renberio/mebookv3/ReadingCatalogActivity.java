/*
 * Shows the table of contents of one downloaded reading book and sends the reader from it into the
 * reading, bookmark, search and statistics screens. The book's script is opened into one of two
 * shared singletons, BookStore when the intent's BookLarge flag is set and PageStore otherwise,
 * and the list adapter and click handlers read rows straight from that store. onCreate loads
 * member settings and book extras and wires the views, onPostCreate opens the book, onResume
 * redraws the progress bars and scrolls to the last-read row, and onDestroy closes the store.
 * Study records can be synced through SyncTask, whose callback saves the returned totals.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.WordListProvider;

public class ReadingCatalogActivity extends AppCompatActivity implements SyncTask.DataSyncListener {
    private String bookId, deliveryId;
    private String bookName, uid, password;
    private boolean loggedIn;
    private String syncTime;
    /**
     * Gates every exit path, including back, the back button and result 2 from the reader;
     * onPostCreate clears it while the book is being opened and sets it again whichever way the
     * open ends.
     */
    private boolean canExit = true;
    /**
     * True only after openBook succeeds; updateVocabularyProgress and loadCurrentItem return early
     * while it is false, so nothing reads from a store that failed to open.
     */
    private boolean contentReady = false;
    /**
     * Chooses BookStore (true) or PageStore (false) for every store access in this class, and also
     * which bookmark keys and intent extras are used.
     */
    private boolean largeBook = false;
    private int bookTypeNo;
    private ListView catalogListView;
    private CatalogAdapter adapter;
    /**
     * Matched by reference in CatalogAdapter.getView, so only the exact item object returned by
     * the store gets the selected background.
     */
    private CatalogItem currentItem;

    /**
     * Returns the store's open result; on false the caller shows an error and finishes. The
     * reading position comes from the per-book preferences file named after bookId, and both
     * indices default to 0 when the file or keys are absent.
     */
    private boolean openBook() {
        // get bookmarker of the book
        int scrollIndex = 0, paraIndex = 0;
        if (null != bookId) {
            SharedPreferences bookmarker = getSharedPreferences(bookId, Context.MODE_PRIVATE);
            scrollIndex = bookmarker.getInt("LastChapterIndex", 0);
            paraIndex = bookmarker.getInt("LastSectionIndex", 0);
        }

        boolean result = false;
        // The script path is built as root/bookId/deliveryId-01-03.syd, for example
        // root/B1/D7-01-03.syd; a null id is formatted as the text "null".
        String scriptPath = String.format(("%s/%s/%s-01-03.syd"), StorageHelper.getRootPath(this), bookId, deliveryId);

        // open catalog and script
        if (largeBook) {
            result = BookStore.getInstance().open(scriptPath, bookId, scrollIndex, paraIndex);
        }
        else {
            result = PageStore.getInstance().open(scriptPath, bookId, scrollIndex, paraIndex);
        }

        return result;
    }

    private void openBookmarks() {
        // open activity to view bookmarks
        Intent intent = new Intent(ReadingCatalogActivity.this, ReadingExBookmarkActivity.class);
        // CLEAR_TOP reuses an existing instance of the target screen in this task instead of
        // stacking a second one; openSearch and the other launchers use it the same way.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();

        bundle.putString("BookID", bookId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openSearch() {
        // open activity to search the book
        Intent intent = new Intent(ReadingCatalogActivity.this, ReadingExSearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();

        bundle.putString("BookID", bookId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Fills the vocabulary and reading progress bars and their labels. Each pair of bars is two
     * views in one LinearLayout with zero width and a weight, so their widths split in the ratio
     * done to remaining.
     */
    private void updateVocabularyProgress() {
        if (!contentReady)
            return;

        WordListProvider wp = WordListProvider.getInstance();
        SearchResults bookCatalog;

        // Here the store is chosen from bookTypeNo through BookItem, not from the largeBook flag
        // used elsewhere.
        if (BookItem.isLargeReadingBook(bookTypeNo)) {
            bookCatalog = BookStore.getInstance();
        } else {
            bookCatalog = PageStore.getInstance();
        }

        String[] wordList = wp.getWordList();
        StudyStatsManager db = StudyStatsManager.getInstance();
        int wordCount = (wordList != null) ? wordList.length : 0;
        int mastered = 0;

        if (wordList != null && wordList.length > 0) {
            for (String word : wordList) {
                // A word counts as mastered only at familiarity level 7 in the study stats.
                if (7 == db.getFamiliarity(word))
                    mastered++;
            }
        }

        View vocView = findViewById(R.id.view_voc_done_colorbar);
        if (vocView != null)
            vocView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, mastered));

        vocView = findViewById(R.id.view_voc_remain_colorbar);
        // Example: 40 words with 10 mastered gives weights 10 and 30, so the done bar takes a
        // quarter of the row; the remaining bar is left unchanged if mastered exceeds the count.
        if (vocView != null && wordCount >= mastered)
            vocView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, wordCount - mastered));

        TextView vocTextView = (TextView) findViewById(R.id.textVocDone);
        if (vocTextView != null)
            vocTextView.setText(String.format(Locale.getDefault(), "%d", mastered));

        vocTextView = (TextView) findViewById(R.id.textVocCount);
        // With an empty or null word list the count and percent labels keep their layout text,
        // which also avoids dividing by zero below.
        if (vocTextView != null && wordCount > 0)
            vocTextView.setText(String.format(Locale.getDefault(), "%d", wordCount));

        vocTextView = (TextView) findViewById(R.id.textVocPercent);
        if (vocTextView != null && wordCount > 0) {
            // Clamping keeps the percent at most 100.0; with 10 of 40 mastered the label reads
            // 25.0%.
            mastered = (mastered > wordCount) ? wordCount : mastered;
            vocTextView.setText(String.format(Locale.getDefault(), "%.01f%%", mastered * 100.0 / wordCount));
        }

        int current = bookCatalog.getReadCount();
        int total = bookCatalog.getTotalCount();

        TextView textView = (TextView) findViewById(R.id.textBookProgress);
        if (textView != null && total > 0) {
            // A finished book prints exactly 100% rather than a formatted float; 3 of 8 read gives
            // 37.5%. Nothing is written when total is 0.
            String progress = (current == total) ? "100%" : String.format(Locale.getDefault(), "%.01f%%", (current * 100.0f) / total);
            textView.setText(progress);
        }

        View bookView = findViewById(R.id.view_book_done_colorbar);
        if (bookView != null)
            bookView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, current));

        bookView = findViewById(R.id.view_book_remain_colorbar);
        if (bookView != null && total >= current)
            bookView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, total - current));
    }

    /**
     * Empty strings from the normalized sync time and the stored e-mail are turned into null
     * before being handed to SyncTask; the URL comes from a string resource template filled with
     * the domain resource.
     */
    private void startSync() {
        // start sync task
        String lastSyncTime = AccountUtil.normalize(syncTime);
        if (lastSyncTime != null && lastSyncTime.length() == 0) {
            lastSyncTime = null;
        }

        String email = AccountUtil.getEmail(ReadingCatalogActivity.this);
        if (email != null && email.length() == 0) {
            email = null;
        }

        String syncURL = String.format(Locale.getDefault(), getString(R.string.url_new_data_sync), getString(R.string.renberio_domain_name));

        // The stored syncTime and its converted form are both passed. The converted value and the
        // member's e-mail go in as execute arguments.
        new SyncTask(this, uid, password, syncTime, this).execute(syncURL, lastSyncTime, email);
    }

    /**
     * The dialog has one neutral button, and the activity finishes only when it is tapped.
     */
    private void showMessageAndExit(String message) {
        // show message and user must tap on "OK" button to exit current activity
        AlertDialog.Builder builder = new AlertDialog.Builder(ReadingCatalogActivity.this);
        builder.setMessage(message);
        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                ReadingCatalogActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Does nothing unless the member is logged in and both uid and password were found in the
     * member preferences. The dialog cannot be cancelled, so the user must pick not now or sync
     * now, and only sync now starts the task.
     */
    private void confirmSync() {
        if (loggedIn && uid != null && password != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ReadingCatalogActivity.this);
            builder.setMessage(R.string.msg_confirm_sync_study_resords);
            builder.setCancelable(false);

            builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startSync();
                }
            });

            builder.create().show();
        }
    }

    private void exitIfAllowed() {
        if (canExit)
            finish();
    }

    /**
     * Returns the item at the saved reading position, or null while the book is not open. Large
     * books look up the LastLeaf key and others LastSentence, both in the per-book preferences and
     * both defaulting to 0.
     */
    private CatalogItem loadCurrentItem() {
        if (!contentReady) {
            return null;
        }

        if (largeBook) {
            SharedPreferences preferences = getSharedPreferences(bookId, Context.MODE_PRIVATE);
            int bookmark = preferences.getInt("LastLeaf", 0);
            return BookStore.getInstance().findItem(bookmark);
        }
        else {
            SharedPreferences preferences = getSharedPreferences(bookId, Context.MODE_PRIVATE);
            int bookmark = preferences.getInt("LastSentence", 0);
            return PageStore.getInstance().findItem(bookmark);
        }
    }

    /**
     * Called by SyncTask when a sync finishes. The counts and the three percentage strings are
     * written to MemberTag on every call, while the time stamp replaces syncTime only when it is
     * longer than eight characters, so a short or null value keeps the previous sync time.
     */
    @Override
    public void onSyncCompleted(String timeStamp, int myMebooksCount, int myFinishedBooksCount, int myWordsCount, int myFinishedWordsCount, String gept, String ceec, String toeic) {
        // update study records and save session info to preferences of mebooks
        SharedPreferences preferences = getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (timeStamp != null && timeStamp.length() > 8) {
            syncTime = timeStamp;
            editor.putString("SyncTime", syncTime);
        }

        editor.putInt("SyncMyMebooks", myMebooksCount);
        editor.putInt("SyncMyFinishedBooks", myFinishedBooksCount);
        editor.putInt("SyncMyWords", myWordsCount);
        editor.putInt("SyncMyFinishedWords", myFinishedWordsCount);
        editor.putString("SyncGeptPercentages", gept);
        editor.putString("SyncCeecPercentages", ceec);
        editor.putString("SyncToeicPercentages", toeic);
        // apply writes in the background; the in-memory syncTime field is already updated for any
        // sync started next.
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(ReadingCatalogActivity.this);
        builder.setMessage(R.string.msg_data_sync_succeed);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code used for every ReadingContentActivity launch here; result code
        // 2 from that screen closes this one too, still subject to canExit.
        if (requestCode == 1001) {
            if (2 == resultCode) {
                exitIfAllowed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system back action also goes through the canExit gate.
        exitIfAllowed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_catalog);

        // Credentials, last sync time and login state come from the shared MemberTag preferences
        // that onSyncCompleted writes.
        SharedPreferences preferences = getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        uid = preferences.getString("UidKey", null);
        password = preferences.getString("PasswordKey", null);
        syncTime = preferences.getString("SyncTime", null);
        loggedIn = preferences.getBoolean("IsLoggedIn", false);

        // load book information
        Bundle bundle = getIntent().getExtras();
        // Without extras every book field keeps its default: null ids and name, type 0 and
        // largeBook false.
        if (null != bundle) {
            bookId = bundle.getString("BookID", null);
            deliveryId = bundle.getString("BookDeliveryID", null);
            bookName = bundle.getString("BookName", null);
            bookTypeNo = getIntent().getIntExtra("BookTypeNo", 0);
            largeBook = getIntent().getBooleanExtra("BookLarge", false);
        }

        TextView textView = (TextView) findViewById(R.id.textview_book_name);
        if (textView != null)
            textView.setText(bookName);

        // setup catalog list view
        adapter = new CatalogAdapter(this);
        catalogListView = (ListView) findViewById(R.id.listview1);
        if (catalogListView != null) {
            catalogListView.setAdapter(adapter);
            catalogListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            catalogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SearchResults bookCatalog;

                    if (largeBook) {
                        bookCatalog = BookStore.getInstance();
                    } else {
                        bookCatalog = PageStore.getInstance();
                    }

                    // The clicked list position is used directly as the store index, matching how
                    // CatalogAdapter.getItem reads rows.
                    CatalogItem catalogItem = bookCatalog.getItemAt(position);
                    if (null == catalogItem)
                        return;
                    else if (catalogItem.expandable) {
                        // Expandable rows are section headers: tapping flips their expanded flag
                        // and refreshes the list instead of opening content, and an opened section
                        // is scrolled so its header is at the top.
                        catalogItem.expanded = !catalogItem.expanded;
                        adapter.notifyDataSetChanged();

                        if (catalogItem.expanded)
                            catalogListView.setSelection(position);
                    }
                    else {
                        Intent intent = new Intent(ReadingCatalogActivity.this, ReadingContentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bundle = new Bundle();

                        bundle.putString("BookID", bookId);
                        bundle.putString("BookDeliveryID", deliveryId);
                        bundle.putBoolean("LargeReading", largeBook);

                        if (largeBook) {
                            // Large books open at the leaf found from the item's leafId with
                            // sentence 0; other books open at the item's sentence index.
                            bundle.putInt("LargeLeafIndex", ((BookStore)bookCatalog).findLeafIndex(catalogItem.leafId));
                            bundle.putInt("SentenceIndex", 0);
                        }
                        else {
                            bundle.putInt("SentenceIndex", catalogItem.sentenceIndex);
                        }

                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1001);
                    }
                }
            });
        }

        // setup "Last Progress" button
        ImageButton imageButton = (ImageButton) findViewById(R.id.btn_last_progress);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Go back to ReadingContentActivity to continue last progress
                    Intent intent = new Intent(ReadingCatalogActivity.this, ReadingContentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();

                    bundle.putString("BookID", bookId);
                    bundle.putString("BookDeliveryID", deliveryId);
                    bundle.putBoolean("LargeReading", largeBook);
                    // -1 for the sentence, and for the leaf in large books, is what this button
                    // passes to the reader to continue from the last position, where list taps
                    // pass real indices.
                    bundle.putInt("SentenceIndex", -1);

                    if (largeBook) {
                        bundle.putInt("LargeLeafIndex", -1);
                    }

                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1001);
                }
            });
        }

        imageButton = (ImageButton) findViewById(R.id.btn_analyze);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open StatisticsActivity to view reading reports
                    Intent intent = new Intent(ReadingCatalogActivity.this, StatisticsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();

                    bundle.putString("BookID", bookId);
                    bundle.putString("DeliveryID", deliveryId);
                    bundle.putString("BookName", bookName);
                    bundle.putInt("BookTypeNo", bookTypeNo);
                    bundle.putBoolean("FromBookshelf", false);

                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        imageButton = (ImageButton) findViewById(R.id.btn_sync);
        if (imageButton != null) {
            // Sync is offered only to logged-in members; bookmarks and search below are shown only
            // for large books.
            imageButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSync();
                }
            });
        }

        imageButton = (ImageButton) findViewById(R.id.btn_bookmark_index);
        if (imageButton != null) {
            imageButton.setVisibility(largeBook ? View.VISIBLE : View.GONE);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBookmarks();
                }
            });
        }

        imageButton = (ImageButton) findViewById(R.id.btn_search);
        if (imageButton != null) {
            imageButton.setVisibility(largeBook ? View.VISIBLE : View.GONE);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSearch();
                }
            });
        }

        imageButton = (ImageButton) findViewById(R.id.btn_back);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitIfAllowed();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes whichever singleton onPostCreate opened, using the same largeBook flag, so the
        // flag must not change during the activity's life.
        if (largeBook)
            BookStore.getInstance().close();
        else
            PageStore.getInstance().close();
    }

    /**
     * The book is opened here, after onCreate has set bookId, deliveryId and largeBook and before
     * the first onResume uses the store.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both flags start false so that back presses are ignored while the open call runs.
        canExit = false;
        contentReady = false;

        if (openBook()) {
            canExit = true;
            contentReady = true;

            currentItem = loadCurrentItem();
        }
        else {
            // On failure canExit is set true again so that the dialog's OK button or back can
            // close the screen, but contentReady stays false.
            showMessageAndExit(getResources().getString(R.string.msg_fail_to_open_content));
            canExit = true;
        }
    }

    /**
     * Runs on first display and again after returning from the reader or another screen, so the
     * progress bars and highlighted row reflect the newest saved position.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateVocabularyProgress();
        currentItem = loadCurrentItem();

        // scroll catalog list view to current item
        if (currentItem != null) {
            // The list is scrolled so the current row has up to two rows above it: index 7 gives
            // selection 5, index 1 gives 0 and index 0 stays 0.
            int index = (largeBook ? BookStore.getInstance() : PageStore.getInstance()).indexOf(currentItem);
            if (index >= 2)
                index -= 2;
            else if (1 == index)
                index = 0;

            if (catalogListView != null)
                catalogListView.setSelection(index);
        }

        // Redraws the rows so the highlight moves to the newly loaded currentItem.
        adapter.notifyDataSetChanged();
    }

    /**
     * Presents the open store's catalog items as list rows; count and items are read from the
     * store on each call rather than cached, so the adapter follows the store after any change and
     * a notifyDataSetChanged.
     */
    public class CatalogAdapter extends BaseAdapter {
        private final Context context;

        public CatalogAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return (largeBook ? BookStore.getInstance() : PageStore.getInstance()).getItemCount();
        }

        @Override
        public CatalogItem getItem(int position) {
            return (largeBook ? BookStore.getInstance() : PageStore.getInstance()).getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through convertView, so every visual property that differs between
         * rows is set on each call, not only when the row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CatalogItem catalogItem = getItem(position);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.list_cell_read_catalog, parent, false);
            }

            // set background image of the cell
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_arrow);
            // Header rows use one background for level 0 and another for deeper levels and hide
            // the arrow; content rows show the arrow and use the selected background only for
            // currentItem.
            if (catalogItem.expandable) {
                convertView.setBackgroundResource(0 == catalogItem.level ? R.drawable.selector_read_catalog_item_bkgnd : R.drawable.selector_read_catalog_item2_bkgnd);
                if (imageView != null)
                    imageView.setVisibility(View.INVISIBLE);
            }
            else {
                convertView.setBackgroundResource((catalogItem != currentItem) ? R.drawable.selector_read_catalog_item3_bkgnd : R.drawable.selector_read_catalog_selected_item);
                if (imageView != null)
                    imageView.setVisibility(View.VISIBLE);
            }

            // set indent and title of the cell
            TextView textView = (TextView) convertView.findViewById(R.id.textview_catalog);
            String indent = "";
            // Each catalog level adds four spaces of indent, so a level 2 item is prefixed with
            // eight spaces.
            for (int i = 0; i < catalogItem.level; i++)
                indent += "    ";

            String title = catalogItem.title;
            // A leading brace-enclosed tag is cut from the title, so {x}Chapter 1 is shown as
            // Chapter 1; a title without a closing brace is shown unchanged. The title must be
            // non-empty for the first character check.
            if ('{' == title.charAt(0)) {
                int index = title.indexOf('}', 1);
                if (index > 0)
                    title = title.substring(index + 1);
            }
            textView.setText(indent + title);
            return convertView;
        }
    }
}

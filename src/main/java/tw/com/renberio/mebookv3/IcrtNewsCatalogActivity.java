/*
 * Lists the catalog of one news item from a local content file and opens the reading screen at a
 * chosen sentence. onCreate reads login data from the "MemberTag" preferences and the news id,
 * title, year and article from the intent extras. onPostCreate then opens the item's ".syd" file
 * through the PageStore singleton, which backs the list adapter and is closed in onDestroy.
 * Tapping an expandable row toggles it, and tapping a leaf row opens ReadingContentActivity at
 * that row's sentence index. A logged-in user can also sync study records through SyncTask; its
 * callback onSyncCompleted stores the returned figures in the same preferences and reports
 * success.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Locale;

import tw.com.renberio.mebooksub.R;

public class IcrtNewsCatalogActivity extends AppCompatActivity
    implements SyncTask.DataSyncListener {
    /**
     * Gates exitIfReady. onPostCreate sets it false while the content file is being opened and
     * sets it true again afterwards, on success and on failure alike.
     */
    private boolean contentReady = true;

    private CatalogAdapter catalogAdapter;

    private ListView listView;

    /**
     * The news id is passed on both as the book id and as the delivery id in the extras sent to
     * other screens.
     */
    private String newsId;
    private String newsTitle;
    /**
     * Falls back to the current calendar year when the "NewsYear" extra is missing or 0. It is
     * used in the content path and passed on as "IcrtYear".
     */
    private int newsYear;
    private String newsArticle;

    /**
     * From the "GotoNewsContnet" extra. When true, onPostCreate jumps straight to the sentence of
     * newsArticle after the content opens.
     */
    private boolean gotoContent = false;

    /**
     * Login data read from preferences. confirmSync needs loggedIn to be true and both uid and
     * password to be non-null.
     */
    private String uid = null;
    private String password = null;
    private boolean loggedIn = false;
    /**
     * Last sync time. onSyncCompleted replaces it only with a value longer than 8 characters.
     */
    private String syncTime = null;

    /**
     * Holds no list of its own. The count and each row come from PageStore on every call, so
     * notifyDataSetChanged re-reads whatever PageStore now reports.
     */
    private class CatalogAdapter extends BaseAdapter {
        private final Context context;

        public CatalogAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return PageStore.getInstance().getItemCount();
        }

        @Override
        public CatalogItem getItem(int position) {
            return PageStore.getInstance().getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (null == row) {
                row = LayoutInflater.from(context).inflate(R.layout.list_cell_read_catalog, parent, false);
            }

            ImageView imageArrow = (ImageView) row.findViewById(R.id.image_arrow);
            TextView tvCatalog = (TextView) row.findViewById(R.id.textview_catalog);

            CatalogItem currentItem = getItem(position);

            // Expandable rows get a level-0 or deeper-level background and hide the arrow. Leaf
            // rows get the third background and show the arrow, which marks them as rows that open
            // content.
            if (currentItem.expandable) {
                row.setBackgroundResource(0 == currentItem.level ?
                    R.drawable.selector_read_catalog_item_bkgnd : R.drawable.selector_read_catalog_item2_bkgnd);

                if (null != imageArrow) {
                    imageArrow.setVisibility(ImageView.INVISIBLE);
                }
            } else {
                row.setBackgroundResource(R.drawable.selector_read_catalog_item3_bkgnd);

                if (null != imageArrow) {
                    imageArrow.setVisibility(ImageView.VISIBLE);
                }
            }

            String prefix = "";

            // Indents four spaces per level; for example, level 2 gives eight spaces.
            for (int i = 0; i < currentItem.level; i++) {
                prefix = prefix + "    ";
            }

            String text = currentItem.title;

            // Strip a leading "{...}" tag from the title
            if ('{' == text.charAt(0)) {
                // The search starts at index 1, past the opening brace. For example, "{A1}Intro"
                // gives closeIndex 3 and shows "Intro". With no closing brace, indexOf returns -1
                // and the title is kept whole.
                int closeIndex = text.indexOf('}', 1);

                if (closeIndex > 0) {
                    text = text.substring(closeIndex + 1);
                }
            }

            tvCatalog.setText(prefix + text);

            return row;
        }
    }

    /**
     * Builds the sync request. An empty normalized sync time or an empty email becomes null before
     * it is passed to execute. The URL is url_new_data_sync formatted with the domain name. The
     * task gets this activity as its listener, so the result comes back through onSyncCompleted.
     */
    private void startSync() {
        String normalizedSyncTime = AccountUtil.normalize(syncTime);
        if (null != normalizedSyncTime && 0 == normalizedSyncTime.length()) {
            normalizedSyncTime = null;
        }

        String email = AccountUtil.getEmail(this);
        if (null != email && 0 == email.length()) {
            email = null;
        }

        String url = String.format(Locale.getDefault(), getString(R.string.url_new_data_sync),
            getString(R.string.renberio_domain_name));

        SyncTask syncTask = new SyncTask(this, uid, password, syncTime, this);
        syncTask.execute(url, normalizedSyncTime, email);
    }

    /**
     * The OK button also finishes the activity. Its one caller reports a content file that could
     * not be opened, which leaves the screen with nothing to show.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(IcrtNewsCatalogActivity.this);
        builder.setMessage(message);
        builder.setNeutralButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Passes newsId as both "BookID" and "BookDeliveryID" and marks the content as news of
     * newsYear. Catalog rows pass their own sentence index, while the previous-sentence button
     * passes -1.
     */
    private void openSentence(int sentenceIndex) {
        Intent readintent = new Intent(this, ReadingContentActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("BookID", newsId);
        bundle.putString("BookDeliveryID", newsId);
        bundle.putInt("SentenceIndex", sentenceIndex);

        bundle.putBoolean("IsIcrtNews", true);
        bundle.putInt("IcrtYear", newsYear);

        readintent.putExtras(bundle);
        startActivity(readintent);
    }

    private void confirmSync() {
        // The sync button is visible only when loggedIn, but uid and password are also checked
        // here because either can be absent from preferences. Without them it returns with no
        // message.
        if (!loggedIn || null == uid || null == password) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(IcrtNewsCatalogActivity.this);
        builder.setMessage(R.string.msg_confirm_sync_study_resords);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                startSync();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both the back button and the back key end here. Nothing happens while contentReady is false.
     */
    private void exitIfReady() {
        if (contentReady) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icrt_news_catalog);

        // Same preferences file as onSyncCompleted writes.
        SharedPreferences settings = getSharedPreferences("MemberTag", MODE_PRIVATE);
        uid = settings.getString("UidKey", null);
        password = settings.getString("PasswordKey", null);

        syncTime = settings.getString("SyncTime", null);
        loggedIn = settings.getBoolean("IsLoggedIn", false);

        Bundle bundle = getIntent().getExtras();

        newsYear = bundle.getInt("NewsYear", 0);

        if (0 == newsYear) {
            newsYear = Calendar.getInstance().get(Calendar.YEAR);
        }

        newsId = bundle.getString("NewsID", null);
        newsTitle = bundle.getString("NewsTitle", null);
        newsArticle = bundle.getString("NewsArticle", null);

        gotoContent = bundle.getBoolean("GotoNewsContnet", false);

        TextView textViewBookName = (TextView) findViewById(R.id.textview_title);
        if (null != textViewBookName) {
            textViewBookName.setText(newsTitle);
        }

        catalogAdapter = new CatalogAdapter(this);

        listView = (ListView) findViewById(R.id.listview1);
        if (null != listView) {
            listView.setAdapter(catalogAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CatalogItem item = PageStore.getInstance().getItemAt(position);
                    if (null == item) {
                        return;
                    }

                    // Expandable rows toggle their expanded flag on the PageStore item in place
                    // and redraw the list. They never open content.
                    if (item.expandable) {
                        item.expanded = !item.expanded;

                        catalogAdapter.notifyDataSetChanged();
                    } else {
                        openSentence(item.sentenceIndex);
                    }
                }
            });
        }

        ImageButton button = (ImageButton) findViewById(R.id.btn_previous_sentence);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSentence(-1);
                }
            });
        }

        {
            ImageButton analyzeButton = (ImageButton) findViewById(R.id.btn_analyze);
            if (null != analyzeButton) {
                analyzeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens statistics with the same id for book and delivery, the reading
                        // book type, and the news flag and year.
                        Intent analyzeIntent = new Intent(IcrtNewsCatalogActivity.this, StatisticsActivity.class);

                        Bundle bundle = new Bundle();

                        bundle.putString("BookID", newsId);
                        bundle.putString("DeliveryID", newsId);

                        bundle.putString("BookName", newsTitle);
                        bundle.putInt("BookTypeNo", BookItem.TYPE_READING);

                        bundle.putBoolean("FromBookshelf", false);

                        bundle.putBoolean("IsIcrtNews", true);
                        bundle.putInt("IcrtYear", newsYear);

                        analyzeIntent.putExtras(bundle);
                        startActivity(analyzeIntent);
                    }
                });
            }
        }

        {
            ImageButton syncButton = (ImageButton) findViewById(R.id.btn_sync);
            if (null != syncButton) {
                // Hidden with GONE rather than INVISIBLE, so a logged-out user gets no sync button
                // and it takes no space.
                syncButton.setVisibility(loggedIn ? ImageButton.VISIBLE : ImageButton.GONE);
                syncButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmSync();
                    }
                });
            }
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitIfReady();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the content opened through PageStore in onPostCreate.
        PageStore.getInstance().close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The back key is consumed even when exitIfReady does not finish, so the default back
            // handling never runs here.
            exitIfReady();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens "<root>/<icrt string><year>/<id>/<id>.syd" through PageStore and returns whether that
     * succeeded. On success the file stays open, and the catalog adapter reads from it.
     */
    private boolean isContentAvailable() {
        String cacheDir = StorageHelper.getRootPath(this);
        String baseDir = String.format(Locale.getDefault(), "%s/%s%d/%s",
            cacheDir, getString(R.string.icrt), newsYear, newsId);
        String sydPath = String.format("%s/%s.syd", baseDir, newsId);

        PageStore pageStore = PageStore.getInstance();
        return pageStore.open(sydPath, newsId, 0, 0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has attached the adapter, so the list can show rows as soon as
        // PageStore opens the file.
        contentReady = false;

        if (isContentAvailable()) {
            contentReady = true;

            if (gotoContent && null != newsArticle) {
                // If no catalog item matches newsArticle, the screen simply stays on the catalog.
                CatalogItem item = PageStore.getInstance().findCatalogItem(newsArticle);

                if (null != item) {
                    openSentence(item.sentenceIndex);
                }
            }
        } else { // Content could not be opened
            showMessage(getResources().getString(R.string.msg_fail_to_open_content));
            contentReady = true;
        }
    }

    @Override
    public void onSyncCompleted(String newSyncTime,
        int myMebooks, int myFinishedBooks, int myWords, int myFinishedWords,
        String geptPercentages, String ceecPercentages, String toeicPercentages) {
        SharedPreferences settings = getSharedPreferences("MemberTag", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Only a sync time longer than 8 characters replaces the stored one; null or shorter
        // values keep the previous time. The counts and percentage strings below are written every
        // time.
        if (null != newSyncTime && newSyncTime.length() > 8) {
            syncTime = newSyncTime;
            editor.putString("SyncTime", newSyncTime);
        }

        editor.putInt("SyncMyMebooks", myMebooks);
        editor.putInt("SyncMyFinishedBooks", myFinishedBooks);
        editor.putInt("SyncMyWords", myWords);
        editor.putInt("SyncMyFinishedWords", myFinishedWords);

        editor.putString("SyncGeptPercentages", geptPercentages);
        editor.putString("SyncCeecPercentages", ceecPercentages);
        editor.putString("SyncToeicPercentages", toeicPercentages);

        // apply writes the preferences in the background. The syncTime field updated above is what
        // the next startSync uses.
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(IcrtNewsCatalogActivity.this);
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
}

/*
 * Shows one store book's details and lets the user add the book, or its trial edition, to the
 * bookshelf, or go to the subscription screen. onCreate reads the book from intent extras and
 * member state from shared preferences, fills the title, count, cover, type icon and web
 * description, and wires two tab levels: selectedTab switches between description and vocabulary
 * distribution, and vocTab picks one of five statistic subsections. onPostCreate fetches
 * statistics as XML, parses them into fields, and updateVocStats spreads them over the views.
 * updateObtainButton derives the add button from subscription status and shelf contents, at
 * creation and after subscribing.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;

/**
 * Statistic fields stay null or zero until a successful fetch, so every per-category updater must
 * tolerate that state and return early on it.
 */
public class BookIntroActivity extends AppCompatActivity {

    /**
     * Read from shared preferences in onCreate; decides whether done counts, the number rows of
     * the summary and the "remember" tab are shown, and whether uid goes into the statistics URL.
     */
    private boolean isLoggedIn = false;
    /**
     * Sent as the user part of the statistics URL only when isLoggedIn is true; otherwise an empty
     * string is sent instead.
     */
    private String  uid = null;
    /**
     * Set once from AppUtils.canObtainBooks; obtainBook returns at once when it is false, and it
     * gives the add button its first visibility, which updateObtainButton may then change.
     */
    private boolean isObtainable;

    /**
     * Base id from the extras; the trial copy is shelved under this id plus "_50", and both
     * obtainBook and updateObtainButton build that key the same way.
     */
    private String bookId;
    private String bookSku;
    private String deliveryId;
    private String title;
    private String iconName;
    /**
     * Passed to the BookItem predicates (season, test, reading, vocabulary, movie vocabulary) that
     * choose the title split, the icon, the description URL and whether statistics are shown at
     * all.
     */
    private int    bookTypeNo;
    private String bookTypeName;
    /**
     * Shown in the word count view at first; a successful fetch replaces that text with vocTotal
     * when the view is visible and vocTotal is above zero.
     */
    private int    vocNumber;
    /**
     * Copied into BookItem.trial only for subscribers; a non-subscriber's trial copy always gets
     * 1.
     */
    private int    trialNo;
    /**
     * When false and the user is not subscribed, updateObtainButton hides the add button and shows
     * the subscribe button instead.
     */
    private boolean hasTrial;


    /**
     * Marks the subscription screen's result so onActivityResult knows to refresh the add button.
     */
    private static final int REQUEST_CODE = 1001;


    // 0 or 1
    private int selectedTab;
    /**
     * Highlighted with the "d" backgrounds; updateTabs swaps the pair of images for both tab
     * buttons together with the visibility of the two content areas.
     */
    private ImageButton introTabButton;
    private ImageButton distributionTabButton;
    /**
     * Content of tab 0; updateTabs shows it when selectedTab is 0 and hides it when the
     * distribution tab is chosen.
     */
    private WebView descriptionView;
    /**
     * Content of tab 1 and parent of every statistic text view and done row; each update method
     * looks views up inside it and returns early when it is null.
     */
    private RelativeLayout vocDistributionLayout;



    // 詞彙分布區
    private int vocTotal;
    /**
     * Count of words marked done; the percentage view clamps it to vocTotal before dividing.
     */
    private int vocDone;
    /**
     * Comma-separated counts from the server: eight for wf, three for gept, six for ceec, one
     * plain integer for toeic and eight for remember; any other count of entries leaves that
     * section's views untouched.
     */
    private String wfStats;
    private String wfDoneStats;
    private String geptStats;
    private String geptDoneStats;
    private String ceecStats;
    private String ceecDoneStats;
    private String toeicStats;
    private String toeicDoneStats;
    /**
     * Has no "done" counterpart; its subsection is filled the same way for every user, and only
     * the tab button checks the login state.
     */
    private String rememberStats;



    /**
     * Starts invisible in onCreate; only updateObtainButton makes it visible, in the case of an
     * unsubscribed user and a book without trial.
     */
    private Button subscribeButton;
    /**
     * Text, colour, background and enabled state always move together between the "obtain",
     * "obtain trial" and "already in shelf" looks set in updateObtainButton and obtainBook.
     */
    private Button obtainButton;

    // 單字Tab，(0/1/2/3/4):(wf/gept/ceec/toeic/remember)
    private int     vocTab = 0;

    /**
     * Opened for a result so onActivityResult can call updateObtainButton on return, since the
     * button depends on AppUtils.isSubscribed.
     */
    private void openSubscribe() {
        Intent intent = new Intent(this, SubscribeActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Adds a BookItem for this book to the shared Bookshelf, under the full id for subscribers or
     * under bookId + "_50" for others, then switches the button to its disabled look and opens the
     * obtained dialog. If the key is already on the shelf, nothing is added and a formatted
     * message naming the title is shown instead.
     */
    private void obtainBook() {

        // Guard also covers the case where updateObtainButton made the button visible although
        // obtaining is not allowed here.
        if (isObtainable == false)
            return;

        // Checked again at click time, not taken from onCreate, so a subscription bought in
        // between is honoured.
        boolean will = AppUtils.isSubscribed(this);
        // 準備 book id，未訂閱時取試閱書
        String myBookId = bookId;
        // Example: bookId "B7" for a non-subscriber becomes "B7_50"; updateObtainButton tests the
        // same key, so changing the suffix here must be matched there.
        if (will == false) {
            myBookId = myBookId + "_50";
        }

        Bookshelf shelf = Bookshelf.getInstance();
        // Prevents a second entry under the same key; a user who subscribes after taking the trial
        // gets the full id, which is a different key, so both copies can sit on the shelf.
        if (shelf.contains(myBookId) == false) {
            BookItem dbItem = new BookItem();
            dbItem.bookId = myBookId;
            dbItem.sku = bookSku;
            dbItem.deliveryId = deliveryId;
            dbItem.bookName = title;
            dbItem.iconName = iconName;
            dbItem.bookType = bookTypeNo;
            dbItem.bookTypeUser = bookTypeName;
            dbItem.vocNumber = vocNumber;

            // trial
            if (will == false) {
                // A non-subscriber's copy always gets trial 1, whatever trialNo came in the
                // extras.
                dbItem.trial = 1;
            }
            else {
                dbItem.trial = trialNo;
            }
            // Carries the trial flag from the extras unchanged, in both branches.
            dbItem.hasTrial = hasTrial;
            // Both the timestamp and the date come from AppUtils at the moment of adding;
            // downloaded starts false for a new entry.
            dbItem.obtainedTime = AppUtils.currentTimestamp();
            dbItem.downloaded = false;
            dbItem.addedDate = AppUtils.currentDate();

            // 加入bookshelf
            shelf.addBook(dbItem);

            // Same looks as the final fall-through of updateObtainButton, so the button matches
            // the shelf without a full recompute.
            if (obtainButton != null) {
                obtainButton.setText(getString(R.string.already_in_shelf));
                obtainButton.setEnabled(false);
                obtainButton.setTextColor(ContextCompat.getColor(this, R.color.store_item_notobtainable_text));
                obtainButton.setBackgroundResource(R.drawable.store_bt_subscribe2);
            }

            // Passes the possibly suffixed id, so MainActivity later receives the key that is on
            // the shelf.
            showObtainedDialog(dbItem.bookId, dbItem.bookName, dbItem.bookType);

        } else {
            // The resource pattern takes the title as its one argument; the shelf is left
            // unchanged on this path.
            String pattern = getString(R.string.msg_store_book_already_in_bookshelf);
            String text = String.format(pattern, title);
            AppUtils.showMessage(this, text);
        }
    }

    /**
     * Refreshes the add button for any result code of the subscription screen, including cancel,
     * since only the current subscription state matters.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code are ignored here.
        if (requestCode == REQUEST_CODE) {
            updateObtainButton();
        }
    }

    /**
     * Order matters: extras and preferences are read first because every view set up below depends
     * on them, and isObtainable is set before the add button's visibility is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_intro);

        // Read once; later changes to this permission during the screen's life are not seen.
        isObtainable = AppUtils.canObtainBooks(this);

        // Member state comes from the "MemberTag" preference file: "UidKey" with null default and
        // "IsLoggedIn" with false default.
        SharedPreferences pref = getSharedPreferences("MemberTag", MODE_PRIVATE);
        uid = pref.getString("UidKey", null);
        isLoggedIn = pref.getBoolean("IsLoggedIn", false);

        // With no extras the fields keep their defaults: null strings, zero numbers and false
        // flags.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            bookId = extras.getString("BookID");
            bookSku = extras.getString("BookSku");
            deliveryId = extras.getString("DeliveryID");
            title = extras.getString("Title");
            iconName = extras.getString("BookIconName");
            // Bundle.getInt returns 0 for missing keys, so an absent type or count reads as 0
            // here.
            bookTypeNo = extras.getInt("BookTypeNo");
            bookTypeName = extras.getString("BookTypeName");
            vocNumber = extras.getInt("VocNumber");

            // 試閱設定
            trialNo = extras.getInt("BookTrialNo");
            hasTrial = extras.getBoolean("BookHasTrial");
        }

        // 書名
        TextView nameView = (TextView) findViewById(R.id.textBookName);
        if (nameView != null) {

            // Only season-type books show the episode view; for all others it is GONE so it takes
            // no space.
            boolean isEpisodic = BookItem.isSeasonType(bookTypeNo);
            TextView bookEpisodeView = (TextView) findViewById(R.id.textEpisodeName);
            if (bookEpisodeView != null) {
                int visibility = (isEpisodic == true) ? View.VISIBLE : View.GONE;
                bookEpisodeView.setVisibility(visibility);
            }

            if (isEpisodic == true) {

                // 書名與單元名以","分隔
                String[] tokens = title.split(",");
                // Example: "Series,Episode 3" shows "Series" as the name and "Episode 3" as the
                // episode; "A,B,C" shows "A" and "B" and drops "C"; a title without a comma is
                // shown whole.
                if (tokens.length >= 2) {
                    nameView.setText(tokens[0]);
                    if (bookEpisodeView != null)
                        bookEpisodeView.setText(tokens[1]);
                }
                else {
                    nameView.setText(title);
                }
            }
            else {
                nameView.setText(title);
            }
        }

        TextView vocNumView = (TextView) findViewById(R.id.textVocNumber);
        if (vocNumView != null) {
            // Zero counts and test books leave the view INVISIBLE, and updateVocStats only writes
            // to it while it is VISIBLE, so it stays hidden after the fetch too.
            if (vocNumber != 0 && BookItem.isTestBook(bookTypeNo) == false) {
                String pattern = "%d";
                vocNumView.setText(String.format(Locale.getDefault(),  pattern, vocNumber));
            }
            else
                vocNumView.setVisibility(View.INVISIBLE);
        }

        // 封面
        ImageView iconView = (ImageView) findViewById(R.id.image_book_cover);
        if (iconView != null) {

            // The cover is looked up as "<data path>/<iconName>" on local storage; nothing is
            // downloaded here.
            String iconFilePath = String.format("%s/%s", FileUtils.getDataPath(this), iconName);
            // When the file is missing or decoding returns null, the image set in the layout
            // stays.
            if (FileUtils.exists(iconFilePath) == true) {

                Bitmap bitmap = BitmapUtils.decodeFile(iconFilePath);
                if (bitmap != null)
                    iconView.setImageBitmap(bitmap);

            }
        }

        // 類別圖示
        ImageView typeView = (ImageView) findViewById(R.id.image_book_type);
        if (typeView != null) {
            // Checked in this order: reading or large reading first, then vocabulary, then test; a
            // type matching none keeps the layout's own background.
            if (BookItem.isReadingBook(bookTypeNo) || BookItem.isLargeReadingBook(bookTypeNo))
                typeView.setBackgroundResource(R.drawable.type_reading);
            else {
                boolean isWord = BookItem.isVocBook(bookTypeNo);
                if (isWord == true)
                    typeView.setBackgroundResource(R.drawable.type_word);
                else {
                    boolean isExam = BookItem.isTestBook(bookTypeNo);
                    if (isExam == true)
                        typeView.setBackgroundResource(R.drawable.type_exam);
                }
            }
        }

        // 課本簡介
        descriptionView = (WebView) findViewById(R.id.webview_description);
        if (descriptionView != null) {

            // The description is loaded only with a non-empty id and a network connection;
            // otherwise the WebView stays empty and no message is shown.
            if (bookId != null && bookId.length() > 0) {
                if (AppUtils.isNetworkAvailable(this) == true) {

                    String urlAddr = null;
                    // Movie vocabulary and season types share the movievoc URL pattern; every
                    // other type uses the store book pattern. Both patterns receive the domain and
                    // bookId as their arguments.
                    boolean useMovieVocUrl = BookItem.isMovieVocabularyBook(bookTypeNo);
                    if (useMovieVocUrl == false) {
                        useMovieVocUrl = BookItem.isSeasonType(bookTypeNo);
                        if (useMovieVocUrl == false) {
                            String pattern = getString(R.string.url_store_book_description);
                            String domain = getString(R.string.renberio_domain_name);
                            urlAddr = String.format(Locale.getDefault(), pattern,
                                    domain, bookId);
                        }
                        else {
                            String pattern = getString(R.string.url_store_movievoc_description);
                            String domain = getString(R.string.renberio_domain_name);
                            urlAddr = String.format(Locale.getDefault(), pattern,
                                    domain, bookId);
                        }
                    }
                    else {
                        String pattern = getString(R.string.url_store_movievoc_description);
                        String domain = getString(R.string.renberio_domain_name);
                        urlAddr = String.format(Locale.getDefault(), pattern,
                                domain, bookId);
                    }

                    // urlAddr is set on every branch above, so it is never null when loaded.
                    descriptionView.loadUrl(urlAddr);
                }
            }
        }

        vocDistributionLayout = (RelativeLayout) findViewById(R.id.layout_voc_distribution);
        // Hidden at start because tab 0 is selected; vocTab is reset to 0 before setupTabs so that
        // the word-frequency tab is the one drawn highlighted.
        if (vocDistributionLayout != null) {
            vocDistributionLayout.setVisibility(View.INVISIBLE);
            vocTab = 0;
            setupTabs(vocDistributionLayout);
        }

        // 按鈕
        subscribeButton = (Button) findViewById(R.id.btn_to_subscribe);
        if (subscribeButton != null) {
            // Kept invisible until updateObtainButton decides between it and the add button.
            subscribeButton.setVisibility(View.INVISIBLE);
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSubscribe();
                }
            });
        }

        obtainButton = (Button) findViewById(R.id.btn_obtain);
        if (obtainButton != null) {
            // First visibility only; updateObtainButton, called next, sets VISIBLE or INVISIBLE
            // again from subscription and shelf state.
            int visibility = (isObtainable == true) ? View.VISIBLE : View.INVISIBLE;
            obtainButton.setVisibility(visibility);

            updateObtainButton();

            obtainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    obtainBook();
                }
            });
        }

        // 隱藏單字icon
        hideWordIcons();

        // Tab "內容概要" / "詞彙分布"
        // 0 for 內容概要
        selectedTab = 0;

        // tab按鈕
        introTabButton = (ImageButton) findViewById(R.id.btn_tab_introduction);
        if (introTabButton != null) {
            // Initial looks match the selectedTab 0 branch of updateTabs.
            introTabButton.setBackgroundResource(R.drawable.store_bt_introdb);
            introTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Re-clicking the active tab does nothing, so updateTabs and showTabContent do
                    // not rerun.
                    if (selectedTab == 0)
                        return;     // no change

                    // else --> switch to 0
                    selectedTab = 0;
                    // show/hide layouts
                    updateTabs();
                }
            });
        }
        distributionTabButton = (ImageButton) findViewById(R.id.btn_tab_distribution);
        if (distributionTabButton != null) {
            // Starts in its unselected look; updateTabs gives it the selected look when
            // selectedTab becomes 1.
            distributionTabButton.setBackgroundResource(R.drawable.store_bt_analysisa);
            distributionTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same no-op rule as the intro tab.
                    if (1 == selectedTab)
                        return;     // no change

                    // else --> switch to 1
                    selectedTab = 1;
                    // show/hide layouts
                    updateTabs();
                }
            });
        }

        // 詞彙簡介
        LinearLayout summaryLayout = (LinearLayout) findViewById(R.id.layout_voc_summary);
        if (summaryLayout != null) {

            // Test books have no distribution: the summary is removed and the distribution tab
            // button made INVISIBLE, so tab 1 cannot be reached for them; onPostCreate also skips
            // the fetch for them.
            if (BookItem.isTestBook(bookTypeNo) == true) {
                summaryLayout.setVisibility(View.GONE);
                // The tab button is hidden only when it was found; its click listener stays
                // attached.
                if (distributionTabButton != null)
                    distributionTabButton.setVisibility(View.INVISIBLE);
            }
            else {
                summaryLayout.setVisibility(View.VISIBLE);

                LinearLayout numberLayout = (LinearLayout) summaryLayout.findViewById(R.id.layout_voc_summary2);
                if (numberLayout != null) {
                    // Both the number row and the done row depend on login, because done counts
                    // are only fetched with a uid.
                    int visibility = (isLoggedIn == true) ? View.VISIBLE : View.GONE;
                    numberLayout.setVisibility(visibility);
                }

                LinearLayout doneLayout = (LinearLayout) summaryLayout.findViewById(R.id.layout_voc_summary3);
                if (doneLayout != null) {
                    int visibility = (isLoggedIn == true) ? View.VISIBLE : View.GONE;
                    doneLayout.setVisibility(visibility);
                }
            }
        }

        // 返回
        ImageButton backButton = (ImageButton) findViewById(R.id.bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes this screen without touching the shelf.
                    finish();
                }
            });
        }
    }

    /**
     * Runs after onCreate, so bookId, uid and all views are ready. Test books skip the fetch;
     * without network a message is shown and the statistic fields keep their empty defaults, which
     * makes every update method return early.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // 非測驗教材才進行詞彙分布統計
        boolean isExam = BookItem.isTestBook(bookTypeNo);
        // Same test-book rule that hides the summary and distribution tab in onCreate.
        if (isExam == false) {
            boolean isConnectedNetwork = AppUtils.isNetworkAvailable(this);
            if (isConnectedNetwork == true) {

                String pattern = getString(R.string.url_store_get_voc_statistics);
                String domain = getString(R.string.renberio_domain_name);
                // The username argument is the stored uid only when logged in, else an empty
                // string; the server reply then has no personal done counts to show.
                String username = (isLoggedIn == true) ? uid : "";
                // Pattern arguments are, in order, domain, bookId and username.
                String address = String.format(pattern, domain, bookId, username);

                // UrlFetchTask reports back through exactly one of the two callbacks below; the
                // boolean argument is passed through as given.
                new UrlFetchTask(this, false,
                        new UrlFetchTask.FetchCallback() {

                            // Any fetch failure ends here with a message; the statistic fields
                            // stay at their defaults.
                            @Override
                            public void onError() {
                                // 顯示訊息
                                AppUtils.showMessage(BookIntroActivity.this, R.string.msg_fail_to_get_voc_statistics);
                            }

                            @Override
                            public void onSuccess(String responseData) {

                                try {

                                    // The reply text is parsed in memory with the platform SAX
                                    // parser; VocStatisticsHandler collects the result code and
                                    // every statistic while parsing.
                                    SAXParserFactory spf = SAXParserFactory.newInstance();
                                    SAXParser sp = spf.newSAXParser();
                                    XMLReader xr = sp.getXMLReader();
                                    VocStatisticsHandler statisticsHandler = new VocStatisticsHandler();
                                    xr.setContentHandler(statisticsHandler);
                                    InputSource istream = new InputSource(new StringReader(responseData));
                                    // Throws on malformed XML, which lands in the catch below and
                                    // shows no message to the user.
                                    xr.parse( istream );

                                    // 0 means success; any other code shows an error message and
                                    // leaves the fields as they were.
                                    int result = statisticsHandler.getResultCode();
                                    if (result == 0) {
                                        // 記錄
                                        vocTotal = statisticsHandler.getVocTotal();
                                        // Fields are written here only, all at once, before
                                        // updateVocStats reads them, so the views never see a mix
                                        // of old and new values.
                                        vocDone = statisticsHandler.getVocDone();
                                        wfStats = statisticsHandler.getWfStats();
                                        wfDoneStats = statisticsHandler.getWfDoneStats();
                                        geptStats = statisticsHandler.getGeptStats();
                                        geptDoneStats = statisticsHandler.getGeptDoneStats();
                                        ceecStats = statisticsHandler.getCeecStats();
                                        ceecDoneStats = statisticsHandler.getCeecDoneStats();
                                        toeicStats = statisticsHandler.getToeicStats();
                                        toeicDoneStats = statisticsHandler.getToeicDoneStats();
                                        rememberStats = statisticsHandler.getRememberStats();


                                        // 顯示統計資料
                                        updateVocStats();

                                    }
                                    else {
                                        // A non-zero result code keeps earlier statistics, which
                                        // on a first load are still the empty defaults.
                                        AppUtils.showMessage(BookIntroActivity.this, R.string.msg_voc_statistics_error);
                                    }

                                } catch (Exception je) {
                                    // Parser setup, parse and update errors are only printed; the
                                    // screen stays as it was.
                                    je.printStackTrace();
                                }
                            }
                        }).execute(address);
            }
            else {
                // 顯示訊息
                AppUtils.showMessage(BookIntroActivity.this, R.string.msg_no_network_to_get_voc_statistics);
            }
        }
    }

    /**
     * Applies selectedTab to both tab buttons and both content areas; only values 0 and 1 do
     * anything.
     */
    private void updateTabs() {

        // Tab 0 shows the web description and hides the distribution layout.
        if (selectedTab == 0) {

            if (introTabButton != null)
                introTabButton.setBackgroundResource(R.drawable.store_bt_introdb);
            if (distributionTabButton != null)
                distributionTabButton.setBackgroundResource(R.drawable.store_bt_analysisa);

            if (descriptionView != null)
                descriptionView.setVisibility(View.VISIBLE);
            if (vocDistributionLayout != null)
                vocDistributionLayout.setVisibility(View.INVISIBLE);
        }
        else if (1 == selectedTab) {

            if (introTabButton != null)
                introTabButton.setBackgroundResource(R.drawable.store_bt_introda);
            if (distributionTabButton != null)
                distributionTabButton.setBackgroundResource(R.drawable.store_bt_analysisb);

            if (descriptionView != null)
                descriptionView.setVisibility(View.INVISIBLE);
            // Showing the distribution also reapplies vocTab through showTabContent, which shows
            // one subsection and scrolls to the top.
            if (vocDistributionLayout != null) {
                vocDistributionLayout.setVisibility(View.VISIBLE);

                // 顯示單字等級
                showTabContent(vocDistributionLayout);
            }
        }
    }

    /**
     * Writes the summary numbers, then lets each category updater fill its own subsection. Safe to
     * call with empty statistics: the per-category methods return early when vocTotal is not above
     * zero.
     */
    private void updateVocStats() {

        // 單字總數
        TextView totalView = (TextView) findViewById(R.id.textVocNumber);
        if (totalView != null) {
            // A view hidden in onCreate for test books or a zero count is never filled, so it
            // stays hidden.
            if (totalView.getVisibility() == View.VISIBLE) {
                // A zero total from the server keeps the vocNumber text from the extras.
                if (vocTotal > 0) {
                    String pattern =  "%d";
                    totalView.setText(String.format(Locale.getDefault(), pattern,
                            vocTotal));
                }
            }
        }

        // 已記熟單字
        TextView doneView = (TextView) findViewById(R.id.textVocDone);
        if (doneView != null) {
            // Done count is written even when it is 0.
            String pattern =  "%d";
            doneView.setText(String.format(Locale.getDefault(), pattern, vocDone));
        }

        // 單字熟練度
        TextView percentView = (TextView) findViewById(R.id.textVocPercent);
        if (percentView != null) {
            // No percentage is written for a zero total, which also avoids dividing by zero.
            if (vocTotal > 0) {
                // 小數點後一位數字
                int ref = vocDone;
                // Clamped so the value never exceeds 100: 150 done of 120 shows "100.0%".
                if (vocDone > vocTotal)
                    ref = vocTotal;
                // Example: 37 done of 120 gives 3700 / 120 = 30.83, shown as "30.8%" with one
                // decimal.
                double value = ((double) ref * 100) / vocTotal;
                // Formatted with the default locale, so the decimal separator follows the device
                // setting.
                percentView.setText(String.format("%.01f%%", value));
            }
        }

        // GEPT
        updateGeptStats();

        // 詞頻
        updateWfStats();

        // CEEC
        updateCeecStats();

        // TOEIC
        updateToeicStats();

        // 我的記憶單字
        updateRememberStats();

    }

    /**
     * Fills three GEPT rows from geptStats and, for logged-in users, three done rows from
     * geptDoneStats; logged-out users get the done rows removed instead. Each row shows a count
     * and its share of vocTotal, the whole book's total, not of the GEPT total.
     */
    private void updateGeptStats() {

        if (vocDistributionLayout == null)
            return;
        // vocTotal is the divisor of every percentage below, so zero or less returns before any
        // division.
        if (vocTotal <= 0)
            return;

        String wordString = getResources().getString(R.string.word_count_format);

        // 各級數量以","分隔
        if (geptStats != null && geptStats.length() > 0) {
            // Exactly three entries are required; "10,20" or "1,2,3,4" leaves the rows as they
            // were.
            String[] substrings = geptStats.split(",");
            // Entry order maps to rows 1, 2 and 3 in the same order.
            if (3 == substrings.length) {

                int unmastered = 0;
                try {
                    // A non-numeric entry counts as 0 for its row only; the other entries are
                    // still used.
                    unmastered = Integer.parseInt(substrings[0]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int familiar = 0;
                try {
                    familiar = Integer.parseInt(substrings[1]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int mastered = 0;
                try {
                    mastered = Integer.parseInt(substrings[2]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                TextView textOne = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_gept1);
                // Integer percentage, truncated: 45 of 120 gives 4500 / 120 = 37, not 38; the
                // format receives the count and the percentage as a string.
                if (textOne != null)
                    textOne.setText(String.format(wordString, unmastered, String.valueOf(unmastered*100/vocTotal)));

                TextView textTwo = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_gept2);
                if (textTwo != null)
                    textTwo.setText(String.format(wordString, familiar, String.valueOf(familiar*100/vocTotal)));

                TextView textThree = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_gept3);
                if (textThree != null)
                    textThree.setText(String.format(wordString, mastered, String.valueOf(mastered*100/vocTotal)));
            }
        }

        // 已記熟
        if (isLoggedIn == true) {
            // Done rows are only filled for logged-in users with a non-empty string of three
            // entries; otherwise they keep the layout's text.
            if (geptDoneStats != null && geptDoneStats.length() > 0) {
                String[] substrings = geptDoneStats.split(",");
                if (3 == substrings.length) {

                    int unmastered = 0;
                    try {
                        unmastered = Integer.parseInt(substrings[0]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int familiar = 0;
                    try {
                        familiar = Integer.parseInt(substrings[1]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int mastered = 0;
                    try {
                        mastered = Integer.parseInt(substrings[2]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    TextView textOne = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_gept1);
                    if (textOne != null)
                        textOne.setText(String.format(wordString, unmastered, String.valueOf(unmastered * 100 / vocTotal)));

                    TextView textTwo = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_gept2);
                    if (textTwo != null)
                        textTwo.setText(String.format(wordString, familiar, String.valueOf(familiar * 100 / vocTotal)));

                    TextView textThree = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_gept3);
                    if (textThree != null)
                        textThree.setText(String.format(wordString, mastered, String.valueOf(mastered * 100 / vocTotal)));
                }
            }
        }
        else {
            // Logged-out users get the three done rows removed with GONE, so no empty rows remain.
            RelativeLayout layoutOne = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_gept1);
            if (layoutOne != null)
                layoutOne.setVisibility(View.GONE);

            RelativeLayout layoutTwo = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_gept2);
            if (layoutTwo != null)
                layoutTwo.setVisibility(View.GONE);

            RelativeLayout layoutThree = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_gept3);
            if (layoutThree != null)
                layoutThree.setVisibility(View.GONE);
        }
    }

    /**
     * Same scheme as updateGeptStats with eight entries: position 0 to 7 of wfStats fill wf rows 1
     * to 8, and wfDoneStats fills the done rows 1 to 8 for logged-in users only.
     */
    private void updateWfStats() {

        if (vocDistributionLayout == null)
            return;
        if (vocTotal <= 0)
            return;

        String wordString = getResources().getString(R.string.word_count_format);

        // 各級數量以","分隔
        if (wfStats != null && wfStats.length() > 0) {
            String[] substrings = wfStats.split(",");
            // Exactly eight entries are required; any other count leaves every wf row unchanged.
            if (8 == substrings.length) {

                int unmastered = 0;
                try {
                    unmastered = Integer.parseInt(substrings[0]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int familiar = 0;
                try {
                    familiar = Integer.parseInt(substrings[1]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int mastered = 0;
                try {
                    mastered = Integer.parseInt(substrings[2]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int four = 0;
                try {
                    four = Integer.parseInt(substrings[3]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int five = 0;
                try {
                    five = Integer.parseInt(substrings[4]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int six = 0;
                try {
                    six = Integer.parseInt(substrings[5]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int seven = 0;
                try {
                    seven = Integer.parseInt(substrings[6]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int eight = 0;
                try {
                    eight = Integer.parseInt(substrings[7]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                // Example: 30 of 120 words in the first position gives 3000 / 120 = 25, so the row
                // shows 30 and "25".
                TextView textOne = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_wf1);
                if (textOne != null)
                    textOne.setText(String.format(wordString, unmastered, String.valueOf(unmastered*100/vocTotal)));

                TextView textTwo = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_wf2);
                if (textTwo != null)
                    textTwo.setText(String.format(wordString, familiar, String.valueOf(familiar*100/vocTotal)));

                TextView textThree = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_wf3);
                if (textThree != null)
                    textThree.setText(String.format(wordString, mastered, String.valueOf(mastered*100/vocTotal)));

                TextView textFour = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_wf4);
                if (textFour != null)
                    textFour.setText(String.format(wordString, four, String.valueOf(four*100/vocTotal)));

                TextView textFive = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_wf5);
                if (textFive != null)
                    textFive.setText(String.format(wordString, five, String.valueOf(five*100/vocTotal)));

                TextView textSix = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_wf6);
                if (textSix != null)
                    textSix.setText(String.format(wordString, six, String.valueOf(six*100/vocTotal)));

                TextView textSeven = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_wf7);
                if (textSeven != null)
                    textSeven.setText(String.format(wordString, seven, String.valueOf(seven*100/vocTotal)));

                TextView textEight = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_wf8);
                if (textEight != null)
                    textEight.setText(String.format(wordString, eight, String.valueOf(eight*100/vocTotal)));
            }
        }

        // 已記熟
        if (isLoggedIn == true) {
            // Requires the same eight-entry shape as the totals; a seven-entry done string leaves
            // all done rows untouched.
            if (wfDoneStats != null && wfDoneStats.length() > 0) {
                String[] substrings = wfDoneStats.split(",");
                if (8 == substrings.length) {

                    int unmastered = 0;
                    try {
                        unmastered = Integer.parseInt(substrings[0]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int familiar = 0;
                    try {
                        familiar = Integer.parseInt(substrings[1]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int mastered = 0;
                    try {
                        mastered = Integer.parseInt(substrings[2]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int four = 0;
                    try {
                        four = Integer.parseInt(substrings[3]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int five = 0;
                    try {
                        five = Integer.parseInt(substrings[4]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int six = 0;
                    try {
                        six = Integer.parseInt(substrings[5]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int seven = 0;
                    try {
                        seven = Integer.parseInt(substrings[6]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int eight = 0;
                    try {
                        eight = Integer.parseInt(substrings[7]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    TextView textOne = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_wf1);
                    if (textOne != null)
                        textOne.setText(String.format(wordString, unmastered, String.valueOf(unmastered * 100 / vocTotal)));

                    TextView textTwo = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_wf2);
                    if (textTwo != null)
                        textTwo.setText(String.format(wordString, familiar, String.valueOf(familiar * 100 / vocTotal)));

                    TextView textThree = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_wf3);
                    if (textThree != null)
                        textThree.setText(String.format(wordString, mastered, String.valueOf(mastered * 100 / vocTotal)));

                    TextView textFour = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_wf4);
                    if (textFour != null)
                        textFour.setText(String.format(wordString, four, String.valueOf(four * 100 / vocTotal)));

                    TextView textFive = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_wf5);
                    if (textFive != null)
                        textFive.setText(String.format(wordString, five, String.valueOf(five * 100 / vocTotal)));

                    TextView textSix = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_wf6);
                    if (textSix != null)
                        textSix.setText(String.format(wordString, six, String.valueOf(six * 100 / vocTotal)));

                    TextView textSeven = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_wf7);
                    if (textSeven != null)
                        textSeven.setText(String.format(wordString, seven, String.valueOf(seven * 100 / vocTotal)));

                    TextView textEight = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_wf8);
                    if (textEight != null)
                        textEight.setText(String.format(wordString, eight, String.valueOf(eight * 100 / vocTotal)));
                }
            }

        }
        else {
            // All eight done rows are removed for logged-out users, matching the hidden summary
            // rows in onCreate.
            RelativeLayout layoutOne = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_wf1);
            if (layoutOne != null)
                layoutOne.setVisibility(View.GONE);

            RelativeLayout layoutTwo = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_wf2);
            if (layoutTwo != null)
                layoutTwo.setVisibility(View.GONE);

            RelativeLayout layoutThree = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_wf3);
            if (layoutThree != null)
                layoutThree.setVisibility(View.GONE);

            RelativeLayout layoutFour = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_wf4);
            if (layoutFour != null)
                layoutFour.setVisibility(View.GONE);

            RelativeLayout layoutFive = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_wf5);
            if (layoutFive != null)
                layoutFive.setVisibility(View.GONE);

            RelativeLayout layoutSix = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_wf6);
            if (layoutSix != null)
                layoutSix.setVisibility(View.GONE);

            RelativeLayout layoutSeven = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_wf7);
            if (layoutSeven != null)
                layoutSeven.setVisibility(View.GONE);

            RelativeLayout layoutEight = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_wf8);
            if (layoutEight != null)
                layoutEight.setVisibility(View.GONE);
        }
    }

    /**
     * Same scheme with six CEEC levels: ceecStats fills rows 1 to 6, ceecDoneStats fills done rows
     * 1 to 6 for logged-in users, and logged-out users get the done rows removed.
     */
    private void updateCeecStats() {

        if (vocDistributionLayout == null)
            return;
        if (vocTotal <= 0)
            return;

        String wordString = getResources().getString(R.string.word_count_format);

        // 各級數量以","分隔
        if (ceecStats != null && ceecStats.length() > 0) {
            String[] substrings = ceecStats.split(",");
            // Exactly six entries are required; a different count skips every CEEC row.
            if (6 == substrings.length) {

                int level1 = 0;
                try {
                    level1 = Integer.parseInt(substrings[0]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int level2 = 0;
                try {
                    level2 = Integer.parseInt(substrings[1]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int level3 = 0;
                try {
                    level3 = Integer.parseInt(substrings[2]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int level4 = 0;
                try {
                    level4 = Integer.parseInt(substrings[3]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int level5 = 0;
                try {
                    level5 = Integer.parseInt(substrings[4]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                int level6 = 0;
                try {
                    level6 = Integer.parseInt(substrings[5]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                // Percentages are of vocTotal and truncated, so the six rows need not add up to
                // 100.
                TextView textOne = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_ceec1);
                if (textOne != null)
                    textOne.setText(String.format(wordString, level1, String.valueOf(level1*100/vocTotal)));

                TextView textTwo = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_ceec2);
                if (textTwo != null)
                    textTwo.setText(String.format(wordString, level2, String.valueOf(level2*100/vocTotal)));

                TextView textThree = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_ceec3);
                if (textThree != null)
                    textThree.setText(String.format(wordString, level3, String.valueOf(level3*100/vocTotal)));

                TextView textFour = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_ceec4);
                if (textFour != null)
                    textFour.setText(String.format(wordString, level4, String.valueOf(level4*100/vocTotal)));

                TextView textFive = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_ceec5);
                if (textFive != null)
                    textFive.setText(String.format(wordString, level5, String.valueOf(level5*100/vocTotal)));

                TextView textSix = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_ceec6);
                if (textSix != null)
                    textSix.setText(String.format(wordString, level6, String.valueOf(level6*100/vocTotal)));
            }
        }

        // 已記熟
        if (isLoggedIn == true) {
            // Done values are also divided by vocTotal, not by the level's own count.
            if (ceecDoneStats != null && ceecDoneStats.length() > 0) {
                String[] substrings = ceecDoneStats.split(",");
                if (6 == substrings.length) {

                    int level1 = 0;
                    try {
                        level1 = Integer.parseInt(substrings[0]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int level2 = 0;
                    try {
                        level2 = Integer.parseInt(substrings[1]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int level3 = 0;
                    try {
                        level3 = Integer.parseInt(substrings[2]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int level4 = 0;
                    try {
                        level4 = Integer.parseInt(substrings[3]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int level5 = 0;
                    try {
                        level5 = Integer.parseInt(substrings[4]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    int level6 = 0;
                    try {
                        level6 = Integer.parseInt(substrings[5]);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    TextView textOne = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_ceec1);
                    if (textOne != null)
                        textOne.setText(String.format(wordString, level1, String.valueOf(level1 * 100 / vocTotal)));

                    TextView textTwo = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_ceec2);
                    if (textTwo != null)
                        textTwo.setText(String.format(wordString, level2, String.valueOf(level2 * 100 / vocTotal)));

                    TextView textThree = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_ceec3);
                    if (textThree != null)
                        textThree.setText(String.format(wordString, level3, String.valueOf(level3 * 100 / vocTotal)));

                    TextView textFour = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_ceec4);
                    if (textFour != null)
                        textFour.setText(String.format(wordString, level4, String.valueOf(level4 * 100 / vocTotal)));

                    TextView textFive = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_ceec5);
                    if (textFive != null)
                        textFive.setText(String.format(wordString, level5, String.valueOf(level5 * 100 / vocTotal)));

                    TextView textSix = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_ceec6);
                    if (textSix != null)
                        textSix.setText(String.format(wordString, level6, String.valueOf(level6 * 100 / vocTotal)));
                }
            }

        }
        else {
            // Six done rows are removed with GONE for logged-out users.
            RelativeLayout layoutOne = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_ceec1);
            if (layoutOne != null)
                layoutOne.setVisibility(View.GONE);

            RelativeLayout layoutTwo = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_ceec2);
            if (layoutTwo != null)
                layoutTwo.setVisibility(View.GONE);

            RelativeLayout layoutThree = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_ceec3);
            if (layoutThree != null)
                layoutThree.setVisibility(View.GONE);

            RelativeLayout layoutFour = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_ceec4);
            if (layoutFour != null)
                layoutFour.setVisibility(View.GONE);

            RelativeLayout layoutFive = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_ceec5);
            if (layoutFive != null)
                layoutFive.setVisibility(View.GONE);

            RelativeLayout layoutSix = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_ceec6);
            if (layoutSix != null)
                layoutSix.setVisibility(View.GONE);
        }
    }

    /**
     * TOEIC carries a single number rather than a list, so one row and one done row are filled,
     * with no split.
     */
    private void updateToeicStats() {

        if (vocDistributionLayout == null)
            return;
        if (vocTotal <= 0)
            return;

        String wordString = getResources().getString(R.string.word_count_format);

        // An empty or null string leaves the row as it was.
        if (toeicStats != null && toeicStats.length() > 0) {

            int got = 0;
            try {
                // A non-numeric value shows as 0 and "0".
                got = Integer.parseInt(toeicStats);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            // Example: "30" with vocTotal 120 shows 30 and "25".
            TextView textTwo = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_toeic1);
            if (textTwo != null)
                textTwo.setText(String.format(wordString, got, String.valueOf(got*100/vocTotal)));
        }

        // 已記熟
        if (isLoggedIn == true) {
            // Done value shown only for logged-in users with a non-empty string.
            if (toeicDoneStats != null && toeicDoneStats.length() > 0) {

                int got = 0;
                try {
                    got = Integer.parseInt(toeicDoneStats);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                TextView textTwo = (TextView) vocDistributionLayout.findViewById(R.id.textview_done_toeic1);
                if (textTwo != null)
                    textTwo.setText(String.format(wordString, got, String.valueOf(got*100/vocTotal)));
            }

        }
        else {
            // 已記熟單字
            RelativeLayout layoutTwo = (RelativeLayout) vocDistributionLayout.findViewById(R.id.layout_done_toeic1);
            // The only TOEIC done row is removed for logged-out users.
            if (layoutTwo != null)
                layoutTwo.setVisibility(View.GONE);
        }
    }

    /**
     * Fills eight "remember" rows from rememberStats. Unlike the other categories there is no done
     * string and no login branch; logged-out users cannot open this subsection because its tab
     * button shows a login prompt instead.
     */
    private void updateRememberStats() {

        if (vocDistributionLayout == null)
            return;
        // Guards the divisions below, as in the other updaters.
        if (vocTotal <= 0)
            return;

        // 沒有rememberstats
        if (rememberStats == null || rememberStats.length() == 0)
            return;

        // else
        String wordString = getResources().getString(R.string.word_count_format);

        // 各級數量以","分隔
        String[] substrings = rememberStats.split(",");
        // Exactly eight entries are required; any other count leaves the eight rows as they were.
        if (8 == substrings.length) {

            int level1 = 0;
            try {
                level1 = Integer.parseInt(substrings[0]);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            int level2 = 0;
            try {
                level2 = Integer.parseInt(substrings[1]);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            int level3 = 0;
            try {
                level3 = Integer.parseInt(substrings[2]);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            int level4 = 0;
            try {
                level4 = Integer.parseInt(substrings[3]);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            int level5 = 0;
            try {
                level5 = Integer.parseInt(substrings[4]);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            int level6 = 0;
            try {
                level6 = Integer.parseInt(substrings[5]);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            int level7 = 0;
            try {
                level7 = Integer.parseInt(substrings[6]);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            int level8 = 0;
            try {
                level8 = Integer.parseInt(substrings[7]);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            // Entry positions 0 to 7 fill level rows 1 to 8 in order, each as a count and
            // truncated percentage of vocTotal.
            TextView textOne = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level1);
            if (textOne != null)
                textOne.setText(String.format(wordString, level1, String.valueOf(level1*100/vocTotal)));

            TextView textTwo = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level2);
            if (textTwo != null)
                textTwo.setText(String.format(wordString, level2, String.valueOf(level2*100/vocTotal)));

            TextView textThree = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level3);
            if (textThree != null)
                textThree.setText(String.format(wordString, level3, String.valueOf(level3*100/vocTotal)));

            TextView textFour = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level4);
            if (textFour != null)
                textFour.setText(String.format(wordString, level4, String.valueOf(level4*100/vocTotal)));

            TextView textFive = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level5);
            if (textFive != null)
                textFive.setText(String.format(wordString, level5, String.valueOf(level5*100/vocTotal)));

            TextView textSix = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level6);
            if (textSix != null)
                textSix.setText(String.format(wordString, level6, String.valueOf(level6*100/vocTotal)));

            TextView textSeven = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level7);
            if (textSeven != null)
                textSeven.setText(String.format(wordString, level7, String.valueOf(level7*100/vocTotal)));

            TextView textEight = (TextView) vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level8);
            if (textEight != null)
                textEight.setText(String.format(wordString, level8, String.valueOf(level8*100/vocTotal)));
        }
    }


    /**
     * Shown when a logged-out user taps the "remember" tab; the single button only closes the
     * dialog and vocTab stays unchanged.
     */
    private void showLoginPrompt() {

        String title = getResources().getString(R.string.i_know);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.msg_log_in_to_see_voc_familiarity);
        alert.setPositiveButton(title,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();

                    }
                }
        );
        // Builds and shows a new dialog on each tap; nothing keeps a reference to it.
        alert.create().show();
    }

    /**
     * Draws the initial highlight for whichever tab matches vocTab and attaches a listener to each
     * of the five tab buttons. Each listener ignores a click on the active tab, otherwise sets
     * vocTab, clears every highlight with resetTabs, highlights its own button and background, and
     * calls showTabContent. The listeners capture layout, so it must be the same distribution
     * layout that showTabContent and resetTabs search.
     */
    private void setupTabs(RelativeLayout layout) {

        // With no layout no listeners are attached and the subsections cannot be switched.
        if (layout == null)
            return;

        // 詞頻
        ImageButton wfButton = (ImageButton) layout.findViewById(R.id.tab_btn_wf);
        if (wfButton != null) {

            // onCreate sets vocTab to 0 first, so at creation only this branch runs and word
            // frequency is drawn selected.
            if (vocTab == 0) {
                // resetTabs comes before the highlight so exactly one button and one background
                // look selected.
                resetTabs(layout);
                wfButton.setBackgroundResource(R.drawable.label_freqb);
                RelativeLayout bkgndLayout = (RelativeLayout) layout.findViewById(R.id.tab_bkgnd_wf);
                if (bkgndLayout != null)
                    bkgndLayout.setBackgroundResource(R.drawable.label_b);
            }

            // The button reference is captured by the listener and reused for its own highlight.
            wfButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Re-clicking the active tab skips the reset and scroll.
                    if (0 == vocTab)
                        return;

                    // else
                    vocTab = 0;
                    // Order matters here too: reset all looks, highlight this tab, then show its
                    // subsection.
                    resetTabs(layout);
                    wfButton.setBackgroundResource(R.drawable.label_freqb);
                    RelativeLayout bkgndLayout = (RelativeLayout) layout.findViewById(R.id.tab_bkgnd_wf);
                    if (bkgndLayout != null)
                        bkgndLayout.setBackgroundResource(R.drawable.label_b);

                    // show/hide layouts
                    showTabContent(layout);
                }
            });
        }

        // GEPT
        ImageButton geptButton = (ImageButton) layout.findViewById(R.id.tab_btn_gept);
        if (geptButton != null) {

            // Only drawn highlighted when vocTab was already 1 before setup.
            if (1 == vocTab) {
                resetTabs(layout);
                geptButton.setBackgroundResource(R.drawable.label_geptb);
                RelativeLayout bkgndLayout = (RelativeLayout) layout.findViewById(R.id.tab_bkgnd_gept);
                if (bkgndLayout != null)
                    bkgndLayout.setBackgroundResource(R.drawable.label_b);
            }

            geptButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (1 == vocTab)
                        return;

                    // else
                    vocTab = 1;
                    resetTabs(layout);
                    geptButton.setBackgroundResource(R.drawable.label_geptb);
                    RelativeLayout bkgndLayout = (RelativeLayout) layout.findViewById(R.id.tab_bkgnd_gept);
                    if (bkgndLayout != null)
                        bkgndLayout.setBackgroundResource(R.drawable.label_b);

                    // show/hide layouts
                    showTabContent(layout);
                }
            });
        }

        // CEEC
        ImageButton ceecButton = (ImageButton) layout.findViewById(R.id.tab_btn_ceec);
        if (ceecButton != null) {

            // Same pattern for CEEC with index 2.
            if (2 == vocTab) {
                resetTabs(layout);
                ceecButton.setBackgroundResource(R.drawable.label_ceecb);
                RelativeLayout bkgndLayout = (RelativeLayout) layout.findViewById(R.id.tab_bkgnd_ceec);
                if (bkgndLayout != null)
                    bkgndLayout.setBackgroundResource(R.drawable.label_b);
            }

            ceecButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (2 == vocTab)
                        return;

                    // else
                    vocTab = 2;
                    resetTabs(layout);
                    ceecButton.setBackgroundResource(R.drawable.label_ceecb);
                    RelativeLayout bkgndLayout = (RelativeLayout) layout.findViewById(R.id.tab_bkgnd_ceec);
                    if (bkgndLayout != null)
                        bkgndLayout.setBackgroundResource(R.drawable.label_b);

                    // show/hide layouts
                    showTabContent(layout);
                }
            });
        }

        // TOEIC
        ImageButton toeicButton = (ImageButton) layout.findViewById(R.id.tab_btn_toeic);
        if (toeicButton != null) {

            // Same pattern for TOEIC with index 3.
            if (3 == vocTab) {
                resetTabs(layout);
                toeicButton.setBackgroundResource(R.drawable.label_toeicb);
                RelativeLayout bkgndLayout = (RelativeLayout) layout.findViewById(R.id.tab_bkgnd_toeic);
                if (bkgndLayout != null)
                    bkgndLayout.setBackgroundResource(R.drawable.label_b);
            }

            toeicButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (3 == vocTab)
                        return;

                    // else
                    vocTab = 3;
                    resetTabs(layout);
                    toeicButton.setBackgroundResource(R.drawable.label_toeicb);
                    RelativeLayout bkgndLayout = (RelativeLayout) layout.findViewById(R.id.tab_bkgnd_toeic);
                    if (bkgndLayout != null)
                        bkgndLayout.setBackgroundResource(R.drawable.label_b);

                    // show/hide layouts
                    showTabContent(layout);
                }
            });
        }

        // "我的記憶單字"
        ImageButton rememberButton = (ImageButton) layout.findViewById(R.id.tab_btn_remember);
        // No initial-highlight branch here, so vocTab 4 at setup would show nothing highlighted;
        // onCreate always starts with 0.
        if (rememberButton != null) {
            rememberButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Checked before login, so a logged-in user clicking the active tab still does
                    // nothing.
                    if (4 == vocTab)
                        return;

                    // for logged-in members only
                    if (isLoggedIn == false) {
                        // Logged-out users see a prompt; vocTab and the shown subsection stay as
                        // they were.
                        showLoginPrompt();
                        return;
                    }

                    // else
                    vocTab = 4;
                    // Index 4 matches the "remember" branch in showTabContent.
                    resetTabs(layout);
                    rememberButton.setBackgroundResource(R.drawable.label_rememberb);
                    RelativeLayout bkgndLayout = (RelativeLayout) layout.findViewById(R.id.tab_bkgnd_remember);
                    if (bkgndLayout != null)
                        bkgndLayout.setBackgroundResource(R.drawable.label_b);

                    // show/hide layouts
                    showTabContent(layout);
                }
            });
        }
    }

    /**
     * Shows a custom "obtained" dialog for the shelved item. Close dismisses it and finishes this
     * screen; the download button dismisses it and starts MainActivity with the item's id, name
     * and type. Returns false only when inflation yields null, true once the dialog is shown;
     * obtainBook does not use the result.
     */
    private boolean showObtainedDialog(String itemId, String itemTitle, int bookType) {

        // 版面
        RelativeLayout dialogLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_book_obtained, null);
        // Nothing is shown when the layout cannot be inflated; the shelf entry has already been
        // added by then.
        if (dialogLayout == null)
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        // Shown before the window is styled and the buttons are wired, since the listeners below
        // only need the dialog reference.
        dialog.show();

        Window dlgWindow = dialog.getWindow();
        // A transparent window background leaves only the inflated layout's own drawing visible.
        if (dlgWindow != null)
            dlgWindow.setBackgroundDrawableResource(android.R.color.transparent);

        // 按鈕
        // 關閉
        ImageButton closeButton = (ImageButton) dialogLayout.findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing after dismissing returns the user to the previous screen; the new
                    // shelf entry stays.
                    dialog.dismiss();

                    // finish activity
                    finish();
                }
            });
        }

        // 下載
        ImageButton startDownloadButton = (ImageButton) dialogLayout.findViewById(R.id.btn_download_and_open);
        if (startDownloadButton != null) {
            startDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    // 回主畫面開啟本書
                    Intent intent = new Intent(BookIntroActivity.this, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and
                    // removes the activities above it, this one included.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // 傳值
                    Bundle extras = new Bundle();
                    // Keys read by MainActivity: "ObtainedBookID", "ObtainedBookName" and
                    // "ObtainedBookType"; the id may carry the "_50" trial suffix.
                    extras.putString("ObtainedBookID", itemId);
                    extras.putString("ObtainedBookName", itemTitle);
                    extras.putInt("ObtainedBookType", bookType);
                    intent.putExtras(extras);

                    startActivity(intent);
                }
            });
        }

        // Reached once the dialog is shown, whether or not the buttons were found.
        return true;
    }

    // 詞彙分布 tab
    private void showTabContent(RelativeLayout parent) {

        // Hides all five subsections and then shows the one for vocTab; a value outside 0 to 4
        // leaves all hidden. The scroll view is looked up on the whole activity, not inside
        // parent.
        if (parent == null)
            return;

        // 找layout
        LinearLayout wfLayout = (LinearLayout) parent.findViewById(R.id.layout_wf);
        LinearLayout geptLayout = (LinearLayout) parent.findViewById(R.id.layout_gept);
        LinearLayout ceecLayout = (LinearLayout) parent.findViewById(R.id.layout_ceec);
        LinearLayout toeicLayout = (LinearLayout) parent.findViewById(R.id.layout_toeic);
        LinearLayout rememberLayout = (LinearLayout) parent.findViewById(R.id.layout_remember);

        // 全部隱藏
        if (wfLayout != null)
            wfLayout.setVisibility(View.INVISIBLE);
        if (geptLayout != null)
            geptLayout.setVisibility(View.INVISIBLE);
        if (ceecLayout != null)
            ceecLayout.setVisibility(View.INVISIBLE);
        if (toeicLayout != null)
            toeicLayout.setVisibility(View.INVISIBLE);
        if (rememberLayout != null)
            rememberLayout.setVisibility(View.INVISIBLE);

        // 顯示需顯示
        if (0 == vocTab) {
            // Only one subsection is ever visible after this call, because all were hidden just
            // before.
            if (wfLayout != null)
                wfLayout.setVisibility(View.VISIBLE);
        }
        else if (1 == vocTab) {
            if (geptLayout!= null)
                geptLayout.setVisibility(View.VISIBLE);
        }
        else if (2 == vocTab) {
            if (ceecLayout != null)
                ceecLayout.setVisibility(View.VISIBLE);
        }
        else if (3 == vocTab) {
            if (toeicLayout != null)
                toeicLayout.setVisibility(View.VISIBLE);
        }
        else if (4 == vocTab) {
            if (rememberLayout != null)
                rememberLayout.setVisibility(View.VISIBLE);
        }

        // 捲回頂端
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview_of_layouts);
        // Scrolls back to the top so a newly chosen subsection starts at its first row.
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Puts every tab button into its "a" image and every tab background into label_a; callers then
     * mark one tab with its "b" image.
     */
    private void resetTabs(RelativeLayout parent) {

        if (parent == null)
            return;

        // 詞頻
        ImageButton wfButton = (ImageButton) parent.findViewById(R.id.tab_btn_wf);
        // Missing buttons or backgrounds are skipped one by one, so the rest still reset.
        if (wfButton != null)
            wfButton.setBackgroundResource(R.drawable.label_freqa);

        // GEPT
        ImageButton geptButton = (ImageButton) parent.findViewById(R.id.tab_btn_gept);
        if (geptButton != null)
            geptButton.setBackgroundResource(R.drawable.label_gepta);

        // CEEC
        ImageButton ceecButton = (ImageButton) parent.findViewById(R.id.tab_btn_ceec);
        if (ceecButton != null)
            ceecButton.setBackgroundResource(R.drawable.label_ceeca);

        // TOEIC
        ImageButton toeicButton = (ImageButton) parent.findViewById(R.id.tab_btn_toeic);
        if (toeicButton != null)
            toeicButton.setBackgroundResource(R.drawable.label_toeica);

        // "我的記憶單字"
        ImageButton rememberButton = (ImageButton) parent.findViewById(R.id.tab_btn_remember);
        if (rememberButton != null)
            rememberButton.setBackgroundResource(R.drawable.label_remembera);

        // 背景
        RelativeLayout wfLayout = (RelativeLayout) parent.findViewById(R.id.tab_bkgnd_wf);
        // The backgrounds use one shared unselected image for all five tabs.
        if (wfLayout != null)
            wfLayout.setBackgroundResource(R.drawable.label_a);

        RelativeLayout geptLayout = (RelativeLayout) parent.findViewById(R.id.tab_bkgnd_gept);
        if (geptLayout != null)
            geptLayout.setBackgroundResource(R.drawable.label_a);

        RelativeLayout ceecLayout = (RelativeLayout) parent.findViewById(R.id.tab_bkgnd_ceec);
        if (ceecLayout != null)
            ceecLayout.setBackgroundResource(R.drawable.label_a);

        RelativeLayout toeicLayout = (RelativeLayout) parent.findViewById(R.id.tab_bkgnd_toeic);
        if (toeicLayout != null)
            toeicLayout.setBackgroundResource(R.drawable.label_a);

        RelativeLayout rememberLayout = (RelativeLayout) parent.findViewById(R.id.tab_bkgnd_remember);
        if (rememberLayout != null)
            rememberLayout.setBackgroundResource(R.drawable.label_a);
    }

    // 依訂閱狀態與書架內容更新按鈕
    private void updateObtainButton() {

        // Derives the add and subscribe buttons from the current subscription state and shelf.
        // Cases: subscribed and full id not shelved gives an enabled "obtain"; unsubscribed
        // without trial shows only the subscribe button; unsubscribed with a trial not shelved
        // gives an enabled "obtain trial"; every other case falls to the disabled "already in
        // shelf" look. Example: unsubscribed, bookId "B7", shelf holds "B7_50", so the button is
        // disabled.
        if (obtainButton == null)
            return;

        // Read fresh on each call, which is why onActivityResult can just call this again.
        boolean will = AppUtils.isSubscribed(this);

        // 準備 book id
        String myBookId = bookId;

        Bookshelf shelf = Bookshelf.getInstance();

        // Subscribers are checked against the full id only; a trial copy alone on the shelf still
        // leaves "obtain" enabled for them.
        if (will == true) {

            // Subscribers never see the subscribe button.
            if (subscribeButton != null)
                subscribeButton.setVisibility(View.INVISIBLE);

            // Visible even when isObtainable is false; obtainBook still refuses in that case.
            obtainButton.setVisibility(View.VISIBLE);

            // 沒有在書架裡.....
            if (shelf.contains(myBookId) == false) {
                // "獲得此書"
                obtainButton.setText(getString(R.string.obtain));

                // enabled
                obtainButton.setEnabled(true);
                // Enabled look: obtainable text colour with the first subscribe background; each
                // return keeps the fall-through below from overriding it.
                obtainButton.setTextColor(ContextCompat.getColor(this, R.color.store_item_obtainable_text));
                obtainButton.setBackgroundResource(R.drawable.store_bt_subscribe1);
                return;
            }
        }
        else {

            // Same "_50" key that obtainBook uses for a non-subscriber's copy.
            String keyString = myBookId + "_50";

            // 沒訂閱 & 沒有試閱書
            if (hasTrial == false) {
                // "訂閱"

                if (subscribeButton != null)
                    subscribeButton.setVisibility(View.VISIBLE);
                // The add button is hidden and the method returns before any text or colour is
                // changed.
                obtainButton.setVisibility(View.INVISIBLE);

                return;
            }

            if (subscribeButton != null)
                subscribeButton.setVisibility(View.INVISIBLE);
            // Unsubscribed with a trial available: the add button offers the trial, or shows as
            // shelved below.
            obtainButton.setVisibility(View.VISIBLE);

            // 沒有在書架裡..... ** 試閱書 **
            if (shelf.contains(keyString) == false) {

                // "獲得試聽單元"
                obtainButton.setText(getString(R.string.obtain_trial));

                // enabled
                obtainButton.setEnabled(true);
                // Trial text differs from the subscriber's, but colour and background are the same
                // enabled look.
                obtainButton.setTextColor(ContextCompat.getColor(this, R.color.store_item_obtainable_text));
                obtainButton.setBackgroundResource(R.drawable.store_bt_subscribe1);
                return;
            }
        }

        // 已經在 bookshelf 了
        obtainButton.setText(getString(R.string.already_in_shelf));

        // disabled
        obtainButton.setEnabled(false);
        // Disabled look, shared with the branch in obtainBook that runs right after shelving.
        obtainButton.setTextColor(ContextCompat.getColor(this, R.color.store_item_notobtainable_text));
        obtainButton.setBackgroundResource(R.drawable.store_bt_subscribe2);
    }


    // 隱藏icon
    private void hideWordIcons() {

        // Removes every word-level icon in the five subsections with GONE. The layouts are looked
        // up on the whole activity, and each missing layout or icon is skipped. Called once from
        // onCreate; nothing here makes the icons visible again.
        LinearLayout wfLayout = (LinearLayout) findViewById(R.id.layout_wf);
        LinearLayout geptLayout = (LinearLayout) findViewById(R.id.layout_gept);
        LinearLayout ceecLayout = (LinearLayout) findViewById(R.id.layout_ceec);
        LinearLayout toeicLayout = (LinearLayout) findViewById(R.id.layout_toeic);
        LinearLayout rememberLayout = (LinearLayout) findViewById(R.id.layout_remember);

        // Three GEPT icons, matching the three GEPT rows.
        if (geptLayout != null) {

            ImageView one = (ImageView) geptLayout.findViewById(R.id.image_words_gept1);
            if (one != null)
                one.setVisibility(View.GONE);

            ImageView two = (ImageView) geptLayout.findViewById(R.id.image_words_gept2);
            if (two != null)
                two.setVisibility(View.GONE);

            ImageView three = (ImageView) geptLayout.findViewById(R.id.image_words_gept3);
            if (three != null)
                three.setVisibility(View.GONE);
        }


        if (ceecLayout != null) {

            ImageView level1 = (ImageView) ceecLayout.findViewById(R.id.image_words_ceec1);
            if (level1 != null)
                level1.setVisibility(View.GONE);

            ImageView level2 = (ImageView) ceecLayout.findViewById(R.id.image_words_ceec2);
            if (level2 != null)
                level2.setVisibility(View.GONE);

            ImageView level3 = (ImageView) ceecLayout.findViewById(R.id.image_words_ceec3);
            if (level3 != null)
                level3.setVisibility(View.GONE);

            ImageView level4 = (ImageView) ceecLayout.findViewById(R.id.image_words_ceec4);
            if (level4 != null)
                level4.setVisibility(View.GONE);

            ImageView level5 = (ImageView) ceecLayout.findViewById(R.id.image_words_ceec5);
            if (level5 != null)
                level5.setVisibility(View.GONE);

            ImageView level6 = (ImageView) ceecLayout.findViewById(R.id.image_words_ceec6);
            if (level6 != null)
                level6.setVisibility(View.GONE);
        }

        if (toeicLayout != null) {

            ImageView one = (ImageView) toeicLayout.findViewById(R.id.image_words_toeic1);
            if (one != null)
                one.setVisibility(View.GONE);
        }

        if (wfLayout != null) {

            ImageView level1 = (ImageView) wfLayout.findViewById(R.id.image_words_wf1);
            if (level1 != null)
                level1.setVisibility(View.GONE);

            ImageView level2 = (ImageView) wfLayout.findViewById(R.id.image_words_wf2);
            if (level2 != null)
                level2.setVisibility(View.GONE);

            ImageView level3 = (ImageView) wfLayout.findViewById(R.id.image_words_wf3);
            if (level3 != null)
                level3.setVisibility(View.GONE);

            ImageView level4 = (ImageView) wfLayout.findViewById(R.id.image_words_wf4);
            if (level4 != null)
                level4.setVisibility(View.GONE);

            ImageView level5 = (ImageView) wfLayout.findViewById(R.id.image_words_wf5);
            if (level5 != null)
                level5.setVisibility(View.GONE);

            ImageView level6 = (ImageView) wfLayout.findViewById(R.id.image_words_wf6);
            if (level6 != null)
                level6.setVisibility(View.GONE);

            ImageView level7 = (ImageView) wfLayout.findViewById(R.id.image_words_wf7);
            if (level7 != null)
                level7.setVisibility(View.GONE);

            ImageView level8 = (ImageView) wfLayout.findViewById(R.id.image_words_wf8);
            if (level8 != null)
                level8.setVisibility(View.GONE);
        }

        // Eight "mywords" icons in the remember subsection, matching its eight level rows.
        if (rememberLayout != null) {

            ImageView level1 = (ImageView) rememberLayout.findViewById(R.id.image_words_mywords1);
            if (level1 != null)
                level1.setVisibility(View.GONE);

            ImageView level2 = (ImageView) rememberLayout.findViewById(R.id.image_words_mywords2);
            if (level2 != null)
                level2.setVisibility(View.GONE);

            ImageView level3 = (ImageView) rememberLayout.findViewById(R.id.image_words_mywords3);
            if (level3 != null)
                level3.setVisibility(View.GONE);

            ImageView level4 = (ImageView) rememberLayout.findViewById(R.id.image_words_mywords4);
            if (level4 != null)
                level4.setVisibility(View.GONE);

            ImageView level5 = (ImageView) rememberLayout.findViewById(R.id.image_words_mywords5);
            if (level5 != null)
                level5.setVisibility(View.GONE);

            ImageView level6 = (ImageView) rememberLayout.findViewById(R.id.image_words_mywords6);
            if (level6 != null)
                level6.setVisibility(View.GONE);

            ImageView level7 = (ImageView) rememberLayout.findViewById(R.id.image_words_mywords7);
            if (level7 != null)
                level7.setVisibility(View.GONE);

            ImageView level8 = (ImageView) rememberLayout.findViewById(R.id.image_words_mywords8);
            if (level8 != null)
                level8.setVisibility(View.GONE);
        }
    }
}

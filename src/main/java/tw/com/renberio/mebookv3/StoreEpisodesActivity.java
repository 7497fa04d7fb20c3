/*
 * Store screen for one drama season: it fetches the season's episode list as XML, shows it in a
 * list, and lets a subscriber add single episodes or the whole season to the shared Bookshelf,
 * while a non-subscriber is sent to the subscribe screen. onCreate reads the season data from the
 * intent extras and wires the views, then onPostCreate starts loadEpisodes, whose success callback
 * has parseEpisodes refill episodeList. That list is the one state shared by the inner adapter,
 * the whole-season check and the bulk obtain. The "obtain all" button stays invisible until a
 * non-empty list arrives, and updateObtainButton recomputes it on resume, after the subscribe
 * screen returns and after any obtain.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;

public class StoreEpisodesActivity extends AppCompatActivity {

    // Member variables.
    private EpisodeAdapter episodeAdapter;
    /**
     * Filled in place by parseEpisodes and read directly by EpisodeAdapter, so the adapter needs
     * only notifyDataSetChanged, never a new list.
     */
    private ArrayList<BookItem> episodeList = new ArrayList<>();
    private String dramaId;
    private String dramaSeasonName;
    private String dramaIconName;
    /**
     * Stored on obtained books only when dramaDone is true; otherwise those books get season 0,
     * and the episode-count label stays empty.
     */
    private int dramaSeasonNo = 0;
    private boolean dramaDone = false;

    // UI resources
    private Button obtainAllButton;

    /**
     * Picks one of three button states: subscriber missing episodes (enabled, download all),
     * subscriber owning every episode (disabled), or not subscribed (enabled, subscribe). It never
     * changes visibility, so before the list loads the button stays invisible. It also refreshes
     * the list so each row's obtain icon matches the shelf.
     */
    private void updateObtainButton() {
        boolean subscriberStatus = AppUtils.isSubscribed(this);

        if (subscriberStatus) {
            if (isWholeSeasonObtained()) {
                obtainAllButton.setText(R.string.whole_season_is_obtained);
                obtainAllButton.setTextColor(ContextCompat.getColor(this,
                        R.color.store_whole_season_obtained));
                obtainAllButton.setBackgroundResource(R.drawable.store_bt_subscribe2);
                // Disable the obtain all button.
                obtainAllButton.setEnabled(false);
            } else {
                obtainAllButton.setText(R.string.download_whole_season);
                obtainAllButton.setTextColor(ContextCompat.getColor(this,
                        R.color.store_obtain_whole_season));
                obtainAllButton.setBackgroundResource(R.drawable.store_bt_subscribe1);
                // Enable the obtain all button.
                obtainAllButton.setEnabled(true);
            }
        } else {
            obtainAllButton.setText(R.string.to_subscribe);
            obtainAllButton.setTextColor(ContextCompat.getColor(this,
                    R.color.store_episode_subscribe));
            obtainAllButton.setBackgroundResource(R.drawable.store_bt_subscribe3);
            // Enable the obtain all button.
            obtainAllButton.setEnabled(true);
        }

        if (episodeAdapter != null) {
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The URL comes from a format resource filled with the domain, store id and drama id.
     * Subscription status is read once here, before the fetch, and that captured value decides the
     * button state in onSuccess.
     */
    private void loadEpisodes(String id) {
        if (id == null)
            return;

        final boolean subscriberStatus = AppUtils.isSubscribed(this);
        final String urlString = String.format(
                getString(R.string.url_store_episode_list),
                getString(R.string.renberio_domain_name),
                getString(R.string.store_id), id);

        new PageFetchTask(this, new PageFetchTask.PageFetchCallback() {

            @Override
            public void onFailure() {
                // Page fetch error.
                AppUtils.showMessage(StoreEpisodesActivity.this,
                        R.string.store_connection_fail);
            }

            @Override
            public void onSuccess(String xmlString) {
                // Zero covers empty text, a parse failure, no books, and books that are all of
                // unsupported types.
                int bookCount = parseEpisodes(xmlString);
                if (bookCount == 0) {
                    AppUtils.showMessage(StoreEpisodesActivity.this,
                            R.string.store_drama_no_books);
                } else {
                    // Sets the same three states as updateObtainButton, but with the subscription
                    // status captured before the fetch, and it first makes the button visible.
                    if (obtainAllButton != null) {
                        obtainAllButton.setVisibility(View.VISIBLE);

                        if (subscriberStatus) {
                            // The subscriber is valid. Show a button to download the
                            // whole season.
                            if (isWholeSeasonObtained()) {
                                obtainAllButton.setText(R.string.whole_season_is_obtained);
                                obtainAllButton.setTextColor(ContextCompat.getColor(StoreEpisodesActivity.this,
                                        R.color.store_whole_season_obtained));
                                obtainAllButton.setBackgroundResource(R.drawable.store_bt_subscribe2);
                                // Disable the obtain all button.
                                obtainAllButton.setEnabled(false);
                            } else {
                                obtainAllButton.setText(R.string.download_whole_season);
                                obtainAllButton.setTextColor(ContextCompat.getColor(StoreEpisodesActivity.this,
                                        R.color.store_obtain_whole_season));
                                obtainAllButton.setBackgroundResource(R.drawable.store_bt_subscribe1);
                                // Enable the obtain all button.
                                obtainAllButton.setEnabled(true);
                            }
                        } else {
                            obtainAllButton.setText(R.string.to_subscribe);
                            obtainAllButton.setTextColor(ContextCompat.getColor(StoreEpisodesActivity.this,
                                    R.color.store_episode_subscribe));
                            obtainAllButton.setBackgroundResource(R.drawable.store_bt_subscribe3);
                            // Enable the obtain all button.
                            obtainAllButton.setEnabled(true);
                        }
                    }

                    if (episodeAdapter != null)
                        episodeAdapter.notifyDataSetChanged();
                }
            }

        }).execute(urlString);
    }

    /**
     * Opens the intro screen for one episode. The title is joined as "season,episode"; for example
     * season "S1" and book "Ep 3" give "S1,Ep 3". The icon sent is the season's icon, not the
     * episode's own iconName.
     */
    private void openBookIntro(BookItem item) {
        if (item == null)
            return;

        Intent intent = new Intent(this, BookIntroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", item.bookId);
        bundle.putString("BookSku", item.sku);
        bundle.putString("DeliveryID", item.deliveryId);
        bundle.putString("Title", String.format("%s,%s", dramaSeasonName,
                item.bookName)); // Book title.
        bundle.putString("BookIconName", dramaIconName); // Use the icon
        // image of drama
        // series.
        bundle.putInt("BookTypeNo", item.bookType);
        bundle.putString("BookTypeName", item.bookTypeUser);
        bundle.putInt("VocNumber", item.vocNumber);
        bundle.putInt("BookTrialNo", item.trial);
        bundle.putBoolean("BookHasTrial", item.hasTrial);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Shows a dialog confirming an obtained book, with a transparent window background. Close only
     * dismisses it; download-and-open dismisses it and returns to MainActivity with the book's id,
     * name and type as extras. Returns false only when inflation yields null, and the caller
     * ignores the result.
     */
    private boolean showObtainedDialog(final String bookId,
                                       final String bookName,
                                       final int bookType) {

        final RelativeLayout dialogContainer = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_book_obtained, null);
        if (dialogContainer == null)
            return false;

        // Create the alert dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogContainer);

        // Show the alert dialog.
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Use a transparent background.
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(android.R.color.transparent);

        ImageButton closeButton = (ImageButton) dialogContainer.findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        ImageButton downloadAndOpenButton = (ImageButton) dialogContainer.findViewById(R.id.btn_download_and_open);
        if (downloadAndOpenButton != null) {
            downloadAndOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(StoreEpisodesActivity.this, MainActivity.class);
                    // With CLEAR_TOP, if MainActivity is already in the task, the activities above
                    // it are finished instead of a new MainActivity being stacked on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putString("ObtainedBookID", bookId);
                    bundle.putString("ObtainedBookName", bookName);
                    bundle.putInt("ObtainedBookType", bookType);

                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        return true;
    }

    /**
     * Parses the catalog XML with a SAX CatalogXmlHandler and keeps only supported book types in
     * episodeList. It returns how many were kept, which is what the caller treats as the episode
     * count.
     */
    private int parseEpisodes(String xmlString) {
        if (xmlString == null || xmlString.length() == 0)
            return 0;

        // Determine the type of episode parsing.
        boolean installedFromGooglePlay = false;

        // Check the installer package name of this app. If not installed from
        // the Google Play store, only one episode is kept.
        String installerPackageName = AppUtils.getInstallerPackageName(this);
        String googlePlayPackageName = getString(R.string.google_play_package_name);
        // A null installer name, or any installer other than the Play package name (compared
        // ignoring case), leaves installedFromGooglePlay false, and that limits the list to one
        // episode.
        if (installerPackageName != null &&
                installerPackageName.compareToIgnoreCase(googlePlayPackageName) == 0) {
            installedFromGooglePlay = true;
        }

        int bookCount = 0;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            CatalogXmlHandler xmlHandler = new CatalogXmlHandler();
            xr.setContentHandler(xmlHandler);
            xr.parse(new InputSource(new StringReader(xmlString)));

            ArrayList<BookItem> bookList = xmlHandler.getBooks();
            // Returns before episodeList.clear(), so an empty result leaves any previously shown
            // episodes in place.
            if (bookList == null || bookList.size() == 0)
                return 0;

            // Save the data.
            bookCount = bookList.size();
            episodeList.clear();
            for (BookItem book : bookList) {
                // Missing delivery id and SKU fall back to the book id, so the intro screen always
                // gets non-null values when bookId is set.
                if (book.deliveryId == null)
                    book.deliveryId = book.bookId;
                if (book.sku == null)
                    book.sku = book.bookId;
                // The thumbnail image is the same as book ID.
                book.iconName = book.bookId + ".png";
                // Filter out unsupported book types.
                if (!BookItem.isSupportedBookType(book.bookType))
                    continue;
                // Only supported types reach this point. When not installed from Play, the loop
                // stops after the first one kept, so the list holds at most one episode.
                episodeList.add(book);
                // Add one book only when not installed from Google Play.
                if (!installedFromGooglePlay)
                    break;
            }
            // The kept count can be smaller than bookCount. For example, with 5 parsed books of
            // which 2 are unsupported, a Play install keeps 3 and any other install keeps 1.
            return episodeList.size();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after an exception. It returns 0 if the failure came while parsing, or the
        // raw parsed count if it came after bookCount was set.
        return bookCount;
    }

    /**
     * Returns false as soon as one listed book is missing from the shelf. An empty episodeList
     * yields true, because nothing is missing.
     */
    private boolean isWholeSeasonObtained() {
        // Acquire the bookshelf instance.
        Bookshelf shelf = Bookshelf.getInstance();

        boolean allObtained = true;
        for (BookItem book : episodeList) {
            if (!shelf.contains(book.bookId)) {
                // Found one book which is not obtained.
                allObtained = false;
                break;
            }
        }
        return allObtained;
    }

    private void startSubscribe() {
        Intent intent = new Intent(this, SubscribeActivity.class);
        // Request code 1001 is matched in onActivityResult, where any result code triggers a
        // button refresh.
        startActivityForResult(intent, 1001);
    }

    /**
     * Adds every episode not yet on the shelf as a copy whose name is prefixed with the season
     * name. The loop runs backwards and moves the clock one second per added book, so earlier
     * episodes get later timestamps. For example, at 12:00:00 with three missing episodes, index 2
     * gets 12:00:01, index 1 12:00:02 and index 0 12:00:03.
     */
    private void obtainAllEpisodes() {
        // Acquire the bookshelf instance.
        Bookshelf shelf = Bookshelf.getInstance();
        Calendar now = Calendar.getInstance();

        // Traverse the list in reverse order.
        for (int i=episodeList.size()-1; i>=0; i--) {
            BookItem book = episodeList.get(i);
            if (!shelf.contains(book.bookId)) {
                BookItem addedBook = new BookItem(book);

                addedBook.bookName = String.format("%s,%s", dramaSeasonName, book.bookName);
                // Calendar.add carries the overflow, so 12:00:59 plus one second becomes 12:01:00,
                // with the same carry into hours, days and years.
                now.add(Calendar.SECOND, 1);
                // The timestamp is yyyyMMddHHmmss with zero padding. One is added to the month
                // because Calendar.MONTH counts from zero.
                String datetime = String.format(Locale.getDefault(), "%4d%02d%02d%02d%02d%02d",
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH) + 1,
                        now.get(Calendar.DAY_OF_MONTH),
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        now.get(Calendar.SECOND));
                addedBook.obtainedTime = datetime;
                addedBook.downloaded = false;
                addedBook.accountId = AppUtils.getDeviceId();
                // Season number kept only for a finished drama, matching the single-episode obtain
                // in the adapter.
                addedBook.seasonNo = dramaDone ? dramaSeasonNo : 0;

                shelf.addBook(addedBook);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refreshes the button whether the subscribe screen succeeded or was cancelled, since
        // subscription is read again from AppUtils.
        if (requestCode == 1001) {
            updateObtainButton();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_episodes);

        // Get data from the caller.
        Bundle bundle = getIntent().getExtras();
        // With no extras, dramaId stays null, so onPostCreate never loads episodes and the button
        // stays hidden.
        if (bundle != null) {
            dramaId = bundle.getString("DramaID");
            dramaSeasonName = bundle.getString("DramaSeasonName");
            dramaIconName = bundle.getString("DramaIconName");
            dramaSeasonNo = bundle.getInt("DramaSeasonNo", 0);
            dramaDone = bundle.getBoolean("DramaDone", false);
        }

        // Show the thumbnail image.
        ImageView imageView = (ImageView) findViewById(R.id.image_drama_cover);
        if (imageView != null && dramaIconName != null) {
            // The cover is read from the app's data path joined with the icon name, and it is
            // shown only if the file exists and decodes.
            String thumbPath = String.format("%s/%s",
                    FileUtils.getDataPath(this), dramaIconName);
            if (FileUtils.exists(thumbPath)) {
                Bitmap bitmap = BitmapUtils.decodeFile(thumbPath);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        // Show the name of the drama series.
        TextView textView = (TextView) findViewById(R.id.textview_drama_name);
        if (textView != null) {
            textView.setText(dramaSeasonName);
        }

        // Show the episode count of the drama series.
        textView = (TextView) findViewById(R.id.textview_drama_no);
        if (textView != null) {
            // The total episode count is shown only for a finished drama; otherwise the label is
            // set to an empty string.
            textView.setText(dramaDone ?
                    String.format(Locale.getDefault(), getString(R.string.msg_total_episode_number),
                            dramaSeasonNo)
                            : "");
        }

        // Get the reference of the obtain all button.
        obtainAllButton = (Button) findViewById(R.id.btn_obtain_all);
        if (obtainAllButton != null) {
            // Hide the button right now and wait until episode data is ready.
            obtainAllButton.setVisibility(View.INVISIBLE);
            // Set up the event listener.
            obtainAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Subscription is checked at click time, so a status change after the list
                    // loaded is respected here.
                    if (AppUtils.isSubscribed(StoreEpisodesActivity.this)) {
                        // The shelf is updated first, so the refresh that follows sees the new
                        // books and disables the button.
                        obtainAllEpisodes();
                        updateObtainButton();
                    } else {
                        startSubscribe();
                    }
                }
            });
        }

        // The adapter is created even when the list view is missing, because updateObtainButton
        // and loadEpisodes only null-check it.
        episodeAdapter = new EpisodeAdapter(this);

        ListView listView = (ListView) findViewById(R.id.listview1);
        if (listView != null) {
            // Set up the adapter.
            listView.setAdapter(episodeAdapter);

            // Set up the selection mode.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Register the callback listener.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    // Rows map one-to-one onto episodeList, so the clicked position indexes it
                    // directly.
                    BookItem item = episodeAdapter.getItem(position);
                    if (item == null)
                        return;

                    // Start the book introduction page.
                    openBookIntro(item);
                }
            });
        }

        // Register the listener for the back button.
        ImageButton backButton = (ImageButton) findViewById(R.id.bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Loading starts here, after onCreate has set up the button and adapter that the fetch
     * callback updates. It runs again each time the activity is recreated.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (dramaId != null) {
            loadEpisodes(dramaId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the button and row icons each time the screen returns to the foreground. On
        // the first show this runs before the fetch ends, while the button is still invisible.
        updateObtainButton();
    }

    // EpisodeAdapter Class.
    public class EpisodeAdapter extends BaseAdapter {

        // Instance variables.
        private Context context;

        // Constructor.
        public EpisodeAdapter(Context ctx) {
            context = ctx;
        }

        @Override
        public int getCount() {
            // episodeList is set where it is declared, so this branch always returns its size in
            // the shown code.
            if (episodeList != null)
                return episodeList.size();
            return 0;
        }

        @Override
        public BookItem getItem(int idx) {
            if (episodeList != null)
                return episodeList.get(idx);
            return null;
        }

        @Override
        public long getItemId(int idx) {
            // Ids are not used; item clicks look the book up by position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View v;
            // Recycled rows are reused, so every field below must be set on each bind to avoid
            // showing a previous row's data.
            if (convertView == null) {
                v = LayoutInflater.from(context).inflate(R.layout.list_cell_episode_item, parent, false);
            } else {
                v = convertView;
            }

            BookItem item = getItem(position);
            if (item == null)
                return v;

            // Show the title of the episode.
            TextView titleTextView = v.findViewById(R.id.textview_episode_title);
            if (titleTextView != null) {
                titleTextView.setText(item.bookName);
            }

            // Show the vocs number of the episode.
            TextView vocTextView = v.findViewById(R.id.textview_episode_vocs);
            if (vocTextView != null) {
                // The format resource is filled with the episode's vocabulary count.
                String msg = getString(R.string.bookshelf_word_format);
                vocTextView.setText(
                        String.format(Locale.getDefault(), msg, item.vocNumber));
            }

            // Show the download button.
            final boolean subscriberStatus = AppUtils.isSubscribed(context);
            ImageButton obtainButton = v.findViewById(R.id.btn_obtain);
            if (obtainButton != null) {
                if (subscriberStatus) {
                    obtainButton.setVisibility(View.VISIBLE);

                    // Captured when the row is bound. After an obtain, updateObtainButton calls
                    // notifyDataSetChanged, which rebinds the row with the new state and the owned
                    // icon.
                    final boolean alreadyObtained = Bookshelf.getInstance().contains(item.bookId);
                    obtainButton.setBackgroundResource(alreadyObtained ?
                            R.drawable.store_bt_get2 : R.drawable.store_bt_get1);
                    obtainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Don't re-download the book.
                            if (alreadyObtained)
                                return;

                            // Get the book to be obtained.
                            BookItem item = getItem(position);
                            if (item != null) {
                                BookItem obtainedBook = new BookItem(item);
                                obtainedBook.bookName = String.format("%s,%s", dramaSeasonName, item.bookName);
                                // A single obtain takes its time from AppUtils.currentTimestamp,
                                // unlike the per-second timestamps in obtainAllEpisodes.
                                obtainedBook.obtainedTime = AppUtils.currentTimestamp();
                                obtainedBook.downloaded = false;
                                obtainedBook.accountId = AppUtils.getDeviceId();
                                obtainedBook.seasonNo = dramaDone ? dramaSeasonNo : 0;
                                Bookshelf.getInstance().addBook(obtainedBook);

                                // Show the alert dialog.
                                showObtainedDialog(obtainedBook.bookId,
                                        obtainedBook.bookName, obtainedBook.bookType);
                            }
                            // Runs even if the item lookup gave null, so the button and row icons
                            // are always recomputed after a click that gets past the owned check.
                            updateObtainButton();
                        }
                    });
                } else {
                    obtainButton.setVisibility(View.GONE);
                }
            }
            return v;
        }
    }
}

/*
 * Builds the shelf grid from the shared Bookshelf: loadEntries picks the current sub-tab's books
 * in that tab's order, groups drama episodes into season entries, and the adapter draws titles,
 * covers and delete marks from that one entries list. A tap either asks to remove the entry in
 * delete mode or opens it through openBook. openBook runs the subscription edition's checks,
 * downloads missing content and starts the type's screen through openBookScreen. The current tab,
 * the shared sort order and the last opened book are kept in the fragment's preferences, and the
 * Listener supplied by MainActivity hears about tab changes, delete-mode changes and subscription
 * requests.
 */
package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;

/**
 * The bookshelf tab of MainActivity: the books of the Bookshelf, one sub-tab at a time.
 * <p>
 * Sub-tabs (the indices MainActivity's toolbar follows: no sorting on 0 and 1, neither sorting nor
 * clearing on 7): 0 every book, most recently opened first; 1 every book, newest first; 2 reading
 * books; 3 vocabulary books; 4 test books; 5 movie vocabulary books; 6 drama seasons (the
 * episodes of a season, grouped by the season name before the comma of their titles); 7 the ICRT
 * news. The current sub-tab and the sort order of tabs 2 to 6 are kept in the preferences
 * "BookshelfFragment" (CurrentTab, SortOrder).
 * <p>
 * Opening a book: in the subscription edition a book that is neither a trial nor an ad copy needs
 * a device clock not set back before the last server time (else Listener.onSystemTimeAbnormal) and
 * a valid subscription (else Listener.checkSubscription; without one, a notice offers to subscribe
 * or to check again). A book not yet on the device is downloaded first (DownloadDialog). Then the
 * book's screen opens by type (ReadingCatalogActivity, VocMainActivity, TestCatalogActivity) and the
 * book is remembered as LastOpenBookID, LastOpenBookDeliveryID, LastOpenBookName and
 * LastOpenBookType for MainActivity's resume button. A season opens BookshelfEpisodesActivity and
 * the news tab IcrtActivity, which check the subscription themselves.
 */
public class BookshelfFragment extends Fragment {

    /** What the shelf asks of MainActivity. */
    public interface Listener {
        /** Asks Play whether a valid subscription exists. */
        void checkSubscription(SubscriptionCallback callback);
        /** The sub-tab shown changed (also when the shelf appears). */
        void onBookshelfTabChanged(int tabIndex);
        /** The shelf left or entered delete mode by itself. */
        void setDeleteMode(boolean deleteModeOn);
        /**
         * Called when the user presses subscribe in the unsubscribed notice.
         */
        void openSubscribe();
        /** The device clock lies before the last known server time. */
        void onSystemTimeAbnormal();
        /** Checks the stored subscription against Play again. */
        void recheckSubscription();
    }

    /**
     * The indices follow the order of R.array.bookshelf_tabs and of the buttons built from it;
     * TAB_COUNT bounds both stored and requested indices.
     */
    public static final int TAB_RECENT = 0;
    public static final int TAB_NEWEST = 1;
    public static final int TAB_READING = 2;
    public static final int TAB_VOCABULARY = 3;
    public static final int TAB_TEST = 4;
    public static final int TAB_MOVIE = 5;
    public static final int TAB_DRAMA = 6;
    public static final int TAB_ICRT = 7;
    private static final int TAB_COUNT = 8;

    /** How far the device clock may lie behind the last server time. */
    static final long CLOCK_TOLERANCE_MILLS = 60L * 60L * 1000L;

    private static final String PREFS = "BookshelfFragment";
    /**
     * Key of the cover base address in the arguments; showCover appends an icon name to it.
     */
    private static final String ARG_COVER_URL = "BookCoverUrl";

    /** One cell of the shelf: a book, a drama season or the news. */
    static class ShelfEntry {
        /**
         * book is the shown book or, for a season, its first episode met; episodes is non-null
         * only for a season; news marks the single entry of the news tab.
         */
        BookItem book;
        String seasonName;
        String dramaId;
        ArrayList<BookItem> episodes;
        boolean news;
    }

    /**
     * Set by newInstance or, after re-creation, taken from the host in onAttach; it may stay null,
     * so every use checks it.
     */
    private Listener listener;
    private int currentTab = TAB_RECENT;
    private boolean deleteMode = false;
    /**
     * Rebuilt in place by loadEntries; the adapter and the click handler index into this same
     * list.
     */
    private final ArrayList<ShelfEntry> entries = new ArrayList<ShelfEntry>();
    /**
     * Icon names whose download has started, so each missing cover is requested at most once per
     * fragment instance, even if that download fails.
     */
    private final Set<String> coversLoading = new HashSet<String>();
    private ShelfAdapter adapter;
    private View rootView;

    public static BookshelfFragment newInstance(String bookCoverUrl, Listener listener) {
        BookshelfFragment fragment = new BookshelfFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COVER_URL, bookCoverUrl);
        fragment.setArguments(args);
        // The listener is kept in a field, not in the arguments, so it does not survive
        // re-creation; onAttach covers that case.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // the listener is lost when the fragment is re-created; the host is the listener then
        if ((null == listener) && (activity instanceof Listener))
            listener = (Listener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        // A stored value outside 0 to 7 falls back to tab 0.
        currentTab = getPrefs().getInt("CurrentTab", TAB_RECENT);
        if (currentTab < 0 || currentTab >= TAB_COUNT)
            currentTab = TAB_RECENT;

        LinearLayout tabs = (LinearLayout) rootView.findViewById(R.id.layout_bookshelf_tabs);
        String[] names = getResources().getStringArray(R.array.bookshelf_tabs);
        if (null != tabs) {
            // Bounded by both TAB_COUNT and the resource array, so a shorter array just yields
            // fewer buttons.
            for (int i = 0; i < TAB_COUNT && i < names.length; i++) {
                Button button = (Button) inflater.inflate(R.layout.layout_bookshelf_tab, tabs, false);
                button.setText(names[i]);
                final int index = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTab(index);
                    }
                });
                tabs.addView(button);
            }
        }

        adapter = new ShelfAdapter();
        GridView grid = (GridView) rootView.findViewById(R.id.gridview_bookshelf);
        if (null != grid) {
            grid.setAdapter(adapter);
            // The empty view shows while entries is empty, including when no shelf is open.
            grid.setEmptyView(rootView.findViewById(R.id.textview_bookshelf_empty));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores a click that arrives after entries has shrunk.
                    if (position < entries.size())
                        onEntryClicked(entries.get(position));
                }
            });
        }
        // Loaded before returning so the grid has data on first layout; onResume loads again.
        loadEntries();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads because books may have been added, removed, downloaded or opened while another
        // screen was on top.
        refresh();
        if (null != listener) {
            if (AppUtils.isSubscriptionBuild(getActivity()))
                listener.recheckSubscription();
            // The tab is reported even when unchanged, so MainActivity's toolbar matches it
            // whenever the shelf comes back.
            listener.onBookshelfTabChanged(currentTab);
        }
    }

    private SharedPreferences getPrefs() {
        return getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The sub-tab shown. */
    public int getCurrentTab() {
        return currentTab;
    }

    /** Shows another sub-tab; delete mode ends with the tab. */
    public void selectTab(int index) {
        // Out-of-range indices are ignored without touching state or preferences.
        if (index < 0 || index >= TAB_COUNT)
            return;
        // Delete mode ends first and MainActivity is told, so its button and the shelf stay in
        // step.
        if (deleteMode) {
            deleteMode = false;
            if (null != listener)
                listener.setDeleteMode(false);
        }
        currentTab = index;
        getPrefs().edit().putInt("CurrentTab", index).apply();
        loadEntries();
        if (null != listener)
            listener.onBookshelfTabChanged(index);
    }

    /** Reads the shelf again. */
    public void refresh() {
        // Nothing happens before the view exists or while detached, because loadEntries reads
        // preferences through getActivity.
        if ((null != rootView) && isAdded())
            loadEntries();
    }

    /** The entries of the current sub-tab, as shown. */
    ArrayList<ShelfEntry> getEntries() {
        // Returns the live list, not a copy, and its contents change on every reload.
        return entries;
    }

    private void loadEntries() {
        entries.clear();
        // The news tab never touches the database; it always shows one fixed entry.
        if (TAB_ICRT == currentTab) {
            ShelfEntry news = new ShelfEntry();
            news.news = true;
            entries.add(news);
        } else {
            Bookshelf shelf = Bookshelf.getInstance();
            // Without an open shelf the list stays empty.
            if (null != shelf) {
                int order;
                // Tabs 0 and 1 force their own order, and tabs 2 to 6 use the stored SortOrder.
                if (TAB_RECENT == currentTab)
                    order = Bookshelf.SORT_BY_OPENED;
                else if (TAB_NEWEST == currentTab)
                    order = Bookshelf.SORT_BY_OBTAINED;
                else
                    order = getPrefs().getInt("SortOrder", Bookshelf.SORT_BY_OBTAINED);
                // The shelf's order is swapped in only for this one query and then restored, so
                // the shared Bookshelf keeps whatever order other callers set.
                int oldOrder = shelf.getSortOrder();
                shelf.setSortOrder(order);
                ArrayList<BookItem> books = shelf.getBooks();
                shelf.setSortOrder(oldOrder);
                if (TAB_DRAMA == currentTab)
                    addSeasons(books);
                else
                    for (BookItem book : books)
                        if (belongsToTab(book.bookType, currentTab)) {
                            ShelfEntry entry = new ShelfEntry();
                            entry.book = book;
                            entries.add(entry);
                        }
            }
        }
        if (null != adapter)
            adapter.notifyDataSetChanged();
    }

    /** The seasons of the episodes, in the order their first episode comes. */
    private void addSeasons(ArrayList<BookItem> books) {
        // LinkedHashMap keeps the order in which each season is first met, which follows the sort
        // order of the books.
        Map<String, ShelfEntry> seasons = new LinkedHashMap<String, ShelfEntry>();
        for (BookItem book : books) {
            if (!BookItem.isSeasonType(book.bookType))
                continue;
            // Episodes with the same text before the last comma share one entry; a title without a
            // comma is its own season name.
            String name = seasonNameOf(book.bookName);
            ShelfEntry entry = seasons.get(name);
            if (null == entry) {
                entry = new ShelfEntry();
                entry.seasonName = name;
                // The first episode met stands for the season, and its cover and seasonNo are used
                // when the season opens.
                entry.book = book;
                entry.episodes = new ArrayList<BookItem>();
                entry.dramaId = book.bookId;
                seasons.put(name, entry);
            }
            entry.episodes.add(book);
            // dramaId narrows to the start that all episode ids share; for D12_01 and D12_02 it
            // becomes D12_0.
            entry.dramaId = commonPrefix(entry.dramaId, book.bookId);
        }
        entries.addAll(seasons.values());
    }

    /** The season's name: an episode's title is "season name,episode title". */
    static String seasonNameOf(String bookName) {
        if (null == bookName)
            return "";
        // lastIndexOf keeps earlier commas in the season name, so A,B,C gives A,B.
        int comma = bookName.lastIndexOf(',');
        return (comma >= 0) ? bookName.substring(0, comma) : bookName;
    }

    /** The drama id of a season: what its episodes' ids begin with. */
    static String commonPrefix(String a, String b) {
        // Stops at the first differing character or at the end of the shorter string; ids with no
        // common start give an empty string.
        int n = 0;
        while (n < a.length() && n < b.length() && a.charAt(n) == b.charAt(n))
            n++;
        return a.substring(0, n);
    }

    /** Which sub-tab lists a book type (tabs 0 and 1 list every book). */
    static boolean belongsToTab(int bookType, int tab) {
        switch (tab) {
            case TAB_RECENT:
            case TAB_NEWEST:
                return true;
            case TAB_READING:
                return BookItem.isReadingBook(bookType) || BookItem.isLargeReadingBook(bookType);
            case TAB_VOCABULARY:
                // Movie (9) and drama (10) types have tabs of their own, so this tab keeps only
                // types 6, 7 and 8.
                return BookItem.isVocBook(bookType) && !BookItem.isMovieVocabularyBook(bookType)
                        && !BookItem.isSeasonType(bookType);
            case TAB_TEST:
                return BookItem.isTestBook(bookType);
            case TAB_MOVIE:
                return BookItem.isMovieVocabularyBook(bookType);
            case TAB_DRAMA:
                return BookItem.isSeasonType(bookType);
            // Unknown tabs, including the news tab, list nothing.
            default:
                return false;
        }
    }

    /** The sub-tab that lists a book type. */
    static int tabOf(int bookType) {
        // Tries tabs 2 to 6 in order and returns the first that lists the type; for type 9, tabs 2
        // to 4 fail and 5 is returned, while an unsupported type falls back to tab 0.
        for (int tab = TAB_READING; tab <= TAB_DRAMA; tab++)
            if (belongsToTab(bookType, tab))
                return tab;
        return TAB_RECENT;
    }

    // ---------------------------------------------------------------- toolbar

    /**
     * Whether delete mode can be switched now: MainActivity asks this when its delete button is
     * pressed and switches its button when the answer is true, so the shelf switches its own mode
     * with it. It can be left at any time, and entered on a sub-tab with books (not the news).
     */
    public boolean isDeleteAvailable() {
        // Entering is refused on the news tab or an empty tab, and leaving is always allowed; the
        // call itself toggles the mode, so MainActivity must switch its button whenever this
        // returns true.
        if (!deleteMode && ((TAB_ICRT == currentTab) || entries.isEmpty()))
            return false;
        deleteMode = !deleteMode;
        if (null != adapter)
            adapter.notifyDataSetChanged();
        return true;
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    /** Asks, then removes every book of the current sub-tab from the shelf and the device. */
    public void clearBookshelf() {
        // Does nothing on the news tab or an empty tab, without asking.
        if ((TAB_ICRT == currentTab) || entries.isEmpty())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_confirm_clear_bookshelf);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes what the tab shows when the user confirms, including every episode of
                // each season entry.
                removeEntries(new ArrayList<ShelfEntry>(entries));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /** The next sort order of sub-tabs 2 to 6: by obtaining, by opening, by title. */
    public void sortBookshelf() {
        // Tabs 0 and 1 and the news tab keep a fixed order, so the call is ignored there.
        if (currentTab < TAB_READING || currentTab > TAB_DRAMA)
            return;
        int order = getPrefs().getInt("SortOrder", Bookshelf.SORT_BY_OBTAINED);
        // Cycles 0 to 1 to 2 and back to 0; any other stored value restarts at obtained order.
        if (Bookshelf.SORT_BY_OBTAINED == order)
            order = Bookshelf.SORT_BY_OPENED;
        else if (Bookshelf.SORT_BY_OPENED == order)
            order = Bookshelf.SORT_BY_NAME;
        else
            order = Bookshelf.SORT_BY_OBTAINED;
        getPrefs().edit().putInt("SortOrder", order).apply();
        String[] names = getResources().getStringArray(R.array.bookshelf_sort_orders);
        // The toast is skipped if the names array is shorter than the order value.
        if (order < names.length)
            AppUtils.showToast(getActivity(), names[order]);
        // One SortOrder key serves tabs 2 to 6, so changing it on one tab reorders the others as
        // well.
        loadEntries();
    }

    private void removeEntries(ArrayList<ShelfEntry> removed) {
        Bookshelf shelf = Bookshelf.getInstance();
        if (null == shelf)
            return;
        for (ShelfEntry entry : removed) {
            // The news entry has no files or row, so it is skipped.
            if (entry.news)
                continue;
            ArrayList<BookItem> books = new ArrayList<BookItem>();
            // A season removes all of its episodes, and a single book removes only itself.
            if (null != entry.episodes)
                books.addAll(entry.episodes);
            else
                books.add(entry.book);
            for (BookItem book : books) {
                // The folder deleted here is the one isOnDevice checks, so a removed book counts
                // as not downloaded if it is added again.
                String base = StorageHelper.getRootPath(getActivity()) + "/" + book.bookId;
                FileUtils.delete(base + ".zip");
                FileUtils.deleteDirectory(base);
                shelf.removeBook(book.bookId);
            }
        }
        // Reloads once after all removals, then ends delete mode by itself when nothing is left to
        // delete and tells MainActivity.
        loadEntries();
        if (deleteMode && entries.isEmpty()) {
            deleteMode = false;
            if (null != listener)
                listener.setDeleteMode(false);
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }

    // ---------------------------------------------------------------- opening

    private void onEntryClicked(final ShelfEntry entry) {
        // In delete mode a tap asks to remove the entry instead of opening it, and the news cell
        // ignores taps.
        if (deleteMode) {
            if (entry.news)
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.msg_confirm_remove_book, titleOf(entry)));
            builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ArrayList<ShelfEntry> one = new ArrayList<ShelfEntry>();
                    one.add(entry);
                    removeEntries(one);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
            return;
        }
        if (entry.news)
            startActivity(new Intent(getActivity(), IcrtActivity.class));
        else if (null != entry.episodes)
            openSeason(entry, null);
        else
            openBook(entry.book);
    }

    /**
     * Shows a book on its sub-tab and opens it (MainActivity, for a book just obtained in the store);
     * an episode opens its season with the episode.
     */
    public void showBook(String id, String name, int type) {
        // Switches to the type's tab first; selectTab also reloads entries, which the season
        // search below relies on.
        int tab = tabOf(type);
        if (tab != currentTab)
            selectTab(tab);
        Bookshelf shelf = Bookshelf.getInstance();
        if ((null == shelf) || (null == id))
            return;
        // Scans every book in the shelf's current order for the id; an id that is not on the shelf
        // opens nothing.
        for (BookItem book : shelf.getBooks()) {
            if (!id.equals(book.bookId))
                continue;
            if (BookItem.isSeasonType(book.bookType)) {
                for (ShelfEntry entry : entries) {
                    // The episode opens its season with the episode id preselected; if no season
                    // entry lists it, nothing opens.
                    if (isEpisodeOf(entry, book)) {
                        openSeason(entry, book.bookId);
                        break;
                    }
                }
            } else {
                openBook(book);
            }
            return;
        }
    }

    private static boolean isEpisodeOf(ShelfEntry entry, BookItem book) {
        if (null == entry.episodes)
            return false;
        for (BookItem episode : entry.episodes)
            if (episode.bookId.equals(book.bookId))
                return true;
        return false;
    }

    private void openSeason(ShelfEntry entry, String episodeId) {
        Intent intent = new Intent(getActivity(), BookshelfEpisodesActivity.class);
        Bundle extras = new Bundle();
        // BookshelfEpisodesActivity reads these keys; the icon and season number come from the
        // season's first listed episode.
        extras.putString("DramaID", entry.dramaId);
        extras.putString("DramaSeasonName", entry.seasonName);
        extras.putString("DramaIconName", entry.book.iconName);
        extras.putInt("DramaSeasonNo", entry.book.seasonNo);
        if (null != episodeId)
            extras.putString("DramaEpisodeID", episodeId);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /** True when the device clock lies before the last server time MainActivity saved. */
    static boolean isSystemTimeAbnormal(Context context) {
        // With the one-hour tolerance, a clock at 10:30 against a saved time of 12:00 is abnormal
        // (11:30 is before 12:00), while a clock at 11:30 is not.
        return System.currentTimeMillis() + CLOCK_TOLERANCE_MILLS < MainActivity.getAppTime(context);
    }

    /** Opens a book, after the subscription edition's checks, downloading it first when needed. */
    void openBook(final BookItem book) {
        final Context context = getActivity();
        // Ad copies and trial copies skip every check below and open directly.
        boolean free = AdPolicy.isAdBook(book.bookId) || AdPolicy.isTrialBook(context, book.bookId);
        if (AppUtils.isSubscriptionBuild(context) && !free) {
            // The clock check comes first, so a clock set back blocks opening even while a
            // subscription is stored.
            if (isSystemTimeAbnormal(context)) {
                if (null != listener)
                    listener.onSystemTimeAbnormal();
                return;
            }
            // With no stored subscription MainActivity is asked to check; without a listener the
            // notice shows at once.
            if (!AppUtils.isSubscribed(context)) {
                if (null == listener) {
                    showUnsubscribedNotice();
                    return;
                }
                listener.checkSubscription(new SubscriptionCallback() {
                    @Override
                    public void onResult(boolean valid) {
                        // Both the callback's answer and the stored state must agree before the
                        // book opens; any other result or a failure shows the notice.
                        if (valid && AppUtils.isSubscribed(context))
                            openOrDownload(book);
                        else
                            showUnsubscribedNotice();
                    }

                    @Override
                    public void onFailure() {
                        showUnsubscribedNotice();
                    }
                });
                // Returns now; opening continues, if at all, in the callback.
                return;
            }
        }
        openOrDownload(book);
    }

    private void showUnsubscribedNotice() {
        // The callback may arrive after the fragment is detached, and then no notice is shown.
        if (null == getActivity())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_fail_to_open_unsubscribed_content);
        builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != listener)
                    listener.openSubscribe();
            }
        });
        builder.setNeutralButton(R.string.check_subscription, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != listener)
                    listener.recheckSubscription();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /** The book's folder exists on the device: DownloadTask unpacks it there. */
    static boolean isOnDevice(Context context, BookItem book) {
        // Only the folder counts, so a leftover zip without its folder still leads to a download.
        return FileUtils.isDirectory(StorageHelper.getRootPath(context) + "/" + book.bookId);
    }

    private void openOrDownload(final BookItem book) {
        if (isOnDevice(getActivity(), book)) {
            openBookScreen(book);
            return;
        }
        // The message template takes the book name as its argument.
        String message = String.format(Locale.getDefault(), getString(R.string.msg_store_wait_for_downloading_book), book.bookName);
        DownloadDialog.create(book.bookId, message, new DownloadDialog.Listener() {
            @Override
            public void onProgress(String bookId) {
            }

            @Override
            public void onFailure(String bookId) {
                // Failure only shows a toast, and the row keeps its earlier download state.
                if (null != getActivity())
                    AppUtils.showToast(getActivity(), R.string.generic_connection_failure);
            }

            @Override
            public void onSuccess(String bookId) {
                Bookshelf shelf = Bookshelf.getInstance();
                if (null != shelf) {
                    // The row is marked and dated even if the fragment has since detached; the
                    // screen opens only while it is still attached.
                    shelf.updateDownloadState(bookId, true);
                    shelf.saveUpdateDate(bookId, AppUtils.currentDate());
                }
                if (null != getActivity())
                    openBookScreen(book);
            }
        }).show(getFragmentManager(), "DownloadingRenberio");
    }

    /** The book's screen by its type, with the extras that screen reads. */
    void openBookScreen(BookItem book) {
        Intent intent;
        Bundle extras = new Bundle();
        extras.putString("BookID", book.bookId);
        extras.putString("BookName", book.bookName);
        extras.putInt("BookTypeNo", book.bookType);
        // Reading and large reading books share one screen, told apart by BookLarge; the
        // vocabulary screen takes the delivery id under DeliveryID rather than BookDeliveryID.
        if (BookItem.isReadingBook(book.bookType) || BookItem.isLargeReadingBook(book.bookType)) {
            intent = new Intent(getActivity(), ReadingCatalogActivity.class);
            extras.putString("BookDeliveryID", book.deliveryId);
            extras.putBoolean("BookLarge", BookItem.isLargeReadingBook(book.bookType));
        } else if (BookItem.isVocBook(book.bookType)) {
            intent = new Intent(getActivity(), VocMainActivity.class);
            extras.putString("DeliveryID", book.deliveryId);
        } else if (BookItem.isTestBook(book.bookType)) {
            intent = new Intent(getActivity(), TestCatalogActivity.class);
            extras.putString("BookDeliveryID", book.deliveryId);
        } else {
            // An unsupported type opens nothing and leaves the last-opened record and the open
            // time unchanged.
            return;
        }
        intent.putExtras(extras);

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("LastOpenBookID", book.bookId);
        editor.putString("LastOpenBookDeliveryID", book.deliveryId);
        editor.putString("LastOpenBookName", book.bookName);
        editor.putInt("LastOpenBookType", book.bookType);
        editor.apply();
        // The new open time moves the book to the front of tab 0 and of the open-time sort order.
        Bookshelf shelf = Bookshelf.getInstance();
        if (null != shelf)
            shelf.updateOpenTime(book.bookId, AppUtils.currentTimestamp());
        startActivity(intent);
    }

    // ---------------------------------------------------------------- cells

    private String titleOf(ShelfEntry entry) {
        if (entry.news)
            return getString(R.string.icrt);
        if (null != entry.seasonName)
            return entry.seasonName;
        // Falls back to the book id when the title is null.
        return (null != entry.book.bookName) ? entry.book.bookName : entry.book.bookId;
    }

    /** The cover from the data folder; a missing one is fetched from the cover address once. */
    private void showCover(ImageView view, String iconName) {
        // A grey placeholder is set first so that a recycled cell never shows another entry's
        // cover.
        view.setImageResource(android.R.color.darker_gray);
        if (null == iconName)
            return;
        String path = FileUtils.getDataPath(getActivity()) + "/" + iconName;
        if (FileUtils.exists(path)) {
            Bitmap bitmap = BitmapUtils.decodeBitmap(path, 256, 256);
            // A file that exists but fails to decode keeps the placeholder and is not fetched
            // again.
            if (null != bitmap)
                view.setImageBitmap(bitmap);
            return;
        }
        String coverUrl = getArguments().getString(ARG_COVER_URL);
        // No download starts without a cover address, or when one has already started for this
        // icon.
        if ((null == coverUrl) || coversLoading.contains(iconName))
            return;
        coversLoading.add(iconName);
        // The task saves to the same data path checked above; on completion the grid redraws and
        // the next getView finds the file.
        new CoverDownloadTask(getActivity(), new CoverDownloadTask.CoverDownloadCallback() {
            @Override
            public void onComplete() {
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }).execute(coverUrl + iconName, path);
    }

    private class ShelfAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, since entries have no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycles convertView; every part is set again below so a recycled cell shows the
            // current entry.
            if (null == view)
                view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_bookshelf_item, parent, false);
            ShelfEntry entry = entries.get(position);
            TextView title = (TextView) view.findViewById(R.id.textview_bookshelf_title);
            if (null != title)
                title.setText(titleOf(entry));
            ImageView cover = (ImageView) view.findViewById(R.id.image_bookshelf_cover);
            if (null != cover) {
                if (entry.news)
                    cover.setImageResource(R.drawable.help_bt_icrta);
                else
                    showCover(cover, entry.book.iconName);
            }
            View deleteMark = view.findViewById(R.id.image_bookshelf_delete);
            if (null != deleteMark)
                deleteMark.setVisibility((deleteMode && !entry.news) ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}

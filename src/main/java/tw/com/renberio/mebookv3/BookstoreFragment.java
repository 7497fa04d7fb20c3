/*
 * Shows one list that puts the fixed store categories from resources first and the drama seasons
 * fetched from the catalogue after them, and starts the matching store screen when an entry is
 * tapped. onCreateView builds the adapter, then calls showEntries and loadSeasons; refresh runs
 * that same pair again. The categories array and the seasons list are shared state: showEntries
 * rebuilds the adapter from both in that order, and openEntry maps a list position back into them
 * the same way, so the two must keep matching. loadSeasons fetches in the background, and its
 * success callback parses the reply and replaces the seasons through showSeasons.
 */
package tw.com.renberio.mebookv3;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import tw.com.renberio.mebooksub.R;

/**
 * The store tab of MainActivity: the store's categories (R.array.bookstore_categories, the
 * catalogue's type names) and the drama seasons on sale. A category opens StoreActivity with
 * StoreMode 0 and CategoryName; a season opens StoreEpisodesActivity with DramaID, DramaSeasonName,
 * DramaIconName ({@code <dramaId>.png}, the cover name the store uses), DramaSeasonNo and DramaDone.
 * The seasons come from the catalogue ({@code url_store_movie_list} with the drama type name,
 * CatalogXmlHandler's drama elements). {@link #openWantList()} opens the wish list (StoreMode 1) and
 * {@link #openSearch()} the search (StoreMode 2). The cover address MainActivity passes is kept in
 * the arguments (BookCoverUrl); the list itself shows names only.
 */
public class BookstoreFragment extends Fragment {

    /**
     * Values of the "StoreMode" extra that StoreActivity receives; each open method puts exactly
     * one of them.
     */
    static final int STORE_MODE_CATEGORY = 0;
    static final int STORE_MODE_WANTED = 1;
    static final int STORE_MODE_SEARCH = 2;

    private static final String ARG_COVER_URL = "BookCoverUrl";

    /**
     * Starts empty so that openEntry and showEntries work before onCreateView loads the resource
     * array.
     */
    private String[] categories = new String[0];
    /**
     * Seasons from the last successful catalogue reply, in reply order; they take the list
     * positions after the categories.
     */
    private final ArrayList<DramaItem> seasons = new ArrayList<DramaItem>();
    /**
     * Null until onCreateView runs; showEntries does nothing while it is null.
     */
    private ArrayAdapter<String> adapter;

    /**
     * The cover address goes into the fragment arguments, which the framework keeps when it
     * re-creates the fragment.
     */
    public static BookstoreFragment newInstance(String bookCoverUrl) {
        BookstoreFragment fragment = new BookstoreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COVER_URL, bookCoverUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookstore, container, false);
        // Loaded before showEntries so that list positions line up with the array indices
        // openEntry uses.
        categories = getResources().getStringArray(R.array.bookstore_categories);
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_bookstore_item, R.id.textview_bookstore_item);
        ListView listView = (ListView) view.findViewById(R.id.listview_bookstore);
        // Without the list view the adapter is still filled, but no tap ever reaches openEntry.
        if (null != listView) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    openEntry(position);
                }
            });
        }
        // Categories show at once; the seasons arrive later, and showSeasons then rebuilds the
        // whole list.
        showEntries();
        loadSeasons();
        return view;
    }

    /** Fetches the list again, as after a change of subscription. */
    public void refresh() {
        showEntries();
        loadSeasons();
    }

    /** The categories first, then the seasons. */
    private void showEntries() {
        if (null == adapter)
            return;
        // Clearing first keeps a refresh from adding every entry a second time.
        adapter.clear();
        for (String category : categories)
            adapter.add(category);
        for (DramaItem season : seasons)
            adapter.add(season.dramaName);
        adapter.notifyDataSetChanged();
    }

    /** The entry at a list position: a category, or a season after them. */
    void openEntry(int position) {
        // Example with 5 categories and 2 seasons: position 3 opens categories[3], position 6
        // opens seasons.get(1), and position 7 matches neither branch, so nothing opens.
        if (position < categories.length)
            openCategory(categories[position]);
        else if (position - categories.length < seasons.size())
            openSeason(seasons.get(position - categories.length));
    }

    private void openCategory(String categoryName) {
        Intent intent = new Intent(getActivity(), StoreActivity.class);
        intent.putExtra("StoreMode", STORE_MODE_CATEGORY);
        intent.putExtra("CategoryName", categoryName);
        startActivity(intent);
    }

    private void openSeason(DramaItem season) {
        Intent intent = new Intent(getActivity(), StoreEpisodesActivity.class);
        Bundle extras = new Bundle();
        extras.putString("DramaID", season.dramaId);
        extras.putString("DramaSeasonName", season.dramaName);
        extras.putString("DramaIconName", season.dramaId + ".png");
        extras.putInt("DramaSeasonNo", season.episodeNo);
        extras.putBoolean("DramaDone", season.isDone);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /** The store's search screen. */
    public void openSearch() {
        Intent intent = new Intent(getActivity(), StoreActivity.class);
        intent.putExtra("StoreMode", STORE_MODE_SEARCH);
        startActivity(intent);
    }

    /** The wish list. */
    public void openWantList() {
        Intent intent = new Intent(getActivity(), StoreActivity.class);
        intent.putExtra("StoreMode", STORE_MODE_WANTED);
        startActivity(intent);
    }

    /** Asks the catalogue for the drama seasons; a failure leaves the categories alone. */
    private void loadSeasons() {
        // No activity means the fragment is detached, for example when refresh is called too
        // early; then nothing is fetched.
        if (null == getActivity())
            return;
        String type;
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch branch, which
            // leaves the type empty, is only there to satisfy the checked exception.
            type = URLEncoder.encode(getString(R.string.bookstore_drama_type), "utf-8");
        } catch (UnsupportedEncodingException e) {
            type = "";
        }
        // The template is filled in this order: domain name, store id, encoded type.
        String url = String.format(Locale.getDefault(), getString(R.string.url_store_movie_list),
                getString(R.string.renberio_domain_name), getString(R.string.store_id), type);
        new UrlFetchTask(getActivity(), false, new UrlFetchTask.FetchCallback() {
            // A failed fetch changes nothing, so the categories and any earlier seasons stay
            // listed.
            @Override
            public void onError() {
            }

            @Override
            public void onSuccess(String response) {
                // A reply that can't be parsed gives an empty list, which clears the seasons
                // shown.
                showSeasons(parseSeasons(response));
            }
        }).execute(url);
    }

    /** Lists these seasons after the categories. */
    void showSeasons(ArrayList<DramaItem> found) {
        // The list is replaced rather than appended to, so repeated refreshes never duplicate
        // seasons.
        seasons.clear();
        seasons.addAll(found);
        showEntries();
    }

    /** The drama elements of a catalogue reply; empty when it can't be read. */
    static ArrayList<DramaItem> parseSeasons(String xml) {
        // The broad catch covers parser setup, SAX and I/O errors, and a null reply, which the
        // StringReader constructor rejects with a NullPointerException.
        try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            CatalogXmlHandler handler = new CatalogXmlHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(xml)));
            return handler.getDramas();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<DramaItem>();
        }
    }
}

/*
 * Shows a grid of store books, fetched as catalog XML from a remote store, and lets the user
 * obtain, try, mark as wanted or buy them through Play Billing. onCreate picks one of three pages:
 * a wanted list posted by id, a single category, or a keyword search. It also wires the search
 * box, creates one grid adapter according to movie mode, and connects the BillingClient before
 * starting the first fetch. Fetched XML goes through CatalogXmlHandler into the shared books list.
 * In movie mode loadBooksFromXml fills that list directly for ObtainGridAdapter; otherwise
 * loadSearchResults asks billing for product details and refills it later, storing per-product
 * ProductState entries in BookGridAdapter. Purchases come back through purchaseUpdateListener,
 * which either only marks adapter state or hands each purchase to handlePurchase, depending on
 * whether PurchaseActivity is open.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;

/**
 * Holds the state both grid adapters read. books is the one list every grid renders, coverBaseUrl
 * prefixes cover downloads, and ownedSkus is the latest snapshot of owned product ids that
 * loadSearchResults uses for each ProductState's purchased flag.
 */
public class StoreActivity extends AppCompatActivity {
    /**
     * Selects the page: WANTED_STORE, CATEGORY_STORE, or any other value for keyword search. The
     * default of 0 equals CATEGORY_STORE.
     */
    private int storeMode = 0;
    private String categoryName = null;
    /**
     * Keeps the 10 default only when the intent carries no extras at all. With extras that lack
     * the key, Bundle.getInt returns 0.
     */
    private int categorySubType = 10;
    /**
     * Cleared and refilled by every load. Both adapters read it by position, so a refill is only
     * seen after notifyDataSetChanged on the adapter in use.
     */
    private ArrayList<BookItem> books = new ArrayList<>();
    private EditText searchInput;
    private Button clearButton;
    private TextView movieTypeNameView;
    private RelativeLayout waitLayout;
    /**
     * Set from AppUtils.isMovieEdition in onCreate. It decides which single adapter exists
     * (movieAdapter or bookAdapter) and which loader parses fetched XML.
     */
    private boolean movieMode;
    /**
     * Comma-split from the CategorySubTypeNames extra, and only filled in movie mode with sub type
     * 11; otherwise it stays null.
     */
    private String[] movieTypeNames = null;
    /**
     * Holds the radio choice while showMovieTypeDialog is open; only OK copies it into
     * movieTypeIndex, and Cancel leaves the index as it was.
     */
    private int dialogSelection;
    private int movieTypeIndex = 0;
    private ObtainGridAdapter movieAdapter = null;
    private BookGridAdapter bookAdapter = null;
    /**
     * Prefix for cover image downloads. It is seeded from SharedPreferences in onCreate, replaced
     * by the pic URL of each parsed catalog, and falls back to a string resource when the catalog
     * gives none.
     */
    private String coverBaseUrl = null;
    private BillingClient billingClient = null;
    /**
     * Becomes true only in onBillingSetupFinished with an OK response, and false again on
     * disconnect. While it is false, loadSearchResults and queryOwnedProducts do nothing.
     */
    private boolean billingReady = false;
    /**
     * True from the moment a cover tap starts PurchaseActivity until onActivityResult sees its
     * request code. While true, purchase updates only refresh adapter state instead of going
     * through handlePurchase.
     */
    private boolean awaitingPurchaseResult = false;
    /**
     * Full product ids in package.bookid.sku form for purchased in-app items, rebuilt by
     * queryOwnedProducts and read when loadSearchResults builds each ProductState.
     */
    private HashSet<String> ownedSkus = new HashSet<>();
    /**
     * Receives the outcome of every launchBillingFlow made by this activity's BillingClient, since
     * it is registered as the client's listener in onCreate.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            int responseCode = result.getResponseCode();
            // Canceled or failed flows, and an OK result without a purchase list, change nothing
            // here.
            if (BillingClient.BillingResponseCode.OK != responseCode || null == purchases) {
                return;
            }

            // While PurchaseActivity is on top, this path only sets the purchased flag of matching
            // ProductState entries; it neither adds to the bookshelf nor acknowledges anything.
            if (awaitingPurchaseResult) {
                if (null == bookAdapter) {
                    return;
                }

                for (Purchase purchase : purchases) {
                    // Pending purchases are skipped on both paths; only the PURCHASED state
                    // counts.
                    if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState()) {
                        continue;
                    }
                    // Only the first SKU of each purchase is used. It is the full product id,
                    // which is also the key BookGridAdapter stores states under, so
                    // markAsPurchased can find it.
                    String sku = purchase.getSkus().get(0);
                    if (null != sku) {
                        bookAdapter.markAsPurchased(sku);
                    }
                }
                bookAdapter.notifyDataSetChanged();
                return;
            }

            // Outside PurchaseActivity, each purchase goes through handlePurchase, which puts the
            // book on the bookshelf and acknowledges it.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    };

    /**
     * Keeps the label in step with movieTypeIndex, first resetting an out-of-range index to 0.
     * With no type names the label keeps whatever text it had.
     */
    private void refreshMovieTypeLabel() {
        if (null == movieTypeNameView) {
            return;
        }

        if (null != movieTypeNames && movieTypeNames.length > 0) {
            if (movieTypeIndex < 0 || movieTypeIndex >= movieTypeNames.length) {
                movieTypeIndex = 0;
            }

            movieTypeNameView.setText(movieTypeNames[movieTypeIndex]);
        }
    }

    /**
     * Empties and focuses the search box, then asks for the soft keyboard 50 ms later from a
     * posted Runnable, so the request runs after the focus change has been handled on the UI
     * thread.
     */
    private void showSearchKeyboard() {
        if (null == searchInput) {
            return;
        }

        searchInput.setText("");
        searchInput.requestFocus();
        searchInput.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm) {
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 50);
    }

    /**
     * Movie-mode loader. It parses catalog XML synchronously into books and returns how many books
     * were kept, so callers can report "not found" on 0. Null or empty XML and an empty catalog
     * give 0. If an exception is thrown, it returns the raw catalog size when getBooks had already
     * run, otherwise 0.
     */
    private int loadBooksFromXml(String xmlString, boolean fromTheStore) {
        // books is emptied before any early return, so even rejected input leaves the grid with no
        // data.
        books.clear();

        if (null == xmlString || 0 == xmlString.length()) {
            return 0;
        }

        // allIncluded is true only when the installer package equals the google_play_package_name
        // resource, ignoring case. Otherwise the loop below stops after the first kept book.
        boolean allIncluded = false;
        String installerPackage = AppUtils.getInstallerPackageName(this);
        if (null != installerPackage && 0 == installerPackage.compareToIgnoreCase(this.getString(R.string.google_play_package_name))) {
            allIncluded = true;
        }

        int totalCount = 0;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            CatalogXmlHandler xmlHandler = new CatalogXmlHandler();
            xr.setContentHandler(xmlHandler);

            InputSource is = new InputSource(new StringReader(xmlString));
            xr.parse(is);

            ArrayList<BookItem> booksTmp = xmlHandler.getBooks();
            if (null == booksTmp || 0 == booksTmp.size()) {
                return 0;
            }
            totalCount = booksTmp.size();

            // Cover URL handling shared with loadSearchResults: it falls back to the default path
            // resource, then writes BookCoverUrl only when the new value differs from the stored
            // one, ignoring case, so an unchanged URL causes no preference write.
            coverBaseUrl = xmlHandler.getPicUrl();
            if (null == coverBaseUrl || 0 == coverBaseUrl.length()) {
                coverBaseUrl = this.getString(R.string.url_book_cover_default_path);
            }
            if (null != coverBaseUrl) {
                SharedPreferences sp_cover_url = getSharedPreferences("StoreActivity", MODE_PRIVATE);
                String urlTmp = sp_cover_url.getString("BookCoverUrl", null);
                if (null == urlTmp || 0 != coverBaseUrl.compareToIgnoreCase(urlTmp)) {
                    SharedPreferences.Editor editor = sp_cover_url.edit();
                    editor.putString("BookCoverUrl", coverBaseUrl);
                    editor.apply();
                }
            }

            // A missing deliveryId or sku defaults to bookId, and the icon is always bookId plus
            // .png. For example, bookId B12 with no sku gets sku B12 and icon B12.png.
            for (BookItem book : booksTmp) {
                if (null == book.deliveryId) {
                    book.deliveryId = book.bookId;
                }
                if (null == book.sku) {
                    book.sku = book.bookId;
                }
                book.iconName = book.bookId + ".png";

                // Books whose type is none of reading, large reading, vocabulary or test are
                // dropped before the name suffix and the allIncluded break apply.
                if (!BookItem.isReadingBook(book.bookType)
                        && !BookItem.isLargeReadingBook(book.bookType)
                        && !BookItem.isVocBook(book.bookType)
                        && !BookItem.isTestBook(book.bookType)) {
                    continue;
                }

                // Movie vocabulary books get the voc_book string appended to their display name.
                // This mutates the parsed item, which is a fresh object on every parse.
                if (BookItem.isMovieVocabularyBook(book.bookType)) {
                    book.bookName += this.getString(R.string.voc_book);
                }

                books.add(book);

                if (!allIncluded) {
                    break;
                }
            }

            // The kept count can be smaller than the catalog size because of the type filter and
            // the allIncluded break.
            return books.size();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalCount;

    }

    /**
     * Maps a full product id to a book in books by comparing its last dot-separated segment with
     * each book's sku, ignoring case. For example, p.q.b12.B12 yields B12, which matches a book
     * whose sku is b12. It returns null for a null id, an empty list or no match.
     */
    private BookItem findBookByName(String fullName) {
        if (null == fullName || 0 == books.size()) {
            return null;
        }

        String[] splits = fullName.split("\\.");
        String targetId = null;
        if (null != splits && splits.length > 0) {
            targetId = splits[splits.length-1];
        }
        if (null == targetId) {
            return null;
        }

        for (BookItem bookItem : books) {
            if (0 == bookItem.sku.compareToIgnoreCase(targetId)) {
                return bookItem;
            }
        }

        return null;
    }

    /**
     * Grants a completed purchase. It finds the book via findBookByName, stamps the added date,
     * obtained time and due false, adds it to the Bookshelf, acknowledges it if needed, shows the
     * obtained dialog, and flags the adapter state. Pending purchases, empty SKU lists and SKUs
     * with no book in books are ignored.
     */
    private void handlePurchase(Purchase purchase) {
        if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState()) {
            return;
        }

        ArrayList skus = purchase.getSkus();
        if (skus.size() == 0) {
            return;
        }

        String sku = (String)skus.get(0);
        BookItem targetBook = null;
        // A purchase for a product that is not in the currently loaded books is silently skipped,
        // so it is only granted while its book is on screen.
        if (null == sku || null == (targetBook = findBookByName(sku))) {
            return;
        }

        Bookshelf bookshelf = Bookshelf.getInstance();

        if (null != bookshelf) {
            targetBook.iconName = targetBook.bookId + ".png";
            targetBook.addedDate = AppUtils.currentDate();
            targetBook.due = false; // not due
            targetBook.obtainedTime = AppUtils.currentTimestamp();
            bookshelf.addBook(targetBook);

            // Acknowledgement is sent only for purchases not yet acknowledged, so a purchase
            // reported again is not acknowledged twice. The acknowledgement response is ignored.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // nothing to do
                    }
                });
            }

            showObtainedDialog(targetBook.bookId, targetBook.bookName, targetBook.bookType);
        }

        // The full product id matches the key loadSearchResults stored the state under. This step
        // also runs when the bookshelf singleton is null.
        if (null != bookAdapter) {
            bookAdapter.markAsPurchased(sku);
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks billing for in-app SkuDetails of the given ids and gives callback a map from product id
     * to details on the UI thread. Any non-OK response becomes callback.onFailure. With a null
     * callback the query still runs, but nothing is reported.
     */
    private void queryProductDetails(final ArrayList<String> skus, final ProductCallback callback) {
        ArrayList<String> skusCopy = new ArrayList<>(skus);
        SkuDetailsParams.Builder querySkuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        querySkuDetailsParamsBuilder.setSkusList(skusCopy).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(querySkuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
                    if (null != callback) {
                        final HashMap<String, SkuDetails> products = new HashMap<>();
                        // Ids the store does not know are simply absent from the map; callers test
                        // each id with get.
                        for (SkuDetails sd : skuDetailsList) {
                            products.put(sd.getSku(), sd);
                        }

                        // Posted to the UI thread because callers touch views and the shared books
                        // list.
                        StoreActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProductsLoaded(products);
                            }
                        });
                    }
                }
                else if (null != callback) {
                    StoreActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        });

    }

    /**
     * Movie-mode obtain action. The paid edition adds the catalog item itself. The free edition
     * adds a trial copy whose id gets the _50 suffix and trial level 1, so B12 becomes B12_50.
     * When the bookshelf already holds that id, a toast naming the book is shown instead.
     */
    private void addToBookshelf(BookItem item) {
        if (null == item) {
            return;
        }

        boolean paid = AppUtils.isPaidEdition(this);
        String bookId = item.bookId + (paid ? "" : "_50");

        Bookshelf bookshelf = Bookshelf.getInstance();
        if (bookshelf.contains(bookId)) {
            AppUtils.showToast(this, String.format(getString(R.string.msg_store_book_already_in_bookshelf), item.bookName));
            return;
        }

        if (paid) {
            // For movie vocabulary books in the paid edition, sku and deliveryId are both reset to
            // bookId before the item is stored.
            if (BookItem.isMovieVocabularyBook(item.bookType)) {
                item.deliveryId = item.sku = item.bookId;
            }

            item.iconName = item.bookId + ".png";
            item.addedDate = AppUtils.currentDate();
            item.due = false; // not due
            item.obtainedTime = AppUtils.currentTimestamp();
            bookshelf.addBook(item);
            showObtainedDialog(item.bookId, item.bookName, item.bookType);
        }
        else {
            // Works on a copy, so the item in books keeps its original id and hasTrial. The movie
            // grid then shows it as obtained because it checks for bookId plus _50.
            BookItem book = new BookItem(item);
            book.bookId += "_50";
            book.hasTrial = false; // no more trial book
            book.addedDate = AppUtils.currentDate();
            book.due = false; // not due
            book.trial = 1; // set free trial level
            book.obtainedTime = AppUtils.currentTimestamp();
            bookshelf.addBook(book);
            showObtainedDialog(book.bookId, book.bookName, book.bookType);
        }

        // Only the movie grid is refreshed here, because bookAdapter is null in movie mode.
        if (null != movieAdapter) {
            movieAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the obtained dialog with a close button and a button that opens MainActivity with the
     * book id, name and type as extras. FLAG_ACTIVITY_CLEAR_TOP closes every activity above an
     * existing MainActivity in the task, this store included. Returns false only when inflation
     * yields no layout.
     */
    private boolean showObtainedDialog(final String bookId, final String title, final int typeNo) {
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_book_obtained, null);
        if (null == layout) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.show();

        Window window = dialog.getWindow();
        if (null != window) {
            // A transparent window background leaves only the inflated layout's own drawing
            // visible around the content.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.btn_close);
        if (null != closeButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        ImageButton openButton = (ImageButton) layout.findViewById(R.id.btn_download_and_open);
        if (null != openButton) {
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    Intent intent = new Intent(StoreActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putString("ObtainedBookID", bookId);
                    bundle.putString("ObtainedBookName", title);
                    bundle.putInt("ObtainedBookType", typeNo);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });
        }

        return true;
    }

    /**
     * Non-movie loader. It parses catalog XML, then asks billing for each book's product details
     * and later refills books with only the books the store knows. It returns the parsed catalog
     * size at once, not the final count. It returns 0 in movie mode, for empty XML, and while
     * billing is not ready. With fromTheStore true, books already owned are left out.
     */
    private int loadSearchResults(String xmlString, final boolean fromTheStore) {
        if (movieMode) {
            return 0;
        }

        // books is cleared before the early returns, so a rejected call still empties the grid's
        // data.
        books.clear();

        if (null == xmlString || 0 == xmlString.length()) {
            return 0;
        }

        // When billing setup has not finished, no parsing happens and callers see 0, the same as
        // an empty catalog.
        if (!billingReady) {
            return 0;
        }

        int totalBookCount = 0;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            CatalogXmlHandler xmlHandler = new CatalogXmlHandler();
            xr.setContentHandler(xmlHandler);

            InputSource is = new InputSource(new StringReader(xmlString));
            xr.parse(is);

            final ArrayList<BookItem> booksTmp = xmlHandler.getBooks();
            if (null == booksTmp || 0 == booksTmp.size()) {
                return 0;
            }
            totalBookCount = booksTmp.size();

            coverBaseUrl = xmlHandler.getPicUrl();
            if (null == coverBaseUrl || 0 == coverBaseUrl.length()) {
                coverBaseUrl = this.getString(R.string.url_book_cover_default_path);
            }
            if (null != coverBaseUrl) {
                SharedPreferences sp_cover_url = getSharedPreferences("StoreActivity", MODE_PRIVATE);
                String urlTmp = sp_cover_url.getString("BookCoverUrl", null);
                if (null == urlTmp || 0 != coverBaseUrl.compareToIgnoreCase(urlTmp)) {
                    SharedPreferences.Editor editor = sp_cover_url.edit();
                    editor.putString("BookCoverUrl", coverBaseUrl);
                    editor.apply();
                }
            }

            for (BookItem bookItem : booksTmp) {
                bookItem.iconName = bookItem.bookId + ".png";
            }

            // Product ids are the package name, the lower-cased bookId and the sku joined by dots.
            // For example, package p.q, bookId B12 and sku b12 give p.q.b12.b12.
            // BookGridAdapter.getView rebuilds the same string, so both places must keep this
            // format.
            final ArrayList<String> skus = new ArrayList<>();
            final String packageName = this.getApplicationContext().getPackageName();
            for (BookItem bookItem : booksTmp) {
                skus.add(String.format("%s.%s.%s", packageName, bookItem.bookId.toLowerCase(), bookItem.sku));
            }

            // The wait overlay stays up until the product query reports back, whether it succeeds
            // or fails.
            if (null != waitLayout) {
                waitLayout.setVisibility(View.VISIBLE);
            }

            queryProductDetails(skus, new StoreActivity.ProductCallback() {
                @Override
                public void onFailure() {
                    if (null != waitLayout) {
                        waitLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onProductsLoaded(HashMap<String, SkuDetails> products) {
                    if (null != waitLayout) {
                        waitLayout.setVisibility(View.GONE);
                    }

                    // Cleared again because the refill runs later on the UI thread and must start
                    // from an empty list.
                    books.clear();

                    // skus was built in booksTmp order, so index i of both lists is the same book.
                    // Books the store returned no details for are left out.
                    for (int i = 0; i < skus.size(); i++) {
                        String sku = skus.get(i);
                        SkuDetails sd = products.get(sku);
                        if (null != sd) {
                            // ownedSkus holds the last queryOwnedProducts answer; if that query
                            // has not completed yet, every product counts as unpurchased.
                            boolean purchased = ownedSkus.contains(sku);
                            if (fromTheStore && purchased) {
                                continue;
                            }

                            books.add(booksTmp.get(i));
                            if (null != bookAdapter) {
                                // States are keyed by full product id and survive across loads;
                                // putState replaces an older entry for the same id.
                                bookAdapter.putState(sku, new ProductState(sku, sd, purchased));
                            }
                        }
                    }
                    if (null != bookAdapter) {
                        bookAdapter.notifyDataSetChanged();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalBookCount;
    }

    /**
     * Price-button action keyed by full product id. For an owned product it re-adds the book to
     * the bookshelf without billing, or shows a toast if it is already there. Otherwise it starts
     * the billing flow with the stored SkuDetails. The outcome of a started flow arrives in
     * purchaseUpdateListener, not here.
     */
    private void purchaseBook(final String sku) {
        if (null == billingClient) {
            return;
        }

        if (null == sku || 0 == sku.length()) {
            return;
        }

        if (null == bookAdapter) {
            return;
        }

        final ProductState state = bookAdapter.getState(sku);
        if (null == state) {
            return;
        }

        // Re-claim path: the book is found through its last id segment, so the same sku rule as
        // findBookByName applies.
        if (state.purchased) {
            // re-claim
            BookItem book = findBookByName(sku);
            if (null == book) {
                return;
            }

            Bookshelf bookshelf = Bookshelf.getInstance();
            if (bookshelf.contains(book.bookId)) {
                AppUtils.showToast(this, String.format(getString(R.string.msg_store_book_already_in_bookshelf), book.bookName));
            }
            else {
                book.iconName = book.bookId + ".png";
                book.addedDate = AppUtils.currentDate();
                book.due = false; // not due
                book.obtainedTime = AppUtils.currentTimestamp();
                bookshelf.addBook(book);
                showObtainedDialog(book.bookId, book.bookName, book.bookType);

                bookAdapter.markAsPurchased(sku);
                bookAdapter.notifyDataSetChanged();
            }

            return;
        }

        final SkuDetails skuDetails = state.skuDetails;
        if (null == skuDetails) {
            return;
        }

        BillingFlowParams.Builder purchaseParamsBuilder = BillingFlowParams.newBuilder();
        purchaseParamsBuilder.setSkuDetails(skuDetails);
        BillingFlowParams billingFlowParams = purchaseParamsBuilder.build();

        BillingResult result = billingClient.launchBillingFlow(StoreActivity.this, billingFlowParams);
        int responseCode = result.getResponseCode();
        // Only immediate launch errors are handled here: already-owned and unavailable items get
        // toasts, and other codes are ignored.
        if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == responseCode) {
            AppUtils.showToast(this, R.string.msg_purchase_already_owned_item);
        }
        else if (BillingClient.BillingResponseCode.ITEM_UNAVAILABLE == responseCode) {
            AppUtils.showToast(this, R.string.msg_purchase_unavailable_item);
        }
    }

    /**
     * Builds the search URL from the url_store_search template with domain, store id, encoded
     * business type, encoded keyword and the fixed type string. It fetches the URL with
     * PageFetchTask and routes the XML to the loader for the current mode. The result count view
     * shows whatever that loader returned.
     */
    private void searchBooks(String keyword) {
        String urlTemplate = this.getString(R.string.url_store_search);
        String storeId = this.getString(R.string.store_id);
        String businessType = "";
        String encodedKeyword = "";
        // Java guarantees UTF-8 support, so the catch is not expected to run; if it did, the empty
        // defaults would go into the URL.
        try {
            businessType = URLEncoder.encode(this.getString(R.string.business_type), "utf-8");
            encodedKeyword = URLEncoder.encode(keyword, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String bookTypes = "11111";

        String urlStore = String.format(urlTemplate
                , this.getString(R.string.renberio_domain_name)
                , storeId
                , businessType
                , encodedKeyword
                , bookTypes);

        PageFetchTask storeSearchTask = new PageFetchTask(this, new PageFetchTask.PageFetchCallback() {
            @Override
            public void onFailure() {
                AppUtils.showToast(StoreActivity.this, R.string.store_connection_fail);
            }

            @Override
            public void onSuccess(String xmlString) {
                if (movieMode) {
                    // In movie mode the count is the number of kept books, known as soon as
                    // parsing ends.
                    int bookCount = loadBooksFromXml(xmlString, AppUtils.isPaidEdition(StoreActivity.this) ? false : true);
                    if (0 == bookCount) {
                        AppUtils.showToast(StoreActivity.this, R.string.store_search_not_found);
                    }

                    TextView resultCountView = (TextView) findViewById(R.id.textview_result_count);
                    if (null != resultCountView) {
                        String countString = String.format(StoreActivity.this.getString(R.string.store_search_result_count), bookCount);
                        resultCountView.setText(countString);
                    }

                    if (null != movieAdapter) {
                        movieAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // In non-movie mode the count is the catalog size from the parse. The grid is
                    // refreshed later by the product query callback, so it is refreshed here only
                    // when nothing was found.
                    int bookCount = loadSearchResults(xmlString, false);
                    if (0 == bookCount) {
                        AppUtils.showToast(StoreActivity.this, R.string.store_search_not_found);
                        if (null != bookAdapter) {
                            bookAdapter.notifyDataSetChanged();
                        }
                    }

                    TextView resultCountView = (TextView) findViewById(R.id.textview_result_count);
                    if (null != resultCountView) {
                        String countString = String.format(StoreActivity.this.getString(R.string.store_search_result_count), bookCount);
                        resultCountView.setText(countString);
                    }
                }
            }
        });

        storeSearchTask.execute(urlStore);
    }

    /**
     * Returns the selected movie type name, or null when there are no names or the index is out of
     * range.
     */
    private String currentMovieType() {
        if (null == movieTypeNames || movieTypeIndex < 0 || movieTypeIndex >= movieTypeNames.length) {
            return null;
        }

        return movieTypeNames[movieTypeIndex];
    }

    /**
     * Single-choice dialog over movieTypeNames that starts at the current index. OK with a new
     * choice updates the label and reloads the category. OK on the same choice, or Cancel, changes
     * nothing.
     */
    private void showMovieTypeDialog() {
        if (null == movieTypeNames || 0 == movieTypeNames.length) {
            return;
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

        dialogSelection = movieTypeIndex;
        mBuilder.setSingleChoiceItems(movieTypeNames, movieTypeIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int newIndex) {
                dialogSelection = newIndex;
            }
        });

        mBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Choosing the entry already shown skips the reload, saving a network fetch.
                if (dialogSelection == movieTypeIndex) {
                    return;
                }

                movieTypeIndex = dialogSelection;
                refreshMovieTypeLabel();

                openCategory(categoryName, categorySubType);
            }
        });

        mBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Rebuilds ownedSkus from billing's purchased in-app items. It is skipped in movie mode and
     * before setup succeeds, and in the shown code it is called only from onBillingSetupFinished.
     */
    private void queryOwnedProducts() {
        if (movieMode) {
            return;
        }

        if (null == billingClient || !billingReady) {
            return;
        }

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (BillingClient.BillingResponseCode.OK != billingResult.getResponseCode()) {
                    return;
                }

                // The set is cleared only after an OK response, so a failed query keeps the
                // previous contents.
                ownedSkus.clear();
                for (Purchase purchase : purchases) {
                    if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState()) {
                        continue;
                    }
                    ArrayList<String> skus = purchase.getSkus();
                    if (skus.size() > 0) {
                        ownedSkus.add(skus.get(0));
                    }
                }
            }
        });
    }

    /**
     * Loads one category. In movie mode with sub type 11 it uses the movie list template with the
     * selected movie type, or with the category name when none is selected. Otherwise it uses the
     * single-category template with the business type and name. The XML goes to the loader for the
     * mode, and a toast reports an empty result.
     */
    private void openCategory(String name, int subType) {
        String urlStore = "";

        String storeId = this.getString(R.string.store_id);
        if (movieMode && 11 == subType) {
            String type = currentMovieType();
            if (null == type) {
                type = name;
            }
            String encodedName = "";
            try {
                encodedName = URLEncoder.encode(type, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlStore = String.format(this.getString(R.string.url_store_movie_list)
                    , this.getString(R.string.renberio_domain_name)
                    , storeId
                    , encodedName);
        }
        else {
            String urlTemplate = this.getString(R.string.url_store_single_category);
            String businessType = "";
            String encodedName = "";
            try {
                businessType = URLEncoder.encode(this.getString(R.string.business_type), "utf-8");
                encodedName = URLEncoder.encode(name, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlStore = String.format(urlTemplate
                    , this.getString(R.string.renberio_domain_name)
                    , storeId
                    , businessType
                    , encodedName);
        }

        PageFetchTask categoryTask = new PageFetchTask(this, new PageFetchTask.PageFetchCallback() {
            @Override
            public void onFailure() {
                AppUtils.showToast(StoreActivity.this, R.string.store_connection_fail);
            }

            @Override
            public void onSuccess(String xmlString) {
                if (movieMode) {
                    int bookCount = loadBooksFromXml(xmlString, AppUtils.isPaidEdition(StoreActivity.this) ? false : true);
                    if (0 != bookCount) {
                        if (null != movieAdapter) {
                            movieAdapter.notifyDataSetChanged();
                        }
                        return;
                    }

                    if (null != movieAdapter) {
                        movieAdapter.notifyDataSetChanged();
                    }

                }
                else {
                    // loadSearchResults also returns 0 while billing is not ready, which leads to
                    // the same no-books toast below.
                    int bookCount = loadSearchResults(xmlString, false);
                    if (0 != bookCount) {
                        return;
                    }
                }

                AppUtils.showToast(StoreActivity.this, R.string.store_category_no_books);
            }
        });

        categoryTask.execute(urlStore);
    }

    /**
     * Clears awaitingPurchaseResult whatever result code PurchaseActivity returned, so later
     * purchase updates go through handlePurchase again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PURCHASE_ACTIVITY) {
            awaitingPurchaseResult = false;
        }
    }

    /**
     * Reads the StoreMode, CategoryName, CategorySubType and CategorySubTypeNames extras, builds
     * views and listeners, starts the billing connection, then starts the load for the mode. The
     * adapters are created before any load because every loader callback refreshes them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        String movieTypeNamesString = null;
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            storeMode = bundle.getInt("StoreMode", 0);
            categoryName = bundle.getString("CategoryName");
            categorySubType = bundle.getInt("CategorySubType");
            movieTypeNamesString = bundle.getString("CategorySubTypeNames");
        }

        movieMode = AppUtils.isMovieEdition(this);
        RelativeLayout movieTypeLayout = (RelativeLayout) findViewById(R.id.layout_movie_type);
        if (null != movieTypeLayout) {
            // The movie type selector is shown only in movie mode for sub type 11; its label
            // starts at the first name, matching movieTypeIndex 0.
            if (movieMode && 11 == categorySubType) {
                movieTypeLayout.setVisibility(View.VISIBLE);
                if (null != movieTypeNamesString) {
                    movieTypeNames = movieTypeNamesString.split(",");
                }

                movieTypeNameView = (TextView) findViewById(R.id.textview_movie_type_name);
                if (null != movieTypeNameView) {
                    if (null != movieTypeNames && movieTypeNames.length > 0) {
                        movieTypeNameView.setText(movieTypeNames[0]);
                    }
                }
                ImageButton selectMovieTypeButton = (ImageButton) findViewById(R.id.btn_select_movie_type);
                if (null != selectMovieTypeButton) {
                    selectMovieTypeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showMovieTypeDialog();
                        }
                    });
                }
            }
            else {
                movieTypeLayout.setVisibility(View.GONE);
            }
        }

        RelativeLayout bodyLayout = (RelativeLayout) findViewById(R.id.layout_body);
        if (null != bodyLayout) {
            int bgDrawableId = movieMode ? R.drawable.bg_home_store_pat : R.drawable.bg_home_store1b;
            bodyLayout.setBackgroundResource(bgDrawableId);
        }

        // Seeds coverBaseUrl with the last persisted value, so covers can be downloaded before any
        // catalog has been parsed in this session.
        SharedPreferences sp_cover_url = getSharedPreferences("StoreActivity", MODE_PRIVATE);
        coverBaseUrl = sp_cover_url.getString("BookCoverUrl", null);

        searchInput = (EditText) findViewById(R.id.edit_input);
        if (null != searchInput) {
            // The search field is hidden by default; only the general store page makes it visible
            // below.
            searchInput.setVisibility(View.GONE);
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // A search starts only on the keyboard's search action with a trimmed,
                    // non-empty keyword. Returning false lets the default editor action handling
                    // continue.
                    if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                        String keyword = searchInput.getText().toString().trim();
                        if (keyword.length() > 0) {
                            searchBooks(keyword);
                        }
                    }
                    return false;
                }
            });

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // The clear button is visible only while the field has text. The watcher
                    // null-checks clearButton because that button is looked up after this listener
                    // is registered.
                    if (null != clearButton) {
                        clearButton.setVisibility(searchInput.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        clearButton = (Button) findViewById(R.id.btn_clear);
        if (null != clearButton) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (null != searchInput) {
                        searchInput.setText("");
                    }
                }
            });
        }

        String titleString = "";
        if (WANTED_STORE == storeMode) { // wanted store
            titleString = getString(R.string.wanted_book_list);
        }
        else if (CATEGORY_STORE == storeMode) { // category store
            titleString = (null != categoryName) ? categoryName : "";
        }
        else { // general store
            titleString = getString(R.string.store_search);
            if (null != searchInput) {
                searchInput.setVisibility(View.VISIBLE);
            }
        }

        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        if (null != textTitle) {
            textTitle.setText(titleString);
        }

        // Exactly one adapter is created and the other stays null, which is why every refresh
        // elsewhere checks for null.
        final GridView gridView = (GridView) findViewById(R.id.gridview);
        if (null != gridView) {
            if (movieMode) {
                movieAdapter = new ObtainGridAdapter(this);
                gridView.setAdapter(movieAdapter);
            }
            else {
                bookAdapter = new BookGridAdapter(this);
                gridView.setAdapter(bookAdapter);
            }
        }

        waitLayout = (RelativeLayout) findViewById(R.id.layout_please_wait);

        // The client delivers every purchase result to purchaseUpdateListener.
        // enablePendingPurchases must be called on this builder before build, or the library
        // refuses to create the client.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases()
                .build();
        billingReady = false;
        // Connecting is asynchronous, so the loads started below may finish before setup does, and
        // in that case loadSearchResults returns 0.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection shows a non-cancelable dialog whose OK button closes the
                // store.
                StoreActivity.this.billingReady = false;

                AlertDialog.Builder mBuilder = new AlertDialog.Builder(StoreActivity.this);

                mBuilder.setMessage(getString(R.string.msg_no_google_account_to_purchase));
                mBuilder.setCancelable(false);
                mBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        StoreActivity.this.finish();
                    }
                });

                AlertDialog mDialog = mBuilder.create();
                mDialog.show();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup only shows a toast and leaves billingReady false, so non-movie
                // loads keep returning 0.
                if (BillingClient.BillingResponseCode.OK != billingResult.getResponseCode()) {
                    AppUtils.showToast(StoreActivity.this, getString(R.string.msg_no_google_account_to_purchase));
                    return;
                }

                billingReady = true;
                if (!movieMode) {
                    queryOwnedProducts();
                }
            }
        });


        if (WANTED_STORE == storeMode) { // wanted store

            // Collects the ids of wanted items, comma-joined. For example, wanted A1 and b2 give
            // A1,b2, which is sent upper-cased as A1,B2 in the POST body.
            List<WantItem> wantedItems = WantListStore.getInstance().getItems();
            String ids = "";
            for (WantItem item : wantedItems) {
                if (item.wanted) {
                    ids =(0 == ids.length()) ? (ids + item.bookId) : (ids + "," + item.bookId);
                }
            }

            String urlTemplate = this.getString(R.string.url_get_book_items_with_post_ids);
            String storeId = this.getString(R.string.store_id);

            String urlStore = String.format(urlTemplate
                    , this.getString(R.string.renberio_domain_name)
                    , storeId);

            if (ids.length() > 0) {
                HttpPostTask storePostTask = new HttpPostTask(this
                        , getResources().getString(R.string.store_loading)
                        , new HttpPostTask.PostCallback() {
                    @Override
                    public void onError(int code) {
                        AppUtils.showToast(StoreActivity.this, R.string.store_connection_fail);
                    }

                    @Override
                    public void onSuccess(String xmlString) {
                        if (movieMode) {
                            int bookCount = loadBooksFromXml(xmlString, AppUtils.isPaidEdition(StoreActivity.this) ? false : true);
                            if (0 == bookCount) {
                                if (null != movieAdapter) {
                                    movieAdapter.notifyDataSetChanged();
                                }

                                AppUtils.showToast(StoreActivity.this, R.string.store_no_books);
                            }
                            else {
                                if (null != movieAdapter) {
                                    movieAdapter.notifyDataSetChanged();
                                }

                            }
                        }
                        else {
                            // The wanted list passes fromTheStore true, so books the user already
                            // owns are hidden.
                            loadSearchResults(xmlString, true);
                        }
                    }
                });

                storePostTask.execute(urlStore, ids.toUpperCase());
            }
            else {
                // With no wanted ids, no request is made and only an informational dialog appears.
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

                mBuilder.setMessage(R.string.msg_store_no_wanted_books);
                mBuilder.setCancelable(false);
                mBuilder.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog mDialog = mBuilder.create();
                mDialog.show();
            }
        }
        else if (CATEGORY_STORE == storeMode) { // category store
            openCategory(categoryName, categorySubType);
        }
        else { // general store
            // The general store loads nothing until the user submits a keyword.
            showSearchKeyboard();
        }

        ImageButton btnBack = (ImageButton) findViewById(R.id.bt_back);
        if (null != btnBack) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ending the connection stops billing callbacks into an activity that is gone.
        if (null != billingClient) {
            billingClient.endConnection();
        }
    }

    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redrawing on resume makes every cell re-read Bookshelf and WantListStore, so button
        // states reflect changes made while the store was in the background.
        if (movieMode) {
            if (null == movieAdapter) {
                return;
            }
            movieAdapter.notifyDataSetChanged();
        }
        else {
            if (null == bookAdapter) {
                return;
            }
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * View references cached in each BookGridAdapter cell's tag, so recycled cells skip
     * findViewById.
     */
    static class BookGridHolder {
        TextView titleView;
        Button priceButton;
        ImageButton trialButton;
        ImageButton wantButton;
        ImageView coverView;
        ImageView typeBarView;

        ImageButton coverButton;
    }

    /**
     * Result of queryProductDetails; both methods are called on the UI thread.
     */
    static protected interface ProductCallback {
        void onProductsLoaded(HashMap<String, SkuDetails> products);
        void onFailure();
    }

    /**
     * Non-movie grid over books. It also owns productStates, the map from full product id to
     * SkuDetails and purchased flag that drives the price, trial and want buttons.
     */
    public class BookGridAdapter extends BaseAdapter {
        private Context context;
        private HashMap<String, ProductState> productStates = new HashMap<>();

        public BookGridAdapter(Context context) {
            this.context = context;
        }

        public ProductState
        getState(String sku) {
            return productStates.get(sku);
        }

        public void
        putState(String sku, ProductState state) {
            productStates.put(sku, state);
        }

        /**
         * Sets purchased on an existing state. Returns false for a null or unknown id and never
         * creates a state.
         */
        public boolean
        markAsPurchased(String sku) {
            if (null == sku) {
                return false;
            }

            ProductState state = productStates.get(sku);
            if (null == state) {
                return false;
            }

            state.purchased = true;

            return true;
        }

        @Override
        public int getCount() {
            return (null != books) ? books.size() : 0;
        }

        @Override
        public BookItem getItem(int position) {
            return (null != books) ? books.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds one cell: title, type bar, price button, trial button, want toggle, cover image
         * and cover tap. A book with no ProductState gets no new price listener and no trial
         * button, and its want button stays visible.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final BookGridHolder holder;

            if (null == view) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_store_grid_item, parent, false);

                holder = new BookGridHolder();
                holder.titleView = (TextView) view.findViewById(R.id.textViewBookName);
                holder.priceButton = (Button) view.findViewById(R.id.btn_price);
                holder.trialButton = (ImageButton) view.findViewById(R.id.btn_trial);
                holder.wantButton = (ImageButton) view.findViewById(R.id.btn_want);
                holder.coverView = (ImageView) view.findViewById(R.id.image_book_cover);
                holder.typeBarView = (ImageView) view.findViewById(R.id.image_book_type_bar);
                holder.coverButton = (ImageButton) view.findViewById(R.id.btn_book_cover);

                view.setTag(holder);
            }
            else {
                holder = (BookGridHolder) view.getTag();
            }

            final BookItem item = books.get(position);

            String packageName = StoreActivity.this.getApplicationContext().getPackageName();
            // Must match the id format built in loadSearchResults, otherwise getState returns null
            // for every cell.
            final String bookKey = String.format("%s.%s.%s", packageName, item.bookId.toLowerCase(), item.sku);
            final ProductState state = getState(bookKey);

            if (null != holder.titleView) {
                if (null != item) {
                    holder.titleView.setText(item.bookName);
                }
            }

            if (null != holder.typeBarView) {
                holder.typeBarView.setVisibility(View.VISIBLE);
                if (BookItem.isReadingBook(item.bookType) || BookItem.isLargeReadingBook(item.bookType)) {
                    holder.typeBarView.setBackgroundResource(R.drawable.typebar_reading);
                }
                else if (BookItem.isVocBook(item.bookType)) {
                    holder.typeBarView.setBackgroundResource(R.drawable.typebar_voc);
                }
                else if (BookItem.isTestBook(item.bookType)) {
                    holder.typeBarView.setBackgroundResource(R.drawable.typebar_testing);
                }
                else {
                    holder.typeBarView.setVisibility(View.INVISIBLE);
                }
            }

            if (null != holder.priceButton) {
                if (null != state) {
                    // An owned product reads Purchased, disabled, when the bookshelf already holds
                    // its bookId. Otherwise it reads Reclaim, which purchaseBook handles by
                    // re-adding the book without billing.
                    if (state.purchased) {
                        if (Bookshelf.getInstance().contains(item.bookId)) {
                            holder.priceButton.setText(StoreActivity.this.getString(R.string.purchased));
                            holder.priceButton.setEnabled(false);
                        }
                        else {
                            holder.priceButton.setText(StoreActivity.this.getString(R.string.reclaim));
                            holder.priceButton.setEnabled(true);
                        }
                    }
                    else {
                        holder.priceButton.setText(state.skuDetails.getPrice());
                        holder.priceButton.setEnabled(true);
                    }

                    holder.priceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            purchaseBook(bookKey);
                        }
                    });
                }
            }

            if (null != holder.trialButton) {
                holder.trialButton.setVisibility(View.GONE);

                final Bookshelf shelf = Bookshelf.getInstance();

                // A trial is offered only for an unpurchased product with hasTrial whose _50 copy
                // is not already on the shelf.
                if (null != state && !state.purchased && item.hasTrial && !shelf.contains(item.bookId + "_50")) {
                    holder.trialButton.setVisibility(View.VISIBLE);
                }

                holder.trialButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null == shelf) {
                            return;
                        }

                        // Same trial copy as the free path of addToBookshelf: id plus _50, trial
                        // level 1, no further trial.
                        BookItem book = new BookItem(item);
                        book.bookId += "_50";
                        book.hasTrial = false; // no more trial book
                        book.addedDate = AppUtils.currentDate();
                        book.due = false; // not due
                        book.trial = 1; // set free trial level
                        book.obtainedTime = AppUtils.currentTimestamp();
                        shelf.addBook(book);
                        StoreActivity.BookGridAdapter.this.notifyDataSetChanged();
                        showObtainedDialog(book.bookId, book.bookName, book.bookType);
                    }
                });
            }

            if (null != holder.wantButton) {
                // Once purchased, the want toggle is hidden.
                holder.wantButton.setVisibility((null != state && state.purchased) ? View.GONE : View.VISIBLE);

                final WantListStore wantListStore = WantListStore.getInstance();
                if (null != wantListStore) {
                    WantItem wantItem = wantListStore.getItem(item.bookId);
                    holder.wantButton.setBackgroundResource((null != wantItem && wantItem.wanted) ? R.drawable.store_bt_wantb: R.drawable.store_bt_wanta);
                }

                holder.wantButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null == wantListStore) {
                            return;
                        }

                        // Toggle rule: an existing item flips its wanted flag, and a missing one
                        // is created as wanted.
                        WantItem wantItem = wantListStore.getItem(item.bookId);
                        boolean newWanted = true;
                        if (null != wantItem) {
                            newWanted = !wantItem.wanted;
                            wantListStore.setWanted(item.bookId, newWanted);
                        }
                        else {
                            wantItem = new WantItem();
                            wantItem.bookId = item.bookId;
                            wantItem.wanted = newWanted;
                            wantListStore.addItem(wantItem);
                        }

                        holder.wantButton.setBackgroundResource((newWanted) ? R.drawable.store_bt_wantb: R.drawable.store_bt_wanta);
                    }
                });
            }

            // The image is cleared first so a recycled cell never shows the previous book's cover.
            // A missing local file is downloaded from coverBaseUrl, and the adapter is refreshed
            // on completion so the cell redraws from the saved file.
            if (null != holder.coverView && null != item.iconName) {
                holder.coverView.setImageDrawable(null);

                final String filePath = String.format("%s/%s"
                        , FileUtils.getDataPath(context)
                        , item.iconName);

                if (!FileUtils.exists(filePath)) {
                    if (null != coverBaseUrl) {
                        // A slash is inserted only when the base lacks a trailing one. For
                        // example, base .../covers with B12.png gives .../covers/B12.png.
                        String urlBookImage = String.format("%s%s%s"
                                , coverBaseUrl
                                , ('/' == coverBaseUrl.charAt(coverBaseUrl.length()-1)) ? "" : "/"
                                , item.iconName);

                        CoverDownloadTask downloadTask = new CoverDownloadTask(context
                                , new CoverDownloadTask.CoverDownloadCallback() {
                            @Override
                            public void onComplete() {
                                StoreActivity.BookGridAdapter.this.notifyDataSetChanged();
                            }
                        });

                        downloadTask.execute(urlBookImage, filePath);
                    }
                }
                else {
                    Bitmap bitmap = BitmapUtils.decodeFile(filePath);
                    if (null != bitmap) {
                        holder.coverView.setImageBitmap(bitmap);
                    }
                }
            }

            if (null != holder.coverButton) {
                holder.coverButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opens PurchaseActivity with the book details, purchased flag and price.
                        // awaitingPurchaseResult is set before the start, so purchases made there
                        // only update states here until its result returns.
                        Intent intent = new Intent(context, PurchaseActivity.class);
                        Bundle bundle = new Bundle();

                        final ProductState state = getState(bookKey);
                        if (null == state) {
                            return;
                        }

                        bundle.putString("ProductID", bookKey);
                        bundle.putString("Title", item.bookName);
                        bundle.putString("DeliveryID", item.deliveryId);
                        bundle.putInt("BookTypeNo", item.bookType);
                        bundle.putString("BookTypeName", item.bookTypeUser);
                        bundle.putString("BookIconName", item.iconName);
                        bundle.putInt("VocNumber", item.vocNumber);
                        bundle.putInt("BookTrialNo", item.trial);
                        bundle.putBoolean("BookHasTrial", item.hasTrial);

                        bundle.putBoolean("IsPurchased", state.purchased);
                        bundle.putString("Price", state.skuDetails.getPrice());

                        intent.putExtras(bundle);

                        awaitingPurchaseResult = true;
                        startActivityForResult(intent, PURCHASE_ACTIVITY);

                    }
                });
            }

            return view;
        }
    }

    /**
     * View references cached in each ObtainGridAdapter cell's tag.
     */
    static class ObtainGridHolder {
        TextView titleView;
        Button obtainButton;
        ImageView coverView;
        ImageView typeBarView;
        ImageView trialCoverView;
        ImageButton coverButton;
    }

    /**
     * Movie-mode grid with no billing. Its obtain button depends only on the paid edition flag and
     * the bookshelf contents.
     */
    public class ObtainGridAdapter extends BaseAdapter {
        private Context context;

        public ObtainGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return (null != books) ? books.size() : 0;
        }

        @Override
        public BookItem getItem(int position) {
            return (null != books) ? books.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            ObtainGridHolder holder;
            if (null == view) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_store2_grid_item, parent, false);

                holder = new ObtainGridHolder();
                holder.titleView = (TextView) view.findViewById(R.id.textViewBookName);
                holder.obtainButton = (Button) view.findViewById(R.id.btn_obtain);
                holder.coverView = (ImageView) view.findViewById(R.id.image_book_cover);
                holder.typeBarView = (ImageView) view.findViewById(R.id.image_book_type_bar);
                holder.trialCoverView = (ImageView) view.findViewById(R.id.image_trial_cover);
                holder.coverButton = (ImageButton) view.findViewById(R.id.btn_book_cover);

                view.setTag(holder);
            }
            else {
                holder = (ObtainGridHolder) view.getTag();
            }

            final BookItem item = books.get(position);

            if (null != holder.titleView) {
                if (null != item) {
                    holder.titleView.setText(item.bookName);
                }
            }

            if (null != holder.typeBarView && null != item) {
                holder.typeBarView.setVisibility(View.VISIBLE);
                if (BookItem.isReadingBook(item.bookType) || BookItem.isLargeReadingBook(item.bookType)) {
                    holder.typeBarView.setBackgroundResource(R.drawable.typebar_reading);
                }
                else if (BookItem.isVocBook(item.bookType)) {
                    holder.typeBarView.setBackgroundResource(R.drawable.typebar_voc);
                }
                else if (BookItem.isTestBook(item.bookType)) {
                    holder.typeBarView.setBackgroundResource(R.drawable.typebar_testing);
                }
                else {
                    holder.typeBarView.setVisibility(View.INVISIBLE);
                }
            }

            boolean paid = AppUtils.isPaidEdition(context);

            if (null != holder.trialCoverView && null != item) {
                // The trial badge shows only in the free edition, and only for books that have a
                // trial.
                holder.trialCoverView.setVisibility((paid || !item.hasTrial) ? View.GONE : View.VISIBLE);
            }

            if (null != holder.obtainButton && null != item) {
                String bookId = item.bookId;
                final Bookshelf shelf = Bookshelf.getInstance();

                String text = "";
                boolean enabled = false;
                int textColor = 0;
                int bgColor = 0;
                // Paid edition: Obtained and disabled when bookId is on the shelf, Obtain
                // otherwise. Free edition: no trial gives subscription needed and disabled; a
                // trial copy bookId_50 on the shelf gives Obtained; otherwise Obtain trial. Colors
                // follow the enabled state.
                if (paid) {
                    if (shelf.contains(bookId)) {
                        text = StoreActivity.this.getString(R.string.obtained);
                        textColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_text);
                        bgColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_bkgnd);
                    }
                    else {

                        text = StoreActivity.this.getString(R.string.obtain);
                        enabled = true;
                        textColor = ContextCompat.getColor(context, R.color.store_item_obtainable_text);
                        bgColor = ContextCompat.getColor(context, R.color.store_item_obtainable_bkgnd);
                    }
                }
                else {
                    if (!item.hasTrial) {
                        text = StoreActivity.this.getString(R.string.subscription_needed);
                        textColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_text);
                        bgColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_bkgnd);
                    }
                    else {
                        if (shelf.contains(bookId + "_50")) {
                            text = StoreActivity.this.getString(R.string.obtained);
                            textColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_text);
                            bgColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_bkgnd);
                        }
                        else {
                            text = StoreActivity.this.getString(R.string.obtain_trial);
                            enabled = true;
                            textColor = ContextCompat.getColor(context, R.color.store_item_obtainable_text);
                            bgColor = ContextCompat.getColor(context, R.color.store_item_obtainable_bkgnd);
                        }
                    }
                }

                holder.obtainButton.setText(text);
                holder.obtainButton.setEnabled(enabled);
                holder.obtainButton.setTextColor(textColor);
                holder.obtainButton.setBackgroundColor(bgColor);

                // The listener is set even when the button is disabled. A disabled button gets no
                // clicks, and addToBookshelf checks the shelf again anyway.
                holder.obtainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addToBookshelf(item);
                    }
                });
            }

            if (null != holder.coverView && null != item && null != item.iconName) {
                holder.coverView.setImageDrawable(null);

                final String filePath = String.format("%s/%s"
                        , FileUtils.getDataPath(context)
                        , item.iconName);

                if (!FileUtils.exists(filePath)) {
                    if (null != coverBaseUrl) {
                        String urlBookImage = String.format("%s%s%s"
                                , coverBaseUrl
                                , ('/' == coverBaseUrl.charAt(coverBaseUrl.length()-1)) ? "" : "/"
                                , item.iconName);

                        CoverDownloadTask downloadTask = new CoverDownloadTask(context
                                , new CoverDownloadTask.CoverDownloadCallback() {
                            @Override
                            public void onComplete() {
                                StoreActivity.ObtainGridAdapter.this.notifyDataSetChanged();
                            }
                        });

                        downloadTask.execute(urlBookImage, filePath);
                    }
                }
                else {
                    Bitmap bitmap = BitmapUtils.decodeFile(filePath);
                    if (null != bitmap) {
                        holder.coverView.setImageBitmap(bitmap);
                    }
                }
            }

            // A cover tap opens BookIntroActivity with the book's details; no result is expected
            // back.
            if (null != holder.coverButton) {
                holder.coverButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (null == item) {
                            return;
                        }

                        Intent intent = new Intent(context, BookIntroActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("BookID", item.bookId);
                        bundle.putString("BookSku", item.sku);
                        bundle.putString("DeliveryID", item.deliveryId);
                        bundle.putString("Title", item.bookName);
                        bundle.putString("BookIconName", item.iconName);

                        bundle.putInt("BookTypeNo", item.bookType);
                        bundle.putString("BookTypeName", item.bookTypeUser);
                        bundle.putInt("VocNumber", item.vocNumber);
                        bundle.putInt("BookTrialNo", item.trial);
                        bundle.putBoolean("BookHasTrial", item.hasTrial);

                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }

            return view;
        }
    }

    /**
     * Request code linking the cover tap's startActivityForResult to the check in
     * onActivityResult.
     */
    private static final int PURCHASE_ACTIVITY = 1001;
    /**
     * Values of the StoreMode extra; any value other than these two gives the keyword search page.
     */
    private static final int WANTED_STORE = 1;
    private static final int CATEGORY_STORE = 0;
}

/*
 * Fills a list with one cell per search hit, showing the matching page's text and colouring every
 * case-insensitive occurrence of the search string red. setItems and setSearchText supply the
 * data. getView looks up each hit's page in BookStore or PageStore, then shows either its decoded
 * content or its summary, depending on the hit type. Both text branches strip HTML, remove CRLF
 * pairs and run the same non-overlapping highlight loop.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;

public class SearchResultAdapter extends BaseAdapter {
    private Context context;
    /**
     * Never null: setItems swaps null or empty input for a fresh empty list, so getCount and
     * getItem work before any data arrives.
     */
    private ArrayList<SearchResults.SearchHit> items = new ArrayList<>();
    /**
     * Read on each getView call, so a new value only shows in cells drawn after it is set.
     */
    private String             searchText;
    /**
     * When true, pages are looked up in BookStore by each hit's leafId and page. Otherwise
     * PageStore is looked up by page number alone.
     */
    private boolean            multiBook;

    public SearchResultAdapter(Context context, boolean multiBook) {
        this.context = context;
        this.multiBook = multiBook;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * A non-empty list is kept by reference, so later changes the caller makes to it show up in
     * this adapter.
     */
    public void setItems(ArrayList<SearchResults.SearchHit> items) {
        if (null == items || items.size() <= 0) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SearchResults.SearchHit getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids do not follow a hit across setItems calls.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates only when no recycled cell is offered; a recycled one still holds the previous
        // hit's text.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.list_cell_read_search, viewGroup, false);
        }

        TextView textView = (TextView) view.findViewById(R.id.textview_search);
        if (textView != null) {
            // Clearing first matters for recycled cells: a missing page, empty text or a type
            // other than 0 or 1 leaves this cell blank instead of showing old text.
            textView.setText("");

            SearchResults.SearchHit item = items.get(i);
            int page = item.page;
            int type = item.type; // 0:page content, 1:page summary
            PageContent pageContent;
            if (multiBook) {
                pageContent = BookStore.getInstance().getPage(item.leafId, page);
            } else {
                pageContent = PageStore.getInstance().getSentence(page);
            }
            if (pageContent != null) {
                if (0 == type) {
                    String content = pageContent.content;
                    if (content != null && content.length() > 0) {
                        // Content goes through AppUtils.decodeContent before HTML is stripped; the
                        // summary branch below skips the decoding step.
                        String contentText = AppUtils.stripHtml(AppUtils.decodeContent(pageContent.content)).replace("\r\n", "");
                        // hilight the user search term
                        String searchTerm = this.searchText;
                        if (searchTerm != null && searchTerm.length() > 0) {
                            // convert to SpannableString
                            SpannableString contentSpanText = new SpannableString(contentText);

                            // match the search term
                            String lowerText = contentText.toLowerCase();
                            String lowerTerm = searchTerm.toLowerCase();
                            // Both strings are lowercased so matching ignores case; for text "Abab
                            // ab" and term "AB", matches start at 0, 2 and 5, giving spans 0–2,
                            // 2–4 and 5–7.
                            int matchStart = lowerText.indexOf(lowerTerm, 0);
                            while (matchStart >= 0) {
                                // 0xFFFF0000 is opaque red in ARGB. The span covers matchStart up to,
                                // but not including, matchStart plus the term length.
                                contentSpanText.setSpan(new ForegroundColorSpan(0xFFFF0000), matchStart, matchStart + lowerTerm.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                // Resuming after the end of the match keeps spans from
                                // overlapping: "aaa" with term "aa" marks only 0–2.
                                matchStart = lowerText.indexOf(lowerTerm, matchStart + lowerTerm.length());
                            }
                            // set the text as SpannableString
                            textView.setText(contentSpanText);
                        } else {
                            // search term is not used
                            // just put the whole page
                            textView.setText(contentText);
                        }
                    }
                } else if (1 == type) {
                    // Summary hits use the summary field without decoding, but otherwise follow
                    // the content branch step for step.
                    String summary = pageContent.summary;
                    if (summary != null && summary.length() > 0) {
                        String summaryText = AppUtils.stripHtml(pageContent.summary).replace("\r\n", "");
                        // hilight the user search term
                        String searchTerm = this.searchText;
                        if (searchTerm != null && searchTerm.length() > 0) {
                            // convert to SpannableString
                            SpannableString summarySpanText = new SpannableString(summaryText);

                            // match the search term
                            String lowerText = summaryText.toLowerCase();
                            String lowerTerm = searchTerm.toLowerCase();
                            // Same case-folded scan and red spans as for page content.
                            int matchStart = lowerText.indexOf(lowerTerm, 0);
                            while (matchStart >= 0) {
                                summarySpanText.setSpan(new ForegroundColorSpan(0xFFFF0000), matchStart, matchStart + lowerTerm.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                matchStart = lowerText.indexOf(lowerTerm, matchStart + lowerTerm.length());
                            }
                            // set the text as SpannableString
                            textView.setText(summarySpanText);
                        } else {
                            // search term is not used
                            // just put the whole summary
                            textView.setText(summaryText);
                        }
                    }
                }
            }
        }
        return view;
    }
}

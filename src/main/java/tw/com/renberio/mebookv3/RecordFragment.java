/*
 * Builds the record tab afresh each time the fragment resumes, from two sources. The first is the
 * word lists of every session ContentManager reports, merged without duplicates and counted by
 * StudyStatsManager familiarity. The second is the book's own progress database, asked for one day
 * key after another. newInstance packs the book's identity into the arguments, onCreateView sets
 * the title from BookName, and showRecords clears and refills both row lists, so calling it again
 * replaces rows rather than adding to them.
 */
package tw.com.renberio.mebookv3;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Locale;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.WordQuery;

/**
 * The vocabulary book's record tab: how many of the book's words are studied (level above 0), the
 * words at each familiarity level (StudyStatsManager), and the studied-word count kept for each of
 * the last seven days ({@code <bookId>-progress.sqlite}).
 */
public class RecordFragment extends Fragment {

    /**
     * One icon per familiarity level; its length also sizes the level counts, so levels 0 to 7 are
     * counted and get a row.
     */
    private static final int[] LEVEL_ICONS = {R.drawable.remember0, R.drawable.remember1, R.drawable.remember2,
            R.drawable.remember3, R.drawable.remember4, R.drawable.remember5, R.drawable.remember6, R.drawable.remember7};
    /**
     * Number of day rows, counted back from today.
     */
    static final int SHOWN_DAYS = 7;

    /**
     * Of these arguments only BookName and BookID are read back in this fragment.
     */
    public static RecordFragment newInstance(String bookId, String deliveryId, String bookName, int bookTypeNo) {
        RecordFragment fragment = new RecordFragment();
        Bundle args = new Bundle();
        args.putString("BookID", bookId);
        args.putString("DeliveryID", deliveryId);
        args.putString("BookName", bookName);
        args.putInt("BookTypeNo", bookTypeNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        ((TextView) view.findViewById(R.id.textview_title)).setText(getArguments().getString("BookName", ""));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up study done while the tab was hidden; showRecords
        // does nothing when there is no view.
        showRecords(getView());
    }

    private void showRecords(View view) {
        if (null == view)
            return;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // words of the book by level
        LinkedHashSet<String> words = new LinkedHashSet<String>();
        // The set keeps the order first seen and drops a word that appears in several sessions, so
        // it is counted once.
        for (String sessionId : ContentManager.getInstance().getSessionIds()) {
            words.addAll(WordQuery.getInstance().getWordList(sessionId));
        }
        int[] levelCounts = new int[LEVEL_ICONS.length];
        StudyStatsManager stats = StudyStatsManager.getInstance();
        for (String word : words) {
            // Without a StudyStatsManager every word counts as level 0, so the studied count shows
            // 0. Studied is all words minus level 0: 120 words with 45 at level 0 shows 75 of 120.
            levelCounts[(null != stats) ? stats.getFamiliarity(word) : 0]++;
        }
        ((TextView) view.findViewById(R.id.textview_studied)).setText(
                getString(R.string.record_words_studied, words.size() - levelCounts[0], words.size()));

        LinearLayout levelRows = (LinearLayout) view.findViewById(R.id.layout_levels);
        // Clearing first keeps rows from piling up on each resume.
        levelRows.removeAllViews();
        for (int level = 0; level < levelCounts.length; level++) {
            View row = inflater.inflate(R.layout.list_cell_voc_record_level, levelRows, false);
            ((ImageView) row.findViewById(R.id.image_familiarity)).setImageResource(LEVEL_ICONS[level]);
            ((TextView) row.findViewById(R.id.textview_level_count)).setText(
                    getString(R.string.record_level_count, level, levelCounts[level]));
            levelRows.addView(row);
        }

        // studied words counted on each of the last days, today first
        LinearLayout dayRows = (LinearLayout) view.findViewById(R.id.layout_days);
        dayRows.removeAllViews();
        // The database is named after the book, e.g. bookId "B1" opens "B1-progress.sqlite"; it
        // stays open for the day loop and is closed after it.
        ProgressDatabase progress = new ProgressDatabase(getActivity(),
                String.format("%s-progress.sqlite", getArguments().getString("BookID")));
        progress.openDatabase();
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < SHOWN_DAYS; i++) {
            // The key is yyyyMMdd; Calendar.MONTH counts from 0, hence the +1, so March (2) is
            // written 03. The key is then cut back into year, month and day for the row text.
            String key = String.format(Locale.US, "%4d%02d%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                    day.get(Calendar.DAY_OF_MONTH));
            TextView row = (TextView) inflater.inflate(R.layout.list_cell_voc_record_day, dayRows, false);
            row.setText(getString(R.string.record_day_count, key.substring(0, 4), key.substring(4, 6), key.substring(6),
                    progress.getWordCount(key)));
            dayRows.addView(row);
            // Stepping back one day rolls over month and year ends, so the rows run from today
            // back over the six days before it.
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        progress.closeDatabase();
    }
}

/*
 * Shows the book name passed in the intent and a count of the member's word records, in total and
 * per familiarity level. onCreate sets the title and the back button, and onResume rebuilds the
 * figures each time. It uses the shared StudyStatsManager when one exists, or else loads its own
 * and releases it in onDestroy. countByLevel does the counting apart from any view, so it can be
 * called from elsewhere in the package.
 */
package tw.com.renberio.mebookv3;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;

/**
 * The member's study records seen from a book (ReadingCatalogActivity, IcrtNewsCatalogActivity,
 * BookshelfEpisodesActivity): extras BookID, DeliveryID, BookName, BookTypeNo, FromBookshelf,
 * IsIcrtNews (and IcrtYear). It shows the book's name, the number of words with a study record
 * (StudyStatsManager) and how many of them stand at each familiarity level, 0 to 7. The records
 * are the member's, kept for all books alike, so only BookName is read here.
 */
public class StatisticsActivity extends AppCompatActivity {

    /**
     * Null when the intent has no extras or no BookName; the title then shows empty text.
     */
    private String bookName;
    /** Opened here when MainActivity has not loaded the records; released on destroy. */
    private StudyStatsManager ownStats = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            bookName = extras.getString("BookName");
        }

        TextView titleText = (TextView) findViewById(R.id.textview_statistics_book_name);
        if (null != titleText)
            titleText.setText((null != bookName) ? bookName : "");

        Button backButton = (Button) findViewById(R.id.btn_statistics_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showStatistics();
    }

    /** Counts the records by level and fills the rows. */
    void showStatistics() {
        // The shared instance is preferred; a fallback is loaded only when there is none.
        StudyStatsManager stats = StudyStatsManager.getInstance();
        if (null == stats) {
            ownStats = new StudyStatsManager(this);
            ownStats.load();
            stats = ownStats;
        }
        int[] counts = countByLevel(stats.getWords());
        int total = 0;
        // The total is summed from the level counts, so records with a level out of range are left
        // out of it too.
        for (int count : counts)
            total += count;

        TextView totalText = (TextView) findViewById(R.id.textview_statistics_total);
        if (null != totalText)
            totalText.setText(getString(R.string.statistics_total_words_format, total));

        LinearLayout rows = (LinearLayout) findViewById(R.id.layout_statistics_levels);
        if (null == rows)
            return;
        // Clearing first keeps rows from piling up when the activity resumes again.
        rows.removeAllViews();
        for (int level = 0; level < counts.length; level++) {
            TextView row = new TextView(this);
            row.setTextSize(18);
            row.setPadding(0, 8, 0, 8);
            row.setText(getString(R.string.statistics_level_format, level, counts[level]));
            rows.addView(row);
        }
    }

    /** The number of records at each level, 0 to StudyStatsManager.MAX_LEVEL. */
    static int[] countByLevel(ArrayList<WordEntry> words) {
        // One slot per level from 0 to MAX_LEVEL inclusive; a null list returns all zeros.
        int[] counts = new int[StudyStatsManager.MAX_LEVEL + 1];
        if (null == words)
            return counts;
        for (WordEntry entry : words) {
            // Levels outside the range are skipped rather than thrown on.
            if (entry.level >= 0 && entry.level <= StudyStatsManager.MAX_LEVEL)
                counts[entry.level]++;
        }
        return counts;
    }

    @Override
    protected void onDestroy() {
        // Only the instance this activity loaded is released; the shared one is left alone.
        if (null != ownStats) {
            ownStats.release();
            ownStats = null;
        }
        super.onDestroy();
    }
}

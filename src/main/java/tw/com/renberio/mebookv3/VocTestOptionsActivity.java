/*
 * Lets the member choose which words the test takes and how many, and saves both to preferences.
 * It returns RESULT_OK only once selectWords finds at least one word under the options just saved.
 * selectWords is static and reads the same preferences, so the test screen can build a selection
 * by the same rules. The spinner offers the counts of the voc_test_word_counts resource array.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

import tw.com.renberio.mebooksub.R;

/**
 * Options of the member's vocabulary test (MemberTabFragment, request 1003): which of the member's
 * words (StudyStatsManager) to test, only those not yet familiar (below level 7) or all, and how
 * many at most. The first round shows how the test goes (extra ShowTestNotice). The options are kept
 * in the preferences "VocTestOptionsActivity" (OnlyUnfamiliar, WordCount), where
 * MyWordsSpeedupActivity reads them; "start" answers RESULT_OK when there are words to test.
 */
public class VocTestOptionsActivity extends AppCompatActivity {

    /**
     * Package-visible so that other classes in the package read the same file and keys.
     */
    static final String PREFS = "VocTestOptionsActivity";
    static final String KEY_ONLY_UNFAMILIAR = "OnlyUnfamiliar";
    static final String KEY_WORD_COUNT = "WordCount";
    /**
     * Used when nothing has been saved yet and when the spinner position falls outside the array.
     */
    static final int DEFAULT_WORD_COUNT = 10;

    private int[] wordCounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_test_options);

        boolean showNotice = getIntent().getBooleanExtra("ShowTestNotice", false);
        TextView noticeText = (TextView) findViewById(R.id.textview_voc_test_notice);
        if (null != noticeText)
            noticeText.setVisibility(showNotice ? View.VISIBLE : View.GONE);

        // With nothing saved, "only unfamiliar" starts out true.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        RadioButton unfamiliarRadio = (RadioButton) findViewById(R.id.radio_voc_test_unfamiliar);
        RadioButton allRadio = (RadioButton) findViewById(R.id.radio_voc_test_all);
        boolean onlyUnfamiliar = prefs.getBoolean(KEY_ONLY_UNFAMILIAR, true);
        // The radios are set only when both exist in the layout.
        if (null != unfamiliarRadio && null != allRadio) {
            unfamiliarRadio.setChecked(onlyUnfamiliar);
            allRadio.setChecked(!onlyUnfamiliar);
        }

        wordCounts = getResources().getIntArray(R.array.voc_test_word_counts);
        final Spinner countSpinner = (Spinner) findViewById(R.id.spinner_voc_test_count);
        if (null != countSpinner) {
            ArrayList<String> labels = new ArrayList<String>();
            int selected = 0;
            // Example: with counts {10, 20, 50} a saved 20 selects index 1; a saved 30 matches
            // none, and the selection stays at 0.
            int savedCount = prefs.getInt(KEY_WORD_COUNT, DEFAULT_WORD_COUNT);
            for (int i = 0; i < wordCounts.length; i++) {
                labels.add(String.valueOf(wordCounts[i]));
                if (wordCounts[i] == savedCount)
                    selected = i;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countSpinner.setAdapter(adapter);
            countSpinner.setSelection(selected);
        }

        Button startButton = (Button) findViewById(R.id.btn_voc_test_start);
        if (null != startButton) {
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton unfamiliar = (RadioButton) findViewById(R.id.radio_voc_test_unfamiliar);
                    // A missing radio counts as "only unfamiliar", the same as the default.
                    boolean only = (null == unfamiliar) || unfamiliar.isChecked();
                    int position = (null != countSpinner) ? countSpinner.getSelectedItemPosition() : 0;
                    // A missing spinner uses position 0; a position outside the array, such as -1
                    // for no selection, uses DEFAULT_WORD_COUNT.
                    int count = (position >= 0 && position < wordCounts.length) ? wordCounts[position] : DEFAULT_WORD_COUNT;
                    start(only, count);
                }
            });
        }

        Button backButton = (Button) findViewById(R.id.btn_voc_test_options_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going back leaves the saved options as they were.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    /** Saves the options and goes on, when the member has words that fit them. */
    void start(boolean onlyUnfamiliar, int wordCount) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        editor.putBoolean(KEY_ONLY_UNFAMILIAR, onlyUnfamiliar);
        editor.putInt(KEY_WORD_COUNT, wordCount);
        // commit writes synchronously, so selectWords just below, which reads the preferences
        // again, already sees the new values.
        editor.commit();
        // When no word fits, the activity stays open with a message and sets no result.
        if (selectWords(this).isEmpty()) {
            AppUtils.showMessage(this, R.string.msg_no_words_to_test);
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The member's words that fit the saved options, at most WordCount of them, in a random order.
     * Empty when the records are not open and can't be opened.
     */
    static ArrayList<WordEntry> selectWords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Same defaults as in onCreate, so both agree when nothing has been saved.
        boolean onlyUnfamiliar = prefs.getBoolean(KEY_ONLY_UNFAMILIAR, true);
        int wordCount = prefs.getInt(KEY_WORD_COUNT, DEFAULT_WORD_COUNT);

        ArrayList<WordEntry> chosen = new ArrayList<WordEntry>();
        StudyStatsManager stats = StudyStatsManager.getInstance();
        // Without a loaded StudyStatsManager the list is empty, and start then shows the no-words
        // message.
        if (null == stats)
            return chosen;
        for (WordEntry entry : stats.getWords()) {
            // With only unfamiliar chosen, level-7 words are left out; for example, levels 0, 3
            // and 7 keep the first two.
            if (!onlyUnfamiliar || entry.level < StudyStatsManager.MAX_LEVEL)
                chosen.add(entry);
        }
        // Shuffling comes before trimming, so the words kept are a random subset rather than the
        // first ones by spelling, which is the order getWords returns.
        Collections.shuffle(chosen);
        // Example: 25 matching words with a WordCount of 10 lose the last 15; a WordCount of 0 or
        // less empties the list.
        while (chosen.size() > wordCount)
            chosen.remove(chosen.size() - 1);
        return chosen;
    }
}

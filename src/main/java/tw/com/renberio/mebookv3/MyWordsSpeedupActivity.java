/*
 * Steps through the words chosen by VocTestOptionsActivity.selectWords, using index and counting
 * "known" answers in knownCount. Each answer updates StudyStatsManager and then calls showCurrent
 * to redraw. showCurrent switches between the quiz layout and the result layout by comparing index
 * with the list size, so an empty selection goes straight to a score of 0 out of 0.
 */
package tw.com.renberio.mebookv3;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;

/**
 * The member's vocabulary test (MemberTabFragment, request 1004): the words that fit the options of
 * VocTestOptionsActivity, one at a time. "I know it" raises the word's familiarity level by one,
 * "not yet" lowers it by one (StudyStatsManager). At the end the score is shown: "again" answers
 * RESULT_OK (the member tab opens the options again), "finish" or back RESULT_CANCELED (the member
 * tab then offers to sync the study records).
 */
public class MyWordsSpeedupActivity extends AppCompatActivity {

    private ArrayList<WordEntry> words = new ArrayList<WordEntry>();
    /**
     * The position of the word on screen. It equals words.size() once every word has been
     * answered.
     */
    private int index = 0;
    private int knownCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_words_speedup);

        // The word list is chosen once here and never changes for the rest of this screen.
        words = VocTestOptionsActivity.selectWords(this);

        setClick(R.id.btn_speedup_known, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        setClick(R.id.btn_speedup_unknown, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
        setClick(R.id.btn_speedup_again, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        setClick(R.id.btn_speedup_finish, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        showCurrent();
    }

    private void setClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (null != view)
            view.setOnClickListener(listener);
    }

    /** Records the answer for the current word and moves on. */
    void answer(boolean known) {
        // Taps after the last word are ignored, so index never passes the list size and knownCount
        // never goes above it.
        if (index >= words.size())
            return;
        WordEntry entry = words.get(index);
        // When getInstance gives null, the answer still counts toward the score but no familiarity
        // changes.
        StudyStatsManager stats = StudyStatsManager.getInstance();
        // Lowering stops at 0: familiarity 3 becomes 2, and 0 stays 0. Raising is left entirely to
        // increaseLevel.
        if (null != stats) {
            if (known)
                stats.increaseLevel(entry.word);
            else
                stats.setFamiliarity(entry.word, Math.max(stats.getFamiliarity(entry.word) - 1, 0));
        }
        if (known)
            knownCount++;
        // Advancing before showCurrent means that after the last answer, showCurrent sees index
        // equal to the size and shows the score.
        index++;
        showCurrent();
    }

    private void showCurrent() {
        boolean done = index >= words.size();
        View quizLayout = findViewById(R.id.layout_speedup_quiz);
        View resultLayout = findViewById(R.id.layout_speedup_result);
        if (null != quizLayout)
            quizLayout.setVisibility(done ? View.GONE : View.VISIBLE);
        if (null != resultLayout)
            resultLayout.setVisibility(done ? View.VISIBLE : View.GONE);
        // The score is the known count against the total, for example 7 and 10. The format string
        // decides the wording.
        if (done) {
            TextView resultText = (TextView) findViewById(R.id.textview_speedup_result);
            if (null != resultText)
                resultText.setText(getString(R.string.speedup_result_format, knownCount, words.size()));
            return;
        }
        WordEntry entry = words.get(index);
        TextView wordText = (TextView) findViewById(R.id.textview_speedup_word);
        if (null != wordText)
            wordText.setText(entry.word);
        // index + 1 makes progress 1-based, so the first of ten words shows as 1 and 10.
        TextView progressText = (TextView) findViewById(R.id.textview_speedup_progress);
        if (null != progressText)
            progressText.setText(getString(R.string.speedup_progress_format, index + 1, words.size()));
    }
}

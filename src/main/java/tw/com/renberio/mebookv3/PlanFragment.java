/*
 * Shows a vocabulary book's plan tab. It counts the distinct words across all the book's sessions,
 * lets the member pick a daily amount, and shows how many learning days that amount gives. Saving
 * stores the amount, today's date and the planned flag. showPlan and openSchedule both rebuild the
 * table with buildSchedule from the stored amount, and showPlan picks today's row by counting the
 * days since the saved start. totalWords is set in onCreateView, before any of these run.
 */
package tw.com.renberio.mebookv3;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tw.com.soyong.utility.WordQuery;

import tw.com.renberio.mebooksub.R;

/**
 * The vocabulary book's study plan: the member chooses how many new words a day to learn, and the
 * plan spreads the book's words over the days from the day it is saved, each word coming back for
 * review on the days of {@link #REVIEW_DAYS}. The plan is kept in preferences "PlanFragment" under
 * {@code <bookId>WordsPerDay} and {@code <bookId>StartDate} (yyyyMMdd), and
 * {@code <bookId>PlannedAlready} marks the book as planned (VocMainActivity then opens on this tab).
 * The schedule table opens in ScheduleActivity.
 */
public class PlanFragment extends Fragment {

    /**
     * Days after its first day on which a word reaches level 1 to 7: level 1 the day it is met,
     * the next levels at the reviews.
     */
    static final int[] REVIEW_DAYS = {0, 1, 2, 4, 7, 15, 30};
    /**
     * Used when no amount has been saved for the book, and also as the picker's first value.
     */
    private static final int DEFAULT_WORDS_PER_DAY = 10;

    private String bookId = null;
    /**
     * Number of distinct words across the book's sessions; buildSchedule and showDays divide it by
     * the daily amount.
     */
    private int totalWords = 0;
    private NumberPicker wordsPicker = null;

    public static PlanFragment newInstance(String bookId, String bookName) {
        PlanFragment fragment = new PlanFragment();
        Bundle args = new Bundle();
        args.putString("BookID", bookId);
        args.putString("BookName", bookName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The schedule of a plan as ScheduleActivity shows it: row d is day d+1; columns 0 to 6 hold
     * the words reaching level 1 to 7 that day, column 7 the words met for the first time (the
     * same words as column 0). The table runs to the last review of the last words.
     */
    static int[][] buildSchedule(int totalWords, int wordsPerDay) {
        // Rounds the division up: 95 words at 10 a day gives (95 + 9) / 10 = 10 days. The minimum
        // of 1 keeps a row for a book with no words.
        int learningDays = Math.max(1, (totalWords + wordsPerDay - 1) / wordsPerDay);
        // Rows are the learning days plus the last review offset of 30, so 10 learning days give
        // 40 rows, and the last batch's final review lands on row 39; the columns are the seven
        // levels plus the new-words column.
        int[][] table = new int[learningDays + REVIEW_DAYS[REVIEW_DAYS.length - 1]][REVIEW_DAYS.length + 1];
        for (int first = 0; first < learningDays; first++) {
            // The last day takes the remainder: with 95 words at 10 a day, row 9 gets 95 - 90 = 5
            // words.
            int newWords = Math.min(wordsPerDay, totalWords - first * wordsPerDay);
            table[first][REVIEW_DAYS.length] = newWords;
            for (int level = 0; level < REVIEW_DAYS.length; level++) {
                // Each batch is added at its first day plus every review offset, so one row
                // collects several batches; with 10 words a day, row 4 holds row 0's batch at
                // level 5, row 2's at level 3 and row 3's at level 2.
                table[first + REVIEW_DAYS[level]][level] += newWords;
            }
        }
        return table;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan, container, false);
        bookId = getArguments().getString("BookID");
        ((TextView) view.findViewById(R.id.textview_title)).setText(getArguments().getString("BookName", ""));

        // LinkedHashSet counts a word that appears in several sessions only once; that count
        // becomes the picker's maximum.
        LinkedHashSet<String> words = new LinkedHashSet<String>();
        for (String sessionId : ContentManager.getInstance().getSessionIds()) {
            words.addAll(WordQuery.getInstance().getWordList(sessionId));
        }
        totalWords = words.size();
        ((TextView) view.findViewById(R.id.textview_plan_total)).setText(getString(R.string.plan_total_words, totalWords));

        SharedPreferences prefs = getActivity().getSharedPreferences("PlanFragment", Context.MODE_PRIVATE);
        wordsPicker = (NumberPicker) view.findViewById(R.id.picker_words_per_day);
        wordsPicker.setMinValue(1);
        // Kept at least 1, so a book with no words still gives the picker a valid range.
        wordsPicker.setMaxValue(Math.max(1, totalWords));
        wordsPicker.setValue(prefs.getInt(bookId + "WordsPerDay", DEFAULT_WORDS_PER_DAY));
        wordsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Uses getView() because the listener fires after onCreateView has returned;
                // showDays skips the update once the view is gone.
                showDays(getView(), newVal);
            }
        });
        // Shows the days for the starting value, because the listener fires only on changes.
        showDays(view, wordsPicker.getValue());

        view.findViewById(R.id.btn_save_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlan(wordsPicker.getValue());
            }
        });
        view.findViewById(R.id.btn_schedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSchedule();
            }
        });
        // Runs after the schedule button has been found, because showPlan enables that button only
        // for a book that has a plan.
        showPlan(view);
        return view;
    }

    private void showDays(View view, int wordsPerDay) {
        if (null == view)
            return;
        // The same rounded-up division as buildSchedule, so the days shown match the table's
        // learning days.
        int days = Math.max(1, (totalWords + wordsPerDay - 1) / wordsPerDay);
        ((TextView) view.findViewById(R.id.textview_plan_days)).setText(getString(R.string.plan_learning_days, days));
    }

    /** A new plan starts today. */
    void savePlan(int wordsPerDay) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("PlanFragment", Context.MODE_PRIVATE).edit();
        editor.putInt(bookId + "WordsPerDay", wordsPerDay);
        // Saving again overwrites the start date, so the plan restarts from today at row 0.
        editor.putString(bookId + "StartDate", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        editor.putBoolean(bookId + "PlannedAlready", true);
        editor.apply();
        // apply updates the in-memory preferences at once, so showPlan reads the values just
        // saved.
        showPlan(getView());
    }

    /** Today's part of the saved plan, or a note that there is none yet. */
    private void showPlan(View view) {
        if (null == view)
            return;
        SharedPreferences prefs = getActivity().getSharedPreferences("PlanFragment", Context.MODE_PRIVATE);
        TextView todayView = (TextView) view.findViewById(R.id.textview_plan_today);
        boolean planned = prefs.getBoolean(bookId + "PlannedAlready", false);
        view.findViewById(R.id.btn_schedule).setEnabled(planned);
        if (!planned) {
            todayView.setText(R.string.plan_not_planned);
            return;
        }

        // The table is rebuilt from the word count counted now, so sessions added after saving
        // change today's numbers.
        int[][] table = buildSchedule(totalWords, prefs.getInt(bookId + "WordsPerDay", DEFAULT_WORDS_PER_DAY));
        int day = daysSince(prefs.getString(bookId + "StartDate", null));
        // Day 0 is the start date. Days before the start, an unreadable date (-1), and days past
        // the last row (day 40 of a 40-row table) all show the plan as finished.
        if (day < 0 || day >= table.length) {
            todayView.setText(R.string.plan_finished);
            return;
        }
        int reviews = 0;
        // Column 0 is the day a word is first met, so only columns 1 to 6 count as reviews; column
        // 7 holds today's new words.
        for (int level = 1; level < REVIEW_DAYS.length; level++) {
            reviews += table[day][level];
        }
        todayView.setText(getString(R.string.plan_today, day + 1, table[day][REVIEW_DAYS.length], reviews));
    }

    /** Whole days from the date (yyyyMMdd) to today; -1 for a missing or unreadable date. */
    private static int daysSince(String date) {
        if (null == date)
            return -1;
        try {
            // The parser reads the date in the local time zone as that day's midnight, matching
            // today set to midnight below.
            Date start = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(date);
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            // rounded: a day with a daylight-saving change is an hour shorter or longer
            return (int) Math.round((today.getTimeInMillis() - start.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            return -1;
        }
    }

    private void openSchedule() {
        SharedPreferences prefs = getActivity().getSharedPreferences("PlanFragment", Context.MODE_PRIVATE);
        Intent intent = new Intent(getActivity(), ScheduleActivity.class);
        // Built again from the stored amount and the current word count each time the button is
        // tapped.
        intent.putExtra("ScheduleTableKey", buildSchedule(totalWords, prefs.getInt(bookId + "WordsPerDay", DEFAULT_WORDS_PER_DAY)));
        startActivity(intent);
    }
}

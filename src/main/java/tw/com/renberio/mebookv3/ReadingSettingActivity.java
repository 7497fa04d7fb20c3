/*
 * Shows the reader's play settings and writes each change straight to the default shared
 * preferences. The three spinners share setupChoice, which maps an option position to a stored
 * String number and back through storedPosition; the looping checkbox stores a boolean. Any change
 * sets RESULT_OK, so leaving with back still reports it, and with no change the result stays
 * cancelled. Both setting groups are built either way; the extra only chooses which row is
 * visible.
 */
package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

/**
 * The reader's play settings, kept in the default shared preferences where the reader reads them
 * when it starts and when this screen returns (request 1003): "reading_repeat_play_times" (how
 * many times a sentence is played again, as a String number), "reading_repeat_play_interval"
 * (seconds of pause after a sentence, String), "reading_auto_looping" (boolean: a sentence book
 * starts again at its end) and "reading_ex_play_mode" (String "0".."3", large books: at the end of
 * a leaf 0 stop, 1 play it again, 2 go on to the next leaf, 3 as 2 and start again after the last
 * one). Extra "LargeReading" shows the play mode instead of the looping switch. A change is written
 * at once and the result is RESULT_OK.
 */
public class ReadingSettingActivity extends AppCompatActivity {
    private static final String KEY_REPEAT_TIMES = "reading_repeat_play_times";
    private static final String KEY_REPEAT_INTERVAL = "reading_repeat_play_interval";
    private static final String KEY_AUTO_LOOPING = "reading_auto_looping";
    private static final String KEY_PLAY_MODE = "reading_ex_play_mode";

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_setting);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean largeReading = getIntent().getBooleanExtra("LargeReading", false);

        setupChoice(R.id.spinner_repeat_times, R.array.reading_repeat_times_options, KEY_REPEAT_TIMES);
        setupChoice(R.id.spinner_repeat_interval, R.array.reading_repeat_interval_options, KEY_REPEAT_INTERVAL);
        // Set up for sentence books too; its row is only hidden below.
        setupChoice(R.id.spinner_play_mode, R.array.reading_ex_play_mode_options, KEY_PLAY_MODE);

        CheckBox loopingBox = (CheckBox) findViewById(R.id.checkbox_auto_looping);
        // On by default when never stored.
        loopingBox.setChecked(prefs.getBoolean(KEY_AUTO_LOOPING, true));
        loopingBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(KEY_AUTO_LOOPING, isChecked).apply();
                setResult(Activity.RESULT_OK);
            }
        });

        // looping belongs to sentence books, the play mode to large books
        findViewById(R.id.layout_auto_looping).setVisibility(largeReading ? View.GONE : View.VISIBLE);
        findViewById(R.id.layout_play_mode).setVisibility(largeReading ? View.VISIBLE : View.GONE);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A spinner of the given options whose position is the stored number of key (a String);
     * a value that is missing, not a number or out of range shows as the first option.
     */
    private void setupChoice(int spinnerId, int optionsId, final String key) {
        Spinner spinner = (Spinner) findViewById(spinnerId);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, optionsId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Set before the listener is attached, but the spinner still reports this selection later,
        // hence the check in onItemSelected.
        spinner.setSelection(storedPosition(key, adapter.getCount()));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the spinner also reports the selection it starts with: write changes only
                if (position != storedPosition(key, adapter.getCount())) {
                    // Written as a String number, the form storedPosition parses back.
                    prefs.edit().putString(key, String.valueOf(position)).apply();
                    setResult(Activity.RESULT_OK);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The stored number of key as an option position, 0 when it is missing, not a number or not
     * below count.
     */
    private int storedPosition(String key, int count) {
        int position;
        try {
            // A missing key reads as "0".
            position = Integer.parseInt(prefs.getString(key, "0"));
        } catch (NumberFormatException e) {
            position = 0;
        }
        // With count 4: stored "3" gives 3, while "5" and "-1" both give 0.
        return position >= 0 && position < count ? position : 0;
    }
}

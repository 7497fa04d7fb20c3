/*
 * Shows one word at a time from the list passed in the intent, with its texts from ContentManager
 * and its level from StudyStatsManager. showWord and updateLevel refresh the buttons and the level
 * icon. Each tap on play builds a new MediaPlayer; when the word has a time range, the player
 * seeks to its start and a handler checks every 50 ms to pause at its end. Moving to another word,
 * playing again or onPause first releases the player through stopAudio, so at most one player
 * exists.
 */
package tw.com.renberio.mebookv3;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;

/**
 * One word's content from the open vocabulary book (ContentManager): the word, its meaning, an
 * example with its translation and the word's audio, with the member's familiarity level
 * (StudyStatsManager) raised or lowered here. Previous and next step through the list passed in.
 * Extras: UnitName (title), WordArray (ArrayList of words), WordIndex (the word shown first),
 * BookID (the book folder holding the audio) and ContentMode (0, the one mode there is).
 */
public class VocContentActivity extends AppCompatActivity {

    /**
     * Indexed directly by level, so it needs one image for each level from 0 to MAX_LEVEL, eight
     * in all.
     */
    private static final int[] LEVEL_ICONS = {R.drawable.remember0, R.drawable.remember1, R.drawable.remember2,
            R.drawable.remember3, R.drawable.remember4, R.drawable.remember5, R.drawable.remember6, R.drawable.remember7};

    private String bookId = null;
    private ArrayList<String> words = new ArrayList<String>();
    private int wordIndex = 0;

    private MediaPlayer player = null;
    /**
     * End of the clip in milliseconds; Integer.MAX_VALUE when the whole file plays, so the watcher
     * never pauses it early.
     */
    private int playEnd = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper: it pauses once the position reaches playEnd, checks again after 50
     * ms while playback continues, and stops checking once playback has ended on its own.
     */
    private final Runnable endWatcher = new Runnable() {
        @Override
        public void run() {
            if (null == player)
                return;
            if (player.isPlaying() && player.getCurrentPosition() >= playEnd) {
                player.pause();
            } else if (player.isPlaying()) {
                handler.postDelayed(this, 50);
            }
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_content);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            bookId = extras.getString("BookID", null);
            Object list = extras.getSerializable("WordArray");
            // A value that is not an ArrayList is ignored and the empty list stays; the element
            // type is not checked, hence the unchecked cast.
            if (list instanceof ArrayList) {
                words = (ArrayList<String>) list;
            }
            wordIndex = extras.getInt("WordIndex", 0);

            TextView titleView = (TextView) findViewById(R.id.textview_title);
            String unitName = extras.getString("UnitName", null);
            if (null != titleView && null != unitName) {
                titleView.setText(unitName);
            }
        }
        // An index outside the list falls back to 0; with an empty list 0 is still outside it, and
        // showWord handles that case.
        if (wordIndex < 0 || wordIndex >= words.size()) {
            wordIndex = 0;
        }

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_previous_word).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWord(wordIndex - 1);
            }
        });
        findViewById(R.id.btn_next_word).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWord(wordIndex + 1);
            }
        });
        findViewById(R.id.btn_level_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLevel(1);
            }
        });
        findViewById(R.id.btn_level_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLevel(-1);
            }
        });
        findViewById(R.id.btn_play_word).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playWord();
            }
        });

        showWord(wordIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAudio();
    }

    /** Shows word index of the list (nothing happens outside the list). */
    private void showWord(int index) {
        // A request outside the list leaves the screen as it is, except for an empty list, where
        // stepping and audio are turned off and the level area is drawn at level 0.
        if (index < 0 || index >= words.size()) {
            if (words.isEmpty()) {
                findViewById(R.id.btn_previous_word).setEnabled(false);
                findViewById(R.id.btn_next_word).setEnabled(false);
                findViewById(R.id.btn_play_word).setVisibility(View.GONE);
                updateLevel();
            }
            return;
        }
        // The previous word's audio stops before the index moves.
        stopAudio();
        wordIndex = index;
        String word = words.get(index);
        // When ContentManager has nothing for the word, the texts below are cleared and the play
        // button is hidden.
        ContentManager.WordContent content = ContentManager.getInstance().getWordContent(word);

        ((TextView) findViewById(R.id.textview_position)).setText(
                getString(R.string.voc_content_position, index + 1, words.size()));
        ((TextView) findViewById(R.id.textview_word)).setText(word);
        ((TextView) findViewById(R.id.textview_meaning)).setText(null != content ? content.meaning : "");
        ((TextView) findViewById(R.id.textview_example)).setText(null != content ? content.example : "");
        ((TextView) findViewById(R.id.textview_example_translation)).setText(
                null != content ? content.exampleTranslation : "");
        findViewById(R.id.btn_play_word).setVisibility(
                (null != content && content.mp3Name.length() > 0) ? View.VISIBLE : View.GONE);
        // For example, the first word turns off previous and the last turns off next; a one-word
        // list turns off both.
        findViewById(R.id.btn_previous_word).setEnabled(index > 0);
        findViewById(R.id.btn_next_word).setEnabled(index < words.size() - 1);
        updateLevel();
    }

    private String currentWord() {
        // Guards the empty list, where wordIndex is 0 but there is no word.
        return (wordIndex < words.size()) ? words.get(wordIndex) : null;
    }

    /** Paints the word's level; the buttons work only while the study records are loaded. */
    private void updateLevel() {
        StudyStatsManager stats = StudyStatsManager.getInstance();
        String word = currentWord();
        // getFamiliarity gives 0 for a word without a record, and 0 is also used when there is no
        // word or no loaded records.
        int level = (null != stats && null != word) ? stats.getFamiliarity(word) : 0;
        ((ImageView) findViewById(R.id.image_familiarity)).setImageResource(LEVEL_ICONS[level]);
        // Up is off at level 7 and down at level 0, so the buttons never ask setFamiliarity for a
        // level outside 0..7.
        findViewById(R.id.btn_level_up).setEnabled(null != stats && null != word && level < StudyStatsManager.MAX_LEVEL);
        findViewById(R.id.btn_level_down).setEnabled(null != stats && null != word && level > 0);
    }

    private void changeLevel(int step) {
        StudyStatsManager stats = StudyStatsManager.getInstance();
        String word = currentWord();
        if (null == stats || null == word)
            return;
        // A level out of range is refused by setFamiliarity and updateLevel then shows the old
        // level; every stored change adds one to the sync change counter.
        stats.setFamiliarity(word, stats.getFamiliarity(word) + step);
        updateLevel();
    }

    /** Plays the word's audio, the file in the book folder, over its range when it has one. */
    private void playWord() {
        String word = currentWord();
        ContentManager.WordContent content = (null != word) ? ContentManager.getInstance().getWordContent(word) : null;
        if (null == content || content.mp3Name.length() == 0)
            return;
        stopAudio();

        // A name without a dot gets ".mp3" added, so "w012" becomes "w012.mp3" while "w012.ogg"
        // stays as it is.
        String name = content.mp3Name.contains(".") ? content.mp3Name : content.mp3Name + ".mp3";
        File file = new File(String.format("%s/%s/%s", StorageHelper.getRootPath(this), bookId, name));
        int[] range = parseRange(content.mp3Time);
        // A missing or unreadable file ends in the catch, and stopAudio there releases the
        // half-built player so none is left behind.
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getPath());
            player.prepare();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopAudio();
            return;
        }
        // Set before start so that the watcher's first run compares against the right end.
        playEnd = (null != range) ? range[1] : Integer.MAX_VALUE;
        if (null != range) {
            player.seekTo(range[0]);
        }
        player.start();
        handler.postDelayed(endWatcher, 50);
    }

    private void stopAudio() {
        // The pending check is removed first, and player is set to null, so a check that still
        // runs returns at its null test.
        handler.removeCallbacks(endWatcher);
        if (null != player) {
            player.release();
            player = null;
        }
    }

    /**
     * The range "M:S:T-M:S:T" (T in tenths of a second) as start and end in milliseconds; null
     * for an empty or unreadable range (the whole file).
     */
    static int[] parseRange(String range) {
        // Example: "0:01:5-0:02:0" gives a start of (0*60+1)*1000+5*100 = 1500 and an end of
        // (0*60+2)*1000+0 = 2000.
        String[] ends = (null != range) ? range.trim().split("-") : new String[0];
        if (ends.length != 2)
            return null;
        int[] ms = new int[2];
        for (int i = 0; i < 2; i++) {
            String[] parts = ends[i].trim().split(":");
            if (parts.length != 3)
                return null;
            try {
                ms[i] = (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 1000
                        + Integer.parseInt(parts[2]) * 100;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // An end that is not after the start, as in "0:02:0-0:01:0", is treated as unreadable, so
        // the whole file plays.
        return (ms[1] > ms[0]) ? ms : null;
    }
}

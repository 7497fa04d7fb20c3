package tw.com.renberio.mebookv3;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.BitSet;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;
import tw.com.soyong.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity implements SyEditText.SelectionListener, ContentPanel.ContentListener, DictionaryPanel.DictionaryListener {

    /**
     * Also used as playback speed factors in togglePlayPause; the default speedIndex of 3 selects
     * 1.0, normal speed.
     */
    private static final float[] FONT_SCALES = { 0.66F, 0.78F, 0.9F, 1.0F, 1.2F, 1.4F, 1.6F };

    private boolean isFinished = false;
    private boolean isBusy = false;
    private boolean isBookMode = false;
    private boolean isAnimating = true;
    private boolean showPicture = true;
    private boolean isBookmarked = false;
    private boolean isDisplayChanged = false;
    private boolean hasSelection;
    private boolean isSelectionPending;
    private boolean isFullScreen;
    private boolean isMenuShown;
    private boolean isTranslationShown;
    private boolean isInitialized;
    private boolean abRangeSet = false;
    private String bookId;
    private String audioFileName;
    private int currentSectionIndex;
    private MediaPlayer mediaPlayer = null;
    private boolean isAudioPrepared = false;
    private boolean playing = false;
    private boolean autoAdvance;
    private boolean isPageLoaded = false;
    private boolean isAudioEnabled = false;
    private int seekPosition = 0;
    private int currentIndex = 0;
    private int endOffset;
    private boolean isPauseRequested = false;
    private boolean autoLooping;
    private boolean isPageTurning;
    private int speedIndex = 3;
    private int repeatPlayInterval;
    private int remainingSentenceRepeats;
    private int repeatPlayTimes;
    private int abStart;
    private int abEnd;
    private int abSelectionState;
    private ImageButton playButton;
    private ImageButton abButton;
    private WebView contentWebView;
    private SeekBar progressBar;
    private ImageView abIcon;
    private RelativeLayout abLayout;
    private SegmentStore segmentStore = null;
    private BitSet bookmarkSet = new BitSet();
    private AbType abType = AbType.AB_TYPE_NONE;
    private RangeMode playRange = RangeMode.RANGE_ALL;
    private final PlaybackHandler uiHandler = new PlaybackHandler(this);

    // Index of the last paragraph whose plain text holds only Latin-1 characters, or -1.
    private int findLastEnglishIndex() {
        // Scans from the last paragraph backwards and skips empty or markup-only paragraphs. A
        // null paragraph ends the scan with -1.
        BookCatalog catalog = isBookMode ? LargeBookManager.getInstance() : SentenceBookManager.getInstance();
        catalog.getTotalCount();
        int index = catalog.getSize() - 1;
        String normalized = null;

        while (index >= 0) {
            Paragraph paragraph = catalog.get(index);
            if (paragraph == null) {
                break;
            }
            String text = paragraph.text;
            if (text == null || text.length() == 0) {
                index--;
                continue;
            }

            String plain = AppUtils.stripTags(paragraph.text);
            plain = AppUtils.unescapeEntities(plain);
            plain = AppUtils.trimLines(plain);
            if (plain == null || plain.length() == 0) {
                index--;
                continue;
            }

            normalized = plain;
            for (int i = 0; i < normalized.length(); i++) {
                // Any character at or above 256 rules out the paragraph. For example, "café"
                // passes because é is 233, while text with CJK characters fails.
                if (normalized.charAt(i) >= 256) {
                    normalized = null;
                    index--;
                    break;
                }
            }

            if (normalized != null) {
                break;
            }
        }

        return normalized == null ? -1 : index;
    }

    private int findPreviousBookmarkIndex() {
        int previous;
        if (isBookMode) {
            LargeBookManager manager = LargeBookManager.getInstance();
            int count = manager.getSize();
            // Takes the highest bookmark below the loaded size; count > 0 keeps the argument from
            // going below -1. With no hit, the search widens to the whole book only in play mode 1
            // (book) or with auto looping on (sentence).
            previous = count > 0 ? bookmarkSet.previousSetBit(count - 1) : -1;
            if (-1 == previous && 1 == abSelectionState) {
                previous = bookmarkSet.previousSetBit(manager.getTotalCount() - 1);
            }
            return previous;
        }

        SentenceBookManager manager = SentenceBookManager.getInstance();
        int count = manager.getSize();
        previous = count > 0 ? bookmarkSet.previousSetBit(count - 1) : -1;
        if (-1 == previous && autoLooping) {
            previous = bookmarkSet.previousSetBit(manager.getTotalCount() - 1);
        }
        return previous;
    }

    /**
     * Book mode only. Returns false at the last sentence; otherwise moves one sentence forward and
     * starts loading its audio.
     */
    private boolean playNextSentence() {
        if (!isBookMode) {
            return false;
        }

        LargeBookManager manager = LargeBookManager.getInstance();
        int index = manager.getCurrentIndex();
        if (index >= manager.getCount() - 1) {
            return false;
        }

        if (playing) {
            togglePlayPause();
            // Set after pausing so that onPrepared resumes playback once the next sentence's audio
            // is ready.
            isPageLoaded = true;
        }

        int nextIndex = index + 1;
        if (RangeMode.RANGE_BOOKMARK == playRange) {
            // In bookmark range, skips ahead to the next sentence that has segment data. If there
            // is none, it still advances by one.
            nextIndex = findNextValidSentence(bookId, index);
            if (nextIndex < 0) {
                nextIndex = index + 1;
            }
        }
        manager.setCurrentIndex(nextIndex);
        manager.setSegmentIndex(0);

        // A and B marks belong to the sentence being left, so the A-B range is cleared and the
        // range falls back to the whole sentence.
        if (RangeMode.RANGE_AB == playRange) {
            abType = AbType.AB_TYPE_NONE;
            abButton.setBackgroundResource(R.drawable.main_bt_mark_a);
            abStart = 0;
            abEnd = 0;
            updateAbTimeLabels();
            playRange = RangeMode.RANGE_ALL;
            abIcon.setBackgroundResource(R.drawable.main_ic_cue05);
            if (abLayout != null) {
                abLayout.setVisibility(View.GONE);
            }
            abRangeSet = false;
        }

        loadHighlightBits(bookId, nextIndex);
        if (RangeMode.RANGE_BOOKMARK == playRange) {
            // Read after the highlight bits for nextIndex are loaded; the first set bit becomes
            // the starting segment.
            int bookmarkIndex = bookmarkSet.nextSetBit(0);
            if (bookmarkIndex >= 0) {
                manager.setSegmentIndex(bookmarkIndex);
            }
        }

        isDisplayChanged = false;
        buildTextSpans();

        currentIndex = 0;
        Paragraph paragraph = manager.getCurrentParagraph();
        if (paragraph != null) {
            // currentIndex is the sentence start in milliseconds within the track; for example,
            // startTime 12.5 s gives 12500. Progress and times are measured from it.
            currentIndex = (int) (paragraph.startTime * 1000.0F);
        }

        showPicture = updatePictureButton();
        prepareAudio();
        return true;
    }

    private boolean prepareAudio() {
        String path;
        if (isBusy) {
            path = String.format("%s/%s%d/%s/%s.mp3", StorageHelper.getRootPath(this), getString(R.string.icrt), currentSectionIndex, bookId, audioFileName);
        } else if (isBookMode) {
            LargeBookManager manager = LargeBookManager.getInstance();
            AudioEntry audioEntry = manager.getAudioEntry(manager.getCurrentIndex());
            // A missing audio entry gives an empty path. setDataSource then throws, the exception
            // is only logged, and onPrepared never fires.
            path = audioEntry != null ? String.format("%s/%s/%s", StorageHelper.getRootPath(this), bookId, audioEntry.fileName) : "";
        } else {
            path = String.format("%s/%s/%s-01-04.mp3", StorageHelper.getRootPath(this), bookId, audioFileName);
        }

        if (mediaPlayer != null) {
            // reset returns an existing player to the Idle state, so setDataSource may be called
            // again.
            mediaPlayer.reset();
        } else {
            mediaPlayer = new MediaPlayer();
        }

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException ex) {
            ex.printStackTrace();
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                isAudioPrepared = true;
                showContent();
                // seekPosition is absolute in the track, and progress is taken relative to the
                // sentence start. For example, seek 15000, start 12000 and duration 60000 give 5
                // percent.
                mediaPlayer.seekTo(seekPosition);

                int duration = getTrackDurationMs();
                int progress = (seekPosition - currentIndex);
                // Guards the percentage against division by zero before the duration is known.
                if (duration > 0) {
                    progressBar.setProgress((int)(progress * 100.0 / duration));
                }

                refreshContentText((seekPosition - currentIndex) / 1000.0F);
                showDuration(duration / 1000.0F);
                if (isPageLoaded) {
                    isPageLoaded = false;
                    if (!playing) {
                        togglePlayPause();
                    }
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // start() from the completed state restarts at the beginning, and the immediate
                // pause leaves the player paused there for the next start.
                mediaPlayer.start();
                mediaPlayer.pause();
                playing = false;
                playButton.setBackgroundResource(R.drawable.main_bt_play);
                // Message 201 is sent whenever playback starts and removed whenever it stops.
                uiHandler.removeMessages(201);
                progressBar.setProgress(0);

                float time = 0.0F;
                if (isBookMode) {
                    time = currentIndex / 1000.0F;
                }
                refreshContentText(time);
                jumpToPage(0);

                // Only sentence mode loops on completion; book mode stays stopped at the start.
                if (!isBookMode && autoLooping) {
                    mediaPlayer.start();
                    uiHandler.sendEmptyMessage(201);
                    playButton.setBackgroundResource(R.drawable.main_bt_pause);
                }
            }
        });

        return true;
    }

    private void loadRepeatSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The preferences are stored as strings, so they are parsed; a value that cannot be parsed
        // counts as 0.
        String repeatCount = prefs.getString("reading_repeat_play_times", "0");
        String repeatInterval = prefs.getString("reading_repeat_play_interval", "0");
        try {
            repeatPlayTimes = Integer.parseInt(repeatCount);
        } catch (NumberFormatException ex) {
            repeatPlayTimes = 0;
        }

        try {
            repeatPlayInterval = Integer.parseInt(repeatInterval);
        } catch (NumberFormatException ex) {
            repeatPlayInterval = 0;
        }

        autoLooping = prefs.getBoolean("reading_auto_looping", true);
        String playMode = prefs.getString("reading_ex_play_mode", "0");
        try {
            // The play mode value 1 is the one findPreviousBookmarkIndex checks for wrapping
            // around in book mode.
            abSelectionState = Integer.parseInt(playMode);
        } catch (NumberFormatException ex) {
            abSelectionState = 0;
        }
    }

    /**
     * Looks up the current WebView selection through showWordDialog; it does nothing while the
     * WebView is missing or not visible.
     */
    private void lookupSelectedText() {
        if (contentWebView == null || contentWebView.getVisibility() != View.VISIBLE) {
            return;
        }

        contentWebView.evaluateJavascript("(function(){return window.getSelection().toString()})()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String text) {
                // evaluateJavascript returns the result JSON-encoded, so the text arrives wrapped
                // in double quotes; removing every quote unwraps it. An empty selection arrives as
                // "" and becomes empty here.
                text = text.replace("\"", "").trim();
                if (text.length() == 0) {
                    AppUtils.showToast(ReadingContentActivity.this, R.string.msg_cannot_get_selected_text);
                    return;
                }

                text = text.toLowerCase();
                showWordDialog(text);
            }
        });
    }

    private void togglePlayPause() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying() && autoAdvance) {
            autoAdvance = false;
            uiHandler.removeMessages(202);
            playing = true;
            mediaPlayer.start();
            uiHandler.sendEmptyMessage(201);
        }

        if (playing) {
            playing = false;
            playButton.setBackgroundResource(R.drawable.main_bt_play);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                uiHandler.removeMessages(201);
            }
            return;
        }

        // Starting playback requires a player whose prepare has completed.
        if (mediaPlayer == null || !isAudioPrepared) {
            return;
        }

        playing = true;
        playButton.setBackgroundResource(R.drawable.main_bt_pause);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            uiHandler.removeMessages(201);
        }
        mediaPlayer.start();
        uiHandler.sendEmptyMessage(201);

        setPlaybackSpeed(FONT_SCALES[speedIndex]);
        // Each start reloads the repeat count and interval from the preferences, and negative
        // values become 0.
        remainingSentenceRepeats = 0;
        if (repeatPlayTimes > 0) {
            remainingSentenceRepeats = repeatPlayTimes;
        }
        endOffset = 0;
        if (repeatPlayInterval > 0) {
            endOffset = repeatPlayInterval;
        }
    }

    /**
     * Lookup order: an exact Wordlist entry, then the Original of a matching Form derivative, then
     * stemWord modes 1 to 12 in turn. The first hit is shown; if all miss, a not-found message
     * naming the selected text is shown.
     */
    private void lookupSelectedWordInDictionary() {
        if (contentWebView == null || contentWebView.getVisibility() != View.VISIBLE) {
            return;
        }

        contentWebView.evaluateJavascript("(function(){return window.getSelection().toString()})()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String text) {
                String entry = "";
                text = text.replace("\"", "").trim();
                String query = text.toLowerCase();
                if (query == null || query.length() == 0) {
                    AppUtils.showToast(ReadingContentActivity.this, R.string.msg_cannot_get_selected_text_to_lookup);
                    return;
                }

                DictionaryDatabase dictDatabase = DictionaryDatabase.getInstance();
                if (dictDatabase == null) {
                    return;
                }

                SQLiteDatabase database = dictDatabase.getDatabase();
                if (database == null || !database.isOpen()) {
                    return;
                }

                String[] args = new String[1];
                args[0] = query;

                try {
                    // The match is case-insensitive on Entry because the query is already
                    // lowercased. The word goes in as a bound argument, not spliced into the SQL.
                    Cursor cursor = database.rawQuery("SELECT Entry, KK, [Explain], IPA, GEPT, CEEC, TOEIC, WF FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry", args);
                    String spokenEntry;
                    String content;
                    int geptLevel;
                    int ceecLevel;
                    int toeicLevel;
                    int wfLevel;
                    if (cursor.moveToFirst()) {
                        spokenEntry = cursor.getString(0);
                        String kk = cursor.getString(1);
                        // Stored explanations use CRLF line breaks, which become <br> for the HTML
                        // dialog.
                        String explanation = formatWordTypeTags(cursor.getString(2)).replace("\r\n", "<br>");
                        String ipa = cursor.getString(3);
                        geptLevel = cursor.getInt(4);
                        ceecLevel = cursor.getInt(5);
                        toeicLevel = cursor.getInt(6);
                        wfLevel = cursor.getInt(7);
                        String details = "";
                        if (kk != null && kk.length() > 0) {
                            details = details + String.format("<br>KK [%s]", kk);
                        }

                        if (ipa != null && ipa.length() > 0) {
                            details = details + String.format("<br>IPA [%s]", ipa);
                        }

                        // Builds "<br>KK [..]<br>IPA [..]<br><br>explanation" and leaves out each
                        // part that is empty.
                        content = explanation != null && explanation.length() > 0
                                ? details + String.format("<br><br>%s", explanation) : details;
                    } else {
                        cursor = database.rawQuery("SELECT Derivative, Original FROM Form WHERE LOWER(Derivative) = ? ORDER BY Derivative", args);
                        String baseWord;
                        if (cursor.moveToFirst() && (baseWord = cursor.getString(1)) != null
                                && baseWord.length() > 0
                                && (cursor = database.rawQuery("SELECT Entry, KK, [Explain], IPA, GEPT, CEEC, TOEIC, WF FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry", new String[] { baseWord })).moveToFirst()) {
                            spokenEntry = cursor.getString(0);
                            String kk = cursor.getString(1);
                            String explanation = formatWordTypeTags(cursor.getString(2)).replace("\r\n", "<br>");
                            String ipa = cursor.getString(3);
                            geptLevel = cursor.getInt(4);
                            ceecLevel = cursor.getInt(5);
                            toeicLevel = cursor.getInt(6);
                            wfLevel = cursor.getInt(7);
                            String details = "";
                            if (kk != null && kk.length() > 0) {
                                details = details + String.format("<br>KK [%s]", kk);
                            }

                            if (ipa != null && ipa.length() > 0) {
                                details = details + String.format("<br>IPA [%s]", ipa);
                            }

                            content = explanation != null && explanation.length() > 0
                                    ? details + String.format("<br><br>%s", explanation) : details;
                        } else {
                            spokenEntry = null;
                            content = null;
                            // Levels default to 0 when no entry is found.
                            geptLevel = 0;
                            ceecLevel = 0;
                            toeicLevel = 0;
                            wfLevel = 0;
                        }
                    }

                    cursor.close();
                    if (content != null && content.length() > 0) {
                        showVocabularyDialog(spokenEntry, content, geptLevel, ceecLevel, toeicLevel, wfLevel);
                        return;
                    }

                    // Try stemmed forms of the word, one rule at a time.
                    for (int mode : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1 }) {
                        if (-1 == mode) {
                            break;
                        }

                        String stemmed = stemWord(query, mode);
                        if (stemmed != null) {
                            Cursor stemCursor = database.rawQuery("SELECT Entry, KK, [Explain], IPA, GEPT, CEEC, TOEIC, WF FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry", new String[] { stemmed });
                            if (stemCursor.moveToFirst()) {
                                spokenEntry = stemCursor.getString(0);
                                String kk = stemCursor.getString(1);
                                String explanation = formatWordTypeTags(stemCursor.getString(2)).replace("\r\n", "<br>");
                                String ipa = stemCursor.getString(3);
                                geptLevel = stemCursor.getInt(4);
                                ceecLevel = stemCursor.getInt(5);
                                toeicLevel = stemCursor.getInt(6);
                                wfLevel = stemCursor.getInt(7);
                                if (kk != null && kk.length() > 0) {
                                    entry = entry + String.format("<br>KK [%s]", kk);
                                }

                                if (ipa != null && ipa.length() > 0) {
                                    entry = entry + String.format("<br>IPA [%s]", ipa);
                                }

                                String details = explanation != null && explanation.length() > 0
                                        ? entry + String.format("<br><br>%s", explanation) : entry;

                                showVocabularyDialog(spokenEntry, details, geptLevel, ceecLevel, toeicLevel, wfLevel);
                                return;
                            }
                        }
                    }

                    String notFound = getResources().getString(R.string.msg_word_not_in_dictionary);
                    showVocabularyDialog("", String.format(notFound, text), 0, 0, 0, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void updateProgress() {
        if (progressBar == null) {
            return;
        }

        int duration = getTrackDurationMs();
        // Percent of the track played beyond the sentence start. For example, position 30000,
        // start 12000 and duration 60000 give 30.
        int progress = (int) ((mediaPlayer.getCurrentPosition() - currentIndex) * 100.0 / duration);
        progressBar.setProgress(progress);
    }

    private void updateAbTimeLabels() {
        BookCatalog catalog = isBookMode ? LargeBookManager.getInstance() : SentenceBookManager.getInstance();
        TextView labelA = (TextView) findViewById(R.id.textview_a_time);
        if (labelA != null) {
            labelA.setText(getResources().getString(R.string.initial_time));
            // Both labels default to initial_time and are replaced only when a time can be found.
            Paragraph paragraph = catalog.get(abStart);
            if (paragraph != null) {
                labelA.setText(formatTime(paragraph.startTime));
            }
        }

        TextView labelB = (TextView) findViewById(R.id.textview_b_time);
        if (labelB != null) {
            labelB.setText(getResources().getString(R.string.initial_time));
            // B is shown only when the range is not inverted.
            if (abEnd >= abStart) {
                float endTime;
                Paragraph paragraph = catalog.get(abEnd);
                if (paragraph != null && paragraph.endTime > 0.0F) {
                    endTime = paragraph.endTime;
                    labelB.setText(formatTime(endTime));
                } else {
                    if (paragraph != null) {
                        // When the B paragraph has no end time, the next paragraph's start stands
                        // in. At the last paragraph, the end of the track is used: start 12000
                        // plus duration 48000 gives 60.0 s.
                        paragraph = catalog.get(abEnd + 1);
                    }
                    if (paragraph != null) {
                        endTime = paragraph.startTime;
                    } else {
                        endTime = (currentIndex + getTrackDurationMs()) / 1000.0F;
                    }
                    labelB.setText(formatTime(endTime));
                }
            }
        }
    }

    /**
     * Returns the index of the first '<' only when it opens a closing tag. "abc</b>" gives 3,
     * while "<b>x</b>" or text without tags gives -1.
     */
    private int findClosingTagIndex(String text) {
        if (text == null || text.length() == 0) {
            return -1;
        }

        for (int i = 0; i < text.length(); i++) {
            if ('<' == text.charAt(i)) {
                if (i < text.length() - 1 && text.charAt(i + 1) == '/') {
                    return i;
                }
                return -1;
            }
        }

        return -1;
    }

    // Next sentence after start that has bookmark data, or -1.
    private int findNextValidSentence(String bookId, int start) {
        if (!isBookMode) {
            return -1;
        }

        if (segmentStore == null) {
            return -1;
        }

        LargeBookManager manager = LargeBookManager.getInstance();
        for (int i = start + 1; i < manager.getCount(); i++) {
            String segment = segmentStore.getSegments(bookId, i);
            // The segment list is wrapped in one character at each end, such as "[3,7]"; a length
            // of 2 or less means the list is empty.
            if (segment == null || segment.length() <= 2) {
                continue;
            }

            segment = segment.substring(1, segment.length() - 1);
            String[] tokens = segment.split(",");
            // split on a non-empty string always yields at least one token, so any sentence past
            // the length check is returned.
            if (tokens.length > 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    private Bitmap loadBitmap(String bookId, String filename) {
        String path = String.format("%s/%s/%s", StorageHelper.getRootPath(this), bookId, filename);
        if (FileUtils.exists(path)) {
            Bitmap bitmap = BitmapUtils.decodeFile(path);
            if (bitmap != null) {
                return bitmap;
            }
        }

        return null;
    }

    /**
     * Which end of the A-B range the next mark sets.
     */
    private enum AbType {
        AB_TYPE_NONE,
        AB_TYPE_A,
        AB_TYPE_B
    }

    /**
     * Scope of playback: the whole sentence, the A-B range, or bookmarked segments.
     */
    private enum RangeMode {
        RANGE_ALL,
        RANGE_AB,
        RANGE_BOOKMARK
    }
}

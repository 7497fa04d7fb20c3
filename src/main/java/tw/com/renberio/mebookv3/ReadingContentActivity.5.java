package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import java.util.BitSet;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.SyEditText;
import tw.com.soyong.utility.WordListProvider;

public class ReadingContentActivity extends AppCompatActivity
    implements SyEditText.SelectionListener, PlayerController.OnPlayerEventListener,
    SleepLearningDialog.OnSpeedChangeListener {

    private enum RangeMode {
        RANGE_ALL,
        RANGE_AB,
        RANGE_BOOKMARK,
    }

    private static final int[] FONT_SIZES = {160, 180, 200, 220, 240}; // tenths of the font size

    private enum AbType {
        AB_TYPE_NONE,
        AB_TYPE_A,
        AB_TYPE_B,
    }

    private String mFileName;
    private String mBookId;
    private SyEditText mOriginalContentText;
    private SyEditText mTranslationContentText;
    private RelativeLayout mTextSeparatorArea;
    private WebView mWebView;
    private int mCurrentPage = 1;
    private boolean mIsReady = false;
    private boolean mIsBookMode = false;
    private boolean mIsOriginalEdited = false;
    private boolean mIsFirstLoad = true;
    private boolean mIsAnimating = true;
    private boolean mShowPicture = true;
    private boolean mIsBookMarked = false;
    private boolean mIsDisplayChanged = false;
    private boolean mAbRangeSet  = false;
    private MediaPlayer mMediaPlayer = null;
    private boolean mPlaying = false;
    private boolean mIsPageLoaded = false;
    private int mCurrentIndex = 0;
    private int mA, mB;
    private boolean mIsPauseRequested = false;
    private AbType mAbType = AbType.AB_TYPE_NONE;
    private RangeMode mPlayRange = RangeMode.RANGE_ALL;
    private BookBookmarkStore mBookmarkStore = null;
    private BitSet mBookmarkSet = new BitSet();
    private ImageButton mAbBtn;
    private RelativeLayout mAbLayout;
    private ImageView mAbIcon;

    private boolean mHasSentenceSelection;
    private boolean mAutoLooping;
    private boolean mAutoPlay;
    private boolean mIsReloadNeeded;

    /**
     * color is a hex value without '#'. With null, the text is returned without a span.
     */
    private String highlightSpan(String color, String text) {
        if (color == null)
            return text;
        return String.format("<span style=\"background-color:#%s;\">%s</span>", color, text);
    }

    /**
     * Level 7 is the top level and shows only an acknowledgement. Levels 0 to 6 offer cancel, set
     * to 7, or raise by one, and both level changes redraw the content once it is ready. Null or
     * empty words are ignored, as are stats levels outside 0 to 7.
     */
    private void showWordDialog(String word) {

        if (word == null || word.length() == 0)
            return;

        final StudyStatsManager stats = StudyStatsManager.getInstance();
        final WordEntry entry = stats.findWord(word);
        if (entry != null) {
            // word is in stats
            AlertDialog.Builder builder = null;
            if (7 == entry.level) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(word);
                builder.setMessage(R.string.msg_you_are_familiar_with_this_word);
                builder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            } else if (entry.level >= 0 && entry.level < 7) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(word);
                builder.setMessage(String.format(getString(R.string.msg_add_word_to_mywords), entry.level));
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.msg_set_word_level_to_max, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        stats.setFamiliarity(word, 7);
                        if (mIsReady) {
                            showContent();
                        }
                    }
                });
                builder.setNeutralButton(R.string.msg_increase_word_level_by_1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                stats.increaseLevel(word);
                                if (mIsReady) {
                                    showContent();
                                }
                            }
                        });
            }
            if (builder != null) {
                builder.create().show();
            }
            return;
        }

        DictionaryDatabase dict = DictionaryDatabase.getInstance();
        if (dict == null) {
            return;
        }
        SQLiteDatabase db = dict.getDatabase();
        if (db == null) {
            return;
        }
        if (!db.isOpen()) {
            return;
        }

        String _wordEntry = null;
        boolean isFound = false;
        String[] args = { word };
        // The second query runs only when the word itself is not an entry. It maps a derived form
        // to its original, and the original must also be a Wordlist entry to count as found.
        String sql = "SELECT * FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";

        try {
            Cursor cur = db.rawQuery(sql, args);
            if (cur.moveToFirst()) {
                // Found
                _wordEntry = null;
                isFound = true;
            } else {
                sql = "SELECT Derivative, Original FROM Form WHERE LOWER(Derivative) = ? ORDER BY Derivative";
                cur = db.rawQuery(sql, args);
                if (cur.moveToFirst()) {
                    _wordEntry = cur.getString(1);
                    if (_wordEntry != null && _wordEntry.length() > 0) {
                        sql = "SELECT * FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
                        cur = db.rawQuery(sql, new String[] { _wordEntry });
                        if (cur.moveToFirst()) {
                            isFound = true;
                        }
                    }
                }
            }
            cur.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AlertDialog.Builder builder = null;
        if (isFound == false) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(word);
            builder.setMessage(R.string.msg_unkown_word);
            builder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        } else {

            String title = word;
            // Set only when the word was matched through the Form table. A direct Wordlist hit
            // keeps the typed word as the title and shows level 0, because a word already in stats
            // returned earlier.
            if (_wordEntry != null) {
                title = _wordEntry;
            }
            builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            int level = 0;
            WordEntry e = null;
            // Look up the stats level of the base form, not the derived form the user tapped.
            if (_wordEntry != null && (e = stats.findWord(_wordEntry)) != null) {
                level = e.level;
            }
            if (7 == level) {
                builder.setMessage(R.string.msg_you_are_familiar_with_this_word);
                builder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            } else if (level < 0 || level >= 7) {
                return;
            } else {
                builder.setMessage(String.format(getString(R.string.msg_add_word_to_mywords), level));
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                final String finalWord = title;
                builder.setNegativeButton(R.string.msg_set_word_level_to_max, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        stats.setFamiliarity(finalWord, 7);
                        if (mIsReady) {
                            showContent();
                        }
                    }
                });
                builder.setNeutralButton(R.string.msg_increase_word_level_by_1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                stats.increaseLevel(finalWord);
                                if (mIsReady) {
                                    showContent();
                                }
                            }
                        });
            }
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setPictureVisible(boolean show) {
        ImageView picture = findViewById(R.id.image_picture_view);
        if (picture != null) {
            picture.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only lowercase a, e, i, o and u count.
     */
    private boolean isVowel(char c) {
        return 'a' == c || 'e' == c || 'i' == c || 'o' == c || 'u' == c;
    }

    /**
     * Returns false, with nothing changed, outside book mode, for an index outside the page range,
     * or for the page already shown.
     */
    private boolean seekToSentence(int index, boolean seekToBookmark) {
        if (!mIsBookMode) {
            return false;
        }
        BookStore b = BookStore.getInstance();
        if (index < 0 || index >= b.getPageCount()) {
            return false;
        }
        if (b.getCurrentPage() == index) {
            return false;
        }

        // Pause before switching pages so the player is not left running on the old page's audio.
        if (mPlaying) {
            togglePlayPause();
            mIsPageLoaded = true;
        }
        b.setCurrentPage(index);
        b.setCurrentSentence(0);

        // An A-B range belongs to the old page, so the marks, labels and icon are reset and
        // playback returns to the whole page.
        if (RangeMode.RANGE_AB == mPlayRange) {
            mAbType = AbType.AB_TYPE_NONE;
            mAbBtn.setBackgroundResource(R.drawable.main_bt_mark_a);
            mA = mB = 0;
            updateAbTimeLabels();
            mPlayRange = RangeMode.RANGE_ALL;
            mAbIcon.setBackgroundResource(R.drawable.main_ic_cue05);
            if (mAbLayout != null)
                mAbLayout.setVisibility(View.GONE);
            mAbRangeSet = false;
        }
        // The highlight bits must be loaded for the new page before the first bookmarked sentence
        // is looked up below.
        loadHighlightBits(mBookId, index);
        if (seekToBookmark) {
            int bmIndex = mBookmarkSet.nextSetBit(0);
            if (bmIndex >= 0) {
                b.setCurrentSentence(bmIndex);
            }
        }
        mIsDisplayChanged = false;
        buildTextSpans();
        mCurrentIndex = 0;
        PageContent p = b.getCurrentContent();
        if (p != null) {
            // startTime is in seconds and mCurrentIndex in milliseconds. For example, 12.5 s gives
            // 12500.
            mCurrentIndex = (int) (p.startTime * 1000);
        }
        mShowPicture = updatePictureButton();
        prepareAudio();
        return true;
    }

    private void initViews() {
        // Find it by Id
        Typeface mailTypeface = Typeface.createFromAsset(getAssets(), "syphone.ttf");
        mOriginalContentText = findViewById(R.id.mereader_org_area);
        // mCurrentPage indexes FONT_SIZES here, so it must stay between 0 and 4. With the initial
        // value 1, the size is 180 / 10 = 18.
        styleEditText(mOriginalContentText, mailTypeface, FONT_SIZES[mCurrentPage] / 10);
        mTranslationContentText = findViewById(R.id.mereader_trl_area);
        styleEditText(mTranslationContentText, mailTypeface, FONT_SIZES[mCurrentPage] / 10);
        mTextSeparatorArea = findViewById(R.id.text_separator_area);
        mWebView = findViewById(R.id.content_webview);
        if (mWebView != null) {
            mWebView.setOnTouchListener(touchListener);
            mWebView.getSettings().setDefaultFontSize(FONT_SIZES[mCurrentPage] / 10);
            mWebView.getSettings().setJavaScriptEnabled(true);
        }
    }

    /**
     * Fractions are truncated. For example, 3725.9 gives "1:02:05". Hours are not padded.
     */
    private String formatTime(float seconds) {
        int s = (int) seconds;
        int h = 0;
        int m = 0;
        if (s >= 60) {
            m = s / 60;
            s = s % 60;
            if (m >= 60) {
                h = m / 60;
                m = m % 60;
            }
        }
        return String.format("%01d:%02d:%02d", h, m, s);
    }

    private String colorForLevel(String word, int colorFlag) {
        if (word == null || word.length() == 0)
            return null;

        String color = null;

        StudyStatsManager stats = StudyStatsManager.getInstance();
        if (stats == null)
            return null;
        WordEntry entry = stats.findWord(word);
        int level = 0;
        if (entry != null) {
            level = entry.level;
        } else {
            // Stem rules are tried in this order, and the first stem found in stats decides the
            // level. The -1 entry ends the scan. Rules can yield non-words (e.g. rule 3 turns
            // "boxes" into "boxe"); these simply find no entry.
            int[] rules = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1};
            for (int i = 0; i < rules.length; i++) {
                int rule = rules[i];
                if (rule < 0)
                    break;
                String stem = stemWord(word, rule);
                if (stem != null) {
                    entry = stats.findWord(stem);
                    if (entry != null) {
                        level = entry.level;
                        break;
                    }
                }
            }
        }
        // Bit n of colorFlag enables the colour for level n. For example, 0x0005 colours levels 0
        // and 2 only. A word with no entry or matching stem counts as level 0. A level outside 0
        // to 7, or a cleared bit, gives null, and highlightSpan then leaves the text unmarked.
        if (0 == level && (colorFlag & 0x0001) != 0) {
            color = "a5bb78";
        } else if (1 == level && (colorFlag & 0x0002) != 0) {
            color = "8bb9ec";
        } else if (2 == level && (colorFlag & 0x0004) != 0) {
            color = "aaa3e6";
        } else if (3 == level && (colorFlag & 0x0008) != 0) {
            color = "d9a0e1";
        } else if (4 == level && (colorFlag & 0x0010) != 0) {
            color = "ffa4af";
        } else if (5 == level && (colorFlag & 0x0020) != 0) {
            color = "ffa26a";
        } else if (6 == level && (colorFlag & 0x0040) != 0) {
            color = "efc100";
        } else if (7 == level && (colorFlag & 0x0080) != 0) {
            color = "eeff30";
        }
        return color;
    }

    private void loadSelection(String bookId) {
        // Only used outside book mode.
        if (mIsBookMode) {
            return;
        }
        if (mBookmarkStore == null) {
            return;
        }
        if (bookId == null) {
            return;
        }
        PageStore p = PageStore.getInstance();
        // The size is only a hint, and BitSet grows if a stored index is past the page count.
        mBookmarkSet = new BitSet(p.getCount());
        String bits = mBookmarkStore.getBookmarks(bookId);
        // Expects a bracketed comma list such as "[1, 4, 7]". A value of two characters or fewer,
        // like "[]", sets no bits, and entries that do not parse are skipped.
        if (bits != null && bits.length() > 2) {
            String[] array = bits.substring(1, bits.length() - 1).split(",");
            for (String s : array) {
                s = s.trim();
                try {
                    int n = Integer.parseInt(s);
                    mBookmarkSet.set(n);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private boolean updatePictureButton() {
        ImageButton button = findViewById(R.id.btn_pic);
        // Without the button, the picture view is left as it is and false is returned.
        if (button == null) {
            return false;
        }
        boolean hasImage = false;
        if (mIsBookMode) {
            hasImage = BookStore.getInstance().hasPicture();
        } else {
            hasImage = (WordListProvider.getInstance().getPictureCount() > 0);
        }
        if (hasImage) {
            // Even when the content has a picture, the button appears only while mIsOriginalEdited
            // is set.
            button.setVisibility(mIsOriginalEdited ? View.VISIBLE : View.GONE);
            setPictureVisible(true);
        } else {
            button.setVisibility(View.GONE);
            setPictureVisible(false);
        }
        return hasImage;
    }

    /**
     * Turns class-based spans into font tags. A "text..." class takes its colour from the provider
     * style, "smallfont" becomes grey, and any other class keeps only its inner text. Tags other
     * than spans are copied unchanged. Input with no '<' is returned as is, and null gives null.
     */
    private String stripSpanTags(String source) {
        if (source == null) {
            return null;
        }
        StringBuilder ret = new StringBuilder();
        WordListProvider provider = WordListProvider.getInstance();
        String sub;
        String className;
        int index = source.indexOf("<", 0);
        if (index < 0) {
            return source;
        }
        int pos = 0;
        while (index >= 0) {
            if (index > pos) {
                sub = source.substring(pos, index);
                ret.append(sub);
            }
            if (source.startsWith("<span class=\"", index)) {
                // 13 is the length of the opening `<span class="`, so index now points at the
                // first character of the class name.
                index += 13;
                int quoteEnd = source.indexOf("\"", index);
                boolean hasColor = false;
                if (quoteEnd > index) {
                    className = source.substring(index, quoteEnd);
                    if (className.startsWith("text")) {
                        sub = provider.getStyle(className);
                        if (sub != null) {
                            if (sub.startsWith("color:")) {
                                // Drop the 6-character "color:" prefix and keep the value up to
                                // the first ';'. For example, "color:#ff0000;" becomes "#ff0000".
                                sub = sub.substring(6);
                                sub = sub.substring(0, sub.indexOf(";"));
                                if (sub != null) {
                                    sub = String.format("<font color='%s'>", sub);
                                    ret.append(sub);
                                    hasColor = true;
                                }
                            }
                        }
                    } else if (className.compareTo("smallfont") == 0) {
                        sub = String.format("<font color='%s'>", "#787878");
                        ret.append(sub);
                        hasColor = true;
                    }
                    index = source.indexOf(">", quoteEnd);
                    if (index > quoteEnd) {
                        index++;
                    } else {
                        index = quoteEnd;
                    }
                }
                pos = source.indexOf("</span>", index);
                if (pos > index) {
                    sub = source.substring(index, pos);
                    ret.append(sub);
                    if (hasColor) {
                        ret.append("</font>");
                    }
                    // Skip the 7 characters of "</span>". Only the text up to the first closing
                    // tag is copied, so a nested span ends the outer one early.
                    pos += 7;
                } else {
                    pos = index;
                }
            } else {
                // other tags are copied unchanged
                ++index;
                ret.append("<");
                pos = source.indexOf(">", index);
                if (pos > 0) {
                    ret.append(source.substring(index, pos));
                    ret.append(">");
                    ++pos;
                } else {
                    pos = index;
                }
            }
            index = source.indexOf("<", pos);
            if (index < 0) {
                sub = source.substring(pos);
                ret.append(sub);
            }
        }
        return ret.toString();
    }

    private String stemWord(String s, int rule) {
        if (s == null)
            return null;
        int len = s.length();
        // Words of three characters or fewer are never stemmed. This keeps every substring(len -
        // 3) below in range.
        if (len <= 3)
            return null;
        switch (rule) {
            case 1: // John's -> John
                if (s.substring(len - 2).compareToIgnoreCase("'s") == 0) {
                    return s.substring(0, len - 2);
                }
                break;
            case 2: // teachers' -> teacher
                if (s.substring(len - 2).compareToIgnoreCase("s'") == 0) {
                    return s.substring(0, len - 2);
                }
                break;
            case 3: // walks -> walk
                if (s.substring(len - 1).compareToIgnoreCase("s") == 0) {
                    return s.substring(0, len - 1);
                }
                break;
            case 4: // boxes -> box
                if (s.substring(len - 2).compareToIgnoreCase("es") == 0) {
                    return s.substring(0, len - 2);
                }
                break;
            case 5: // worries -> worry
                if (s.substring(len - 3).compareToIgnoreCase("ies") == 0) {
                    return s.substring(0, len - 3) + "y";
                }
                break;
            case 6: // walking -> walk
                if (s.substring(len - 3).compareToIgnoreCase("ing") == 0) {
                    return s.substring(0, len - 3);
                }
                break;
            case 7: // dropping -> drop, stopping -> stop
                // len > 5 guarantees the character at len - 5 exists. For "stopping" (8),
                // positions 4 and 3 are both 'p', which gives "stop".
                if (s.substring(len - 3).compareToIgnoreCase("ing") == 0 && len > 5) {
                    char ch = s.charAt(len - 4);
                    if (ch == s.charAt(len - 5) && !isVowel(ch)) {
                        return s.substring(0, len - 4);
                    }
                }
                break;
            case 8: // making -> make
                if (s.substring(len - 3).compareToIgnoreCase("ing") == 0) {
                    return s.substring(0, len - 3) + "e";
                }
                break;
            case 9: // liked -> like
                if (s.substring(len - 2).compareToIgnoreCase("ed") == 0) {
                    return s.substring(0, len - 2) + "e";
                }
                break;
            case 10: // walked -> walk
                if (s.substring(len - 2).compareToIgnoreCase("ed") == 0) {
                    return s.substring(0, len - 2);
                }
                break;
            case 11: // shopped -> shop
                // len > 4 guarantees the character at len - 4 exists. For "shopped" (7), positions
                // 4 and 3 are both 'p', which gives "shop".
                if (s.substring(len - 2).compareToIgnoreCase("ed") == 0 && len > 4) {
                    char ch = s.charAt(len - 3);
                    if (ch == s.charAt(len - 4) && !isVowel(ch)) {
                        return s.substring(0, len - 3);
                    }
                }
                break;
            case 12: // carried -> carry
                if (s.substring(len - 3).compareToIgnoreCase("ied") == 0) {
                    return s.substring(0, len - 3) + "y";
                }
                break;
            default:
                return null;
        }
        return null;
    }

    private void setPlaybackSpeed(float speed) {
        if (mMediaPlayer == null)
            return;
        // PlaybackParams needs API 23. On older versions the speed is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams p = mMediaPlayer.getPlaybackParams();
            if (Float.compare(p.getSpeed(), speed) == 0) {
                return;
            }
            // The speed is applied only while playing. A paused or stopped player keeps its
            // current speed.
            if (mMediaPlayer.isPlaying()) {
                p.setSpeed(speed);
                try {
                    mMediaPlayer.setPlaybackParams(p);
                } catch (IllegalStateException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}

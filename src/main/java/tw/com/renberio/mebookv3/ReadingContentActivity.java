package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.BitSet;

import tw.com.soyong.utility.StringBuilderUtil;
import tw.com.soyong.utility.SyEditText;
import tw.com.soyong.utility.TextSegment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;
import tw.com.soyong.utility.TreeNode;
import tw.com.soyong.utility.WordListProvider;

public class ReadingContentActivity extends AppCompatActivity implements SyEditText.SelectionListener, PlayerController.OnPlayerEventListener, SleepLearningDialog.OnSpeedChangeListener {

    private enum RangeMode {
        RANGE_ALL,
        RANGE_AB,
        RANGE_BOOKMARK
    }

    private enum AbType {
        AB_TYPE_NONE,
        AB_TYPE_A,
        AB_TYPE_B
    }

    /**
     * Static fields, so this value is shared by every instance of this activity.
     */
    private static long lastTapTimeMs; // 前一次觸碰時間
    private static final float[] PLAYBACK_SPEEDS = {0.66f, 0.78f, 0.9f, 1.0f, 1.2f, 1.4f, 1.6f};
    private static final int[] FONT_SIZES = new int[]{160, 180, 200, 220, 240};
    private static String UTTERANCE_ID_KEY = "tts_id";
    private static float touchDownX = 0f;
    private static float touchDownY = 0f;
    /**
     * Maximum movement in pixels on either axis between down and up for the touch to still count
     * as a tap.
     */
    private static float TAP_SLOP_PX = 15f; // 點擊判定容差

    private boolean gept1Selected;
    private boolean gept2Selected;
    private boolean gept3Selected;
    private boolean ceec1Selected;
    private boolean ceec2Selected;
    private boolean ceec3Selected;
    private boolean ceec4Selected;
    private boolean ceec5Selected;
    private boolean ceec6Selected;
    private boolean member2Selected;
    private boolean member3Selected;
    private boolean member4Selected;
    private boolean member7Selected;
    private boolean member8Selected;
    private boolean toeicSelected;
    private boolean freq1Selected;
    private boolean freq2Selected;
    private boolean freq3Selected;
    private boolean freq4Selected;
    private boolean freq5Selected;
    private boolean freq6Selected;
    private boolean freq7Selected;
    private boolean isSearching;
    private boolean isAutoScroll;
    private boolean isHighlighted;
    private boolean hasSentenceSelection;
    private boolean hasSelection;

    private String bookId;
    private String bookTitle;
    private int icrtYear;

    // bottom bar
    private ImageButton playButton;
    private ImageButton abButton;
    private ImageButton fullTextButton;
    private ImageButton audioToggleButton;
    private ImageButton bookmarkButton;
    private ImageButton prevBookmarkButton;
    private ImageButton nextBookmarkButton;
    private ImageButton explainButton;
    private ImageButton fontUpButton;
    private ImageButton fontDownButton;
    private ImageButton ceec1Button;
    private ImageButton ceec2Button;
    private ImageButton ceec3Button;
    private ImageButton ceec4Button;
    private ImageButton ceec5Button;
    private ImageButton ceec6Button;
    private ImageButton member2Button;
    private ImageButton member3Button;
    private ImageButton member4Button;
    private ImageButton member7Button;
    private ImageButton member8Button;
    private ImageButton gept1Button;
    private ImageButton gept2Button;
    private ImageButton gept3Button;
    private ImageButton toeicButton;
    private ImageButton freq1Button;
    private ImageButton freq2Button;
    private ImageButton freq3Button;
    private ImageButton freq4Button;
    private ImageButton freq5Button;
    private ImageButton freq6Button;
    private ImageButton freq7Button;
    private ImageButton leftPanelButton;
    private ImageButton searchDownButton;
    private ImageButton myWordsButton;

    private ImageView pageImageView;
    private RelativeLayout contentLayout;
    private RelativeLayout abLayout;
    private LinearLayout ceecLayout;
    private LinearLayout toeicLayout;
    private LinearLayout memberLayout;
    private LinearLayout geptLayout;
    private RelativeLayout footerLayout;
    private LinearLayout freqLayout;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private boolean isAudioEnabled;
    private boolean isResumePending;
    private int abStart;
    private int abEnd;
    private int sleepLearningMinutes;
    private int remainingSentenceRepeats; //每句念幾次
    private int sentenceRepeatCount;
    private int repeatPlayTimes;
    private boolean isUserSeeking;
    private boolean autoLooping;
    private int exPlayMode;
    private ImageView abIcon;
    private int selectionOffset;
    private SyEditText noteInput;
    private SyEditText searchInput;
    private RelativeLayout webViewLayout;
    private WebView contentWebView;
    private int fontSizeIndex;
    private long lastSaveTimeMs;
    private SpannableStringBuilder fullSpokenText;
    private SpannableStringBuilder fullSubtitleText;

    private int displayMode = 1;
    private int currentPageIndex = 0;
    private boolean isNoteVisible = false;
    private boolean isFinished = false;
    private boolean isDraggingSeekBar = false;
    private boolean isBookMode = false;
    private boolean isEditMode = false;
    private boolean showOriginal = true;
    private boolean showTranslation = true;
    private boolean showPhonetic = true;
    private boolean dualLayout = false;
    private boolean isSleepMode = false;
    private boolean abRangeSet = false;
    private MediaPlayer mediaPlayer = null;
    private boolean isPrepared = false;
    private boolean playing = false;
    private boolean isCompleted = false;
    private boolean isTtsReady = false;
    private int seekPosition = 0;
    private int abPointA = 0;
    private int abPointB = 0;
    private int leafStartPosition = 0;
    private boolean isTtsSpeaking = false;
    private AbType abType = AbType.AB_TYPE_NONE;
    private RangeMode playRange = RangeMode.RANGE_ALL;
    /**
     * Index 3 in PLAYBACK_SPEEDS is the 1.0 scale.
     */
    private int fontScaleIndex = 3;
    private ActionMode actionMode = null;
    private Bitmap pageBitmap = null;
    private boolean timerEnabled = false;
    private AlertDialog progressDialog = null;
    private ArrayList<TextSegment> leftSegments = new ArrayList<>(); // 內容文章區段的開始/結束位置
    private ArrayList<TextSegment> rightSegments = new ArrayList<>(); // 解答區段的開始/結束位置
    /**
     * Opaque blue, in ARGB form.
     */
    private ForegroundColorSpan highlightSpan = new ForegroundColorSpan(0xFF0000FF);
    private BookBookmarkStore bookmarkStore = null;
    private ArticleBookmarkStore exampleBookmarkDb = null;
    /**
     * Bit i is set when segment i is bookmarked. Lookups use the current segment index as the bit
     * position.
     */
    private BitSet bookmarkSet = new BitSet(); // 記錄書籤
    TextToSpeech textToSpeech = null;
    private final PlaybackHandler uiHandler = new PlaybackHandler(this);

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int index;
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // 紀錄「手指按下」時的觸控點座標
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    // ACTION_UP compares against this time, so the check below measures how long
                    // the finger stayed down, not the gap between two taps.
                    lastTapTimeMs = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    float curX = event.getX();
                    float curY = event.getY();
                    // 位移超過容差就不算點擊
                    if (Math.abs(curX - touchDownX) > TAP_SLOP_PX || Math.abs(curY - touchDownY) > TAP_SLOP_PX) {
                        return false;
                    } else {
                        long lastTime = lastTapTimeMs;
                        lastTapTimeMs = System.currentTimeMillis();
                        // 只處理連點兩下
                        if (lastTapTimeMs - lastTime <= 500) {
                            if (dualLayout) {
                                return false;
                            } else {
                                // Integer thirds of the display width in pixels. For a width of
                                // 1080, the left zone is x < 360, the middle is x < 720, and the
                                // rest is the right zone.
                                final int windowWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
                                if (curX < windowWidth / 3) { // 左側 1/3 區域，上一句或跳到上一個書籤
                                    if ((RangeMode.RANGE_AB == playRange) && abRangeSet) {
                                        SearchResults searchResults;
                                        if (isBookMode) {
                                            searchResults = BookStore.getInstance();
                                        } else {
                                            searchResults = PageStore.getInstance();
                                        }
                                        index = searchResults.getCurrentIndex();
                                        // Stepping back from A wraps around to B, so repeated taps
                                        // stay inside the range. Anywhere else, the index steps
                                        // back by one but never below 0.
                                        if (index == abStart) {
                                            index = abEnd;
                                        } else {
                                            if (index > 0)
                                                --index;
                                        }
                                        jumpToPage(index);
                                    } else {
                                        if (RangeMode.RANGE_BOOKMARK == playRange) {
                                            // A negative result means there is no earlier
                                            // bookmark, and the code falls through to the
                                            // book-mode or empty-set handling.
                                            index = findPreviousBookmarkIndex();
                                            if (index >= 0) {
                                                jumpToPage(index);
                                                SearchResults searchResults;
                                                if (isBookMode) {
                                                    searchResults = BookStore.getInstance();
                                                } else {
                                                    searchResults = PageStore.getInstance();
                                                }
                                                PageContent m = searchResults.getCurrentSentence();
                                                // Seconds are converted to milliseconds by
                                                // truncation. For example, 3.2599 becomes 3259.
                                                int currentSpot = (int) (m.startTime * 1000f);
                                                mediaPlayer.seekTo(currentSpot);
                                                showCurrentTime(m.startTime - leafStartPosition / 1000f);
                                                updateProgress();
                                                return false;
                                            }
                                            if (isBookMode) {
                                                if (2 == exPlayMode || 3 == exPlayMode) {
                                                    int currentPage = BookStore.getInstance().getLeafIndex();
                                                    index = findPreviousBookmarkedLeaf(bookId, currentPage);
                                                    // With none before, state 3 retries from the last
                                                    // page (-1); state 2 ends with the toast.
                                                    if (index >= 0) {
                                                        if (seekToLeaf(index, true)) {
                                                            if (prevBookmarkButton != null) {
                                                                prevBookmarkButton.setEnabled(index > 0);
                                                            }
                                                            if (nextBookmarkButton != null) {
                                                                nextBookmarkButton.setEnabled(true);
                                                            }
                                                            return false;
                                                        }
                                                    } else if (3 == exPlayMode) {
                                                        // Only state 3 retries the lookup, using -1 as the
                                                        // starting page.
                                                        index = findPreviousBookmarkedLeaf(bookId, -1);
                                                        if ((index >= 0) && seekToLeaf(index, true)) {
                                                            if (prevBookmarkButton != null) {
                                                                prevBookmarkButton.setEnabled(index > 0);
                                                            }
                                                            if (nextBookmarkButton != null) {
                                                                nextBookmarkButton.setEnabled(true);
                                                            }
                                                            return false;
                                                        }
                                                    }
                                                }
                                            } else if (bookmarkSet.isEmpty()) {
                                                playRange = RangeMode.RANGE_ALL;
                                                abIcon.setBackgroundResource(tw.com.renberio.mebooksub.R.drawable.main_ic_cue05);
                                                return false;
                                            }

                                            // Reached when a bookmark range is active but no
                                            // bookmark was found to move to.
                                            showToast(tw.com.renberio.mebooksub.R.string.msg_no_prev_bookmark);
                                            return false;
                                        }
                                        // In the all-text range, or in the A-B range before both
                                        // points are set, the left zone calls advanceToPreviousSentence.
                                        // If that fails, the event is consumed.
                                        if (advanceToPreviousSentence()) {
                                            mediaPlayer.seekTo(seekPosition);
                                            // seekPosition and leafStartPosition are both in
                                            // milliseconds, and their difference is passed as
                                            // seconds. For example, (7500 - 2000) / 1000 gives
                                            // 5.5.
                                            showCurrentTime(((float) (seekPosition - leafStartPosition) / 1000));
                                            updateProgress();
                                            return false;
                                        }
                                        return true;
                                    }
                                } else {
                                    // Taps in the middle third are consumed, and playback is not
                                    // moved.
                                    if (curX < 2 * windowWidth / 3) { // 中間 1/3 區域
                                        return true;
                                    } else { // 右側 1/3 區域，往下一句或跳到下一個書籤
                                        if ((RangeMode.RANGE_AB == playRange) && abRangeSet) {
                                            SearchResults searchResults;
                                            if (isBookMode) {
                                                searchResults = BookStore.getInstance();
                                            } else {
                                                searchResults = PageStore.getInstance();
                                            }
                                            index = searchResults.getCurrentIndex();
                                            int size = searchResults.getCount();
                                            // Stepping forward from B wraps around to A. Anywhere
                                            // else, the index steps forward only while index + 1
                                            // is below the segment count.
                                            if (index == abEnd) {
                                                index = abStart;
                                            } else {
                                                if ((index + 1) < size)
                                                    ++index;
                                            }
                                            jumpToPage(index);
                                        } else if (RangeMode.RANGE_BOOKMARK == playRange) {
                                            index = nextBookmarkIndex();
                                            if (index >= 0) {
                                                jumpToPage(index);
                                                SearchResults searchResults;
                                                if (isBookMode) {
                                                    searchResults = BookStore.getInstance();
                                                } else {
                                                    searchResults = PageStore.getInstance();
                                                }
                                                PageContent m = searchResults.getCurrentSentence();
                                                int currentSpot = (int) (m.startTime * 1000f);
                                                mediaPlayer.seekTo(currentSpot);
                                                showCurrentTime(m.startTime - leafStartPosition / 1000f);
                                                updateProgress();
                                                return false;
                                            }
                                            if (isBookMode) {
                                                if (2 == exPlayMode || 3 == exPlayMode) {
                                                    BookStore appStore = BookStore.getInstance();
                                                    int currentPage = appStore.getLeafIndex();
                                                    index = findNextBookmarkedLeaf(bookId, currentPage);
                                                    if (index > 0) {
                                                        if (seekToLeaf(index, true)) {
                                                            if (prevBookmarkButton != null) {
                                                                prevBookmarkButton.setEnabled(true);
                                                            }
                                                            if (nextBookmarkButton != null) {
                                                                // Next stays enabled until the last page. With 10
                                                                // pages, it is disabled once index reaches 9.
                                                                nextBookmarkButton.setEnabled(index < (appStore.getLeafCount() - 1));
                                                            }
                                                            return false;
                                                        }
                                                    } else if (3 == exPlayMode) {
                                                        index = findNextBookmarkedLeaf(bookId, -1);
                                                        if ((index >= 0) && seekToLeaf(index, true)) {
                                                            if (prevBookmarkButton != null) {
                                                                prevBookmarkButton.setEnabled(true);
                                                            }
                                                            if (nextBookmarkButton != null) {
                                                                nextBookmarkButton.setEnabled(index < (appStore.getLeafCount() - 1));
                                                            }
                                                            return false;
                                                        }
                                                    }
                                                }
                                            } else if (bookmarkSet.isEmpty()) {
                                                playRange = RangeMode.RANGE_ALL;
                                                abIcon.setBackgroundResource(tw.com.renberio.mebooksub.R.drawable.main_ic_cue05);
                                                return false;
                                            }

                                            showToast(tw.com.renberio.mebooksub.R.string.msg_no_next_bookmark);
                                            return false;
                                        } else {
                                            // If advanceToNextSentence fails, the event is
                                            // consumed and the player is not moved.
                                            if (advanceToNextSentence()) {
                                                mediaPlayer.seekTo(seekPosition);
                                                showCurrentTime(((float) (seekPosition - leafStartPosition) / 1000));
                                                updateProgress();
                                                return false;
                                            }
                                            return true;
                                        }
                                    }
                                }
                            }
                            // Only the two A-B range branches fall through to here; every other
                            // path has already returned. The player is moved to the start of the
                            // segment that jumpToPage made current. For example, a startTime of
                            // 12.5 s seeks to 12500 ms.
                            SearchResults searchResults;
                            if (isBookMode) {
                                searchResults = BookStore.getInstance();
                            } else {
                                searchResults = PageStore.getInstance();
                            }
                            PageContent m = searchResults.getCurrentSentence();
                            int currentSpot = (int) (m.startTime * 1000f);
                            mediaPlayer.seekTo(currentSpot);
                            // startTime is in seconds, while leafStartPosition is subtracted as
                            // milliseconds. For example, startTime 12.5 with leafStartPosition 2000
                            // passes 10.5 seconds.
                            showCurrentTime(m.startTime - leafStartPosition / 1000f);
                            updateProgress();
                            return false;
                        }
                        // Presses held longer than 500 ms do nothing and are not consumed.
                        return false;
                    }
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Pauses only if playback is running, and remembers this so resumeUpdates restarts only what
     * was paused here.
     */
    private void suspendUpdates()
    {
        if(playing)
        {
            isResumePending = true;
            togglePlayPause();
        }
    }

    private void resumeUpdates()
    {
        // Each suspend is matched by at most one resume, because the flag is cleared before
        // toggling.
        if(isResumePending)
        {
            isResumePending = false;
            togglePlayPause();
        }
    }

    /**
     * Pauses playback if it is running, but leaves isResumePending untouched, so resumeUpdates
     * will not restart it.
     */
    private void resetDialogState()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        timerEnabled = false;
        lastSaveTimeMs = 0;
        if(playing)
        {
            togglePlayPause();
        }
    }

    /**
     * Rebuilds the spoken text and the subtitle text in parallel from every segment. For each
     * non-null segment i, it records where that segment sits in each text in leftSegments and
     * rightSegments.
     */
    private void buildTextSpans() {
        boolean plainTextOnly; // 只有純文字(沒有文章也沒有解答)
        String sp, st;
        SpannableString spokenChunk, subtitleChunk;
        //
        fullSpokenText = new SpannableStringBuilder("");
        fullSubtitleText = new SpannableStringBuilder("");
        //
        leftSegments.clear();
        rightSegments.clear();
        SearchResults searchResults;
        if (isBookMode) {
            searchResults = BookStore.getInstance();
        } else {
            searchResults = PageStore.getInstance();
        }
        PageContent m;
        int len = searchResults.getCount();
        int start, end;
        for (int i = 0; i < len; i++) {
            int strLength = fullSpokenText.length();
            plainTextOnly = true;
            // The separating space goes in before this segment's chunk is appended, so it is never
            // inside any recorded start/end range.
            if (strLength > 0) {
                char lastChar = fullSpokenText.charAt(fullSpokenText.length() - 1);
                if (('.' == lastChar) || ('?' == lastChar)) {
                    fullSpokenText.append(" ");
                }
            }
            m = searchResults.getSentence(i);
            // Null segments add no TextSegment, so a list position can differ from the segment
            // number. The TextSegment carries i for that reason.
            if (null == m) {
                continue;
            }
            if ((null == m.originalText) && (null == m.translatedText)) {
                // 沒文章也沒解答，改用純文字
                sp = m.content;
                if (null == sp) {
                    // A segment with no text at all still takes up a line break in both texts, and
                    // it is marked as not plain text.
                    spokenChunk = new SpannableString(Html.fromHtml("<br>"));
                    subtitleChunk = new SpannableString(Html.fromHtml("<br>"));
                    fullSpokenText.append(spokenChunk);
                    fullSubtitleText.append(subtitleChunk);
                    plainTextOnly = false;
                } else { // 去 tag ...
                    st = stripSpanTags(sp);
                    //
                    StringBuilder stringBuilder = new StringBuilder(st);
                    StringBuilderUtil.replaceAll(stringBuilder, "\r\n", "<br>"); // 換行改成 <br>
                    sp = stringBuilder.toString();
                    spokenChunk = new SpannableString(Html.fromHtml(sp));
                    // Plain text is cut to its first 40 characters, and "..." is always added. For
                    // example, a 100-character text shows 40 characters plus "...", and a
                    // 12-character text shows 12 plus "...". Either way the chunk is wrapped in
                    // line breaks.
                    if (spokenChunk.length() > 40) {
                        spokenChunk = new SpannableString(Html.fromHtml("<br>" + spokenChunk.subSequence(0, 40) + "..." + "<br><br>"));
                    } else {
                        spokenChunk = new SpannableString(Html.fromHtml("<br>" + spokenChunk.toString() + "..." + "<br><br>"));
                    }
                    fullSpokenText.append(spokenChunk);
                    subtitleChunk = new SpannableString(Html.fromHtml(sp));
                    if (subtitleChunk.length() > 40) {
                        subtitleChunk = new SpannableString(Html.fromHtml("<br>" + subtitleChunk.subSequence(0, 40) + "..." + "<br><br>"));
                    } else {
                        subtitleChunk = new SpannableString(Html.fromHtml("<br>" + subtitleChunk.toString() + "..." + "<br><br>"));
                    }
                    fullSubtitleText.append(subtitleChunk);
                }
            } else {
                plainTextOnly = false;
                //
                sp = phoneticParagraphToHtml(m, false, false, true);
                spokenChunk = new SpannableString(Html.fromHtml(sp));
                fullSpokenText.append(spokenChunk);
                //
                sp = paragraphToHtml(m, false);
                subtitleChunk = new SpannableString(Html.fromHtml(sp));
                fullSubtitleText.append(subtitleChunk);
            }
            // The range covers exactly the chunk just appended: end is the text length, and start
            // is end minus the chunk length.
            end = fullSpokenText.length();
            start = end - spokenChunk.length();
            TextSegment segment = new TextSegment(i, start, end, plainTextOnly);
            leftSegments.add(segment);
            //
            start = fullSubtitleText.length() - subtitleChunk.length();
            end = fullSubtitleText.length();
            segment = new TextSegment(i, start, end, plainTextOnly);
            rightSegments.add(segment);
        }
    }

    /**
     * Returns 0 when there is no player. Otherwise the segment timings are preferred over the
     * media file's own duration.
     */
    private int getTrackDurationMs() {
        if (null == mediaPlayer) {
            return 0;
        }
        if (isBookMode) {
            BookStore appStore = BookStore.getInstance();
            PageContent leftPage = appStore.getLeafFirstSentence();
            PageContent rightPage = appStore.getLastSegment();
            if ((null != leftPage) && (null != rightPage)) {
                float endSeconds = rightPage.endTime;
                if (endSeconds > 0) {
                    // In book mode the length runs from the first segment's start to the last
                    // segment's end. For example, a start of 3.0 s and an end of 95.5 s give 92500
                    // ms.
                    return (int) ((endSeconds - leftPage.startTime) * 1000f);
                }
            }
        } else {
            PageContent page = PageStore.getInstance().getLastSegment();
            if (null != page) {
                float endSeconds = page.endTime;
                if (endSeconds > 0) {
                    return (int) (endSeconds * 1000f);
                }
            }
        }
        // Used when a segment is null or the last endTime is not positive.
        return mediaPlayer.getDuration();
    }

    private PageContent getCurrentSegment() {
        SearchResults searchResults;
        if (isBookMode) {
            searchResults = BookStore.getInstance();
        } else {
            searchResults = PageStore.getInstance();
        }
        return searchResults.getCurrentSentence();
    }

    // 取得目前句子中可朗讀的英文文字
    private String getSpeechText() {
        String sp;
        SearchResults searchResults;
        if (isBookMode) {
            searchResults = BookStore.getInstance();
        } else {
            searchResults = PageStore.getInstance();
        }
        PageContent m = searchResults.getCurrentSentence();
        if (null == m) {
            return null;
        }
        sp = m.originalText;
        if ((null == sp) || (sp.length() == 0)) {
            return null;
        }
        sp = AppUtils.stripTags(sp);
        sp = AppUtils.stripPhonetics(sp);
        sp = AppUtils.unescapeEntities(sp);
        sp = AppUtils.trimLines(sp);
        if (sp.length() == 0) {
            return null;
        }
        // After trimming, the text may still be nothing but line breaks, and such text is treated
        // as not speakable.
        boolean isEvery = true;
        for (int i = 0; i < sp.length(); i++) {
            char c = sp.charAt(i); // 跳過 \n \r
            if ((c != '\n') && (c != '\r')) {
                isEvery = false;
                break;
            }
        }
        if (isEvery) {
            return null;
        }
        // Any character at or above 256, other than the three full-width marks, makes the whole
        // sentence unspeakable, and null is returned.
        for (int i = 0; i < sp.length(); i++) {
            char c = sp.charAt(i);
            if (c >= 256) {
                if (0xFF1A == c) { // 中文冒號
                } else if (0xFF0C == c) { // 中文逗號
                } else if (0xFF1F == c) { // 中文問號
                } else {
                    return null;
                }
            }
        }
        // These symbols are spelled out so speech reads them as words. For example, "1~3" becomes
        // "1 to 3", and "A&B" becomes "A and B".
        sp = sp.replaceAll("~", " to ");
        sp = sp.replaceAll("&", " and ");
        sp = sp.replaceAll("=", " equal ");
        return sp;
    }

    /**
     * Returns the next bookmark after the current sentence (no wrap-around), -1 when there is none.
     */
    private int firstBookmarkIndex() {
        int u;
        if (isBookMode) {
            u = bookmarkSet.nextSetBit(BookStore.getInstance().getCurrentIndex() + 1);
        } else {
            u = bookmarkSet.nextSetBit(PageStore.getInstance().getCurrentIndex() + 1);
        }
        return u;
    }

    // 找下一個只含英文字元的句子
    private int findNextSpeakableIndex() {
        int u;
        PageContent m;
        String sp = null;
        String st;
        //
        SearchResults searchResults;
        if (isBookMode) {
            searchResults = BookStore.getInstance();
        } else {
            searchResults = PageStore.getInstance();
        }
        int size = searchResults.getCount();
        u = searchResults.getCurrentIndex() + 1;
        while (u < size) {
            m = searchResults.getSentence(u);
            // A null segment stops the search, so later segments are never examined.
            if (null == m) {
                break;
            }
            st = m.originalText;
            if ((null != st) && (st.length() != 0)) {
                // Unlike getSpeechText, phonetics are not stripped and full-width punctuation is
                // not allowed, so this check is stricter.
                st = AppUtils.trimLines(AppUtils.unescapeEntities(AppUtils.stripTags(m.originalText)));
                if ((null != st) && (st.length() != 0)) {
                    boolean isWord = true;
                    for (int i = 0; i < st.length(); i++) {
                        if (st.charAt(i) >= 256) {
                            isWord = false;
                            break;
                        }
                    }
                    if (isWord) {
                        sp = st;
                        break;
                    }
                }
            }
            u++;
        }
        return (null == sp) ? -1 : u;
    }

    /**
     * Returns the next bookmarked segment after the current one, or -1 when there is none.
     */
    private int nextBookmarkIndex() {
        int idx = -1;
        int u, current;
        if (isBookMode) {
            BookStore appStore = BookStore.getInstance();
            current = appStore.getCurrentIndex();
            u = bookmarkSet.nextSetBit(current + 1);
            // Wrap-around to the first bookmark happens in book mode only in state 1, and in page
            // mode only while autoLooping is set.
            if ((-1 == u) && (1 == exPlayMode)) {
                u = bookmarkSet.nextSetBit(0);
            }
            idx = u;
        } else {
            PageStore pageStore = PageStore.getInstance();
            current = pageStore.getCurrentIndex();
            u = bookmarkSet.nextSetBit(current + 1);
            if ((-1 == u) && autoLooping) {
                u = bookmarkSet.nextSetBit(0);
            }
            idx = u;
        }
        return idx;
    }
    private boolean isLoggedIn = false;
    private boolean showPicture = true;
    private boolean isBookmarked = false;
    private boolean isDisplayChanged = false;
    private boolean isSelectionPending;
    private boolean isFullScreen;
    private boolean isMenuShown;
    private boolean isInitialized;
    private String audioFileName;
    private boolean isReady = false;
    private boolean autoAdvance;
    private boolean wasPlaying = false;
    private int endOffset;
    private boolean isPauseRequested = false;
    private boolean isPageTurning;
    private int speedIndex = 3;
    private int repeatPlayInterval;

    // Index of the last paragraph whose plain text holds only Latin-1 characters, or -1.
    private int findLastEnglishIndex() {
        // Scans from the last paragraph backwards and skips empty or markup-only paragraphs. A
        // null paragraph ends the scan with -1.
        SearchResults catalog = isBookMode ? BookStore.getInstance() : PageStore.getInstance();
        catalog.getCount();
        int index = catalog.getCurrentIndex() - 1;
        String normalized = null;

        while (index >= 0) {
            PageContent paragraph = catalog.getSentence(index);
            if (paragraph == null) {
                break;
            }
            String text = paragraph.originalText;
            if (text == null || text.length() == 0) {
                index--;
                continue;
            }

            String plain = AppUtils.stripTags(paragraph.originalText);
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
            BookStore manager = BookStore.getInstance();
            int count = manager.getCurrentIndex();
            // Takes the highest bookmark below the loaded size; count > 0 keeps the argument from
            // going below -1. With no hit, the search widens to the whole book only in play mode 1
            // (book) or with auto looping on (sentence).
            previous = count > 0 ? bookmarkSet.previousSetBit(count - 1) : -1;
            if (-1 == previous && 1 == exPlayMode) {
                previous = bookmarkSet.previousSetBit(manager.getCount() - 1);
            }
            return previous;
        }

        PageStore manager = PageStore.getInstance();
        int count = manager.getCurrentIndex();
        previous = count > 0 ? bookmarkSet.previousSetBit(count - 1) : -1;
        if (-1 == previous && autoLooping) {
            previous = bookmarkSet.previousSetBit(manager.getCount() - 1);
        }
        return previous;
    }

    /**
     * Book mode only. Returns false at the last leaf; otherwise moves one leaf forward and starts
     * loading its audio.
     */
    private boolean playNextLeaf() {
        if (!isBookMode) {
            return false;
        }

        BookStore manager = BookStore.getInstance();
        int index = manager.getLeafIndex();
        if (index >= manager.getLeafCount() - 1) {
            return false;
        }

        if (playing) {
            togglePlayPause();
            // Set after pausing so that onPrepared resumes playback once the next leaf's audio
            // is ready.
            wasPlaying = true;
        }

        int nextIndex = index + 1;
        if (RangeMode.RANGE_BOOKMARK == playRange) {
            // In bookmark range, skips ahead to the next leaf that has bookmark data. If there
            // is none, it still advances by one.
            nextIndex = findNextBookmarkedLeaf(bookId, index);
            if (nextIndex < 0) {
                nextIndex = index + 1;
            }
        }
        manager.setLeafIndex(nextIndex);
        manager.setCurrentIndex(0);

        // A and B marks belong to the leaf being left, so the A-B range is cleared and the
        // range falls back to the whole leaf.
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

        loadLeafBookmarks(bookId, nextIndex);
        if (RangeMode.RANGE_BOOKMARK == playRange) {
            // Read after the bookmarks for nextIndex are loaded; the first set bit becomes
            // the starting segment.
            int bookmarkIndex = bookmarkSet.nextSetBit(0);
            if (bookmarkIndex >= 0) {
                manager.setCurrentIndex(bookmarkIndex);
            }
        }

        isDisplayChanged = false;
        buildTextSpans();

        leafStartPosition = 0;
        PageContent paragraph = manager.getLeafFirstSentence();
        if (paragraph != null) {
            // leafStartPosition is the sentence start in milliseconds within the track; for example,
            // startTime 12.5 s gives 12500. Progress and times are measured from it.
            leafStartPosition = (int) (paragraph.startTime * 1000.0F);
        }

        showPicture = updatePictureButton();
        prepareAudio();
        return true;
    }

    private boolean prepareAudio() {
        String path;
        if (isIcrtNews) {
            path = String.format("%s/%s%d/%s/%s.mp3", StorageHelper.getRootPath(this), getString(R.string.icrt), icrtYear, bookId, audioFileName);
        } else if (isBookMode) {
            BookStore manager = BookStore.getInstance();
            AudioEntry audioEntry = manager.getEntry(manager.getLeafIndex());
            // A missing audio entry gives an empty path. setDataSource then throws, the exception
            // is only logged, and onPrepared never fires.
            path = audioEntry != null ? String.format("%s/%s/%s", StorageHelper.getRootPath(this), bookId, audioEntry.fileName) : "";
        } else {
            path = String.format("%s/%s/%s-01-04.mp3", StorageHelper.getRootPath(this), bookId, audioFileName);
        }

        // Not ready again until this source is prepared, so play does nothing meanwhile.
        isReady = false;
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
                isReady = true;
                showContent();
                // seekPosition is absolute in the track, and progress is taken relative to the
                // sentence start. For example, seek 15000, start 12000 and duration 60000 give 5
                // percent.
                mediaPlayer.seekTo(seekPosition);

                int duration = getTrackDurationMs();
                int progress = (seekPosition - leafStartPosition);
                // Guards the percentage against division by zero before the duration is known.
                if (duration > 0) {
                    progressBar.setProgress((int)(progress * 100.0 / duration));
                }

                showCurrentTime((seekPosition - leafStartPosition) / 1000.0F);
                showDuration(duration / 1000.0F);
                if (wasPlaying) {
                    wasPlaying = false;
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
                // MESSAGE_PERIODICAL_UPDATE_PLAYER is sent whenever playback starts and removed
                // whenever it stops.
                uiHandler.removeMessages(MESSAGE_PERIODICAL_UPDATE_PLAYER);
                progressBar.setProgress(0);

                float time = 0.0F;
                if (isBookMode) {
                    time = leafStartPosition / 1000.0F;
                }
                showCurrentTime(time);
                jumpToPage(0);

                // Only sentence mode loops on completion; book mode stays stopped at the start.
                if (!isBookMode && autoLooping) {
                    mediaPlayer.start();
                    playing = true;
                    uiHandler.sendEmptyMessage(MESSAGE_PERIODICAL_UPDATE_PLAYER);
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
            exPlayMode = Integer.parseInt(playMode);
        } catch (NumberFormatException ex) {
            exPlayMode = 0;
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
            uiHandler.removeMessages(MESSAGE_CONTINUE_PLAY_SPEECH);
            playing = true;
            mediaPlayer.start();
            uiHandler.sendEmptyMessage(MESSAGE_PERIODICAL_UPDATE_PLAYER);
            // A tap during the wait goes on at once.
            return;
        }

        if (playing) {
            playing = false;
            playButton.setBackgroundResource(R.drawable.main_bt_play);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                uiHandler.removeMessages(MESSAGE_PERIODICAL_UPDATE_PLAYER);
            }
            return;
        }

        // Starting playback requires a player whose prepare has completed.
        if (mediaPlayer == null || !isReady) {
            return;
        }

        playing = true;
        playButton.setBackgroundResource(R.drawable.main_bt_pause);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            uiHandler.removeMessages(MESSAGE_PERIODICAL_UPDATE_PLAYER);
        }
        mediaPlayer.start();
        uiHandler.sendEmptyMessage(MESSAGE_PERIODICAL_UPDATE_PLAYER);

        setPlaybackSpeed(PLAYBACK_SPEEDS[speedIndex]);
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
                        cursor.close();
                        cursor = database.rawQuery("SELECT Derivative, Original FROM Form WHERE LOWER(Derivative) = ? ORDER BY Derivative", args);
                        String baseWord = cursor.moveToFirst() ? cursor.getString(1) : null;
                        cursor.close();
                        if (baseWord != null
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
                                stemCursor.close();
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
                            stemCursor.close();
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
        int progress = (int) ((mediaPlayer.getCurrentPosition() - leafStartPosition) * 100.0 / duration);
        progressBar.setProgress(progress);
    }

    private void updateAbTimeLabels() {
        SearchResults catalog = isBookMode ? BookStore.getInstance() : PageStore.getInstance();
        TextView labelA = (TextView) findViewById(R.id.textview_a_time);
        if (labelA != null) {
            labelA.setText(getResources().getString(R.string.initial_time));
            // Both labels default to initial_time and are replaced only when a time can be found.
            PageContent paragraph = catalog.getSentence(abStart);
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
                PageContent paragraph = catalog.getSentence(abEnd);
                if (paragraph != null && paragraph.endTime > 0.0F) {
                    endTime = paragraph.endTime;
                    labelB.setText(formatTime(endTime));
                } else {
                    if (paragraph != null) {
                        // When the B paragraph has no end time, the next paragraph's start stands
                        // in. At the last paragraph, the end of the track is used: start 12000
                        // plus duration 48000 gives 60.0 s.
                        paragraph = catalog.getSentence(abEnd + 1);
                    }
                    if (paragraph != null) {
                        endTime = paragraph.startTime;
                    } else {
                        endTime = (leafStartPosition + getTrackDurationMs()) / 1000.0F;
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

    // Next leaf after start that has bookmark data, or -1.
    private int findNextBookmarkedLeaf(String bookId, int start) {
        if (!isBookMode) {
            return -1;
        }

        if (exampleBookmarkDb == null) {
            return -1;
        }

        BookStore manager = BookStore.getInstance();
        for (int i = start + 1; i < manager.getLeafCount(); i++) {
            String segment = exampleBookmarkDb.loadBookmarks(bookId, i);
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
     * Hex RGB values without '#', which the span markup adds. HIGHLIGHTn goes with score bit n-1.
     */
    private static final String HIGHLIGHT1_COLOR = "ebafc9";
    private static final String HIGHLIGHT2_COLOR = "ff9974";
    private static final String HIGHLIGHT3_COLOR = "d8bd00";
    private static final String HIGHLIGHT4_COLOR = "a8cc33";
    private static final String HIGHLIGHT5_COLOR = "33c74c";
    private static final String HIGHLIGHT6_COLOR = "33b9c7";
    private static final String HIGHLIGHT7_COLOR = "3d99ff";
    private static final String HIGHLIGHT8_COLOR = "9d8bff";

    private static final String HIGHLIGHT_SYSTEM_COLOR = "b98dff";

    private boolean autoSwitchEnable = false;

    /**
     * Picks a color from one nibble of level, chosen by highlightStyle (1: 0xf000, 2: 0xf00, 3:
     * 0xf0, 0: 0xf). A color is given only if score has the bit for that index set: index n needs
     * bit n-1. With style 0, level 0x23 and score 0x04, the nibble is 3 and bit 2 is set, giving
     * HIGHLIGHT3_COLOR. Returns null when the style, index or bit does not match.
     */
    private String resolveHighlightColor(int highlightStyle, int level, int score) {
        String color = null;
        switch (highlightStyle) {
            case 1:
                switch (highLevelIndex(level & 0xf000)) {
                    case 1:
                        if ((score & 1) != 0) color = ReadingContentActivity.HIGHLIGHT1_COLOR;
                        break;
                    case 2:
                        if ((score & 2) != 0) color = ReadingContentActivity.HIGHLIGHT2_COLOR;
                        break;
                    case 3:
                        if ((score & 4) != 0) color = ReadingContentActivity.HIGHLIGHT3_COLOR;
                        break;
                }
                break;
            case 2:
                switch (midLevelIndex(level & 0xf00)) {
                    case 1:
                        if ((score & 1) != 0) color = ReadingContentActivity.HIGHLIGHT1_COLOR;
                        break;
                    case 2:
                        if ((score & 2) != 0) color = ReadingContentActivity.HIGHLIGHT2_COLOR;
                        break;
                    case 3:
                        if ((score & 4) != 0) color = ReadingContentActivity.HIGHLIGHT3_COLOR;
                        break;
                    case 4:
                        if ((score & 8) != 0) color = ReadingContentActivity.HIGHLIGHT4_COLOR;
                        break;
                    case 5:
                        if ((score & 0x10) != 0) color = ReadingContentActivity.HIGHLIGHT5_COLOR;
                        break;
                    case 6:
                        if ((score & 0x20) != 0) color = ReadingContentActivity.HIGHLIGHT6_COLOR;
                        break;
                }
                break;
            case 3:
                switch (systemLevelIndex(level & 0xf0)) {
                    case 1:
                        if ((score & 1) != 0) color = ReadingContentActivity.HIGHLIGHT_SYSTEM_COLOR;
                        break;
                }
                break;
            case 0:
                lowLevelIndex(level & 0xf);
                switch (level & 0xf) {
                    case 1:
                        if ((score & 1) != 0) color = ReadingContentActivity.HIGHLIGHT1_COLOR;
                        break;
                    case 2:
                        if ((score & 2) != 0) color = ReadingContentActivity.HIGHLIGHT2_COLOR;
                        break;
                    case 3:
                        if ((score & 4) != 0) color = ReadingContentActivity.HIGHLIGHT3_COLOR;
                        break;
                    case 4:
                        if ((score & 8) != 0) color = ReadingContentActivity.HIGHLIGHT4_COLOR;
                        break;
                    case 5:
                        if ((score & 0x10) != 0) color = ReadingContentActivity.HIGHLIGHT5_COLOR;
                        break;
                    case 6:
                        if ((score & 0x20) != 0) color = ReadingContentActivity.HIGHLIGHT6_COLOR;
                        break;
                    case 7:
                        if ((score & 0x40) != 0) color = ReadingContentActivity.HIGHLIGHT7_COLOR;
                        break;
                    case 8:
                        if ((score & 0x80) != 0) color = ReadingContentActivity.HIGHLIGHT8_COLOR;
                        break;
                }
                break;
        }
        return color;
    }

    /**
     * A null color leaves the word plain. The suffix always sits outside the span: ("ebafc9",
     * "cat", ".") gives <span style="background-color:#ebafc9;">cat</span>.
     */
    private String colorSpan(String color, String word, String suffix) {
        return color == null ? word + suffix : String.format("<span style=\"background-color:#%s;\">%s</span>%s", color, word, suffix);
    }

    /**
     * Same as colorSpan, with the prefix placed before the span.
     */
    private String colorSpanWithPrefix(String prefix, String color, String word, String suffix) {
        return color == null ? prefix + word + suffix : String.format("%s<span style=\"background-color:#%s;\">%s</span>%s", prefix, color, word, suffix);
    }

    /**
     * Wraps the words of sourceContent that match the entries in words with colored spans, passing
     * tags through. Returns null for null content, and the content unchanged for a null list.
     */
    private String highlightWords(String sourceContent, ArrayList<WordEntry2> words, int colorMode, int highlight) {
        if (sourceContent == null) {
            return null;
        }
        if (words == null) {
            return sourceContent;
        }
        String word1 = "";
        String word2 = "";
        String result = "";
        // Index into words. It advances only on a match, so entries must appear in the same order
        // as in the text. Once they run out, every later word is copied unchanged.
        int i = 0;
        int startPos = 0;
        boolean isAppendRequested = false;
        boolean isEOF = false;

        while (startPos < sourceContent.length()) {
            char ch = sourceContent.charAt(startPos);
            String word;
            wordBlock:
            {
                if (isWordChar(ch)) {
                    int curPos = startPos;
                    // Dots inside a word keep it whole, so "U.S.A." is read as one word. A
                    // trailing dot is split off later as a suffix.
                    while (isWordChar(ch) || '.' == ch) {
                        curPos++;
                        // The word runs to the end, so curPos equals the length and the substring
                        // below takes the rest.
                        if (curPos >= sourceContent.length()) {
                            isEOF = true;
                            break;
                        }
                        ch = sourceContent.charAt(curPos);
                    }

                    if (word1.length() > 0) {
                        if (isAppendRequested) {
                            // The word continues behind tags, so the new part is glued on with no
                            // space.
                            word1 += sourceContent.substring(startPos, curPos);
                            word2 += sourceContent.substring(startPos, curPos);
                            isAppendRequested = false;
                            word = word1;
                        } else {
                            // A pending unmatched word is joined to this one with one space. word2
                            // grows the same way only when it is already in use.
                            word = word1 + " " + sourceContent.substring(startPos, curPos);
                            if (word2.length() > 0) {
                                word2 += " " + sourceContent.substring(startPos, curPos);
                            }
                            word1 = word;
                        }
                    } else {
                        word = sourceContent.substring(startPos, curPos);
                    }

                    // a tag right after the word: look behind it to see whether the word goes on
                    if ('<' == ch && word.charAt(word.length() - 1) != '.') {
                        startPos = curPos;

                        // Consecutive tags are consumed as one run, because the loop stops only on
                        // a '>' that is not directly followed by '<'. In "ab<b></b>cd" the whole
                        // "<b></b>" is skipped in one pass.
                        while (ch != '>' || ('>' == ch && startPos + 1 < sourceContent.length() && '<' == sourceContent.charAt(startPos + 1))) {
                            startPos++;
                            if (startPos < sourceContent.length()) {

                            } else {
                                isEOF = true;
                                break;
                            }
                            ch = sourceContent.charAt(startPos);
                        }

                        // Stays 0 when the tags run to the end of the content.
                        char next = 0;
                        if (!isEOF) {
                            startPos++;
                            if (startPos < sourceContent.length()) {
                                next = sourceContent.charAt(startPos);
                            }
                        }

                        // Everything from the end of the word up to just past the last '>'.
                        String skipped = sourceContent.substring(curPos, startPos);
                        // Tags that hold a line break or a phonetic block never join the words on
                        // either side.
                        if (!skipped.contains("<br>") && !skipped.contains("<phonetic>")) {
                            if (isWordChar(next)) {
                                // the word continues behind the tags
                                if (word2.length() == 0) {
                                    word2 = word;
                                }
                                word2 += skipped;
                                // Step back one so that the startPos++ at the end of the outer
                                // loop lands on the first word character after the tags. For
                                // "ab<b></b>cd" the next pass reads "cd", word1 becomes "abcd" and
                                // word2 becomes "ab<b></b>cd".
                                startPos--;
                                isAppendRequested = true;
                                break wordBlock;
                            }

                            if (' ' == next && word2.length() == 0) {
                                word2 = word;
                            }
                        }
                        // This forces the tag branch below to run. startPos is rewound to curPos
                        // before that branch, so the skipped tags are read again there and end up
                        // in result or in word2.
                        ch = '<';
                    }

                    String checkTarget = word.toLowerCase();
                    WordEntry2 currentWord;
                    if (i < words.size()) {
                        currentWord = words.get(i);
                    } else {
                        currentWord = null;
                    }

                    if (currentWord == null) {
                        result += word;
                    } else if (checkTarget.compareToIgnoreCase(currentWord.word) != 0) {
                        // Not an exact match: retry with trailing characters removed, then leading
                        // ones, then a final "'s".
                        boolean isMatched = false;
                        // Same text as checkTarget but in its original case. It becomes the
                        // visible text inside the span.
                        String trimmed = word;
                        while (!isMatched) {
                            char last = checkTarget.charAt(checkTarget.length() - 1);
                            String signatures = "";
                            // strip trailing punctuation and digits until the word matches
                            while ('.' == last || '-' == last || '\'' == last
                                    || last >= '0' && last <= '9') {
                                checkTarget = checkTarget.substring(0, checkTarget.length() - 1);
                                trimmed = trimmed.substring(0, trimmed.length() - 1);
                                if (word2.length() > 0) {
                                    // word2 is cut by one character per stripped character, on the
                                    // rule that the tagged text ends with the same characters as
                                    // the plain word.
                                    word2 = word2.substring(0, word2.length() - 1);
                                }
                                // Stripped characters keep their original order and are written
                                // after the closing span. For example, "end-2" matching "end"
                                // gives signatures "-2".
                                signatures = last + signatures;

                                if (checkTarget.length() != 0) {
                                    if (checkTarget.compareToIgnoreCase(currentWord.word) == 0) {
                                        i++;
                                        String color;
                                        if (highlight != 0) {
                                            if (4 == colorMode) {
                                                color = colorForWord(checkTarget, highlight);
                                            } else {
                                                color = resolveHighlightColor(colorMode, currentWord.level, highlight);
                                            }
                                        } else {
                                            color = null;
                                        }
                                        if (word2.length() > 0) {
                                            if (color != null) {
                                                // When the joined text holds a closing tag, the part
                                                // of result from findLastTagStart onwards is moved
                                                // in front of word2, so the span takes in the
                                                // opening tag as well.
                                                if (findClosingTagIndex(word2) >= 0) {
                                                    int pos = findLastTagStart(result);
                                                    if (pos >= 0) {
                                                        String tail = result.substring(pos);
                                                        result = result.substring(0, pos);
                                                        word2 = tail + word2;
                                                    }
                                                }
                                                result += colorSpan(color, word2, signatures);
                                            } else {
                                                result += word2 + signatures;
                                            }
                                            word2 = "";
                                            isMatched = true;
                                            word1 = "";
                                            break;
                                        }
                                        if (color != null) {
                                            result += colorSpan(color, trimmed, signatures);
                                        } else {
                                            result += word;
                                        }
                                        isMatched = true;
                                        word1 = "";
                                        break;
                                    }

                                    // Only when the stripped character was an apostrophe and the
                                    // text now ends in "s" is the stem without that "s" tried, as
                                    // with "dogs'" against "dog". Otherwise stripping goes on.
                                    if ('\'' != last || 's' != checkTarget.charAt(checkTarget.length() - 1)) {
                                        last = checkTarget.charAt(checkTarget.length() - 1);
                                        continue;
                                    }
                                    String stem = checkTarget.substring(0, checkTarget.length() - 1);
                                    if (stem.compareToIgnoreCase(currentWord.word) != 0) {
                                        last = checkTarget.charAt(checkTarget.length() - 1);
                                        continue;
                                    }
                                    // plural possessive ("s'"): the "s" goes to the suffix as well
                                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                                    if (word2.length() > 0) {
                                        word2 = word2.substring(0, word2.length() - 1);
                                    }
                                    signatures = "s" + signatures;
                                    i++;
                                    String color;
                                    if (highlight != 0) {
                                        if (4 == colorMode) {
                                            color = colorForWord(stem, highlight);
                                        } else {
                                            color = resolveHighlightColor(colorMode, currentWord.level, highlight);
                                        }
                                    } else {
                                        color = null;
                                    }
                                    if (word2.length() > 0) {
                                        if (color != null) {
                                            if (findClosingTagIndex(word2) >= 0) {
                                                int pos = findLastTagStart(result);
                                                if (pos >= 0) {
                                                    String tail = result.substring(pos);
                                                    result = result.substring(0, pos);
                                                    word2 = tail + word2;
                                                }
                                            }
                                            result += colorSpan(color, word2, signatures);
                                        } else {
                                            result += word2 + signatures;
                                        }
                                        word2 = "";
                                        word1 = "";
                                    } else {
                                        if (color != null) {
                                            result += colorSpan(color, trimmed, signatures);
                                        } else {
                                            result += word;
                                        }
                                        word1 = "";
                                    }
                                    checkTarget = stem;
                                } else {
                                    // Everything was stripped, so the word is written unchanged
                                    // and counts as handled, with i not advanced.
                                    result += word;
                                    word2 = "";
                                    word1 = "";
                                }
                                isMatched = true;
                                break;
                            }

                            String prefix;
                            if (!isMatched && checkTarget.length() > 0) {
                                char first = checkTarget.charAt(0);
                                prefix = "";
                                // strip leading punctuation and digits until the word matches
                                while ('.' == first || '-' == first || '\'' == first
                                        || first >= '0' && first <= '9') {
                                    checkTarget = checkTarget.substring(1);
                                    trimmed = trimmed.substring(1);
                                    if (word2.length() > 0) {
                                        word2 = word2.substring(1);
                                    }
                                    // Leading characters go before the span. For example, "-2end"
                                    // matching "end" gives prefix "-2".
                                    prefix += first;
                                    if (checkTarget.length() == 0) {
                                        // A word made only of these characters is copied as it is
                                        // and counts as handled.
                                        result += word;
                                        word2 = "";
                                        isMatched = true;
                                        word1 = "";
                                        break;
                                    }
                                    if (checkTarget.compareToIgnoreCase(currentWord.word) == 0) {
                                        i++;
                                        String color;
                                        if (highlight != 0) {
                                            if (4 == colorMode) {
                                                color = colorForWord(checkTarget, highlight);
                                            } else {
                                                color = resolveHighlightColor(colorMode, currentWord.level, highlight);
                                            }
                                        } else {
                                            color = null;
                                        }
                                        if (word2.length() > 0) {
                                            if (color == null) {
                                                result += prefix + word2 + signatures;
                                            } else {
                                                if (findClosingTagIndex(word2) >= 0) {
                                                    int pos = findLastTagStart(result);
                                                    if (pos >= 0) {
                                                        String tail = result.substring(pos);
                                                        result = result.substring(0, pos);
                                                        word2 = tail + word2;
                                                    }
                                                }
                                                result += colorSpanWithPrefix(prefix, color, word2, signatures);
                                            }
                                            word2 = "";
                                        } else if (color == null) {
                                            result += word;
                                        } else {
                                            result += colorSpanWithPrefix(prefix, color, trimmed, signatures);
                                        }
                                        word1 = "";
                                        isMatched = true;
                                        break;
                                    }
                                    first = checkTarget.charAt(0);
                                }
                            } else {
                                prefix = "";
                            }

                            // A final "'s" is kept outside the span, so "cat's" against "cat"
                            // highlights only "cat". Requiring a length above 2 keeps the stem
                            // from being empty.
                            if (!isMatched && checkTarget.length() > 2
                                    && checkTarget.substring(checkTarget.length() - 2).compareToIgnoreCase("'s") == 0) {
                                String stem = checkTarget.substring(0, checkTarget.length() - 2);
                                if (stem.compareToIgnoreCase(currentWord.word) == 0) {
                                    trimmed = trimmed.substring(0, trimmed.length() - 2);
                                    i++;
                                    String color;
                                    if (highlight != 0) {
                                        if (4 == colorMode) {
                                            color = colorForWord(stem, highlight);
                                        } else {
                                            color = resolveHighlightColor(colorMode, currentWord.level, highlight);
                                        }
                                    } else {
                                        color = null;
                                    }
                                    // A word with inline tags is written from its tagged text
                                    // (word2), as in the branches above.
                                    if (word2.length() > 0) {
                                        trimmed = word2.substring(0, word2.length() - 2);
                                        if (color != null && findClosingTagIndex(trimmed) >= 0) {
                                            int pos = findLastTagStart(result);
                                            if (pos >= 0) {
                                                trimmed = result.substring(pos) + trimmed;
                                                result = result.substring(0, pos);
                                            }
                                        }
                                        word = prefix + word2 + signatures;
                                    }
                                    word2 = "";
                                    // The output order is prefix, span, "'s", then any stripped
                                    // trailing characters.
                                    result = color != null
                                            ? result + String.format("%s<span style=\"background-color:#%s;\">%s</span>'s%s",
                                            prefix, color, trimmed, signatures)
                                            : result + word;
                                    isMatched = true;
                                    word1 = "";
                                }
                            }

                            if (!isMatched) {
                                // keep the word pending, it may join the next one
                                word1 = word;
                                // No form matched, so i stays put. The same entry is tried again
                                // once the next word is joined to this one with a space, which
                                // lets multi-word entries match.
                                break;
                            }
                        }
                    } else {
                        // Exact match. colorMode 4 takes its color from colorForWord, any other
                        // mode from the entry's level and the highlight mask. With highlight 0
                        // there is no color, but the entry is still consumed.
                        i++;
                        String color;
                        if (highlight != 0) {
                            if (4 == colorMode) {
                                color = colorForWord(checkTarget, highlight);
                            } else {
                                color = resolveHighlightColor(colorMode, currentWord.level, highlight);
                            }
                        } else {
                            color = null;
                        }
                        if (word2.length() > 0) {
                            if (color != null) {
                                if (findClosingTagIndex(word2) >= 0) {
                                    int pos = findLastTagStart(result);
                                    if (pos >= 0) {
                                        String tail = result.substring(pos);
                                        result = result.substring(0, pos);
                                        word2 = tail + word2;
                                    }
                                }
                                result += colorSpanWord(color, word2);
                            } else {
                                result += word2;
                            }
                            word2 = "";
                        } else {
                            result = color != null ? result + colorSpanWord(color, word) : result + word;
                        }
                        word1 = "";
                    }

                    // The word ended the content. An unmatched word stays in word1 and is written
                    // by the final return.
                    if (isEOF) {
                        break;
                    }
                    // Carry any pending word into the tag or punctuation handling below, and move
                    // back to where the word ended.
                    word = word1;
                    startPos = curPos;
                } else {
                    word = word1;
                }

                if ('<' == ch) {
                    int curPos = startPos;
                    while (ch != '>') {
                        curPos++;
                        if (curPos >= sourceContent.length()) {
                            isEOF = true;
                            break;
                        }
                        ch = sourceContent.charAt(curPos);
                    }

                    String skip = sourceContent.substring(startPos, curPos);
                    if ('>' == ch) {
                        skip += ">";
                    }

                    // a phonetic block is shown as " [...]"
                    if (skip.compareToIgnoreCase("<phonetic>") == 0) {
                        skip = " [";
                        int nPos = curPos + 1;
                        int endPos = sourceContent.indexOf("</phonetic>", nPos);
                        // Without a closing tag only " [" is written, and the phonetic text is
                        // read on as ordinary content.
                        if (endPos > 0) {
                            skip = " [" + sourceContent.substring(nPos, endPos) + "]";
                            // 11 is the length of "</phonetic>". curPos is left on its '>' so that
                            // the startPos++ at the loop end steps past it.
                            endPos += 11;
                            curPos = endPos - 1;
                        }
                    }

                    // While a word is pending, the tag travels with it in word2 so a later match
                    // can wrap it. Otherwise the tag goes straight to result.
                    if (word.length() > 0) {
                        if (word2.length() == 0) {
                            word2 = word;
                        }
                        word2 += skip;
                    } else {
                        result += skip;
                    }

                    if (isEOF) {
                        word1 = word;
                        break;
                    }
                    startPos = curPos;
                } else {
                    // Any other character ends the pending word. The word is written without
                    // color, with its tags if any, before the character.
                    if (' ' != ch) {
                        if (word.length() > 0) {
                            if (word2.length() <= 0) {
                                word2 = word;
                            }
                            result += word2;
                            word = "";
                            word2 = "";
                        }
                        result += ch;
                    } else if (0 == word.length()) {
                        result += ch;
                    }
                }
            }
            startPos++;
            word1 = word;
        }

        // A word still pending at the end is written without color, using the tagged form when
        // there is one.
        return word1.length() > 0 ? result + (word2.length() > 0 ? word2 : word1) : result;
    }



    /**
     * Returns null for a null paragraph. Empty or null text becomes " <br>" so the paragraph still
     * takes a line. The leading CRLF is inserted before the replaceAll so it is converted along
     * with the rest, and only the pair "\r\n" is targeted.
     */
    private String paragraphToHtml(PageContent paragraph, boolean putCrlfAtFront) {
        if (paragraph == null) {
            return null;
        }

        String originalContent = paragraph.translatedText;
        StringBuilder block;

        if(originalContent!=null && originalContent.length()>0)
        {
            block = new StringBuilder(originalContent);

            if (putCrlfAtFront) {
                block.insert(0, "\r\n");
            }

            StringBuilderUtil.replaceAll(block, "\r\n", "<br>");
        }
        else
        {
            block = new StringBuilder();
            block.append(" <br>");
        }

        return block.toString();
    }

    private String phoneticParagraphToHtml(PageContent paragraph, boolean putCrlfAtFront, boolean isSkipLeadingSpaces, boolean isTopic) {
        if (paragraph == null) {
            return null;
        }

        String orginalContent = paragraph.originalText;
        StringBuilder block;

        if(orginalContent!=null && orginalContent.length()>0)
        {
            // Trimming comes after the emptiness check, so whitespace-only text yields an empty
            // block (or just the front break) rather than " <br>".
            if (isSkipLeadingSpaces)
                orginalContent = orginalContent.trim();

            // Topic lines show phonetics as " [...]", the same form highlightWords produces.
            if (isTopic) {
                orginalContent = orginalContent.replace("<phonetic>", " [")
                        .replace("</phonetic>", "]");
            }

            block = new StringBuilder(orginalContent);

            if (putCrlfAtFront) {
                block.insert(0, "\r\n");
            }

            StringBuilderUtil.replaceAll(block, "\r\n", "<br>");
        }
        else
        {
            block = new StringBuilder();
            block.append(" <br>");
        }

        return block.toString();
    }

    /**
     * A null view is ignored. Levels 1 to 7 get their own icon. Any other value, including 0,
     * negatives and values above 7, gets the level 0 icon.
     */
    private void setLevelIcon(ImageView imageView, int level) {
        if(null == imageView)
            return;
        imageView.setBackgroundResource(1 == level ? R.drawable.level_icon_member1a
                : 2 == level ? R.drawable.level_icon_member2a
                : 3 == level ? R.drawable.level_icon_member3a
                : 4 == level ? R.drawable.level_icon_member4a
                : 5 == level ? R.drawable.level_icon_member5a
                : 6 == level ? R.drawable.level_icon_member6a
                : 7 == level ? R.drawable.level_icon_member7a
                : R.drawable.level_icon_member0a);
    }
    private boolean loaded = false;
    private boolean changed = false;
    private boolean refreshPending = false;
    private boolean optionEnabled;

    // 目前顯示的層級群組：0 詞頻、1 全民英檢、2 高中英檢、3 多益、4 使用者
    private int wordLevelType = 0;
    private int savedIndex = 0;
    private ImageButton freq8Button = null;
    // 左下角圖像按鈕工具列-使用者
    private ImageButton member1Button = null;
    private ImageButton member5Button = null;
    private ImageButton member6Button = null;
    private ImageButton member9Button = null;

    /**
     * These eight flags drive freq1 to freq8 in order: Bit0 sets freq1 and Bit7 sets freq8.
     */
    private boolean flagSet1Bit0 = false;
    private boolean flagSet1Bit1 = false;
    private boolean flagSet1Bit2 = false;
    private boolean flagSet1Bit3 = false;
    private boolean flagSet1Bit4 = false;
    private boolean flagSet1Bit5 = false;
    private boolean flagSet1Bit6 = false;
    private boolean flagSet1Bit7 = false;
    private boolean isPaused = false;
    private boolean myWords5Selected = false;
    private LinearLayout innerMyWordsLayout = null;

    /**
     * Builds and shows a modal word dialog with level buttons, pronunciation, HTML content and up
     * to four level badges.
     */
    private void showVocabularyDialog(String word, String content, int gept, int ceec, int toeic, int freq)
    {
        LinearLayout ll = (LinearLayout)(getLayoutInflater().inflate(R.layout.layout_vocabulary_info, null));

        if(null == ll)
        {
            return;
        }

        // A new engine is created each time the dialog opens and is released only in the close
        // handler below. Language and rate are applied only after onInit reports success, and
        // initialization finishes asynchronously.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                // On failure the engine keeps its default language and rate.
                if (status != TextToSpeech.ERROR)
                {
                    textToSpeech.setLanguage(Locale.US);
                    // 0.5 speaks at half the normal rate.
                    textToSpeech.setSpeechRate(0.5f);
                }
            }
        });

        final ImageButton addButton = (ImageButton)ll.findViewById(R.id.btn_wordlevel_add1);
        final ImageButton setButton = (ImageButton)ll.findViewById(R.id.btn_wordlevel_set7);
        final StudyStatsManager statsManager = StudyStatsManager.getInstance();
        WordEntry entry = statsManager.findWord(word);
        // A word with no stored entry is treated as level 0.
        int wordLevel = 0;

        if(null != entry)
        {
            wordLevel = entry.level;
        }

        final ImageView levelViewer = (ImageView)ll.findViewById(R.id.image_word_level);

        if(null != levelViewer)
        {
            setLevelIcon(levelViewer, wordLevel);
        }

        if(null != addButton)
        {
            if(null != word && 0 < word.length())
            {
                // Level 7 is the value the set button jumps to. At 7 the add button stays hidden,
                // so it is offered only below that level.
                addButton.setVisibility((7==wordLevel) ? View.GONE : View.VISIBLE);
            }
            else
            {
                addButton.setVisibility(View.GONE);
            }

            addButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // increaseLevel returns the new level. The icon and buttons follow that return
                    // value, not wordLevel captured when the dialog opened.
                    int iLevel = statsManager.increaseLevel(word);
                    setLevelIcon(levelViewer, iLevel);

                    if(7 == iLevel)
                    {
                        if(null != addButton)
                        {
                            addButton.setVisibility(View.GONE);
                        }

                        if(null != setButton)
                        {
                            setButton.setVisibility(View.GONE);
                        }
                    }

                    // The text is redrawn only once the activity reports it is ready. Before that,
                    // the level change is stored without refreshing the view.
                    if(isReady)
                    {
                        showContent();
                    }
                }
            });
        }

        if(null != setButton)
        {
            setButton.setVisibility((null != word && 0 < word.length() && 7 != wordLevel) ? View.VISIBLE : View.GONE);
            setButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The icon and buttons change only when setFamiliarity returns true. On false the
                    // dialog stays as it was.
                    if(statsManager.setFamiliarity(word, 7))
                    {
                        setLevelIcon(levelViewer, 7);

                        if(null != addButton)
                        {
                            addButton.setVisibility(View.GONE);
                        }

                        if(null != setButton)
                        {
                            setButton.setVisibility(View.GONE);
                        }

                        if(isReady)
                        {
                            showContent();
                        }
                    }
                }
            });
        }

        TextView vocabularyText = (TextView)ll.findViewById(R.id.textview_vocabulary);
        if (vocabularyText != null)
        {
            vocabularyText.setText((null != word) ? word : "");
        }
        ImageButton pronounceButton = (ImageButton)ll.findViewById(R.id.btn_pronounce);
        if (pronounceButton != null)
        {
            // An empty word hides the button, but the listener is still attached.
            if ((word == null) || (word.length() == 0))
                pronounceButton.setVisibility(View.GONE);
            pronounceButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // QUEUE_FLUSH drops speech still in progress, so repeated taps restart the
                    // word instead of queueing it.
                    textToSpeech.speak(word, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID_KEY);
                }
            });
        }
        TextView contentText = (TextView)ll.findViewById(R.id.textview_content);
        if (contentText != null)
        {
            // Content is parsed as HTML, so its tags become spans rather than visible text.
            SpannableString ss = new SpannableString(Html.fromHtml(content));

            contentText.setText(ss);
        }

        // 顯示「層級」資訊
        LinearLayout indicatorBarLayout = (LinearLayout)ll.findViewById(R.id.layout_indicator_bar);
        ImageView image_wordfreq = (ImageView)ll.findViewById(R.id.image_wf_level);
        ImageView image_gept = (ImageView)ll.findViewById(R.id.image_gept_level);
        ImageView image_ceec = (ImageView)ll.findViewById(R.id.image_ceec_level);
        ImageView image_toeic = (ImageView)ll.findViewById(R.id.image_toeic_level);

        // The bar is made visible only when at least one of the four levels is positive. Otherwise
        // it keeps its layout default.
        if((null != indicatorBarLayout) &&
                (0 < gept || 0 < ceec || 0 < toeic || 0 < freq))
        {
            indicatorBarLayout.setVisibility(View.VISIBLE);

            if(null != image_gept)
            {
                // freq 1 to 8 map to the eight frequency icons. Any other value, such as 0 or 9,
                // hides the image.
                if(1 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq1);
                }
                else if(2 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq2);
                }
                else if(3 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq3);
                }
                else if(4 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq4);
                }
                else if(5 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq5);
                }
                else if(6 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq6);
                }
                else if(7 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq7);
                }
                else if(8 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq8);
                }
                else
                {
                    image_wordfreq.setVisibility(View.GONE);
                }
            }

            if(null != image_gept)
            {
                // gept 1 to 3 have icons. Other values hide the image.
                if(1 == gept)
                {
                    image_gept.setBackgroundResource(R.drawable.level_gept1);
                }
                else if(2 == gept)
                {
                    image_gept.setBackgroundResource(R.drawable.level_gept2);
                }
                else if(3 == gept)
                {
                    image_gept.setBackgroundResource(R.drawable.level_gept3);
                }
                else
                {
                    image_gept.setVisibility(View.GONE);
                }
            }

            if(null != image_ceec)
            {
                // ceec 1 to 6 have icons. Other values hide the image.
                if(1 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec1);
                }
                else if(2 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec2);
                }
                else if(3 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec3);
                }
                else if(4 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec4);
                }
                else if(5 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec5);
                }
                else if(6 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec6);
                }
                else
                {
                    image_ceec.setVisibility(View.GONE);
                }
            }

            if(null != image_toeic)
            {
                // TOEIC has a single icon, shown only for value 1.
                if(1 == toeic)
                {
                    image_toeic.setBackgroundResource(R.drawable.level_toeic);
                }
                else
                {
                    image_toeic.setVisibility(View.GONE);
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back and outside taps cannot dismiss the dialog, so it always closes through the handler
        // that shuts the speech engine down.
        builder.setCancelable(false);
        builder.setView(ll);
        builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(null != textToSpeech)
                {
                    textToSpeech.stop();
                    textToSpeech.shutdown();
                    textToSpeech = null;
                }

                dialog.dismiss();
            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    private void styleEditText(SyEditText txt, Typeface tf, float size)
    {
        // Sizes in sp follow the user's system font scale.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // The line height is 1.2 times the font's normal line height, with no extra spacing added.
        txt.setLineSpacing(0f, 1.2f);
        txt.setTextColor(Color.rgb(42, 42,42));
        txt.setLongClickable(false);
    }

    /**
     * Only ASCII letters, digits, hyphen and apostrophe count. "don't" and "x-ray" are all word
     * characters, while accented letters and other non-ASCII characters return false.
     */
    private boolean isWordChar(char c)
    {
        if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ('-' == c) || ('\'' == c) || ((c >= '0') && (c <= '9')))
        {
            return true;
        }

        return false;
    }

    /**
     * Shows only the toolbar group chosen by wordLevelType and sets each of its buttons to the
     * "a" drawable when selected and the "b" drawable otherwise.
     */
    private void updateLevelIcons()
    {
        // Nothing happens until all five group layouts are bound.
        if ((freqLayout == null) || (geptLayout == null) || (ceecLayout == null) || (toeicLayout == null) || (memberLayout == null))
        {
            return;
        }
        // Hidden groups are INVISIBLE, not GONE, so they keep their space and the toolbar does not
        // shift. Values outside 0 to 4 change nothing.
        if (wordLevelType == 0)
        {
            freqLayout.setVisibility(View.VISIBLE);
            geptLayout.setVisibility(View.INVISIBLE);
            ceecLayout.setVisibility(View.INVISIBLE);
            toeicLayout.setVisibility(View.INVISIBLE);
            memberLayout.setVisibility(View.INVISIBLE);
            innerMyWordsLayout.setVisibility(View.INVISIBLE);

            if (freq1Button != null)
            {
                freq1Button.setBackgroundResource(flagSet1Bit0 ? R.drawable.level_icon_freq1a : R.drawable.level_icon_freq1b);
            }

            if (freq2Button != null)
            {
                freq2Button.setBackgroundResource(flagSet1Bit1 ? R.drawable.level_icon_freq2a : R.drawable.level_icon_freq2b);
            }

            if (freq3Button != null)
            {
                freq3Button.setBackgroundResource(flagSet1Bit2 ? R.drawable.level_icon_freq3a : R.drawable.level_icon_freq3b);
            }

            if (freq4Button != null)
            {
                freq4Button.setBackgroundResource(flagSet1Bit3 ? R.drawable.level_icon_freq4a : R.drawable.level_icon_freq4b);
            }

            if (freq5Button != null)
            {
                freq5Button.setBackgroundResource(flagSet1Bit4 ? R.drawable.level_icon_freq5a : R.drawable.level_icon_freq5b);
            }

            if (freq6Button != null)
            {
                freq6Button.setBackgroundResource(flagSet1Bit5 ? R.drawable.level_icon_freq6a : R.drawable.level_icon_freq6b);
            }

            if (freq7Button != null)
            {
                freq7Button.setBackgroundResource(flagSet1Bit6 ? R.drawable.level_icon_freq7a : R.drawable.level_icon_freq7b);
            }

            if (freq8Button != null)
            {
                freq8Button.setBackgroundResource(flagSet1Bit7 ? R.drawable.level_icon_freq8a : R.drawable.level_icon_freq8b);
            }
        }
        else if (1 == wordLevelType)
        {
            freqLayout.setVisibility(View.INVISIBLE);
            geptLayout.setVisibility(View.VISIBLE);
            ceecLayout.setVisibility(View.INVISIBLE);
            toeicLayout.setVisibility(View.INVISIBLE);
            memberLayout.setVisibility(View.INVISIBLE);
            innerMyWordsLayout.setVisibility(View.INVISIBLE);

            if (gept1Button != null)
            {
                gept1Button.setBackgroundResource(gept1Selected ? R.drawable.level_icon_gept1a : R.drawable.level_icon_gept1b);
            }

            if (gept2Button != null)
            {
                gept2Button.setBackgroundResource(gept2Selected ? R.drawable.level_icon_gept2a : R.drawable.level_icon_gept2b);
            }

            if (gept3Button != null)
            {
                gept3Button.setBackgroundResource(gept3Selected ? R.drawable.level_icon_gept3a : R.drawable.level_icon_gept3b);
            }
        }
        else if (2 == wordLevelType)
        {
            freqLayout.setVisibility(View.INVISIBLE);
            geptLayout.setVisibility(View.INVISIBLE);
            ceecLayout.setVisibility(View.VISIBLE);
            toeicLayout.setVisibility(View.INVISIBLE);
            memberLayout.setVisibility(View.INVISIBLE);
            innerMyWordsLayout.setVisibility(View.INVISIBLE);

            if (ceec1Button != null)
            {
                ceec1Button.setBackgroundResource(ceec1Selected ? R.drawable.level_icon_ceec1a : R.drawable.level_icon_ceec1b);
            }

            if (ceec2Button != null)
            {
                ceec2Button.setBackgroundResource(ceec2Selected ? R.drawable.level_icon_ceec2a : R.drawable.level_icon_ceec2b);
            }

            if (ceec3Button != null)
            {
                ceec3Button.setBackgroundResource(ceec3Selected ? R.drawable.level_icon_ceec3a : R.drawable.level_icon_ceec3b);
            }

            if (ceec4Button != null)
            {
                ceec4Button.setBackgroundResource(ceec4Selected ? R.drawable.level_icon_ceec4a : R.drawable.level_icon_ceec4b);
            }

            if (ceec5Button != null)
            {
                ceec5Button.setBackgroundResource(ceec5Selected ? R.drawable.level_icon_ceec5a : R.drawable.level_icon_ceec5b);
            }

            if (ceec6Button != null)
            {
                ceec6Button.setBackgroundResource(ceec6Selected ? R.drawable.level_icon_ceec6a : R.drawable.level_icon_ceec6b);
            }
        }
        else if (3 == wordLevelType)
        {
            freqLayout.setVisibility(View.INVISIBLE);
            geptLayout.setVisibility(View.INVISIBLE);
            ceecLayout.setVisibility(View.INVISIBLE);
            toeicLayout.setVisibility(View.VISIBLE);
            memberLayout.setVisibility(View.INVISIBLE);
            innerMyWordsLayout.setVisibility(View.INVISIBLE);

            if (toeicButton != null)
            {
                toeicButton.setBackgroundResource(toeicSelected ? R.drawable.level_icon_toeica : R.drawable.level_icon_toeicb);
            }
        }
        else if (4 == wordLevelType)
        {
            // In group 4, innerMyWordsLayout's visibility is left to the isHighlighted branch
            // below.
            freqLayout.setVisibility(View.INVISIBLE);
            geptLayout.setVisibility(View.INVISIBLE);
            ceecLayout.setVisibility(View.INVISIBLE);
            toeicLayout.setVisibility(View.INVISIBLE);
            memberLayout.setVisibility(View.VISIBLE);

            // While isHighlighted is true, member8 and member9 replace the inner my-words layout.
            // When it is false they are GONE and the layout returns.
            if (isHighlighted)
            {
                if (null != innerMyWordsLayout)
                {
                    innerMyWordsLayout.setVisibility(View.GONE);
                }
                if (null != member8Button)
                {
                    member8Button.setBackgroundResource(R.drawable.level_icon_member8a);
                    member8Button.setVisibility(View.VISIBLE);
                }
                if (null != member9Button)
                {
                    // member9 reverses the usual pattern: "b" while highlighted and "a" otherwise.
                    member9Button.setBackgroundResource(R.drawable.level_icon_member9b);
                    member9Button.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (null != innerMyWordsLayout)
                {
                    innerMyWordsLayout.setVisibility(View.VISIBLE);
                }
                if (null != member8Button)
                {
                    member8Button.setBackgroundResource(R.drawable.level_icon_member8b);
                    member8Button.setVisibility(View.GONE);
                }
                if (null != member9Button)
                {
                    member9Button.setBackgroundResource(R.drawable.level_icon_member9a);
                    member9Button.setVisibility(View.GONE);
                }
            }

            // 使用者自訂的工具按鈕
            if (member1Button != null)
            {
                member1Button.setBackgroundResource(isAutoScroll ? R.drawable.level_icon_member1a : R.drawable.level_icon_member1b);
            }
            if (member2Button != null)
            {
                member2Button.setBackgroundResource(isSearching ? R.drawable.level_icon_member2a : R.drawable.level_icon_member2b);
            }
            if (member3Button != null)
            {
                member3Button.setBackgroundResource(isPaused ? R.drawable.level_icon_member3a : R.drawable.level_icon_member3b);
            }
            if (member4Button != null)
            {
                member4Button.setBackgroundResource(hasSelection ? R.drawable.level_icon_member4a : R.drawable.level_icon_member4b);
            }
            if (member5Button != null)
            {
                member5Button.setBackgroundResource(myWords5Selected ? R.drawable.level_icon_member5a : R.drawable.level_icon_member5b);
            }
            if (member6Button != null)
            {
                member6Button.setBackgroundResource(isPageTurning ? R.drawable.level_icon_member6a : R.drawable.level_icon_member6b);
            }
            if (member7Button != null)
            {
                member7Button.setBackgroundResource(hasSentenceSelection ? R.drawable.level_icon_member7a : R.drawable.level_icon_member7b);
            }
        }
    }

    /**
     * Returns the nearest segment before iCurrentSegment that has at least one id stored for
     * sBookId, or -1 when there is none, when not in book mode, or when no bookmark store is set.
     */
    private int findPreviousBookmarkedLeaf(String sBookId, int iCurrentSegment)
    {
        if (!isBookMode)
        {
            return -1;
        }
        if (exampleBookmarkDb == null)
        {
            return -1;
        }

        BookStore bs = BookStore.getInstance();
        // A negative current segment searches from the last segment. With a count of 10 the search
        // starts at 9, and with a current of 5 it checks 4 down to 0.
        int iLimit = (iCurrentSegment < 0) ? bs.getLeafCount() : iCurrentSegment;
        int iPreviousSegment = iLimit - 1;

        // The current segment is never checked. With a current of 0 the loop does not run and the
        // result is -1.
        for (int i = iPreviousSegment; i >= 0; i--)
        {
            String sInfo = exampleBookmarkDb.loadBookmarks(sBookId, i);

            // The stored info is treated as a list wrapped in one character on each side. Two
            // characters or fewer, such as "[]", holds no ids.
            if ((sInfo == null) || (sInfo.length() <= 2))
            {
                continue;
            }
            // Strips the wrapping characters, so "[3,7]" becomes "3,7" and splits into two ids.
            String sFiltered = sInfo.substring(1, sInfo.length() - 1);
            String[] arrIds = sFiltered.split(",");

            // A body of only separators yields no ids: "[,]" becomes "," and splits to an empty
            // array, so that segment is skipped.
            if (arrIds.length <= 0)
            {
                continue;
            }

            return i;
        }

        return -1;
    }
    private SyEditText leftContentText;
    private int fontIndex = 1;
    private boolean isLargeScreen = false;

    private boolean mHasSentenceSelection;
    private boolean mAutoLooping;
    private boolean mAutoPlay;
    private boolean mIsReloadNeeded;

    /**
     * color is a hex value without '#'. With null, the text is returned without a span.
     */
    private String colorSpanWord(String color, String text) {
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
                        if (isReady) {
                            showContent();
                        }
                    }
                });
                builder.setNeutralButton(R.string.msg_increase_word_level_by_1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                stats.increaseLevel(word);
                                if (isReady) {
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
                cur.close();
                cur = db.rawQuery(sql, args);
                if (cur.moveToFirst()) {
                    _wordEntry = cur.getString(1);
                    if (_wordEntry != null && _wordEntry.length() > 0) {
                        sql = "SELECT * FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
                        cur.close();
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
                        if (isReady) {
                            showContent();
                        }
                    }
                });
                builder.setNeutralButton(R.string.msg_increase_word_level_by_1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                stats.increaseLevel(finalWord);
                                if (isReady) {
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
    private boolean seekToLeaf(int index, boolean seekToBookmark) {
        if (!isBookMode) {
            return false;
        }
        BookStore b = BookStore.getInstance();
        if (index < 0 || index >= b.getLeafCount()) {
            return false;
        }
        if (b.getLeafIndex() == index) {
            return false;
        }

        // Pause before switching pages so the player is not left running on the old page's audio.
        if (playing) {
            togglePlayPause();
            wasPlaying = true;
        }
        b.setLeafIndex(index);
        b.setCurrentIndex(0);

        // An A-B range belongs to the old page, so the marks, labels and icon are reset and
        // playback returns to the whole page.
        if (RangeMode.RANGE_AB == playRange) {
            abType = AbType.AB_TYPE_NONE;
            abButton.setBackgroundResource(R.drawable.main_bt_mark_a);
            abStart = abEnd = 0;
            updateAbTimeLabels();
            playRange = RangeMode.RANGE_ALL;
            abIcon.setBackgroundResource(R.drawable.main_ic_cue05);
            if (abLayout != null)
                abLayout.setVisibility(View.GONE);
            abRangeSet = false;
        }
        // The bookmarks must be loaded for the new page before the first bookmarked sentence
        // is looked up below.
        loadLeafBookmarks(bookId, index);
        if (seekToBookmark) {
            int bmIndex = bookmarkSet.nextSetBit(0);
            if (bmIndex >= 0) {
                b.setCurrentIndex(bmIndex);
            }
        }
        isDisplayChanged = false;
        buildTextSpans();
        leafStartPosition = 0;
        PageContent p = b.getLeafFirstSentence();
        if (p != null) {
            // startTime is in seconds and leafStartPosition in milliseconds. For example, 12.5 s gives
            // 12500.
            leafStartPosition = (int) (p.startTime * 1000);
        }
        showPicture = updatePictureButton();
        prepareAudio();
        return true;
    }

    private void initViews() {
        // Find it by Id
        Typeface typeface = Typeface.createFromAsset(getAssets(), "syphone.ttf");
        leftContentText = findViewById(R.id.mereader_org_area);
        // fontIndex indexes FONT_SIZES here, so it must stay between 0 and 4. With the initial
        // value 1, the size is 180 / 10 = 18.
        styleEditText(leftContentText, typeface, FONT_SIZES[fontIndex] / 10);
        noteInput = findViewById(R.id.mereader_trl_area);
        styleEditText(noteInput, typeface, FONT_SIZES[fontIndex] / 10);
        contentLayout = findViewById(R.id.text_separator_area);
        contentWebView = findViewById(R.id.content_webview);
        if (contentWebView != null) {
            contentWebView.setOnTouchListener(touchListener);
            contentWebView.getSettings().setDefaultFontSize(FONT_SIZES[fontIndex] / 10);
            contentWebView.getSettings().setJavaScriptEnabled(true);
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

    private String colorForWord(String word, int colorFlag) {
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
        // to 7, or a cleared bit, gives null, and colorSpanWord then leaves the text unmarked.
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

    private void loadBookmarks(String bookId) {
        // Only used outside book mode.
        if (isBookMode) {
            return;
        }
        if (bookmarkStore == null) {
            return;
        }
        if (bookId == null) {
            return;
        }
        PageStore p = PageStore.getInstance();
        // The size is only a hint, and BitSet grows if a stored index is past the page count.
        bookmarkSet = new BitSet(p.getCount());
        String bits = bookmarkStore.loadBookmarks(bookId);
        // Expects a bracketed comma list such as "[1, 4, 7]". A value of two characters or fewer,
        // like "[]", sets no bits, and entries that do not parse are skipped.
        if (bits != null && bits.length() > 2) {
            String[] array = bits.substring(1, bits.length() - 1).split(",");
            for (String s : array) {
                s = s.trim();
                try {
                    int n = Integer.parseInt(s);
                    bookmarkSet.set(n);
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
        if (isBookMode) {
            hasImage = BookStore.getInstance().hasPicture();
        } else {
            hasImage = (WordListProvider.getInstance().getPictureCount() > 0);
        }
        if (hasImage) {
            // Even when the content has a picture, the button appears only while isLargeScreen
            // is set.
            button.setVisibility(isLargeScreen ? View.VISIBLE : View.GONE);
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
                                // the first ';', if any. For example, "color:#ff0000;" and
                                // "color:#ff0000" both become "#ff0000".
                                sub = sub.substring(6);
                                sub = sub.indexOf(";") < 0 ? sub : sub.substring(0, sub.indexOf(";"));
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
        if (mediaPlayer == null)
            return;
        // PlaybackParams needs API 23. On older versions the speed is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams p = mediaPlayer.getPlaybackParams();
            if (Float.compare(p.getSpeed(), speed) == 0) {
                return;
            }
            // The speed is applied only while playing. A paused or stopped player keeps its
            // current speed.
            if (mediaPlayer.isPlaying()) {
                p.setSpeed(speed);
                try {
                    mediaPlayer.setPlaybackParams(p);
                } catch (IllegalStateException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Wires every level toggle present in the current layout. Each handler works in a fixed order:
     * flip the field, save it under its WordLevel key, set the background to the ...a drawable
     * when on or the ...b drawable when off, then call showContent().
     */
    private void setupLevelButtons() {
        // A single private preferences file is shared by every handler. The anonymous listeners
        // capture this local, so it must stay effectively final. Renaming any key string below
        // leaves the value saved under the old name behind.
        SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
        freq1Button = (ImageButton) findViewById(R.id.level_icon_wf1);
        // findViewById returns null when the id is absent from the inflated layout. In that case
        // this toggle gets no listener and its field keeps its value.
        if (null != freq1Button) {
            freq1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit0 = !flagSet1Bit0;

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF1", flagSet1Bit0);
                    // apply() updates the in-memory preferences immediately and writes to disk in
                    // the background. Any later read of this key in the same process sees the new
                    // value even before the write finishes.
                    editor.apply();
                    freq1Button.setBackgroundResource(flagSet1Bit0 ? R.drawable.level_icon_freq1a : R.drawable.level_icon_freq1b);
                    // Runs last, after both the field and the saved key hold the new value.
                    showContent();
                }
            });
        }
        freq2Button = (ImageButton) findViewById(R.id.level_icon_wf2);
        if (null != freq2Button) {
            freq2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit1 = !flagSet1Bit1;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF2", flagSet1Bit1);
                    editor.apply();
                    freq2Button.setBackgroundResource(flagSet1Bit1 ? R.drawable.level_icon_freq2a : R.drawable.level_icon_freq2b);
                    showContent();
                }
            });
        }

        freq3Button = (ImageButton) findViewById(R.id.level_icon_wf3);
        if (null != freq3Button) {
            freq3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit2 = !flagSet1Bit2;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF3", flagSet1Bit2);
                    editor.apply();
                    freq3Button.setBackgroundResource(flagSet1Bit2 ? R.drawable.level_icon_freq3a : R.drawable.level_icon_freq3b);
                    showContent();
                }
            });
        }

        freq4Button = (ImageButton) findViewById(R.id.level_icon_wf4);
        if (null != freq4Button) {
            freq4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit3 = !flagSet1Bit3;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF4", flagSet1Bit3);
                    editor.apply();

                    freq4Button.setBackgroundResource(flagSet1Bit3 ? R.drawable.level_icon_freq4a : R.drawable.level_icon_freq4b);
                    showContent();
                }
            });
        }

        // This field holds the wf5 toggle. Its state lives in flagSet1Bit4, is saved as
        // WordLevelWF5 and uses the freq5 drawables.
        freq5Button = (ImageButton) findViewById(R.id.level_icon_wf5);
        if (null != freq5Button) {
            freq5Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit4 = !flagSet1Bit4;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF5", flagSet1Bit4);
                    editor.apply();
                    freq5Button.setBackgroundResource(flagSet1Bit4 ? R.drawable.level_icon_freq5a : R.drawable.level_icon_freq5b);
                    showContent();
                }
            });
        }

        freq6Button = (ImageButton) findViewById(R.id.level_icon_wf6);
        if (null != freq6Button) {
            freq6Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit5 = !flagSet1Bit5;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF6", flagSet1Bit5);
                    editor.apply();
                    freq6Button.setBackgroundResource(flagSet1Bit5 ? R.drawable.level_icon_freq6a : R.drawable.level_icon_freq6b);
                    showContent();
                }
            });
        }
        freq7Button = (ImageButton) findViewById(R.id.level_icon_wf7);
        if (null != freq7Button) {
            freq7Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit6 = !flagSet1Bit6;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF7", flagSet1Bit6);
                    editor.apply();
                    freq7Button.setBackgroundResource(flagSet1Bit6 ? R.drawable.level_icon_freq7a : R.drawable.level_icon_freq7b);
                    showContent();
                }
            });
        }
        // This field holds the wf8 toggle. Its state lives in flagSet1Bit7 and is saved as
        // WordLevelWF8.
        freq8Button = (ImageButton) findViewById(R.id.level_icon_wf8);
        if (null != freq8Button) {
            freq8Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit7 = !flagSet1Bit7;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF8", flagSet1Bit7);
                    editor.apply();
                    freq8Button.setBackgroundResource(flagSet1Bit7 ? R.drawable.level_icon_freq8a : R.drawable.level_icon_freq8b);
                    showContent();
                }
            });
        }

        // This field holds the gept1 toggle. Its state is saved as WordLevelGept1.
        gept1Button = (ImageButton) findViewById(R.id.level_icon_gept1);
        if (null != gept1Button) {
            gept1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gept1Selected = !gept1Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelGept1", gept1Selected);
                    editor.apply();
                    gept1Button.setBackgroundResource(gept1Selected ? R.drawable.level_icon_gept1a : R.drawable.level_icon_gept1b);
                    showContent();
                }
            });
        }

        gept2Button = (ImageButton) findViewById(R.id.level_icon_gept2);
        if (null != gept2Button) {
            gept2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gept2Selected = !gept2Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelGept2", gept2Selected);
                    editor.apply();
                    gept2Button.setBackgroundResource(gept2Selected ? R.drawable.level_icon_gept2a : R.drawable.level_icon_gept2b);
                    showContent();
                }
            });
        }
        gept3Button = (ImageButton) findViewById(R.id.level_icon_gept3);
        if (null != gept3Button) {
            gept3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gept3Selected = !gept3Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelGept3", gept3Selected);
                    editor.apply();
                    gept3Button.setBackgroundResource(gept3Selected ? R.drawable.level_icon_gept3a : R.drawable.level_icon_gept3b);
                    showContent();

                }
            });
        }
        ceec1Button = (ImageButton) findViewById(R.id.level_icon_ceec1);
        if (null != ceec1Button) {
            ceec1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec1Selected = !ceec1Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec1", ceec1Selected);
                    editor.apply();
                    ceec1Button.setBackgroundResource(ceec1Selected ? R.drawable.level_icon_ceec1a : R.drawable.level_icon_ceec1b);
                    showContent();
                }
            });
        }
        ceec2Button = (ImageButton) findViewById(R.id.level_icon_ceec2);
        if (null != ceec2Button) {
            ceec2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec2Selected = !ceec2Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec2", ceec2Selected);
                    editor.apply();
                    ceec2Button.setBackgroundResource(ceec2Selected ? R.drawable.level_icon_ceec2a : R.drawable.level_icon_ceec2b);
                    showContent();
                }
            });
        }
        ceec3Button = (ImageButton) findViewById(R.id.level_icon_ceec3);
        if (null != ceec3Button) {
            ceec3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec3Selected = !ceec3Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec3", ceec3Selected);
                    editor.apply();
                    ceec3Button.setBackgroundResource(ceec3Selected ? R.drawable.level_icon_ceec3a : R.drawable.level_icon_ceec3b);
                    showContent();
                }
            });
        }
        ceec4Button = (ImageButton) findViewById(R.id.level_icon_ceec4);
        if (null != ceec4Button) {
            ceec4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec4Selected = !ceec4Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec4", ceec4Selected);
                    editor.apply();
                    ceec4Button.setBackgroundResource(ceec4Selected ? R.drawable.level_icon_ceec4a : R.drawable.level_icon_ceec4b);
                    showContent();
                }
            });
        }
        ceec5Button = (ImageButton) findViewById(R.id.level_icon_ceec5);
        if (null != ceec5Button) {
            ceec5Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec5Selected = !ceec5Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec5", ceec5Selected);
                    editor.apply();
                    ceec5Button.setBackgroundResource(ceec5Selected ? R.drawable.level_icon_ceec5a : R.drawable.level_icon_ceec5b);
                    showContent();
                }
            });
        }
        // The ceec6 state is kept in ceec6Selected and saved as WordLevelCeec6.
        ceec6Button = (ImageButton) findViewById(R.id.level_icon_ceec6);
        if (null != ceec6Button) {
            ceec6Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec6Selected = !ceec6Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec6", ceec6Selected);
                    editor.apply();
                    ceec6Button.setBackgroundResource(ceec6Selected ? R.drawable.level_icon_ceec6a : R.drawable.level_icon_ceec6b);
                    showContent();
                }
            });
        }
        // This field holds the toeic1 toggle. Its state lives in toeicSelected and is saved as
        // WordLevelToeic1.
        toeicButton = (ImageButton) findViewById(R.id.level_icon_toeic1);
        if (null != toeicButton) {
            toeicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toeicSelected = !toeicSelected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelToeic1", toeicSelected);
                    editor.apply();
                    toeicButton.setBackgroundResource(toeicSelected ? R.drawable.level_icon_toeica : R.drawable.level_icon_toeicb);
                    showContent();
                }
            });
        }
        // My-words levels 0 and 9 are kept mutually exclusive
        member8Button = (ImageButton) findViewById(R.id.level_icon_mywords0);
        // Example: level 0 false and level 9 true. A click sets level 0 true and level 9 false,
        // hides the inner panel, shows both toggles, and sets the member8a and member9b
        // backgrounds.
        if (null != member8Button) {
            member8Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isHighlighted = !isHighlighted;
                    // One flip drives both flags. After this click level 9 is always the inverse
                    // of level 0, so even a stored pair that had both true or both false is made
                    // consistent.
                    isNoteVisible = !isHighlighted;
                    // Both keys go through one editor, so a single apply() stores them together
                    // and they are never saved out of step.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords0", isHighlighted);
                    editor.putBoolean("WordLevelMyWords9", isNoteVisible);
                    editor.apply();
                    // With level 0 on, the panel is hidden and both toggles are shown. With level
                    // 0 off, the panel is shown and both toggles are hidden, which leaves the
                    // panel's close button as the way back.
                    if (isHighlighted) {
                        if (null != innerMyWordsLayout) {
                            innerMyWordsLayout.setVisibility(View.GONE);
                        }
                        if (null != member8Button) {
                            member8Button.setVisibility(View.VISIBLE);
                        }
                        if (null != member9Button) {
                            member9Button.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != innerMyWordsLayout) {
                            innerMyWordsLayout.setVisibility(View.VISIBLE);
                        }
                        if (null != member8Button) {
                            member8Button.setVisibility(View.GONE);
                        }
                        if (null != member9Button) {
                            member9Button.setVisibility(View.GONE);}
                    }
                    // member9Button is read when the click happens, not when this listener is
                    // built. By then it already holds the mywords9 button assigned further down in
                    // this method.
                    member8Button.setBackgroundResource(isHighlighted ? R.drawable.level_icon_member8a : R.drawable.level_icon_member8b);
                    member9Button.setBackgroundResource(isNoteVisible ? R.drawable.level_icon_member9a : R.drawable.level_icon_member9b);
                    showContent();
                }
            });
        }
        // This field holds the mywords9 toggle. Its handler mirrors the level-0 handler, but the
        // flip starts from isNoteVisible.
        member9Button = (ImageButton) findViewById(R.id.level_icon_mywords9);
        if (null != member9Button) {
            member9Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isNoteVisible = !isNoteVisible;
                    // Example: level 9 false and level 0 true. A click sets level 9 true and level
                    // 0 false, shows the inner panel and hides both toggles.
                    isHighlighted = !isNoteVisible;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords0", isHighlighted);
                    editor.putBoolean("WordLevelMyWords9", isNoteVisible);
                    editor.apply();

                    if (isHighlighted) {
                        if (null != innerMyWordsLayout) {
                            innerMyWordsLayout.setVisibility(View.GONE);
                        }
                        if (null != member8Button) {
                            member8Button.setVisibility(View.VISIBLE);
                        }
                        if (null != member9Button) {
                            member9Button.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != innerMyWordsLayout) {
                            innerMyWordsLayout.setVisibility(View.VISIBLE);
                        }
                        if (null != member8Button) {
                            member8Button.setVisibility(View.GONE);
                        }
                        if (null != member9Button) {
                            member9Button.setVisibility(View.GONE);
                        }
                    }
                    member8Button.setBackgroundResource(isHighlighted ? R.drawable.level_icon_member8a : R.drawable.level_icon_member8b);
                    member9Button.setBackgroundResource(isNoteVisible ? R.drawable.level_icon_member9a : R.drawable.level_icon_member9b);
                    showContent();
                }
            });
        }

        // The close button is looked up inside the panel, so it is wired only when the panel
        // exists.
        if (null != innerMyWordsLayout) {
            ImageButton btnClose = (ImageButton) innerMyWordsLayout.findViewById(R.id.level_icon_mywords_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != innerMyWordsLayout) {
                        innerMyWordsLayout.setVisibility(View.GONE);
                    }
                    // Closing always ends in the level-0 state, whatever the flags were before.
                    // This matches what the level-0 branch of the two toggles shows. The drawables
                    // are set directly because the resulting state is fixed.
                    isHighlighted = true;
                    isNoteVisible = false;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords0", isHighlighted);
                    editor.putBoolean("WordLevelMyWords9", isNoteVisible);
                    editor.apply();

                    if (null != member8Button) {
                        member8Button.setBackgroundResource(R.drawable.level_icon_member8a);
                        member8Button.setVisibility(View.VISIBLE);
                    }
                    if (null != member9Button) {
                        member9Button.setBackgroundResource(R.drawable.level_icon_member9b);
                        member9Button.setVisibility(View.VISIBLE);
                    }
                    showContent();
                }
            });
        }

        // This field holds the mywords1 toggle. Its state lives in isAutoScroll and is saved as
        // WordLevelMyWords1.
        member1Button = (ImageButton) findViewById(R.id.level_icon_mywords1);
        if (null != member1Button) {
            member1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isAutoScroll = !isAutoScroll;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords1", isAutoScroll);
                    editor.apply();
                    member1Button.setBackgroundResource(isAutoScroll ? R.drawable.level_icon_member1a : R.drawable.level_icon_member1b);
                    showContent();
                }
            });
        }
        member2Button = (ImageButton) findViewById(R.id.level_icon_mywords2);
        if (null != member2Button) {
            member2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isSearching = !isSearching;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords2", isSearching);
                    editor.apply();
                    member2Button.setBackgroundResource(isSearching ? R.drawable.level_icon_member2a : R.drawable.level_icon_member2b);
                    showContent();
                }
            });
        }

        // In this method isPaused is only the mywords3 toggle state, saved as WordLevelMyWords3.
        // It is separate from isPauseRequested.
        member3Button = (ImageButton) findViewById(R.id.level_icon_mywords3);
        if (null != member3Button) {
            member3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    isPaused = !isPaused;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords3", isPaused);
                    editor.apply();
                    member3Button.setBackgroundResource(isPaused ? R.drawable.level_icon_member3a : R.drawable.level_icon_member3b);
                    showContent();
                }
            });
        }
        // hasSelection here is the mywords4 toggle state, saved as WordLevelMyWords4.
        member4Button = (ImageButton) findViewById(R.id.level_icon_mywords4);
        if (null != member4Button) {
            member4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hasSelection = !hasSelection;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords4", hasSelection);
                    editor.apply();
                    member4Button.setBackgroundResource(hasSelection ? R.drawable.level_icon_member4a : R.drawable.level_icon_member4b);
                    showContent();
                }
            });
        }
        // This field holds the mywords5 toggle. Its state lives in myWords5Selected and is saved
        // as WordLevelMyWords5.
        member5Button = (ImageButton) findViewById(R.id.level_icon_mywords5);
        if (null != member5Button) {
            member5Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myWords5Selected = !myWords5Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords5", myWords5Selected);
                    editor.apply();
                    member5Button.setBackgroundResource(myWords5Selected ? R.drawable.level_icon_member5a : R.drawable.level_icon_member5b);
                    showContent();

                }
            });
        }
        // isPageTurning here is the mywords6 toggle state, saved as WordLevelMyWords6.
        member6Button = (ImageButton) findViewById(R.id.level_icon_mywords6);
        if (null != member6Button) {
            member6Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isPageTurning = !isPageTurning;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords6", isPageTurning);
                    editor.apply();
                    member6Button.setBackgroundResource(isPageTurning ? R.drawable.level_icon_member6a : R.drawable.level_icon_member6b);
                    showContent();

                }
            });
        }
        // hasSentenceSelection here is the mywords7 toggle state, saved as WordLevelMyWords7.
        member7Button = (ImageButton) findViewById(R.id.level_icon_mywords7);
        if (null != member7Button) {
            member7Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hasSentenceSelection = !hasSentenceSelection;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords7", hasSentenceSelection);
                    editor.apply();
                    member7Button.setBackgroundResource(hasSentenceSelection ? R.drawable.level_icon_member7a : R.drawable.level_icon_member7b);
                    showContent();

                }
            });
        }
    }

    /**
     * Expands inline word-type tags such as "#n#" or "#adv#" into grey HTML label spans and copies
     * all other text unchanged. Returns an empty string for null or empty input (an entry without
     * an explanation). Text with no '#' comes back as an equal copy.
     */
    private String formatWordTypeTags(String content) {
        if ((content == null)||(content.length() == 0)){
            return "";
        }

        StringBuilder sb = new StringBuilder("");
        int p1 = 0;
        int p2 = 0;
        // p1 is the read position in content. Inside a match p2 first holds the '#' position, then is
        // reused as the length of the matched tag.
        while(true) {
            // Example: "go#v#now" copies "go", finds '#' at 2, matches "#v#" (length 3), appends
            // the verb label span plus a space and resumes at 5 to copy "now".
            p2 = content.indexOf("#", p1);
            if (p2>=0){
                if (p2 > p1){
                    CharSequence cut = content.subSequence(p1,p2);
                    sb.append(cut);
                }

                // From here p1 points at the '#' that opened a possible tag.
                p1 = p2;
                String s = null;
                // Every tag starts and ends with '#' and the match is case-sensitive, so no tag is
                // a prefix of another ("#C#" vs "#cap#", "#conj#" vs "#conjugation#"). The order
                // of these branches therefore does not change the result.
                if (content.startsWith("#n#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_noun));
                    // Each length below counts both '#' characters, e.g. "#3rdPersonV#" is 12. A
                    // new tag needs its exact length here, or the scan resumes in the wrong place.
                    p2 = 3;
                }else if (content.startsWith("#v#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_verb));
                    p2 = 3;
                }else if (content.startsWith("#pt#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_verb_pt));
                    p2 = 4;
                }else if (content.startsWith("#pp#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_verb_pp));
                    p2 = 4;
                }else if (content.startsWith("#Ving#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_verbing));
                    p2 = 6;
                }else if (content.startsWith("#3rdPersonV#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_verb_3rdpersion));
                    p2 = 12;
                }else if (content.startsWith("#adj#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_adj));
                    p2 = 5;
                }else if (content.startsWith("#adv#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_adv));
                    p2 = 5;
                }else if (content.startsWith("#pron#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_pron));
                    p2 = 6;
                }else if (content.startsWith("#prep#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_prep));
                    p2 = 6;
                }else if (content.startsWith("#conj#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_conj));
                    p2 = 6;
                }else if (content.startsWith("#interj#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_interj));
                    p2 = 8;
                }else if (content.startsWith("#C#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_countable));
                    p2 = 3;
                }else if (content.startsWith("#U#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_uncountable));
                    p2 = 3;
                }else if (content.startsWith("#I#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_intransitive));
                    p2 = 3;
                }else if (content.startsWith("#T#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_transitive));
                    p2 = 3;
                }else if (content.startsWith("#P#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_plural));
                    p2 = 3;
                }else if (content.startsWith("#S#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_singular));
                    p2 = 3;
                }else if (content.startsWith("#A#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_attribute));
                    p2 = 3;
                }else if (content.startsWith("#F#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_predicate));
                    p2 = 3;
                }else if (content.startsWith("#abbrev#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_abbreviate));
                    p2 = 8;
                }else if (content.startsWith("#AmE#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_america_english));
                    p2 = 5;
                }
                else if (content.startsWith("#BrE#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_british_english));
                    p2 = 5;
                }else if (content.startsWith("#bibl#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_bible));
                    p2 = 6;
                }
                else if (content.startsWith("#cap#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_cap));
                    p2 = 5;
                }
                else if (content.startsWith("#comb#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_combo));
                    p2 = 6;
                }
                else if (content.startsWith("#comparative#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_comparative));
                    p2 = 13;
                }
                else if (content.startsWith("#formal#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_formal));
                    p2 = 8;
                }
                else if (content.startsWith("#informal#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_informal));
                    p2 = 10;
                }
                else if (content.startsWith("#num#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_number));
                    p2 = 5;
                }
                else if (content.startsWith("#determiner#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_determiner));
                    p2 = 12;
                }
                else if (content.startsWith("#art#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_article));
                    p2 = 5;
                }
                else if (content.startsWith("#aux#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_aux_verb));
                    p2 = 5;
                }
                else if (content.startsWith("#VR#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_org_verb));
                    p2 = 4;
                }
                else if (content.startsWith("#superlative#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_superlative));
                    p2 = 13;
                }
                else if (content.startsWith("#conjugation#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_conjugation));
                    p2 = 13;
                }
                else if (content.startsWith("#phr#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_phrase));
                    p2 = 5;
                }
                else if (content.startsWith("#slang#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_slang));
                    p2 = 7;
                }
                // Each known tag becomes one span followed by a single space. The tag text itself
                // is dropped.
                if(s!=null){
                    sb.append(s);
                    p1 += p2;
                }else{
                    // 不認得的標籤：原樣保留到下一個 '#' 為止
                    p1 += 1;
                    // No branch matched, so p2 still holds the opening '#' position. The cut below
                    // therefore copies the whole unknown tag with both '#' characters. Example:
                    // "a#xyz#b" gives p2 = 1, p3 = 5 and p1 = 6, and appends "#xyz#".
                    int p3 = content.indexOf("#", p1);
                    // p3 is searched from p1 >= 1, so a found '#' is always > 0. When no closing
                    // '#' exists, p1 stays just past the opening '#'. The next indexOf then ends
                    // the loop, and the tail copy starts after that '#'.
                    if (p3 > 0){
                        p1 = p3 + 1;
                        CharSequence cut = content.subSequence(p2, p1);
                        sb.append(cut);
                    }
                }
            }else{
                break;
            }
        }

        // Copies whatever follows the last handled position, including all text after the final
        // tag.
        if (p1 < content.length()){
            String s = content.substring(p1);
            sb.append(s);
        }

        return sb.toString();
    }


    /**
     * 更新目前播放時間
     */
    private void showCurrentTime(float seconds) {
        // formatTime turns the playback position into the text shown in the current time view.
        final String timeText = formatTime(seconds);

        TextView view = currentTimeView;
        // currentTimeView may not be assigned yet. In that case nothing is shown.
        if (view != null) {
            view.setText(timeText);
        }

    }

    /**
     * Rebuilds bookmarkSet from the bookmark store for one leaf. Bit n set means sentence n of the
     * leaf holds a bookmark. Nothing happens outside book mode or without a store or book id, and
     * the previous set is kept in those cases.
     */
    private void loadLeafBookmarks(String bookId, int leafIndex) {
        if (!isBookMode){
            return;
        }

        if (exampleBookmarkDb == null) {
            return;
        }

        if (bookId == null) {
            return;
        }

        BookStore bookStore = BookStore.getInstance();
        // The old set is replaced before the query, so a leaf with no stored bookmarks ends
        // with an empty set. The sentence count only sizes the initial capacity, because BitSet grows
        // when a higher bit is set.
        bookmarkSet = new BitSet(bookStore.getCount());
        // 把所有书籤依照位置載入到bookmarkSet，表示第xx个字是一个书籤
        String bits = exampleBookmarkDb.loadBookmarks(bookId, leafIndex);
        // A length of 2 or less covers "[]" and anything shorter, which holds no positions.
        if ((bits != null) && (bits.length() > 2)) {
            // sample: "[0,1,6,7]"
            // 去掉括號，以逗號來split
            final String[] tags = bits.substring(1, bits.length() - 1).split(",");
            String tagString;
            int sentenceIndex;
            for (String tag: tags) {
                // The trim allows lists written as "[0, 1, 6]".
                tagString = tag.trim();
                try {
                    // Entries that are empty or not numbers, as in "[,]", throw
                    // NumberFormatException. They are logged and skipped while the rest still
                    // load.
                    sentenceIndex = Integer.parseInt(tagString);
                    // BitSet.set throws IndexOutOfBoundsException for a negative position, and
                    // that exception is not caught here.
                    bookmarkSet.set(sentenceIndex);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private static final String ASSETS_URL = "file:///android_asset/";
    /**
     * Milliseconds subtracted from the track end when no next content gives a boundary.
     */
    private static final int audioEndAdjustment = 200;
    private boolean isLeanFlagged;
    private int selectedIndex;
    private ImageButton bookmarkButton2;
    private boolean autoRepeat;
    private ImageView bookmarkIcon;
    private int abEndMs = 0;
    private int nextBoundaryMs = 0;
    private Bitmap coverBitmap = null;

    /**
     * This reads the current and next content and returns at once if there is no current one. It
     * marks the current one as read, then refreshes the bookmark, explanation, title, time window,
     * text or HTML view and picture, in that order.
     */
    private void showContent() {
        Log.d("ReadingContentActivity", "showContent");
        PageContent currentContent;
        int currentSegmentIndex;
        PageContent nextContent;
        if (isBookMode) {
            BookStore bookStore = BookStore.getInstance();

            currentContent = bookStore.getCurrentSentence();
            if (currentContent == null) {
                return;
            }

            nextContent = bookStore.getNextContent();
            currentSegmentIndex = bookStore.getCurrentIndex();
            AudioEntry audioEntry = bookStore.getEntry(bookStore.getLeafIndex());
            if (audioEntry != null) {
                // In book mode the read state is stored at the track's startIndex plus the segment
                // index, and it is skipped when the track is missing.
                bookStore.setReadState(audioEntry.startIndex + currentSegmentIndex, (byte) 0x01);
            }

        } else {
            PageStore pgStore = PageStore.getInstance();

            currentContent = pgStore.getCurrentSentence();
            if (currentContent == null) {
                return;
            }

            nextContent = pgStore.getNextContent();
            currentSegmentIndex = pgStore.getCurrentIndex();
            pgStore.setReadState(currentSegmentIndex, (byte) 0x01);
        }

        isBookmarked = bookmarkSet.get(currentSegmentIndex);
        if (isBookmarked) {
            bookmarkButton2.setBackgroundResource(R.drawable.main_bt_del_bookmark);
            if (bookmarkIcon != null) {
                bookmarkIcon.setVisibility(View.VISIBLE);
            }
        } else {
            bookmarkButton2.setBackgroundResource(R.drawable.main_bt_add_bookmark);
            if (bookmarkIcon != null) {
                bookmarkIcon.setVisibility(View.INVISIBLE);
            }
        }

        if (explainButton != null) {
            ImageView explain = (ImageView) findViewById(R.id.image_explain_indicator);
            // && binds tighter than ||, so the button is enabled when explanation is non-null or
            // explanationText is non-empty.
            if (currentContent.explanation != null || currentContent.explanationText != null && currentContent.explanationText.length() > 0) {
                explainButton.setEnabled(true);
                if (explain != null) {

                    explain.setVisibility(View.VISIBLE);

                }
            } else {
                explainButton.setEnabled(false);


                if (explain != null) {
                    explain.setVisibility(View.INVISIBLE);
                }

            }
        }

        TextView titleView = (TextView) findViewById(R.id.textview_title_name);
        if (titleView != null) {
            String textViewString = currentContent.title;
            char uniFlag = 0;
            // A leading "{...}" prefix is stripped from the title
            if ('{' == textViewString.charAt(uniFlag)) {
                int indexPos = textViewString.indexOf('}', uniFlag + 1);
                // The search starts after the '{', so any match is greater than 0. With no '}',
                // indexOf gives -1 and the title is kept whole. "{x}Title" becomes "Title".
                if (indexPos > 0) {
                    textViewString = textViewString.substring(indexPos + 1);
                }
            }
            titleView.setText(textViewString);
        }

        // Content times are in seconds and the player works in milliseconds, so 12.5 becomes
        // 12500.
        seekPosition = (int) (currentContent.startTime * 1000.0f);
        abEndMs = (int) (currentContent.endTime * 1000.0f);
        // The sentence window ends where the next content starts. After the last content it ends
        // 200 ms before the end of the track, and in book mode leafStartPosition is added as the
        // track's offset. For example, leafStartPosition 60000 and a duration of 30000 give 89800.
        if (nextContent != null) {
            nextBoundaryMs = ((int) (nextContent.startTime * 1000.0f));
        } else {
            int nextPos;
            if (isBookMode) {
                nextPos = leafStartPosition + getTrackDurationMs();
            } else {
                nextPos = getTrackDurationMs();
            }
            nextBoundaryMs = nextPos - audioEndAdjustment;
        }

        // The timing fields above are already updated, so playback bounds stay correct even
        // without a WebView.
        if (contentWebView == null) {
            return;
        }

        WordListProvider provider = WordListProvider.getInstance();
        if (dualLayout) {
            contentWebView.setVisibility(View.GONE);

            leftContentText.setVisibility(showOriginal ? View.VISIBLE : View.GONE);
            noteInput.setVisibility(showTranslation ? View.VISIBLE : View.GONE);

            // The container is shown only when both panes are visible.
            contentLayout.setVisibility(leftContentText.getVisibility() == View.VISIBLE && noteInput.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

            // Text and segments are assigned only once, and later calls only move the highlight
            // and scroll.
            if (!isDisplayChanged) {
                isDisplayChanged = true;
                leftContentText.setText(fullSpokenText);
                leftContentText.setTextSegments(leftSegments);
                leftContentText.setClickTextSegmentDelegate(this);

                noteInput.setText(fullSubtitleText);
                noteInput.setTextSegments(rightSegments);
                noteInput.setClickTextSegmentDelegate(this);
            }

            int position = currentSegmentIndex;

            // The segment at list position `position` is tried first as a fast path. Only if its
            // index differs does a linear search run. The shared highlightSpan is removed before
            // it is set, so each text keeps a single highlight.
            if (leftSegments != null && leftSegments.size() > 0 && position < leftSegments.size()) {
                TextSegment segment = leftSegments.get(position);
                if (position != segment.index) {
                    for (int j = 0; j < leftSegments.size(); ++j) {
                        segment = leftSegments.get(j);
                        if (position == segment.index) {
                            int spanStart = segment.start;
                            int spanEnd = segment.end;
                            Spannable spanText = leftContentText.getText();
                            spanText.removeSpan(highlightSpan);
                            spanText.setSpan(highlightSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            if (!leftContentText.isRangeVisible(spanStart, spanEnd)) {
                                leftContentText.scrollToOffset(spanStart);
                            }
                            break;
                        }
                    }
                } else {
                    int spanStart = segment.start;
                    int spanEnd = segment.end;
                    Spannable spanText = leftContentText.getText();
                    spanText.removeSpan(highlightSpan);
                    spanText.setSpan(highlightSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (!leftContentText.isRangeVisible(spanStart, spanEnd)) {
                        leftContentText.scrollToOffset(spanStart);
                    }
                }
            }

            if (rightSegments != null && rightSegments.size() > 0 && position < rightSegments.size()) {
                TextSegment segment = rightSegments.get(position);
                if (position == segment.index) {

                    int spanStart = segment.start;
                    int spanEnd = segment.end;
                    Spannable spanned = noteInput.getText();
                    spanned.removeSpan(highlightSpan);
                    spanned.setSpan(highlightSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (!noteInput.isRangeVisible(spanStart, spanEnd)) {
                        noteInput.scrollToOffset(spanStart);
                    }

                } else {
                    // Unlike the left loop, this search does not break, so if several segments
                    // share the index, the last one ends up highlighted.
                    for (int i = 0; i < rightSegments.size(); ++i) {
                        segment = rightSegments.get(i);
                        if (position == segment.index) {
                            int spanStart = segment.start;
                            int spanEnd = segment.end;
                            Spannable spanned = noteInput.getText();
                            spanned.removeSpan(highlightSpan);
                            spanned.setSpan(highlightSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (!noteInput.isRangeVisible(spanStart, spanEnd)) {
                                noteInput.scrollToOffset(spanStart);
                            }

                        }
                    }
                }
            }

            leftContentText.invalidate();
            noteInput.invalidate();
        } else {
            contentWebView.setVisibility(View.VISIBLE);

            leftContentText.setVisibility(View.GONE);
            noteInput.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);

            String htmlContent = null;
            String htmlFragment;
            // Content with neither original nor translated text is shown raw, with CRLF turned
            // into <br>.
            if (currentContent.originalText == null && currentContent.translatedText == null) {
                htmlFragment = currentContent.content;
                if (htmlFragment != null) {
                    htmlContent = htmlFragment.replace("\r\n", "<br>");
                }
            } else {

                if (currentContent.originalText != null && showOriginal) {
                    htmlFragment = phoneticParagraphToHtml(currentContent, false, true, !this.isReady);
                    if (htmlFragment != null && htmlFragment.length() > 0) {
                        // Word levels are applied only once isReady is set. Before that, isReady
                        // is also passed inverted to paragraphToHtml.
                        if (this.isReady) {
                            String wordLevels = provider.getWordLevels(currentContent.wordListKey);
                            if (wordLevels != null) {
                                ArrayList<WordEntry2> list = new ArrayList<>();
                                // The word list is comma-separated "word&level" entries with the
                                // level in hex, so "apple&1A" gives level 26. Entries without
                                // exactly one '&' are dropped, and a level that fails to parse
                                // becomes 0.
                                String[] entries = wordLevels.split(",");
                                int entryCount = entries.length;

                                int optionStatus;
                                for (optionStatus = 0; optionStatus < entryCount; ++optionStatus) {
                                    wordLevels = entries[optionStatus];
                                    String[] parts = wordLevels.split("&");
                                    if (2 == parts.length) {
                                        int level = 0;

                                        try {
                                            level = Integer.parseInt(parts[1], 16);
                                        } catch (NumberFormatException e) {
                                            ;
                                        }

                                        WordEntry2 wordEntry = new WordEntry2(parts[0], level);
                                        list.add(wordEntry);
                                    }
                                }

                                // Bit mask of the selected word levels for the current word list mode
                                optionStatus = 0;
                                // wordLevelType picks the word list mode from 0 to 4, and any
                                // other value leaves the mask at 0. In mode 0 with flagSet1Bit0
                                // and flagSet1Bit2 set, the mask is 0x05. In mode 4, isHighlighted
                                // gives exactly 0x1, and otherwise only bits 0x2 to 0x80 can be
                                // set.
                                int currentOption = this.wordLevelType;
                                if (currentOption == 0) {
                                    if (this.flagSet1Bit0) {
                                        optionStatus |= 0x1;
                                    }

                                    if (this.flagSet1Bit1) {
                                        optionStatus |= 0x2;
                                    }

                                    if (this.flagSet1Bit2) {
                                        optionStatus |= 0x4;
                                    }

                                    if (this.flagSet1Bit3) {
                                        optionStatus |= 0x8;
                                    }

                                    if (this.flagSet1Bit4) {
                                        optionStatus |= 0x10;
                                    }

                                    if (this.flagSet1Bit5) {
                                        optionStatus |= 0x20;
                                    }

                                    if (this.flagSet1Bit6) {
                                        optionStatus |= 0x40;
                                    }

                                    if (this.flagSet1Bit7) {
                                        optionStatus |= 0x80;
                                    }
                                } else if (currentOption == 1) {
                                    if (this.gept1Selected) {
                                        optionStatus |= 0x1;
                                    }

                                    if (this.gept2Selected) {
                                        optionStatus |= 0x2;
                                    }

                                    if (this.gept3Selected) {
                                        optionStatus |= 0x4;
                                    }
                                } else if (currentOption == 2) {
                                    if (this.ceec1Selected) {
                                        optionStatus |= 0x1;
                                    }

                                    if (this.ceec2Selected) {
                                        optionStatus |= 0x2;
                                    }

                                    if (this.ceec3Selected) {
                                        optionStatus |= 0x4;
                                    }

                                    if (this.ceec4Selected) {
                                        optionStatus |= 0x8;
                                    }

                                    if (this.ceec5Selected) {
                                        optionStatus |= 0x10;
                                    }

                                    if (this.ceec6Selected) {
                                        optionStatus |= 0x20;
                                    }
                                } else if (currentOption == 3) {
                                    if (this.toeicSelected) {
                                        optionStatus |= 0x1;
                                    }
                                } else if (currentOption == 4) {
                                    if (!this.isHighlighted) {
                                        optionStatus = 0;
                                        if (this.isAutoScroll) {
                                            optionStatus = 0x2;
                                        }

                                        if (this.isSearching) {
                                            optionStatus |= 0x4;
                                        }

                                        if (this.isPaused) {
                                            optionStatus |= 0x8;
                                        }

                                        if (this.hasSelection) {
                                            optionStatus |= 0x10;
                                        }

                                        if (this.myWords5Selected) {
                                            optionStatus |= 0x20;
                                        }

                                        if (this.isPageTurning) {
                                            optionStatus |= 0x40;
                                        }

                                        if (this.hasSentenceSelection) {
                                            optionStatus |= 0x80;
                                        }
                                    } else {
                                        optionStatus |= 0x1;
                                    }
                                }

                                htmlFragment = this.highlightWords(htmlFragment, list, this.wordLevelType, optionStatus);
                            }
                        }

                        // Two line breaks separate the original from the translation. If the
                        // original is hidden or empty, htmlContent stays "" and the translation is
                        // shown alone.
                        htmlContent = htmlFragment + "<br><br>";
                    } else {
                        htmlContent = "";
                    }
                } else {
                    htmlContent = "";
                }

                if (currentContent.translatedText != null && showTranslation) {
                    htmlFragment = this.paragraphToHtml(currentContent, false);
                    if (htmlFragment != null && htmlFragment.length() > 0) {
                        htmlContent = htmlContent + htmlFragment;
                    }
                }
            }

            // htmlContent is null only when plain content is missing, and then a blank page is
            // loaded against the assets base.
            if (htmlContent != null) {
                String styleSheet = provider.getStyleSheet().replace("\r\n", "");
                // %% yields a literal percent sign, and the font size is fixed at 100%.
                String styleTag = String.format(Locale.getDefault(),
                        "<style type=\"text/css\">body{font-size:%d%%;line-height:130%%;background-color:transparent;}img{max-width:100%%;}%s</style>", 100, styleSheet);
                String bodyHtml = htmlContent.replace("\r\n", "<br>");
                String pageHtml = String.format("<html><head>%s</head><body>", styleTag) + bodyHtml + "</body></html>";
                // The base URL is the book's own folder, so relative image paths in the content
                // resolve there. The trailing slash keeps bookId as a directory when the paths are
                // resolved.
                String urlPath = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                contentWebView.loadDataWithBaseURL(urlPath, pageHtml, "text/html", "utf-8", "");
            } else {
                contentWebView.loadDataWithBaseURL(ASSETS_URL, "", "text/html", "utf-8", "");
            }

            contentWebView.setBackgroundColor(Color.TRANSPARENT);
            // On a large screen, the user's picture choice is kept. Otherwise the picture
            // follows whether the content names an image, and this is recomputed only on the
            // WebView path.
            if (!this.isLargeScreen) {
                this.showPicture = currentContent.imageName != null;
            }
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.image_picture_view);
        // The cover image is the fallback both when no image is named and when loading fails.
        if (this.showPicture == true && imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            if (currentContent.imageName != null) {
                Bitmap bitmap = provider.loadBitmap(currentContent.imageName);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageBitmap(this.coverBitmap);
                }
            } else {
                imageView.setImageBitmap(this.coverBitmap);
            }
        } else if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * If playback was held for auto-advance, it is resumed first: a pending
     * MESSAGE_CONTINUE_PLAY_SPEECH is dropped and an update message is posted. The display and
     * counters change only if goTo succeeds. Negative repeatPlayTimes or repeatPlayInterval values
     * are clamped to 0.
     */
    private boolean jumpToPage(int pageIndex) {
        if (!mediaPlayer.isPlaying() && autoAdvance) {
            autoAdvance = false;
            uiHandler.removeMessages(MESSAGE_CONTINUE_PLAY_SPEECH);
            playing = true;
            mediaPlayer.start();
            uiHandler.sendEmptyMessage(MESSAGE_PERIODICAL_UPDATE_PLAYER);
        }

        if ((isBookMode ? BookStore.getInstance() : PageStore.getInstance()).goTo(pageIndex)) {
            showContent();
            remainingSentenceRepeats = 0;
            if (repeatPlayTimes > 0) {
                remainingSentenceRepeats = repeatPlayTimes;
            }

            endOffset = 0;
            if (repeatPlayInterval > 0) {
                endOffset = repeatPlayInterval;
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean isPageEnabled(int pageIndex) {
        // The same store that showContent reads decides which pages are enabled.
        return isBookMode ? BookStore.getInstance().isEnabled(pageIndex) : PageStore.getInstance().isEnabled(pageIndex);
    }

    private int midLevelIndex(int value) {
        return value >> 8;
    }
    private int lowLevelIndex(int value) {
        return value;
    }
    private int highLevelIndex(int value) {
        return value >> 12;
    }
    private int systemLevelIndex(int value) {
        return value >> 4;
    }

    // Index of the last '<' that opens a (non-closing) tag, or -1
    private int findLastTagStart(String html) {
        if (html != null && html.length() != 0) {
            int length = html.length();
            int v;
            for (v = length - 1; v >= 0; v--) {
                if ('<' == html.charAt(v)) {
                    int next = v + 1;
                    if (next < length && html.charAt(next) != '/') {
                        return v;
                    }
                }
            }
            return v;
        }

        return -1;
    }

    /**
     * A non-positive abEndMs means there is no A-B end. A position must also be before
     * nextBoundaryMs, so with abEndMs 5000 and a boundary of 8000, 4999 is inside and 5000 is
     * outside.
     */
    private boolean isWithinBounds(int position) {
        return (abEndMs <= 0 || position < abEndMs) && position < nextBoundaryMs;
    }

    private void showDuration(float seconds) {
        String text = formatTime(seconds);
        TextView durationView = (TextView) this.findViewById(R.id.textview_duration_time);
        if(durationView != null) {
            durationView.setText(text);
        }

    }

    @Override
    public void setSleepLearningTime(int minutes) {
        this.sleepLearningMinutes = minutes;
        SharedPreferences.Editor editor = this.getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
        editor.putInt("SleepLearningTime", this.sleepLearningMinutes);
        editor.apply();
    }

    @Override
    public void onTextSegmentClicked(int pageIndex, boolean plainTextOnly) {
        Intent intent;
        if (plainTextOnly == true) {
            if (this.playing == true) {
                this.togglePlayPause();
                this.wasPlaying = true;
            }

            PageContent content = (this.isBookMode ? BookStore.getInstance() : PageStore.getInstance()).getSentence(pageIndex);
            if (content != null) {
                intent = new Intent(this, NosTextActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ContentKey", content.content);
                bundle.putString("BookID", bookId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1005);
            }
        } else if (jumpToPage(pageIndex)) {
            mediaPlayer.seekTo(seekPosition);
            // showCurrentTime takes seconds relative to the track offset leafStartPosition. A
            // seekPosition of 65000 with leafStartPosition 60000 gives 5.0.
            showCurrentTime((seekPosition - leafStartPosition) / 1000.0f);
            updateProgress();
        }

    }

    @Override
    public void startSleepLearning() {

        if (!this.playing) {
            this.togglePlayPause();
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                this.timerEnabled = true;
                // The product is computed in int before it is added to the long, so minutes must
                // stay below 35792. For example, 30 minutes sets the deadline 1,800,000 ms after
                // now.
                this.lastSaveTimeMs = currentTime + this.sleepLearningMinutes * 60 * 1000;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.sleep_learning);
                dialogBuilder.setMessage(R.string.in_sleep_learning);
                // The dialog cannot be cancelled, so only its button clears the deadline and
                // pauses playback.
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(R.string.cancel_sleep_learning, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ReadingContentActivity.this.progressDialog = null;
                        ReadingContentActivity.this.timerEnabled = false;
                        ReadingContentActivity.this.lastSaveTimeMs = 0L;
                        if (ReadingContentActivity.this.playing) {
                            ReadingContentActivity.this.togglePlayPause();
                        }
                    }
                });
                this.progressDialog = dialogBuilder.create();
                this.progressDialog.show();
            }
        }

    }

    @Override
    public String getNextText() {


        if (advanceToNextSentence() == true) {
            String nextText = getSpeechText();
            if (nextText == null || nextText.length() == 0) {

                int nextPage = findNextSpeakableIndex();
                if (nextPage < 0) {
                    advanceToPreviousSentence();
                    return null;
                }

                if (!jumpToPage(nextPage)) {
                    advanceToPreviousSentence();
                    return null;
                }

                nextText = getSpeechText();
            }

            mediaPlayer.seekTo(seekPosition);
            showCurrentTime((seekPosition - leafStartPosition) / 1000.0f);
            updateProgress();
            return nextText;

        }
        return null;

    }

    @Override
    public void replayFromStart() {
        if (this.playing) {
            this.togglePlayPause();
        }

        this.mediaPlayer.seekTo(this.seekPosition);

        this.showCurrentTime((float) (this.seekPosition - this.leafStartPosition) / 1000.0F);
        this.updateProgress();

        this.isPauseRequested = true;
        this.togglePlayPause();
    }

    @Override
    public String getPreviousText() {
        // This mirrors getNextText. advanceToNextSentence undoes the step when no earlier text can
        // be reached.
        if (advanceToPreviousSentence() == true) {
            String previousText = getSpeechText();
            if (previousText == null || previousText.length() == 0) {
                int lastIndex = findLastEnglishIndex();
                if (lastIndex < 0) {
                    advanceToNextSentence();
                    return null;
                }

                if (!jumpToPage(lastIndex)) {
                    advanceToNextSentence();
                    return null;
                }

                previousText = getSpeechText();
            }

            mediaPlayer.seekTo(seekPosition);
            showCurrentTime((float) (seekPosition - leafStartPosition) / 1000.0F);
            updateProgress();
            return previousText;

        }
        return null;
    }

    @Override
    public void onActionModeFinished(ActionMode actionMode) {
        this.actionMode = null;
        super.onActionModeFinished(actionMode);
    }

    /**
     * The player is stopped and update messages are cancelled only if it is playing. The result is
     * set either way.
     */
    private void closeWithResult(int resultCode) {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
            this.uiHandler.removeMessages(MESSAGE_PERIODICAL_UPDATE_PLAYER);
        }

        this.setResult(resultCode);
        this.finish();
    }

    private void showHelpOnce() {
        SharedPreferences pref = this.getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
        boolean showSharedPref = true;
        // The flag is written false before help opens, so help appears once per install.
        boolean showHelp = pref.getBoolean("ShowHelp", showSharedPref);
        if (showHelp == true) {
            showSharedPref = false;
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("ShowHelp", showSharedPref);
            editor.apply();
            this.openReadingHelp();
        }

    }

    private void showSpeechRecognition(String text) {

        PlayerController playerDialog = new PlayerController();
        playerDialog.setText(text);
        playerDialog.setListener(this);
        playerDialog.show(getFragmentManager(), "Speech Recognition");
    }

    private void openReadingHelp() {

        Intent helpIntent = new Intent(this, ReadingHelpActivity.class);
        startActivity(helpIntent);
    }

    private void showToast(int messageId) {
        Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showMessageDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId);
        builder.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    private String bookPath;
    private int sentenceIndex;
    private boolean isEditing = false;
    private boolean isSeeking = false;

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Only the first action mode gets the extra items; while one is held, later modes go
        // straight to super unchanged.
        if (null == this.actionMode) {
            this.actionMode = mode;
            Menu menu = mode.getMenu();
            if (null != menu) {
                if (null != contentWebView && contentWebView.getVisibility() == View.VISIBLE) {
                    MenuItem item = menu.add(1, R.id.item_lookup, 0, R.string.word_lookup);
                    if (item != null) {
                        item.setIcon(android.R.drawable.ic_menu_search);
                        // The item stays in the bar instead of the overflow menu.
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (R.id.item_lookup == menuItem.getItemId()) {
                                    if (null != actionMode) {
                                        lookupSelectedWordInDictionary();
                                        // The mode is finished 500 ms after the lookup call, not
                                        // at once. The runnable reads the actionMode field when it
                                        // runs, not when it is posted.
                                        uiHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                actionMode.finish();
                                            }
                                        }, 500L);
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });

                    }
                    // The add-to-my-words item appears only while isLoggedIn is true, and only when
                    // the lookup item was also added.
                    if (isLoggedIn) {
                        item = menu.add(1, R.id.item_add_to_mywords, 0, R.string.add_to_mywords);
                        item.setIcon(R.drawable.ic_exposure_plus_1_black);
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (R.id.item_add_to_mywords  == menuItem.getItemId()) {
                                    if (null != actionMode) {
                                        lookupSelectedText();
                                        uiHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                actionMode.finish();
                                            }
                                        }, 500L);
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                }
            }
        }
        // Always called, whether or not items were added above.
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1001 bookmark, 1002 search, 1003 settings, 1004/1005 resume only.
        switch (requestCode) {
            case 1001:
                if (Activity.RESULT_OK == resultCode) {
                    if (data != null) {
                        int sentence = data.getIntExtra("BookmarkSentence", 0);
                        // Seek and refresh only when jumpToPage reports a change. The refresh
                        // argument is the millisecond gap divided by 1000. For example,
                        // seekPosition 12500 with leafStartPosition 10000 gives 2.5.
                        if(jumpToPage(sentence)) {
                            mediaPlayer.seekTo(seekPosition);
                            showCurrentTime((seekPosition - leafStartPosition) / 1000.0f);
                            updateProgress();
                        }
                    }
                    // Highlights are reloaded on RESULT_OK even when no Intent came back.
                    if (isBookMode) {
                        int currentState = BookStore.getInstance().getLeafIndex();
                        loadLeafBookmarks(bookId, currentState);
                    } else {
                        loadBookmarks(bookId);
                    }
                }
                break;
            case 1002:
                if (Activity.RESULT_OK == resultCode) {
                    if (data != null) {
                        int sentence = data.getIntExtra("SearchSentence", 0);
                        if(jumpToPage(sentence)) {
                            mediaPlayer.seekTo(seekPosition);
                            showCurrentTime((seekPosition - leafStartPosition) / 1000.0f);
                            updateProgress();
                        }
                    }
                }
                // This runs whatever the result code was. Clearing wasPlaying first means
                // playback is resumed once, and only if it was paused.
                if (this.wasPlaying) {
                    this.wasPlaying = false;
                    if (!this.playing) {
                        this.togglePlayPause();
                    }
                }
                break;
            case 1003:
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String timesText;
                String text;
                // The local autoLooping shadows the field, so the field is reached only through
                // this.autoLooping.
                int repeatTimes = 0, repeatInterval = 0;
                boolean autoLooping = true;
                // These preferences are stored as strings. A non-numeric value leaves the matching
                // local at 0.
                timesText = sharedPref.getString("reading_repeat_play_times", "0");
                text = sharedPref.getString("reading_repeat_play_interval", "0");
                try {
                    repeatTimes = Integer.parseInt(timesText);
                } catch (NumberFormatException e) {
                }
                try {
                    repeatInterval = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                }
                autoLooping = sharedPref.getBoolean("reading_auto_looping", true);
                int exPlayMode = 0;
                text = sharedPref.getString("reading_ex_play_mode", "0");
                try {
                    exPlayMode = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                }

                if (repeatTimes != this.repeatPlayTimes) {
                    this.repeatPlayTimes = repeatTimes;
                }
                if (repeatInterval != this.repeatPlayInterval) {
                    this.repeatPlayInterval = repeatInterval;
                }
                if (autoLooping != this.autoLooping) {
                    this.autoLooping = autoLooping;
                }
                // Playback is resumed here, before exPlayMode takes the new play mode.
                if (this.wasPlaying) {
                    this.wasPlaying = false;
                    if (!this.playing) {
                        this.togglePlayPause();
                    }
                }
                if (exPlayMode != this.exPlayMode) {
                    this.exPlayMode = exPlayMode;
                }

                break;
            // These codes only resume a paused page, whatever the result code.
            case 1004:
            case 1005:
                if (this.wasPlaying) {
                    this.wasPlaying = false;
                    if (!this.playing) {
                        this.togglePlayPause();
                    }
                }
                break;
            default:
                break;
        }
    }
    private boolean isIcrtNews = false;
    private boolean wordLevelShown = false;
    private boolean repeatSentence = false;
    private int speedIndexValue;
    private boolean autoPlayFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_content);

        // ---------- 讀取登入狀態 ----------
        SharedPreferences memberTagSettings = getSharedPreferences("MemberTag", MODE_PRIVATE);
        // isLoggedIn holds the login state. It decides whether word-level type 4 (member) and the
        // longer type list are offered.
        isLoggedIn = memberTagSettings.getBoolean("IsLoggedIn", false);

        SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);

        // ---------- 取得傳入參數 ----------
        Bundle intentExtras = getIntent().getExtras();
        bookId = intentExtras.getString("BookID", null);
        audioFileName = intentExtras.getString("BookDeliveryID", null);
        isIcrtNews = intentExtras.getBoolean("IsIcrtNews", false);

        // 0 or a missing year means the current calendar year.
        icrtYear = intentExtras.getInt("IcrtYear", 0);
        if (0 == icrtYear) {
            Calendar calendar = Calendar.getInstance();
            icrtYear = calendar.get(Calendar.YEAR);
        }

        isBookMode = intentExtras.getBoolean("LargeReading", false);

        // ---------- ICRT 新聞：限制標題最大行數 ----------
        if (isIcrtNews) {
            TextView textViewTitle = (TextView) findViewById(R.id.textview_title_name);
            if (null != textViewTitle) {
                textViewTitle.setMaxLines(1);
            }
        }

        int startSentenceIndex = intentExtras.getInt("SentenceIndex", 0);

        // ---------- 綱目模式：恢復上次位置 ----------
        if (isBookMode) {
            // -1 means resume. The last sentence is read from preferences named after bookId. A
            // null or empty bookId starts at 0.
            if (-1 == startSentenceIndex) {
                if(null != bookId && bookId.length() > 0) {
                    SharedPreferences lastPlaySettings = getSharedPreferences(bookId, MODE_PRIVATE);
                    startSentenceIndex = lastPlaySettings.getInt("LastSentence", 0);
                }
                else {
                    startSentenceIndex = 0;
                }
            }
            int startLeafIndex = intentExtras.getInt("LargeLeafIndex", 0);
            if(-1 == startLeafIndex) {
                if(null != bookId && bookId.length() > 0) {
                    SharedPreferences lastPlaySettings = getSharedPreferences(bookId, MODE_PRIVATE);
                    startLeafIndex = lastPlaySettings.getInt("LastLeaf", 0);
                }
                else {
                    startLeafIndex = 0;
                }
            }

            BookStore sleBook = BookStore.getInstance();
            // The leaf is set before the sentence index and before getLeafFirstSentence reads it.
            sleBook.setLeafIndex(startLeafIndex);
            sleBook.setCurrentIndex(startSentenceIndex);

            leafStartPosition = 0;
            PageContent currentPageContent = sleBook.getLeafFirstSentence();
            // 取得目前頁面起始時間 (毫秒)
            if (null != currentPageContent) {
                // leafStartPosition stores the page start time in milliseconds. For example, startTime
                // 12.5 s gives 12500. The seek bar adds its offset to this value, so it must be
                // recomputed whenever the leaf changes.
                leafStartPosition = (int)(currentPageContent.startTime * 1000.0f);
            }
        } else {
            // ---------- 一般模式：恢復上次位置 ----------
            if (-1 == startSentenceIndex) {
                if(null != bookId && bookId.length() > 0) {
                    SharedPreferences lastPlaySettings = getSharedPreferences(bookId, MODE_PRIVATE);
                    startSentenceIndex = lastPlaySettings.getInt("LastSentence", 0);
                }
                else {
                    startSentenceIndex = 0;
                }
            }

            PageStore articleStore = PageStore.getInstance();
            articleStore.setCurrentIndex(startSentenceIndex);
        }

        // ---------- 還原顯示與播放設定 ----------
        loadRepeatSettings();

        // 字型大小
        fontIndex = sharedPreferences.getInt("FontIndex", 1);
        // Out-of-range saved values fall back to 1, which is 18 sp.
        if(fontIndex < 0 || fontIndex >= FONT_SIZES.length) {
            fontIndex = 1;      // 初值 1 (size = 180)
        }

        // 播放速度
        speedIndex = sharedPreferences.getInt("SpeedIndex", 3);
        // The saved speed index is range-checked against PLAYBACK_SPEEDS, the array it indexes.
        // Out-of-range values fall back to 3.
        if(speedIndex < 0 || speedIndex >= PLAYBACK_SPEEDS.length) {
            speedIndex = 3;     // 初值 3
        }

        // ---------- sleToHome：回到首頁 ----------
        ImageButton sleToHome = (ImageButton)findViewById(R.id.btn_to_home);
        if(null != sleToHome) {
            // ICRT 新聞與綱目模式不顯示 Home 鍵
            sleToHome.setVisibility((!isIcrtNews && !isBookMode) ? View.VISIBLE : View.GONE);
            sleToHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWithResult(2);
                }
            });
        }

        // ---------- sleToList：回到目錄 ----------
        ImageButton sleToList = (ImageButton)findViewById(R.id.btn_to_catalog);
        if(null != sleToList) {
            sleToList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWithResult(1);
                }
            });
        }

        // ---------- 播放/暫停按鈕 (btn_play) ----------
        playButton = (ImageButton)findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //檢查有沒有書籤？
                if(playing || (RangeMode.RANGE_BOOKMARK != playRange)
                        || (0 != bookmarkSet.cardinality())) {
                    togglePlayPause();
                }
                else {
                    // 目前播放範圍為「書籤」，但並沒有設定書籤
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(ReadingContentActivity.this);
                    alertDlg.setMessage(R.string.msg_no_bookmark_to_play);
                    alertDlg.setPositiveButton(
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    playRange = RangeMode.RANGE_ALL;   // 切換到全文模式
                                    abIcon.setBackgroundResource(R.drawable.main_ic_cue05);
                                    dialog.dismiss();
                                    togglePlayPause();
                                }
                            });
                    alertDlg.setNegativeButton(
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();   // do nothing
                                }
                            });
                    alertDlg.create().show();
                }
            }
        });

        // ---------- 上一頁/下一頁 ----------
        prevBookmarkButton = (ImageButton)findViewById(R.id.btn_previous_leaf);
        nextBookmarkButton = (ImageButton)findViewById(R.id.btn_next_leaf);
        if(null != prevBookmarkButton) {
            // 綱目模式才顯示上下頁
            prevBookmarkButton.setVisibility(isBookMode ? View.VISIBLE : View.GONE);
            if (isBookMode) {
                BookStore sleBook = BookStore.getInstance();
                prevBookmarkButton.setEnabled((sleBook.getLeafIndex() > 0) ? true : false);
            }
            prevBookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isBookMode) {
                        return;
                    }
                    BookStore sleBook = BookStore.getInstance();
                    int currentLeaf = sleBook.getLeafIndex();
                    if(currentLeaf <= 0) {
                        return;
                    }
                    // 如果正在朗讀時按下「上一頁」，要先暫停朗讀
                    if(playing) {
                        togglePlayPause();
                        wasPlaying = true;
                    }

                    int targetPosition;
                    // In bookmark mode the target comes from findPreviousBookmarkedLeaf. A negative
                    // result falls back to the previous leaf.
                    if (RangeMode.RANGE_BOOKMARK == playRange) {
                        targetPosition = findPreviousBookmarkedLeaf(bookId, currentLeaf);
                        if (targetPosition < 0) {
                            targetPosition = currentLeaf - 1;   // 尋找書籤位置失敗
                        }
                    }
                    else {
                        targetPosition = currentLeaf - 1;       // 前一頁
                    }
                    // The enable states are computed from the target leaf, because the leaf index
                    // is set only afterwards.
                    prevBookmarkButton.setEnabled((targetPosition > 0) ? true : false);
                    nextBookmarkButton.setEnabled((targetPosition < (sleBook.getLeafCount() - 1)) ? true : false);
                    sleBook.setLeafIndex(targetPosition);
                    // Any new leaf starts at its first sentence. Bookmark mode then moves to the
                    // first bookmarked one.
                    sleBook.setCurrentIndex(0);

                    // A and B are sentence indexes within the leaf that is being left, so the A-B
                    // range is dropped and the play range falls back to all.
                    if (RangeMode.RANGE_AB == playRange) {
                        // 目前播放範圍為「A-B」，跳頁時清除A-B設定
                        abType = AbType.AB_TYPE_NONE;
                        abButton.setBackgroundResource(R.drawable.main_bt_mark_a);
                        abStart = 0;
                        abEnd = 0;
                        updateAbTimeLabels();
                        playRange = RangeMode.RANGE_ALL;
                        abIcon.setBackgroundResource(R.drawable.main_ic_cue05);
                        if (null != abLayout) {
                            abLayout.setVisibility(View.GONE);
                        }
                        // 釋放A-B
                        abRangeSet = false;
                    }

                    // The bookmarks for the new leaf must be loaded before nextSetBit is read
                    // below. Otherwise bookmark mode would jump to a bookmark from the previous
                    // leaf.
                    loadLeafBookmarks(bookId, targetPosition);
                    if (RangeMode.RANGE_BOOKMARK == playRange) {
                        int nextBookmarkIndex = bookmarkSet.nextSetBit(0);
                        if(nextBookmarkIndex >= 0) {
                            sleBook.setCurrentIndex(nextBookmarkIndex);
                        }
                    }
                    isDisplayChanged = false;
                    buildTextSpans();

                    // The page start is recomputed after the leaf change and before
                    // restartPlayback, so playback and the seek bar use the new leaf's time base.
                    leafStartPosition = 0;
                    PageContent currentPageContent = sleBook.getLeafFirstSentence();
                    // 取得目前頁面起始時間 (毫秒)
                    if (null != currentPageContent) {
                        leafStartPosition = (int)(currentPageContent.startTime * 1000.0f);
                    }

                    showPicture = updatePictureButton();
                    prepareAudio();
                }
            });
        }

        if(null != nextBookmarkButton) {
            // 綱目模式才顯示上下頁
            nextBookmarkButton.setVisibility(isBookMode ? View.VISIBLE : View.GONE);
            if (isBookMode) {
                BookStore sleBook = BookStore.getInstance();
                nextBookmarkButton.setEnabled((sleBook.getLeafIndex() < (sleBook.getLeafCount() - 1)) ? true : false);
            }
            nextBookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isBookMode) {
                        // Button states are refreshed only when playNextLeaf reports that it
                        // moved.
                        if (playNextLeaf()) {
                            BookStore sleBook = BookStore.getInstance();
                            int currentBookmarkIndex = sleBook.getLeafIndex();
                            prevBookmarkButton.setEnabled((currentBookmarkIndex > 0) ? true : false);
                            nextBookmarkButton.setEnabled((currentBookmarkIndex < (sleBook.getLeafCount() - 1)) ? true : false);
                        }
                    }
                }
            });
        }

        // ---------- 單字詞彙解釋 ----------
        explainButton = (ImageButton)findViewById(R.id.btn_explain);
        if(null != explainButton) {
            explainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(playing) {
                        // 先停止播放, 再叫單字詞彙解釋
                        togglePlayPause();
                        wasPlaying = true;
                    }

                    // 取得目前播放句子的單字詞彙解釋
                    PageContent currentPageContent = null;
                    if(isBookMode) {
                        BookStore sleBook = BookStore.getInstance();
                        currentPageContent = sleBook.getCurrentSentence();
                    }
                    else {
                        PageStore articleStore = PageStore.getInstance();
                        currentPageContent = articleStore.getCurrentSentence();
                    }
                    if (null != currentPageContent) {
                        // Builds HTML for the explain page. The word block comes first, with two
                        // breaks after each entry, and the sentence block comes second. Phonetic
                        // tags become brackets, so "cat<phonetic>kat</phonetic>" turns into "cat
                        // [kat]", and CRLF becomes <br>. If neither part exists, an empty string
                        // is still sent.
                        StringBuilder stringBuilderTemp = new StringBuilder("");
                        ArrayList<String> explainList = currentPageContent.explanation;

                        if (null != explainList && explainList.size() > 0) {
                            String htmlHeader = "<img src=\"extend_02.png\" style=\"width:100%;max-width:180pt;\" /><br>";
                            stringBuilderTemp.append(htmlHeader);

                            for (String word : explainList) {
                                String replaceWord = word.replace("<phonetic>", " [").replace("</phonetic>", "]");
                                stringBuilderTemp.append(String.format("%s<br><br>", replaceWord));
                            }
                        }
                        if (null != currentPageContent.explanationText) {
                            String htmlHeader = "<img src=\"extend_01.png\" style=\"width:100%;max-width:180pt;\" /><br>";
                            stringBuilderTemp.append(htmlHeader);

                            String SRC = currentPageContent.explanationText;
                            String replaceSRC = SRC.replace("<phonetic>", " [").replace("</phonetic>", "]");
                            stringBuilderTemp.append(String.format("%s", replaceSRC));

                        }
                        String replaceAll = stringBuilderTemp.toString().replace("\r\n", "<br>");

                        Intent intent = new Intent(ReadingContentActivity.this, ReadingExplainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ExplainText", replaceAll);
                        intent.putExtras(bundle);
                        // Request codes are 1001 for bookmarks, 1002 for search, 1003 for settings
                        // and 1004 for explain.
                        startActivityForResult(intent, 1004);
                    }
                }
            });
        }

        // ---------- textview_current_time：目前播放時間 ----------
        currentTimeView = (TextView)findViewById(R.id.textview_current_time);

        // ---------- seekbarPlayer：播放進度 ----------
        progressBar = (SeekBar)findViewById(R.id.seekbar_play_time);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(null == mediaPlayer) {
                    return;
                }
                // onProgressChanged also fires when code sets the progress. isDraggingSeekBar is
                // true only between onStartTrackingTouch and onStopTrackingTouch, so only a user
                // drag causes a seek. Progress is a percentage of the track. With progress 50 and
                // a 60000 ms track, the offset is 30000 ms. That offset is added to leafStartPosition,
                // the page start in ms, and divided by 1000 to get the lookup time in seconds.
                if(isDraggingSeekBar) {
                    int duration = progressBar.getProgress() * getTrackDurationMs() / 100;
                    SearchResults sleCommon = null;
                    if (isBookMode) {
                        sleCommon = BookStore.getInstance();
                    } else {
                        sleCommon = PageStore.getInstance();
                    }
                    int index = sleCommon.findIndexByTime((float)(leafStartPosition + duration) / 1000.0f);
                    if (jumpToPage(index)) {
                        PageContent pageContent = sleCommon.getCurrentSentence();
                        // The seek goes to the start of the sentence that was found, not to the
                        // exact dragged time. The text offset passed on is in seconds and relative
                        // to the page start. For example, 42.0 s with a page start of 30000 ms
                        // gives 12.0.
                        mediaPlayer.seekTo((int)(pageContent.startTime * 1000.0f));
                        showCurrentTime(pageContent.startTime - (float)leafStartPosition / 1000.0f);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The flag is set before updates are suspended, so drag events in between are
                // treated as user seeks.
                isDraggingSeekBar = true;
                suspendUpdates(); // 暫停朗讀位置更新
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDraggingSeekBar = false;
                resumeUpdates(); // 繼續朗讀位置更新
            }
        });

        // ---------- btn_org：設定為原文提示模式 ----------
        final ImageButton orgButton = (ImageButton)findViewById(R.id.btn_org);
        if(null != orgButton) {
            orgButton.setBackgroundResource(showOriginal ? R.drawable.main_bt_org01 : R.drawable.main_bt_org01a);
            orgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOriginal = showOriginal ? false : true;
                    orgButton.setBackgroundResource(showOriginal ? R.drawable.main_bt_org01 : R.drawable.main_bt_org01a);
                    showContent();
                }
            });
        }

        // ---------- btn_trl ----------
        final ImageButton trlButton = (ImageButton)findViewById(R.id.btn_trl);
        if(null != trlButton) {
            trlButton.setBackgroundResource(showTranslation ? R.drawable.main_bt_trl01 : R.drawable.main_bt_trl01a);
            trlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTranslation = showTranslation ? false : true;
                    trlButton.setBackgroundResource(showTranslation ? R.drawable.main_bt_trl01 : R.drawable.main_bt_trl01a);
                    showContent();
                }
            });
        }

        Configuration configuration = getResources().getConfiguration();
        // isLargeScreen is true only for large or xlarge screen layouts. It is the default for full-text
        // mode and decides whether pictures are forced off.
        isLargeScreen = ((Configuration.SCREENLAYOUT_SIZE_LARGE == (configuration.screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)) ||  // 平板
                (Configuration.SCREENLAYOUT_SIZE_XLARGE == (configuration.screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK)));

        // The saved full-text choice wins. Without one, tablets start in full text.
        dualLayout = sharedPreferences.getBoolean("IsFullText", isLargeScreen);
        showPicture = updatePictureButton();
        if(showPicture) {
            // The default picture is loaded only when the picture is shown at start.
            coverBitmap = loadBitmap(bookId, "PIC_default.png");
        }
        else {
            coverBitmap =null;
        }

        // ---------- 小螢幕全文模式不顯示圖片 ----------
        if (!isLargeScreen && dualLayout) {
            setPictureVisible(false);
            showPicture = false;
        }

        ImageButton btnPicture = (ImageButton) findViewById(R.id.btn_pic);
        if (null != btnPicture) {
            // ---------- btn_pic：顯示圖片 / 隱藏圖片 ----------
            btnPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPicture = showPicture ? false : true;   // 切換狀態：有圖片 <-> 沒有圖片
                    ImageView bkgImage = (ImageView) findViewById(R.id.image_picture_view);
                    if (showPicture) {
                        btnPicture.setBackgroundResource(R.drawable.main_bt_pic01);
                        if (null != bkgImage) {
                            bkgImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        btnPicture.setBackgroundResource(R.drawable.main_bt_pic01a);
                        if (null != bkgImage) {
                            bkgImage.setVisibility(View.GONE);
                        }
                    }
                    showContent();
                }
            });
        }

        // ---------- btn_fulltext：設定全文模式 ----------
        fullTextButton = (ImageButton)findViewById(R.id.btn_fulltext);
        if(null != fullTextButton) {
            fullTextButton.setBackgroundResource(dualLayout? R.drawable.main_bt_fulltext02 : R.drawable.main_bt_fulltext01);
            fullTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "全文" 與 "字卡"切換
                    dualLayout = dualLayout? false : true;
                    if (dualLayout) {
                        fullTextButton.setBackgroundResource(R.drawable.main_bt_fulltext02);
                        // 版面更動為全文
                        if (!isLargeScreen) {
                            // 縮小螢幕不顯示背景圖檔
                            setPictureVisible(false);
                            showPicture = false;
                        }
                    } else {
                        fullTextButton.setBackgroundResource(R.drawable.main_bt_fulltext01);
                        // 版面更動為字卡
                        if (!isLargeScreen) {
                            // 小螢幕依目前句子是否有圖片決定顯示
                            PageContent currentPageContent = getCurrentSegment();
                            if (null != currentPageContent) {
                                showPicture = (null != currentPageContent.imageName) ? true : false;
                                setPictureVisible(showPicture);
                            }
                        }
                    }

                    // 記錄最後一次設定
                    SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("IsFullText", dualLayout);
                    editor.apply();

                    // 全文模式無法設定字彙標記
                    ImageButton sleTrlButton = (ImageButton)findViewById(R.id.btn_word_level);
                    if(null != sleTrlButton) {
                        sleTrlButton.setEnabled(dualLayout ? false : true);
                    }
                    // 關閉字群板面
                    if (dualLayout && null != footerLayout) {
                        if (wordLevelShown) {
                            wordLevelShown = false;
                            // 螢幕更新 (關閉字群面板)
                            footerLayout.setVisibility(View.GONE);
                            if (null != sleTrlButton) {
                                sleTrlButton.setBackgroundResource(R.drawable.main_bt_level);
                            }
                        }
                    }

                    // 更新顯示內容
                    showContent();
                }
            });
        }

        // ----------------------------------------------------
        // 單字等級面板
        // ----------------------------------------------------
        footerLayout = (RelativeLayout)findViewById(R.id.panel_word_level);
        // 各類單字等級面板
        freqLayout = (LinearLayout)findViewById(R.id.sublayout_level_wf);
        geptLayout = (LinearLayout)findViewById(R.id.sublayout_level_gept);
        ceecLayout = (LinearLayout)findViewById(R.id.sublayout_level_ceec);
        toeicLayout = (LinearLayout)findViewById(R.id.sublayout_level_toeic);
        memberLayout = (LinearLayout)findViewById(R.id.sublayout_level_mywords);
        innerMyWordsLayout = (LinearLayout)findViewById(R.id.sublayout_level_inner_mywords);
        setupLevelButtons();

        updateLevelIcons();

        wordLevelShown = sharedPreferences.getBoolean("WordLevelShowHide", true);
        if(null != footerLayout) {
            // Full-text mode forces the panel hidden at start without changing the saved
            // WordLevelShowHide value.
            if(wordLevelShown && dualLayout) {
                wordLevelShown = false;
            }
            footerLayout.setVisibility(wordLevelShown ? View.VISIBLE : View.GONE);
        }

        // 全文模式無法開啟字句等級面板
        final ImageButton wordLevelSection = (ImageButton) findViewById(R.id.btn_word_level);
        if (null != wordLevelSection) {
            wordLevelSection.setBackgroundResource(wordLevelShown ? R.drawable.main_bt_level_close : R.drawable.main_bt_level);
            wordLevelSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wordLevelShown = wordLevelShown ? false : true;
                    if (wordLevelShown) {
                        wordLevelSection.setBackgroundResource(R.drawable.main_bt_level_close);
                        if (null != footerLayout) {
                            footerLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        wordLevelSection.setBackgroundResource(R.drawable.main_bt_level);
                        if (null != footerLayout) {
                            footerLayout.setVisibility(View.GONE);
                        }
                    }

                    // 記錄設定值
                    SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelShowHide", wordLevelShown);
                    editor.apply();

                    showContent();
                }
            });

            wordLevelSection.setEnabled(dualLayout ? false : true);
        }

        // Type codes are 0 frequency, 1 GEPT, 2 CEEC, 3 TOEIC and 4 member. Member needs login,
        // and an unknown code leaves the type button's background unchanged.
        wordLevelType = sharedPreferences.getInt("LastWordLevelType", 0);
        if(!isLoggedIn && (4 == wordLevelType)) {
            wordLevelType = 0;  // 未登入不會有member這一類
        }
        // 各類單字等級的顯示設定
        flagSet1Bit0 = sharedPreferences.getBoolean("WordLevelWF1", false);
        flagSet1Bit1 = sharedPreferences.getBoolean("WordLevelWF2", true);
        flagSet1Bit2 = sharedPreferences.getBoolean("WordLevelWF3", true);
        flagSet1Bit3 = sharedPreferences.getBoolean("WordLevelWF4", true);
        flagSet1Bit4 = sharedPreferences.getBoolean("WordLevelWF5", true);
        flagSet1Bit5 = sharedPreferences.getBoolean("WordLevelWF6", true);
        flagSet1Bit6 = sharedPreferences.getBoolean("WordLevelWF7", true);
        flagSet1Bit7 = sharedPreferences.getBoolean("WordLevelWF8", true);
        // GEPT
        gept1Selected = sharedPreferences.getBoolean("WordLevelGept1", false);
        gept2Selected = sharedPreferences.getBoolean("WordLevelGept2", true);
        gept3Selected = sharedPreferences.getBoolean("WordLevelGept3", true);
        // CEEC
        ceec1Selected = sharedPreferences.getBoolean("WordLevelCeec1", false);
        ceec2Selected = sharedPreferences.getBoolean("WordLevelCeec2", true);
        ceec3Selected = sharedPreferences.getBoolean("WordLevelCeec3", true);
        ceec4Selected = sharedPreferences.getBoolean("WordLevelCeec4", true);
        ceec5Selected = sharedPreferences.getBoolean("WordLevelCeec5", true);
        ceec6Selected = sharedPreferences.getBoolean("WordLevelCeec6", true);
        // TOEIC
        toeicSelected = sharedPreferences.getBoolean("WordLevelToeic1", true);
        // MyWords 主功能單字
        isHighlighted = sharedPreferences.getBoolean("WordLevelMyWords0", true);
        isNoteVisible = sharedPreferences.getBoolean("WordLevelMyWords9", false);
        // MyWords 內層功能單字
        isAutoScroll = sharedPreferences.getBoolean("WordLevelMyWords1", true);
        isSearching = sharedPreferences.getBoolean("WordLevelMyWords2", true);
        isPaused = sharedPreferences.getBoolean("WordLevelMyWords3", true);
        hasSelection = sharedPreferences.getBoolean("WordLevelMyWords4", true);
        myWords5Selected = sharedPreferences.getBoolean("WordLevelMyWords5", true);
        isPageTurning = sharedPreferences.getBoolean("WordLevelMyWords6", true);
        hasSentenceSelection = sharedPreferences.getBoolean("WordLevelMyWords7", true);

        // level_bt_type：設定要顯示的單字等級
        ImageButton sleTypeButton = (ImageButton)findViewById(R.id.level_bt_type);
        if(null != sleTypeButton) {
            if(0 == wordLevelType) {
                sleTypeButton.setBackgroundResource(R.drawable.level_bt_freq);
            }
            else if(1 == wordLevelType) {
                sleTypeButton.setBackgroundResource(R.drawable.level_bt_gept);
            }
            else if(2 == wordLevelType) {
                sleTypeButton.setBackgroundResource(R.drawable.level_bt_ceec);
            }
            else if(3 == wordLevelType) {
                sleTypeButton.setBackgroundResource(R.drawable.level_bt_toeic);
            }
            else if(4 == wordLevelType) {
                sleTypeButton.setBackgroundResource(R.drawable.level_bt_member);
            }
            updateLevelIcons();
            sleTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(ReadingContentActivity.this);
                    alertDlg.setTitle(R.string.word_level_select_type);
                    // Logged-in users get the longer list, which is where item 4 (member) comes
                    // from. Picking the current type returns before the save and redraw.
                    alertDlg.setItems(isLoggedIn ? R.array.word_level_types2 : R.array.word_level_types, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(0 == which) {
                                if(wordLevelType == 0) {
                                    return; // 與「目前設定（頻率字等級）」相同, 不需要動作
                                }
                                wordLevelType = 0;
                                sleTypeButton.setBackgroundResource(R.drawable.level_bt_freq);
                            }
                            else if(1 == which) {
                                if(1 == wordLevelType) {
                                    return; // 與「目前設定（GEPT字彙等級）」相同, 不需要動作
                                }
                                wordLevelType = 1;
                                sleTypeButton.setBackgroundResource(R.drawable.level_bt_gept);
                            }
                            else if(2 == which) {
                                if(2 == wordLevelType) {
                                    return; // 與「目前設定（CEEC英文能力基準）」相同, 不需要動作
                                }
                                wordLevelType = 2;
                                sleTypeButton.setBackgroundResource(R.drawable.level_bt_ceec);
                            }
                            else if(3 == which) {
                                if(3 == wordLevelType) {
                                    return; // 與「目前設定（TOEIC常用字彙等級）」相同, 不需要動作
                                }
                                wordLevelType = 3;
                                sleTypeButton.setBackgroundResource(R.drawable.level_bt_toeic);
                            }
                            else if(4 == which) {
                                if(4 == wordLevelType) {
                                    return; // 與「目前設定（會員自訂單字等級）」相同, 不需要動作
                                }
                                wordLevelType = 4;
                                sleTypeButton.setBackgroundResource(R.drawable.level_bt_member);
                            }
                            updateLevelIcons();
                            // 記錄最後一次設定
                            SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("LastWordLevelType", wordLevelType);
                            editor.apply();

                            // 更新螢幕類型
                            showContent();

                            dialog.dismiss();
                        }
                    });
                    alertDlg.create().show();
                }
            });
        }

        // ---------- btn_play_repeat：反覆朗讀 ----------
        ImageButton sleRepeatButton = (ImageButton)findViewById(R.id.btn_play_repeat);
        if(null != sleRepeatButton) {
            sleRepeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView repeatIndicator = (ImageView) findViewById(R.id.image_repeat_indicator);
                    // The repeat flag is only toggled here, not saved. A missing indicator view
                    // returns after the button icon has already changed.
                    repeatSentence = !repeatSentence;
                    if (repeatSentence) { // 有反覆朗讀旗標
                        sleRepeatButton.setBackgroundResource(R.drawable.main_bt_repeat_off);
                        if (null == repeatIndicator) {
                            return;
                        }
                        repeatIndicator.setVisibility(View.VISIBLE);
                    } else { // 沒有反覆朗讀旗標
                        sleRepeatButton.setBackgroundResource(R.drawable.main_bt_repeat);
                        if (null == repeatIndicator) {
                            return;
                        }
                        repeatIndicator.setVisibility(View.INVISIBLE);
                    }

                }
            });
        }

        // 設定播放速度
        ImageButton speedButton = (ImageButton)findViewById(R.id.btn_play_speed);
        if(null != speedButton) {
            speedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The speed is snapshotted when the dialog opens. Each pick is applied at once
                    // as a preview. OK saves only when the value differs from the snapshot, and
                    // Cancel restores the snapshot. The dialog is not cancelable, so one of these
                    // two buttons always ends it.
                    speedIndexValue = speedIndex;     // 目前設定
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(ReadingContentActivity.this);
                    alertDlg.setTitle(R.string.msg_choose_play_speed);
                    alertDlg.setCancelable(false);  // 只能點選「取消」或「確定」
                    alertDlg.setSingleChoiceItems(R.array.play_speed_options, speedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // `which` indexes PLAYBACK_SPEEDS directly, so the play_speed_options
                            // entries must line up with that array.
                            if(which < 0 || which >= PLAYBACK_SPEEDS.length) {
                                return;
                            }
                            else if(which == speedIndex) {
                                return; // 與「目前設定」相同, 不需要動作
                            }
                            speedIndex = which;
                            setPlaybackSpeed(PLAYBACK_SPEEDS[speedIndex]);
                        }
                    });
                    alertDlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(speedIndex != speedIndexValue) {
                                // 記錄播放速度
                                SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt("SpeedIndex", speedIndex);
                                editor.apply();
                            }
                        }
                    });
                    alertDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            speedIndex = speedIndexValue;     // 放棄更動
                            setPlaybackSpeed(PLAYBACK_SPEEDS[speedIndex]);
                        }
                    });
                    alertDlg.create().show();
                }
            });
        }

        // ---------- add_bookmark：新增/刪除書籤 ----------
        bookmarkButton2 = (ImageButton)findViewById(R.id.btn_add_bookmark);
        bookmarkButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In book mode the bit index is the sentence index within the current leaf, and
                // the set is saved per book and leaf. In article mode it is saved per book only.
                // Both save BitSet.toString(), whose form is like "{1, 4}".
                int bitIndex = 0;
                if(isBookMode) {
                    BookStore sleBook = BookStore.getInstance();
                    int currentLeaf = sleBook.getLeafIndex();
                    bitIndex = sleBook.getCurrentIndex();

                    // The toggle relies on isBookmarked matching whether the current sentence's
                    // bit is set. It is flipped only after the bit is cleared or set.
                    if(isBookmarked) {
                        bookmarkSet.clear(bitIndex);    // 已有書籤則清除
                    }
                    else {
                        bookmarkSet.set(bitIndex);
                    }
                    // 儲存最新的書籤設定於資料庫
                    if(null != exampleBookmarkDb) {
                        exampleBookmarkDb.saveBookmarks(bookId, currentLeaf, bookmarkSet.toString());
                    }
                }
                else {
                    PageStore articleStore = PageStore.getInstance();
                    bitIndex = articleStore.getCurrentIndex();

                    if(isBookmarked) {
                        bookmarkSet.clear(bitIndex);    // 已有書籤則清除
                    }
                    else {
                        bookmarkSet.set(bitIndex);
                    }
                    // 儲存最新的書籤設定於資料庫
                    if(null != bookmarkStore) {
                        bookmarkStore.saveBookmarks(bookId, bookmarkSet.toString());
                    }
                }

                // The button icon is updated before the null check on bookmarkIcon, so a missing
                // icon view leaves only the indicator unchanged.
                isBookmarked = (isBookmarked) ? false : true;
                // 更新書籤按鈕圖示
                bookmarkButton2.setBackgroundResource(isBookmarked ? R.drawable.main_bt_del_bookmark : R.drawable.main_bt_add_bookmark);
                // 顯示書籤位置
                if(isBookmarked) {
                    if(bookmarkIcon == null) {
                        return;
                    }
                    bookmarkIcon.setVisibility(View.VISIBLE);
                }
                else {
                    if(bookmarkIcon == null) {
                        return;
                    }
                    bookmarkIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 取得書籤位置提示
        bookmarkIcon = (ImageView) findViewById(R.id.image_bookmark);

        // 呼叫書籤頁面
        ImageButton bookmarkSection = (ImageButton)findViewById(R.id.btn_bookmark_index);
        if(null != bookmarkSection) {
            bookmarkSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback is paused here without setting wasPlaying, unlike the search
                    // and settings buttons.
                    if(playing) {
                        // 先停止播放, 再叫書籤頁
                        togglePlayPause();
                    }
                    Intent intent = new Intent(ReadingContentActivity.this, ReadingBookmarkActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("BookID", bookId);
                    bundle.putBoolean("LargeReading", isBookMode);
                    if(isBookMode) {
                        BookStore sleBook = BookStore.getInstance();
                        int currentLeaf = sleBook.getLeafIndex();
                        bundle.putInt("LargeLeafIndex", currentLeaf);
                    }
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1001);
                }
            });
        }

        // 呼叫搜尋頁面
        ImageButton searchSection = (ImageButton)findViewById(R.id.btn_search);
        if(null != searchSection) {
            searchSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(playing) {
                        // 先停止播放, 再叫搜尋頁
                        togglePlayPause();
                        wasPlaying = true;    // 希望暫停後, 下次繼續播放時停留在暫停時 (或停頓)點
                    }
                    Intent intent = new Intent(ReadingContentActivity.this, ReadingSearchActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("LargeReading", isBookMode);
                    if(isBookMode) {
                        BookStore sleBook = BookStore.getInstance();
                        int currentLeaf = sleBook.getLeafIndex();
                        bundle.putInt("LargeLeafIndex", currentLeaf);
                    }
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1002);
                }
            });
        }

        // 改變字型大小
        ImageButton fontSection = (ImageButton)findViewById(R.id.btn_change_font);
        if(null != fontSection) {
            fontSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The font index wraps to 0 after the last entry.
                    ++fontIndex;
                    if(fontIndex == FONT_SIZES.length) {
                        fontIndex = 0;
                    }

                    // 記錄最後一次設定
                    SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("FontIndex", fontIndex);
                    editor.apply();

                    // 更新顯示字型大小
                    int newSize = FONT_SIZES[fontIndex] / 10;
                    // leftContentText and noteInput are not assigned anywhere before this point in
                    // onCreate. This listener can only run after initViews.
                    leftContentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
                    noteInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
                    if(null != contentWebView) {
                        WebSettings webSettings = contentWebView.getSettings();
                        int currentTextSize = FONT_SIZES[fontIndex] / 10;
                        webSettings.setDefaultFontSize(currentTextSize);
                    }
                    // 稍後更新螢幕資料
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showContent();
                        }
                    }, 100);
                }
            });
        }

        // ---------- 範圍設定處理 ----------
        abLayout = (RelativeLayout)findViewById(R.id.panel_ab);
        // ---------- btn_mark_ab：設定/取消AB句子標記 ----------
        abButton = (ImageButton)findViewById(R.id.btn_mark_ab);
        abButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentIndex = 0;
                if(isBookMode) {
                    BookStore sleBook = BookStore.getInstance();
                    currentIndex = sleBook.getCurrentIndex();
                } else {
                    PageStore articleStore = PageStore.getInstance();
                    currentIndex = articleStore.getCurrentIndex();
                }

                // The A-B button cycles NONE to A to B and back to NONE. abRangeSet is true only
                // in state B.
                if (AbType.AB_TYPE_NONE == abType) {
                    // AB未設定, 動作從設定A開始
                    abType = AbType.AB_TYPE_A;
                    abButton.setBackgroundResource(R.drawable.main_bt_mark_b);
                    abStart = currentIndex;
                    updateAbTimeLabels();
                    if (null != abLayout) {
                        abLayout.setVisibility(View.VISIBLE);
                    }
                }
                else if (AbType.AB_TYPE_A == abType) {
                    // A點已設定, B點尚未設定
                    abButton.setBackgroundResource(R.drawable.main_bt_unmark_ab);
                    abType = AbType.AB_TYPE_B;
                    abEnd = currentIndex;
                    // 確定結束點 > 起始點
                    if(abEnd < abStart) {
                        int temp = abStart;
                        abStart = abEnd;
                        abEnd = temp;
                    }
                    updateAbTimeLabels();
                    playRange = RangeMode.RANGE_AB;
                    // abIcon is assigned further down in onCreate. This and the other listeners
                    // that use it run only after it is set.
                    abIcon.setBackgroundResource(R.drawable.main_ic_cue06);
                    if (null != abLayout) {
                        abLayout.setVisibility(View.VISIBLE);
                    }
                    // 設定AB範圍
                    abRangeSet = true;
                }
                else if (AbType.AB_TYPE_B == abType) {
                    // 已設定過A與B, 取消AB設定
                    abType = AbType.AB_TYPE_NONE;
                    abButton.setBackgroundResource(R.drawable.main_bt_mark_a);
                    abStart = 0;
                    abEnd = 0;
                    updateAbTimeLabels();
                    playRange = RangeMode.RANGE_ALL;
                    abIcon.setBackgroundResource(R.drawable.main_ic_cue05);
                    if (null != abLayout) {
                        abLayout.setVisibility(View.GONE);
                    }
                    // 釋放AB範圍
                    abRangeSet = false;
                }
            }
        });

        // image_range_indicator：範圍圖示
        abIcon = (ImageView) findViewById(R.id.image_range_indicator);

        // ---------- btn_range：播放範圍設定 ----------
        ImageButton rangeSection = (ImageButton) findViewById(R.id.btn_range);
        if (null != rangeSection) {
            rangeSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(ReadingContentActivity.this);
                    alertDlg.setTitle(R.string.msg_choose_play_range);
                    alertDlg.setItems(isBookMode ? R.array.ex_play_range_options : R.array.play_range_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 0-全部 / 1-A-B範圍 / 2-書籤
                            if(0 == which) {
                                playRange = RangeMode.RANGE_ALL;
                                abIcon.setBackgroundResource(R.drawable.main_ic_cue05);
                                if(null != abLayout) {
                                    abLayout.setVisibility(View.GONE);
                                }
                            }
                            else if(1 == which) {
                                if(abRangeSet) {
                                    playRange = RangeMode.RANGE_AB;
                                    abIcon.setBackgroundResource(R.drawable.main_ic_cue06);
                                    if(null != abLayout) {
                                        abLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                                else {
                                    // 無AB範圍設定，不動作
                                    showMessageDialog(R.string.msg_cannot_play_by_ab);
                                }
                            }
                            else if(2 == which) {
                                if(0 != bookmarkSet.cardinality()) {
                                    playRange = RangeMode.RANGE_BOOKMARK;
                                    abIcon.setBackgroundResource(R.drawable.main_ic_cue07);
                                    if(null != abLayout) {
                                        abLayout.setVisibility(View.GONE);
                                    }
                                }
                                else {
                                    // 無書籤設定，不動作
                                    showMessageDialog(R.string.msg_cannot_play_by_bookmark);
                                }
                            }

                            dialog.dismiss();
                        }
                    });
                    alertDlg.create().show();
                }
            });
        }

        // ---------- btn_settings：選項設定 ----------
        ImageButton btnSettings = (ImageButton) findViewById(R.id.btn_settings);
        if(null != btnSettings) {
            btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(playing) {
                        // 先停止播放, 再叫設定頁面
                        togglePlayPause();
                        wasPlaying = true;    // 希望暫停後, 下次繼續播放時停留在暫停時 (或停頓)點
                    }

                    Intent intent = new Intent(ReadingContentActivity.this, ReadingSettingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("LargeReading", isBookMode);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1003);
                }
            });
        }

        // ---------- btn_speech_recognition：語音辨識 ----------
        audioToggleButton = (ImageButton) findViewById(R.id.btn_speech_recognition);
        if (null != audioToggleButton) {
            audioToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(playing) {
                        // 先停止播放, 再進入「語音辨識」功能
                        togglePlayPause();
                    }

                    // 取得目前播放句子的文字
                    String speechText = getSpeechText();
                    if(null == speechText || speechText.length() == 0) {
                        AppUtils.showMessage(ReadingContentActivity.this, R.string.msg_cannot_speech_recognition_for_this_sentence);
                        return;
                    }

                    int hasPermission = ContextCompat.checkSelfPermission(ReadingContentActivity.this,
                            Manifest.permission.RECORD_AUDIO);
                    // Recognition starts only when RECORD_AUDIO is already granted. Otherwise
                    // permission is requested and nothing else happens on this path.
                    if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                        showSpeechRecognition(speechText);
                    }
                    else {
                        ActivityCompat.requestPermissions(ReadingContentActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_PERMISSION_RECORD_AUDIO);
                    }
                }
            });
        }

        // 取得睡前學習分鐘數
        sleepLearningMinutes = sharedPreferences.getInt("SleepLearningTime", 15);
        // ---------- btn_sleep_learning：睡前學習 ----------
        ImageButton sleepLearningButton = (ImageButton) findViewById(R.id.btn_sleep_learning);
        if(null != sleepLearningButton) {
            sleepLearningButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 暫停播放
                        if(playing) {
                            togglePlayPause();
                        }

                        // 開啟睡前學習設定視窗對話方塊
                        SleepLearningDialog dlg = new SleepLearningDialog();
                        Bundle args = new Bundle();
                        args.putInt("SleepTimeKey", sleepLearningMinutes);
                        dlg.setArguments(args);
                        // 設定回呼函式
                        dlg.setListener(ReadingContentActivity.this);
                        // getFragmentManager returns the framework fragment manager, so the dialog
                        // is shown through it rather than through the support library.
                        dlg.show(getFragmentManager(), "sleep learning");
                    }
                });
            }

        // ---------- btn_instruction：教學 ----------
        ImageButton btnHelp = (ImageButton) findViewById(R.id.btn_instruction);
        if(null != btnHelp) {
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReadingHelp();
                }
            });
        }

        // 初始化控制
        initViews();

        // 重新載入資料
        buildTextSpans();

        // 設定捲動屬性
        leftContentText.setMovementMethod(new ScrollingMovementMethod());
        noteInput.setMovementMethod(new ScrollingMovementMethod());

        // 讀取各書籤並將目前書籤值設定其中
        if(isBookMode) {
            // In book mode, bookmarks are stored per leaf in their own database and loaded for the
            // current leaf. Article mode uses a per-book store. Exactly one of exampleBookmarkDb
            // and bookmarkStore is non-null.
            exampleBookmarkDb = new ArticleBookmarkStore(this, getString(R.string.reading_ex_bookmark_db));
            exampleBookmarkDb.open();

            BookStore sleBook = BookStore.getInstance();
            int startLeafIndex = sleBook.getLeafIndex();  // 目前頁號
            loadLeafBookmarks(bookId, startLeafIndex);
        }
        else {
            bookmarkStore = new BookBookmarkStore(this, "readingbookmark.sqlite");
            bookmarkStore.open();

            loadBookmarks(bookId);
        }

        //  Android 的广告初始化
        RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.layout_ad_banner);
        AdView andAdView = null;
        if(null != frameLayout) {
            andAdView = (AdView)frameLayout.findViewById(R.id.adView);
        }
        if(null != andAdView) {
            // 判斷是否不顯示廣告
            boolean isHideAd = AppUtils.isMember(this)
                    ?
                    ((!AdPolicy.isAdBook(bookId) || AdPolicy.isTrialBook(this, bookId))
                            && (!AdPolicy.isTrialBook(this, bookId) || AppUtils.hasPurchased(this)))
                    :
                    (!AdPolicy.isAdBook(bookId) && !AdPolicy.isTrialBook(this, bookId));
            if (!isHideAd) {
                AdRequest adRequest = new AdRequest.Builder().build();
                andAdView.loadAd(adRequest);
                andAdView.setAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        super.onAdFailedToLoad(errorCode);

                    }

                    @Override
                    public void onAdLoaded() {

                        // After a successful load, the banner height is switched to wrap content
                        // and the parent is asked to re-layout, so the space appears only once
                        // there is an ad to show.
                        final ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        frameLayout.setLayoutParams(params);

                        final ViewParent parent = frameLayout.getParent();
                        if (parent != null) {
                            parent.requestLayout();
                        }
                    }
                });
            } else {
                // 隱藏廣告區
                frameLayout.setVisibility(View.GONE);
            }
        }
    }
    private static final int MESSAGE_CONTINUE_PLAY_SPEECH = 202;
    /**
     * Polling period of the update loop, and the delay before the first poll after a jump. At 50
     * ms the loop runs about 20 times per second.
     */
    private static final long MESSAGE_DELAY_START_PLAYER_MS = 50;
    private static final int MESSAGE_PERIODICAL_UPDATE_PLAYER = 201;
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 101;

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed screen alive. Every
     * branch that returns without rescheduling MESSAGE_PERIODICAL_UPDATE_PLAYER ends the polling
     * loop until someone sends that message again.
     */
    private static class PlaybackHandler extends Handler {
        private final WeakReference<ReadingContentActivity> activityRef;

        public PlaybackHandler(ReadingContentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * 處理接收到的播放相關訊息，根據訊息類型更新播放狀態、進度條、字幕以及章節跳轉。
         *
         * 處理邏輯概述：
         * 1. 週期性更新播放進度與字幕內容。
         * 2. 若當前播放位置超出目前頁段範圍，則依據不同條件進行章節切換或停止播放。
         * 3. 支援循環播放與書籤播放模式，並根據設定自動跳轉至下一章或第一頁。
         */
        @Override
        public void handleMessage(Message msg) {
            ReadingContentActivity activity = activityRef.get();
            // The activity is gone, so the message is dropped and no further poll is scheduled.
            if (activity == null) return;

            switch (msg.what) {
                case MESSAGE_CONTINUE_PLAY_SPEECH -> {
                    // The wait is over, so a later pause is an ordinary one.
                    activity.autoAdvance = false;
                    // 處理播放語音訊息，若播放器未在播放狀態，則繼續播放
                    if (!activity.playing) {
                        activity.playing = true;
                        activity.mediaPlayer.start();
                        sendEmptyMessageDelayed(MESSAGE_PERIODICAL_UPDATE_PLAYER, MESSAGE_DELAY_START_PLAYER_MS);
                    }
                }
                case MESSAGE_PERIODICAL_UPDATE_PLAYER -> {
                    // 處理週期性更新播放器的訊息
                    if (!activity.mediaPlayer.isPlaying()) return;

                    int duration = activity.getTrackDurationMs();
                    int currentPosition = activity.mediaPlayer.getCurrentPosition();
                    if (duration > 0) {
                        // Both position and leafStartPosition are track-absolute milliseconds, so the
                        // difference is the position within this track. Example: leafStartPosition
                        // 60000, position 90000, duration 120000 gives (30000*100)/120000 = 25.
                        int percentage = (int) (((currentPosition - activity.leafStartPosition) * 100.0) / duration);
                        activity.progressBar.setProgress(percentage);
                    }

                    // Subtitle lookup takes seconds relative to the track start. In the same
                    // example, (90000-60000)/1000 = 30.0.
                    activity.showCurrentTime((currentPosition - activity.leafStartPosition) / 1000f);

                    // Stays 0 when the timer is off. The expiry test below is also gated on
                    // timerEnabled, so 0 is never compared alone.
                    long nowMs = 0; // 目前時間
                    if (activity.timerEnabled) {
                        nowMs = Calendar.getInstance().getTimeInMillis();
                    }

                    // 檢查當前播放位置是否在當前頁段範圍內
                    if (!activity.isWithinBounds(currentPosition)) {
                        // 當前頁段結束，處理自動翻頁或停止播放的邏輯
                        if (activity.timerEnabled && nowMs >= activity.lastSaveTimeMs) {
                            // 計時時間已到
                            activity.resetDialogState();
                            return;
                        }
                        // A pause request only takes effect at a segment boundary, so the current
                        // segment always finishes first.
                        if (activity.isPauseRequested) {
                            // 如果使用者已透過點擊暫停按鈕暫停播放，則不進行自動翻頁
                            activity.isPauseRequested = false;
                            activity.mediaPlayer.pause();
                            if (activity.playing) {
                                activity.playing = false;
                                activity.playButton.setBackgroundResource(R.drawable.main_bt_play);
                            }
                            return;
                        }
                        // A pending wait pauses here and schedules the continue message endOffset
                        // seconds later. Example: endOffset 3 gives 3000 ms. Clearing it
                        // afterwards means the next boundary after resuming does not wait again.
                        // autoAdvance lets advanceToNextSentence cancel the wait and resume at
                        // once.
                        if (activity.endOffset > 0) {
                            // 在每個頁段結束後等待指定時間，再繼續播放下一個頁段
                            if (activity.playing) {
                                activity.playing = false;
                            }
                            activity.mediaPlayer.pause();
                            activity.autoAdvance = true;
                            this.sendMessageDelayed(obtainMessage(MESSAGE_CONTINUE_PLAY_SPEECH), activity.endOffset * 1000);
                            activity.endOffset = 0;
                            return;
                        }
                        // Arms the wait for the following boundary from the per-segment setting. A
                        // value of 0 or less leaves endOffset unchanged.
                        if (activity.repeatPlayInterval > 0) {
                            // 設定每個頁段結束後等待的時間
                            activity.endOffset = activity.repeatPlayInterval;
                        }
                        // Repeats are counted down one per boundary. With a repeat count of 2, a
                        // segment plays 3 times in total before moving on. The immediate send
                        // restarts the loop right after the seek.
                        if (activity.remainingSentenceRepeats > 0) {
                            // 剩餘重讀次數大於0時，重複播放當前頁段
                            activity.remainingSentenceRepeats--;
                            activity.mediaPlayer.pause();
                            activity.mediaPlayer.seekTo(activity.seekPosition); // 回到頁段起始位置
                            activity.mediaPlayer.start();
                            activity.uiHandler.sendEmptyMessage(MESSAGE_PERIODICAL_UPDATE_PLAYER); // 刷新當前位置(含字幕、進度)
                            return;
                        }
                        // Checked only after the repeat count is used up. While it is on, the
                        // segment replays indefinitely and never advances.
                        if (activity.repeatSentence) {
                            // 若單句播放(循環播放)功能為開啟狀態，則重複播放當前頁段
                            activity.mediaPlayer.pause();
                            activity.mediaPlayer.seekTo(activity.seekPosition); // 回到頁段起始位置
                            activity.mediaPlayer.start();
                            activity.uiHandler.sendEmptyMessage(MESSAGE_PERIODICAL_UPDATE_PLAYER); // 刷新當前位置(含字幕、進度)
                            return;
                        }

                        // A-B loop. Sentence times are stored in seconds and converted to
                        // milliseconds here. If abEnd < abStart, or the position is still inside
                        // the range, control falls through to normal advancing.
                        if (RangeMode.RANGE_AB == activity.playRange && activity.abRangeSet) {
                            // A-B段循環播放
                            if (activity.abEnd >= activity.abStart) {
                                SearchResults searchResults = activity.isBookMode ? BookStore.getInstance() : PageStore.getInstance();
                                // 取得 A-B段的起始與結束 播放TTS的時間點
                                PageContent pc = searchResults.getSentence(activity.abStart);
                                int abStartTime = pc != null ? (int) (pc.startTime * 1000) : 0;
                                pc = searchResults.getSentence(activity.abEnd);
                                int abEndTime;
                                if (pc == null) {
                                    // No end sentence: use the track end minus 200 ms. Example:
                                    // leafStartPosition 60000 and duration 120000 give 179800.
                                    abEndTime = activity.leafStartPosition + activity.getTrackDurationMs() - 200; // 章節結束時間
                                } else if (pc.endTime > 0) {
                                    abEndTime = (int) (pc.endTime * 1000);
                                } else {
                                    // An end sentence without its own end time ends where the next
                                    // sentence starts. If there is no next sentence, the track end
                                    // is used.
                                    pc = searchResults.getSentence(activity.abEnd + 1);
                                    if (pc == null) {
                                        abEndTime = activity.leafStartPosition + activity.getTrackDurationMs() - 200; // 章節結束時間
                                    } else {
                                        abEndTime = (int) (pc.startTime * 1000);
                                    }
                                }
                                // The range is half-open, start inclusive and end exclusive, so
                                // reaching abEndTime exactly triggers the jump back to A.
                                if (currentPosition < abStartTime || currentPosition >= abEndTime) {
                                    // 目前播放位於A-B段以外，要重新指定到A段
                                    activity.jumpToPage(activity.abStart);
                                    pc = searchResults.getCurrentSentence();
                                    activity.mediaPlayer.seekTo((int) (pc.startTime * 1000));
                                    activity.showCurrentTime(pc.startTime - activity.leafStartPosition / 1000f);
                                    activity.updateProgress();
                                    sendEmptyMessageDelayed(MESSAGE_PERIODICAL_UPDATE_PLAYER, MESSAGE_DELAY_START_PLAYER_MS);
                                    return;
                                }
                            }
                        } else if (RangeMode.RANGE_BOOKMARK == activity.playRange) {
                            // 書籤播放模式-只播放有加入書籤的句子和頁碼位置的範圍
                            int itemIndex = activity.firstBookmarkIndex();
                            if (itemIndex >= 0) {
                                activity.jumpToPage(itemIndex);
                                SearchResults searchResults = activity.isBookMode ? BookStore.getInstance() : PageStore.getInstance();
                                PageContent pc = searchResults.getCurrentSentence();
                                activity.mediaPlayer.seekTo((int) (pc.startTime * 1000));
                                activity.showCurrentTime(pc.startTime - activity.leafStartPosition / 1000f);
                                activity.updateProgress();
                                sendEmptyMessageDelayed(MESSAGE_PERIODICAL_UPDATE_PLAYER, MESSAGE_DELAY_START_PLAYER_MS);
                                return;
                            }
                            if (activity.isBookMode) {
                                // 書冊模式-只朗讀書籤句
                                if (2 == activity.exPlayMode || 3 == activity.exPlayMode) {
                                    // 找到下一個句子有書籤的的位置，並開始播放
                                    final BookStore bookStore = BookStore.getInstance();
                                    int position = bookStore.getLeafIndex();
                                    int leafIndex = activity.findNextBookmarkedLeaf(activity.bookId, position);
                                    if (leafIndex > 0) {
                                        if (activity.seekToLeaf(leafIndex, true)) {
                                            if (activity.prevBookmarkButton != null) {
                                                activity.prevBookmarkButton.setEnabled(true);
                                            }
                                            if (activity.nextBookmarkButton != null) {
                                                // Next is enabled only when the leaf is not
                                                // the last one.
                                                activity.nextBookmarkButton.setEnabled(leafIndex < (bookStore.getLeafCount() - 1));
                                            }
                                            return;
                                        }
                                    } else if (3 == activity.exPlayMode) {
                                        // 從頭搜尋有加入書籤的句子
                                        position = -1;
                                        leafIndex = activity.findNextBookmarkedLeaf(activity.bookId, position);
                                        if (leafIndex >= 0) {
                                            if (activity.seekToLeaf(leafIndex, true)) {
                                                if (activity.prevBookmarkButton != null) {
                                                    activity.prevBookmarkButton.setEnabled(true);
                                                }
                                                if (activity.nextBookmarkButton != null) {
                                                    activity.nextBookmarkButton.setEnabled(leafIndex < (bookStore.getLeafCount() - 1));
                                                }
                                                return;
                                            }
                                        }
                                    }
                                }
                                // 抓取下一個有加入書籤的句子頁碼位置，並開始播放
                                itemIndex = activity.nextBookmarkIndex();
                                if (itemIndex >= 0) {
                                    activity.jumpToPage(itemIndex);
                                    PageContent pc = BookStore.getInstance().getCurrentSentence();
                                    activity.mediaPlayer.seekTo((int) (pc.startTime * 1000));
                                    activity.showCurrentTime(pc.startTime - activity.leafStartPosition / 1000f);
                                    activity.updateProgress();
                                }
                                activity.mediaPlayer.pause();
                                if (activity.playing) {
                                    activity.playing = false;
                                    activity.playButton.setBackgroundResource(R.drawable.main_bt_play);
                                }
                                return;
                            } else {
                                // 頁數模式-只朗讀書籤頁數
                                if (activity.bookmarkSet.isEmpty()) {
                                    activity.playRange = RangeMode.RANGE_ALL;
                                    activity.abIcon.setBackgroundResource(R.drawable.main_ic_cue05);
                                    activity.mediaPlayer.pause();
                                    if (activity.playing) {
                                        activity.playing = false;
                                        activity.playButton.setBackgroundResource(R.drawable.main_bt_play);
                                    }
                                    return;
                                }
                                int bookmarkIndex = activity.nextBookmarkIndex();
                                if (bookmarkIndex >= 0) {
                                    activity.jumpToPage(bookmarkIndex);
                                    PageContent pc = PageStore.getInstance().getCurrentSentence();
                                    activity.mediaPlayer.seekTo((int) (pc.startTime * 1000));
                                    activity.showCurrentTime(pc.startTime - activity.leafStartPosition / 1000f);
                                    activity.updateProgress();
                                }
                                activity.mediaPlayer.pause();
                                if (activity.playing) {
                                    activity.playing = false;
                                    activity.playButton.setBackgroundResource(R.drawable.main_bt_play);
                                }
                                return;
                            }
                        }

                        // A selected range (abEndMs > 0) needs an explicit seek to the new
                        // sentence after advancing. Without it, audio just runs on past the
                        // boundary.
                        boolean isSelectedRange = activity.abEndMs > 0;

                        // 當前句段播放結束，跳到下一個句段
                        if (!activity.advanceToNextSentence()) {
                            // 當前章節播放結束，決定是否跳到下一個章節播放
                            boolean isValidNextChapter;
                            if (activity.isBookMode) {
                                BookStore store = BookStore.getInstance();
                                isValidNextChapter = activity.isPageEnabled(store.getCurrentIndex());
                            } else {
                                PageStore store = PageStore.getInstance();
                                isValidNextChapter = activity.isPageEnabled(store.getCurrentIndex());
                            }
                            if (isValidNextChapter) {
                                if (activity.isBookMode) {
                                    // 書冊模式
                                    if (1 == activity.exPlayMode) {
                                        // 從打開章節的第一個句子開始播放
                                        activity.jumpToPage(0);
                                        PageContent pc = BookStore.getInstance().getCurrentSentence();
                                        activity.mediaPlayer.seekTo((int) (pc.startTime * 1000));
                                        activity.showCurrentTime(pc.startTime - activity.leafStartPosition / 1000f);
                                        activity.updateProgress();
                                        sendEmptyMessageDelayed(MESSAGE_PERIODICAL_UPDATE_PLAYER, MESSAGE_DELAY_START_PLAYER_MS);
                                        return;
                                    }

                                    if (2 == activity.exPlayMode || 3 == activity.exPlayMode) {
                                        // 跳到下一個可以朗讀的句子
                                        boolean applied = activity.playNextLeaf();
                                        if (applied) {
                                            BookStore store = BookStore.getInstance();
                                            int position = store.getLeafIndex();
                                            if (activity.prevBookmarkButton != null) {
                                                activity.prevBookmarkButton.setEnabled(position > 0);
                                            }
                                            if (activity.nextBookmarkButton != null) {
                                                activity.nextBookmarkButton.setEnabled(position < (store.getLeafCount() - 1));
                                            }
                                            return;
                                        } else if (3 == activity.exPlayMode) {
                                            // 重新開始朗讀整章的句子(不管有無加入書籤)
                                            activity.seekToLeaf(0, false);
                                            if (activity.prevBookmarkButton != null) {
                                                activity.prevBookmarkButton.setEnabled(false);
                                            }
                                            if (activity.nextBookmarkButton != null) {
                                                BookStore store = BookStore.getInstance();
                                                activity.nextBookmarkButton.setEnabled(1 < store.getLeafCount());
                                            }
                                            return;
                                        }
                                    }
                                } else {
                                    // 頁數模式
                                    if (activity.autoLooping || activity.timerEnabled) {
                                        // 全部循環或計時播放時，從第一頁重新播放
                                        activity.jumpToPage(0);
                                        PageContent pc = PageStore.getInstance().getCurrentSentence();
                                        activity.mediaPlayer.seekTo((int) (pc.startTime * 1000));
                                        activity.showCurrentTime(pc.startTime - activity.leafStartPosition / 1000f);
                                        activity.updateProgress();
                                        sendEmptyMessageDelayed(MESSAGE_PERIODICAL_UPDATE_PLAYER, MESSAGE_DELAY_START_PLAYER_MS);
                                        return;
                                    }
                                }
                            }

                            // 當前章節播放結束，停止播放
                            activity.mediaPlayer.pause();
                            if (activity.playing) {
                                activity.playing = false;
                                activity.playButton.setBackgroundResource(R.drawable.main_bt_play);
                            }
                            return;
                        }

                        if (isSelectedRange) {
                            PageContent pc;
                            if (activity.isBookMode) {
                                BookStore store = BookStore.getInstance();
                                pc = store.getCurrentSentence();
                            } else {
                                PageStore store = PageStore.getInstance();
                                pc = store.getCurrentSentence();
                            }
                            activity.mediaPlayer.seekTo((int) (pc.startTime * 1000));
                            activity.showCurrentTime(pc.startTime - activity.leafStartPosition / 1000f);
                            activity.updateProgress();
                        }
                    }
                    // 定時更新播放狀態
                    sendEmptyMessageDelayed(MESSAGE_PERIODICAL_UPDATE_PLAYER, MESSAGE_DELAY_START_PLAYER_MS);
                }
                default -> { }
            }
        }
    }
    private boolean isDialogDismissed;
    private boolean subtitleShown;
    private boolean translationShown;
    private boolean autoScroll;
    private boolean screenLocked;
    private boolean speechAvailable;
    private boolean textZoomed;
    private boolean firstLaunch;
    private boolean userSeeking;
    private boolean controlsVisible;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player is released and cleared so later null checks see no player. Pending polls
        // and the continue message after a wait use the player, so both are removed, playing or
        // not.
        uiHandler.removeMessages(MESSAGE_PERIODICAL_UPDATE_PLAYER);
        uiHandler.removeMessages(MESSAGE_CONTINUE_PLAY_SPEECH);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Only the bookmark store that matches the current mode is closed.
        if (isBookMode) {
            if (exampleBookmarkDb != null) {
                exampleBookmarkDb.close();
            }
        } else {
            if (bookmarkStore != null) {
                bookmarkStore.close();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true), so the default finish does not run. Closing goes
        // through closeWithResult(1).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithResult(1);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Progress is saved in a preferences file named after bookId, so there is nothing to save
        // without one.
        if (bookId == null || bookId.length() <= 0) return;

        SharedPreferences sp = getSharedPreferences(bookId, MODE_PRIVATE);
        AudioEntry entry = null;

        // Book mode saves both sentence and leaf, and looks up the catalog entry by leaf. Page
        // mode saves only the sentence and looks up the entry by sentence index.
        if (isBookMode) {
            BookStore bookStore = BookStore.getInstance();
            int sentence = bookStore.getCurrentIndex();
            int position = bookStore.getLeafIndex();
            // 離開閱讀器時要執行的資料儲存處理
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("LastSentence", sentence);
            ed.putInt("LastLeaf", position);
            ed.apply();
            if (bookStore.isDirty()) {
                bookStore.flush();
            }
            entry = bookStore.getEntry(position);
        } else {
            PageStore pageStore = PageStore.getInstance();
            int sentence = pageStore.getCurrentIndex();
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("LastSentence", sentence);
            ed.apply();
            if (pageStore.isDirty()) {
                pageStore.flush();
            }
            entry = pageStore.getEntry(sentence);
        }

        SearchResults store = isBookMode ? BookStore.getInstance() : PageStore.getInstance();
        if (entry != null) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("LastChapterIndex", entry.chapterIndex);
            ed.apply();

            // Remains -1 when the section cannot be resolved, and -1 is what gets saved.
            int index = -1;
            if (1 == entry.level) {
                CatalogItem catalogItem = entry.catalogItem;
                index = store.findSectionIndex(catalogItem.itemNode, catalogItem.parentNode);
            } else if (entry.level >= 2) {
                TreeNode leaf = entry.catalogItem.parentNode;
                TreeNode section = leaf.getParent();
                // Climbs level-2 steps from the entry's parent node. Example: level 4 climbs
                // twice, so leaf/section become the level-1 node and its parent. Reaching the root
                // early leaves j above 1, and no index is looked up.
                int j = entry.level - 1;
                // 往上找出指定層級的節點與其父節點
                for (; j != 1; j--) {
                    if (section == null) {
                        break;
                    }
                    leaf = section;
                    section = leaf.getParent();
                }

                section = 1 == j ? section : null;
                if (section != null) {
                    index = store.findSectionIndex(leaf, section);
                }
            }
            ed = sp.edit();
            ed.putInt("LastSectionIndex", index);
            ed.apply();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Audio is prepared before the one-time help appears, once the view hierarchy exists.
        prepareAudio();
        showHelpOnce();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (REQUEST_PERMISSION_RECORD_AUDIO == requestCode) {
            // An empty result array means the request was interrupted, and it is treated as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String recordText = getSpeechText();
                // Recognition starts only when the current sentence has text. Otherwise a message
                // explains why it cannot start.
                if (recordText == null || recordText.length() == 0) {
                    AppUtils.showMessage(this, R.string.msg_cannot_speech_recognition_for_this_sentence);
                } else {
                    showSpeechRecognition(recordText);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_permission_record_audio);
                builder.setMessage(R.string.msg_no_permission_to_start_speech_recognition);
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });

                // Opens this app's details page in system settings so the user can grant the
                // microphone permission by hand.
                builder.setNeutralButton(R.string.open_app_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", AppUtils.getPackageName(ReadingContentActivity.this), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                AlertDialog theDialog = builder.create();
                theDialog.show();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        int index = 0;
        if (isBookMode) {
            BookStore bookStore = BookStore.getInstance();
            index = bookStore.getCurrentIndex();
        } else {
            PageStore pageStore = PageStore.getInstance();
            index = pageStore.getCurrentIndex();
        }

        // The bookmark indicator is refreshed from the in-memory set each time the screen returns,
        // using the current sentence or page index.
        isBookmarked = bookmarkSet.get(index);
        if (isBookmarked) {
            bookmarkButton2.setBackgroundResource(R.drawable.main_bt_del_bookmark);
            if (null != bookmarkIcon) {
                bookmarkIcon.setVisibility(View.VISIBLE);
            }
        } else {
            bookmarkButton2.setBackgroundResource(R.drawable.main_bt_add_bookmark);
            if (null != bookmarkIcon) {
                bookmarkIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Moves to the next sentence. If playback is paused during a wait (autoAdvance), it first
     * cancels the pending continue message and resumes now, so the wait does not resume a second
     * time.
     */
    public boolean advanceToNextSentence() {

        if (!mediaPlayer.isPlaying()) {
            if (autoAdvance) {
                autoAdvance = false;
                uiHandler.removeMessages(MESSAGE_CONTINUE_PLAY_SPEECH);
                playing = true;
                mediaPlayer.start();
                uiHandler.sendEmptyMessage(MESSAGE_PERIODICAL_UPDATE_PLAYER);
            }
        }

        boolean applied = false;

        if (isBookMode) {
            BookStore bookStore = BookStore.getInstance();
            applied = bookStore.nextSentence();
        } else {
            PageStore pageStore = PageStore.getInstance();
            applied = pageStore.nextSentence();
        }

        // Repeat count and wait are reset only after a successful move. On false, both keep their
        // previous values. Negative settings are clamped to 0, so -1 becomes 0.
        if (applied) {
            showContent();
            // 設定頁段重複播放次數
            remainingSentenceRepeats = 0;
            int count = repeatPlayTimes;
            if (count <= 0) {
                count = 0;
            }
            remainingSentenceRepeats = count;
            // 設定整章播放內容時，每頁段的停留時間
            endOffset = 0;
            count = repeatPlayInterval;
            if (count <= 0) {
                count = 0;
            }
            endOffset = count;
        }

        return applied;
    }

    /**
     * Same as advanceToNextSentence but moves back one sentence. The resume-from-wait and clamping
     * rules are the same.
     */
    public boolean advanceToPreviousSentence() {

        if (!mediaPlayer.isPlaying()) {
            if (autoAdvance) {
                autoAdvance = false;
                uiHandler.removeMessages(MESSAGE_CONTINUE_PLAY_SPEECH);
                playing = true;
                mediaPlayer.start();
                uiHandler.sendEmptyMessage(MESSAGE_PERIODICAL_UPDATE_PLAYER);
            }
        }

        boolean applied = false;

        if (isBookMode) {
            BookStore bookStore = BookStore.getInstance();
            applied = bookStore.previousSentence();
        } else {
            PageStore pageStore = PageStore.getInstance();
            applied = pageStore.previousSentence();
        }

        if (applied) {
            showContent();
            // Set the page reread count
            remainingSentenceRepeats = 0;
            int count = repeatPlayTimes;
            if (count <= 0) {
                count = 0;
            }
            remainingSentenceRepeats = count;
            // Set the wait time after each page
            endOffset = 0;
            count = repeatPlayInterval;
            if (count <= 0) {
                count = 0;
            }
            endOffset = count;
        }

        return applied;
    }
}

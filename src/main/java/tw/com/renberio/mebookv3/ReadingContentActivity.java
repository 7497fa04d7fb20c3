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
    private static final float[] FONT_SCALES = {0.66f, 0.78f, 0.9f, 1.0f, 1.2f, 1.4f, 1.6f};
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
    private int currentSectionIndex;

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
    private LinearLayout footerLayout;
    private LinearLayout freqLayout;

    private SeekBar progressBar;
    private TextView contentView;
    private boolean isAudioEnabled;
    private boolean isResumePending;
    private int abStart;
    private int abEnd;
    private int sleepLearningMinutes;
    private int remainingSentenceRepeats; //每句念幾次
    private int sentenceRepeatCount;
    private int pendingPageIndex;
    private boolean isUserSeeking;
    private boolean autoLooping;
    private int abSelectionState;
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
    private boolean isPageCountKnown = false;
    private boolean isBookMode = false;
    private boolean isEditMode = false;
    private boolean showOriginal = true;
    private boolean showTranslation = true;
    private boolean showPhonetic = true;
    private boolean isFullTextMode = false;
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
    private int currentIndex = 0;
    private boolean isTtsSpeaking = false;
    private AbType abType = AbType.AB_TYPE_NONE;
    private RangeMode playRange = RangeMode.RANGE_ALL;
    /**
     * Index 3 in FONT_SCALES is the 1.0 scale.
     */
    private int fontScaleIndex = 3;
    private ActionMode actionMode = null;
    private Bitmap pageBitmap = null;
    private boolean isDialogDismissed = false;
    private AlertDialog progressDialog = null;
    private ArrayList<TextSegment> leftSegments = new ArrayList<>(); // 內容文章區段的開始/結束位置
    private ArrayList<TextSegment> rightSegments = new ArrayList<>(); // 解答區段的開始/結束位置
    /**
     * Opaque blue, in ARGB form.
     */
    private ForegroundColorSpan highlightSpan = new ForegroundColorSpan(0xFF0000FF);
    private BookBookmarkStore bookmarkStore = null;
    private ExampleBookmarkStore exampleBookmarkDb = null;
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
                                            index = prevBookmarkIndex();
                                            if (index >= 0) {
                                                jumpToPage(index);
                                                SearchResults searchResults;
                                                if (isBookMode) {
                                                    searchResults = BookStore.getInstance();
                                                } else {
                                                    searchResults = PageStore.getInstance();
                                                }
                                                PageContent m = searchResults.getCurrentSegment();
                                                // Seconds are converted to milliseconds by
                                                // truncation. For example, 3.2599 becomes 3259.
                                                int currentSpot = (int) (m.beginTime * 1000f);
                                                mediaPlayer.seekTo(currentSpot);
                                                refreshContentText(m.beginTime - currentIndex / 1000f);
                                                updateProgress();
                                                return false;
                                            }
                                            if (isBookMode) {
                                                if (2 == abSelectionState || 3 == abSelectionState) {
                                                    int currentPage = BookStore.getInstance().getCurrentPage();
                                                    index = findPrevBookmarkedPage(bookId, currentPage);
                                                    // A result of 0 is not accepted here. In state 3 it
                                                    // leads to the retry that starts from -1; in state 2
                                                    // it ends with the toast.
                                                    if (index > 0) {
                                                        if (seekToSentence(index, true)) {
                                                            if (prevBookmarkButton != null) {
                                                                prevBookmarkButton.setEnabled(index > 0);
                                                            }
                                                            if (nextBookmarkButton != null) {
                                                                nextBookmarkButton.setEnabled(true);
                                                            }
                                                            return false;
                                                        }
                                                    } else if (3 == abSelectionState) {
                                                        // Only state 3 retries the lookup, using -1 as the
                                                        // starting page.
                                                        index = findPrevBookmarkedPage(bookId, -1);
                                                        if ((index >= 0) && seekToSentence(index, true)) {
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
                                        // points are set, the left zone calls advanceToNextLeaf.
                                        // If that fails, the event is consumed.
                                        if (advanceToNextLeaf()) {
                                            mediaPlayer.seekTo(seekPosition);
                                            // seekPosition and currentIndex are both in
                                            // milliseconds, and their difference is passed as
                                            // seconds. For example, (7500 - 2000) / 1000 gives
                                            // 5.5.
                                            refreshContentText(((float) (seekPosition - currentIndex) / 1000));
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
                                                PageContent m = searchResults.getCurrentSegment();
                                                int currentSpot = (int) (m.beginTime * 1000f);
                                                mediaPlayer.seekTo(currentSpot);
                                                refreshContentText(m.beginTime - currentIndex / 1000f);
                                                updateProgress();
                                                return false;
                                            }
                                            if (isBookMode) {
                                                if (2 == abSelectionState || 3 == abSelectionState) {
                                                    BookStore appStore = BookStore.getInstance();
                                                    int currentPage = appStore.getCurrentPage();
                                                    index = findNextBookmarkedPage(bookId, currentPage);
                                                    if (index > 0) {
                                                        if (seekToSentence(index, true)) {
                                                            if (prevBookmarkButton != null) {
                                                                prevBookmarkButton.setEnabled(true);
                                                            }
                                                            if (nextBookmarkButton != null) {
                                                                // Next stays enabled until the last page. With 10
                                                                // pages, it is disabled once index reaches 9.
                                                                nextBookmarkButton.setEnabled(index < (appStore.getPageCount() - 1));
                                                            }
                                                            return false;
                                                        }
                                                    } else if (3 == abSelectionState) {
                                                        index = findNextBookmarkedPage(bookId, -1);
                                                        if ((index >= 0) && seekToSentence(index, true)) {
                                                            if (prevBookmarkButton != null) {
                                                                prevBookmarkButton.setEnabled(true);
                                                            }
                                                            if (nextBookmarkButton != null) {
                                                                nextBookmarkButton.setEnabled(index < (appStore.getPageCount() - 1));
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
                                                refreshContentText(((float) (seekPosition - currentIndex) / 1000));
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
                            // segment that jumpToPage made current. For example, a beginTime of
                            // 12.5 s seeks to 12500 ms.
                            SearchResults searchResults;
                            if (isBookMode) {
                                searchResults = BookStore.getInstance();
                            } else {
                                searchResults = PageStore.getInstance();
                            }
                            PageContent m = searchResults.getCurrentSegment();
                            int currentSpot = (int) (m.beginTime * 1000f);
                            mediaPlayer.seekTo(currentSpot);
                            // beginTime is in seconds, while currentIndex is subtracted as
                            // milliseconds. For example, beginTime 12.5 with currentIndex 2000
                            // passes 10.5 seconds.
                            refreshContentText(m.beginTime - currentIndex / 1000f);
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
        isDialogDismissed = false;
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
            m = searchResults.getSegment(i);
            // Null segments add no TextSegment, so a list position can differ from the segment
            // number. The TextSegment carries i for that reason.
            if (null == m) {
                continue;
            }
            if ((null == m.textBody) && (null == m.textAnswer)) {
                // 沒文章也沒解答，改用純文字
                sp = m.textPlain;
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
            PageContent leftPage = appStore.getFirstSegment();
            PageContent rightPage = appStore.getLastSegment();
            if ((null != leftPage) && (null != rightPage)) {
                float endSeconds = rightPage.endTime;
                if (endSeconds > 0) {
                    // In book mode the length runs from the first segment's start to the last
                    // segment's end. For example, a start of 3.0 s and an end of 95.5 s give 92500
                    // ms.
                    return (int) ((endSeconds - leftPage.beginTime) * 1000f);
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
        return searchResults.getCurrentSegment();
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
        PageContent m = searchResults.getCurrentSegment();
        if (null == m) {
            return null;
        }
        sp = m.textBody;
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
     * Returns -1 when no bookmark is set. Both modes read the same bit set.
     */
    private int firstBookmarkIndex() {
        int u;
        if (isBookMode) {
            u = bookmarkSet.nextSetBit(0);
        } else {
            u = bookmarkSet.nextSetBit(0);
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
            m = searchResults.getSegment(u);
            // A null segment stops the search, so later segments are never examined.
            if (null == m) {
                break;
            }
            st = m.textBody;
            if ((null != st) && (st.length() != 0)) {
                // Unlike getSpeechText, phonetics are not stripped and full-width punctuation is
                // not allowed, so this check is stricter.
                st = AppUtils.trimLines(AppUtils.unescapeEntities(AppUtils.stripTags(m.textBody)));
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
            if ((-1 == u) && (1 == abSelectionState)) {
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

}

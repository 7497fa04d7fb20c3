package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Locale;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.SyEditText;
import tw.com.soyong.utility.TextSegment;
import tw.com.soyong.utility.WordListProvider;

/**
 * Reading screen that shows one content at a time from BookStore or PageStore, keeps the player
 * within that content's time window, and handles speech and sleep-learning callbacks.
 */
public class ReadingContentActivity extends AppCompatActivity implements SyEditText.SelectionListener, PlayerController.OnPlayerEventListener, SleepLearningDialog.OnSpeedChangeListener {
    private static final String ASSETS_URL = "file:///android_asset/";
    /**
     * Milliseconds subtracted from the track end when no next content gives a boundary.
     */
    private static final int audioEndAdjustment = 200;
    private boolean flagSet1Bit7;
    private boolean gept1Selected;
    private boolean gept2Selected;
    private SyEditText leftContentText;
    private boolean gept3Selected;
    private SyEditText noteInput;
    private boolean ceec1Selected;
    private RelativeLayout contentLayout;
    private boolean ceec2Selected;
    private WebView contentWebView;
    private boolean ceec3Selected;
    private boolean ceec4Selected;
    private boolean ceec5Selected;
    private int sleepLearningMinutes;
    private boolean ceecLooping;
    private boolean isLocked;
    private long lastSaveTimeMs;
    private boolean isHighlighted;
    private boolean isLeanFlagged;
    private SpannableStringBuilder fullSpokenText;
    private boolean isAutoScroll;
    private SpannableStringBuilder fullSubtitleText;
    private boolean isSearching;
    private boolean isPaused;
    private boolean hasSelection;
    private boolean isRangeSelected;
    private boolean isPageTurning;
    private boolean hasSentenceSelection;
    private String bookId;
    private String audioFileName;
    private int selectedIndex;
    private int pendingPageIndex;
    private int currentSegmentIndex;
    private ImageButton bookmarkButton2;
    private int remainingSentenceRepeats;
    private int endOffset;
    private ImageButton explainButton;
    private boolean autoAdvance;
    private boolean autoRepeat;
    private ImageView bookmarkIcon;
    private boolean flagSet1Bit0;
    private boolean flagSet1Bit1;
    private boolean flagSet1Bit2;
    private boolean flagSet1Bit3;
    private boolean flagSet1Bit4;
    private boolean flagSet1Bit5;
    private boolean flagSet1Bit6;
    private int currentOffset = 0;
    private boolean isReady = false;
    private boolean isBookMode = false;
    private boolean isDirty = false;
    private boolean leftAudio = true;
    private boolean rightNote = true;
    private boolean showPicture = true;
    private boolean isBookmarked = false;
    private boolean useSegmentTextView = false;
    private boolean isDisplayChanged = false;
    private MediaPlayer mediaPlayer = null;
    private boolean playing = false;
    private boolean isPageLoaded = false;
    private boolean isAudioEnabled = false;
    private int seekPosition = 0;
    private int abEndMs = 0;
    private int nextBoundaryMs = 0;
    private int currentIndex = 0;
    private boolean isPauseRequested = false;
    private ActionMode actionMode = null;
    private Bitmap coverBitmap = null;
    private boolean isDialogDismissed = false;
    private AlertDialog progressDialog = null;
    private ArrayList<TextSegment> leftSegments = new ArrayList<>();
    private ArrayList<TextSegment> rightSegments = new ArrayList<>();
    private ForegroundColorSpan highlightSpan = new ForegroundColorSpan(-16776961);
    /**
     * Bookmarks are indexed by segment index.
     */
    private BitSet bookmarkSet = new BitSet();
    private final ReadingContentActivity.PlaybackHandler uiHandler = new ReadingContentActivity.PlaybackHandler(this);

    /**
     * This reads the current and next content and returns at once if there is no current one. It
     * marks the current one as read, then refreshes the bookmark, explanation, title, time window,
     * text or HTML view and picture, in that order.
     */
    private void showContent() {
        Log.d("ReadingContentActivity", "showContent");
        PageContent previousContent;
        int currentSegmentIndex;
        PageContent currentContent;
        if (isBookMode) {
            BookStore bookStore2 = BookStore.getInstance();

            previousContent = bookStore2.getCurrentContent();
            if (previousContent == null) {
                return;
            }

            currentContent = bookStore2.getNextContent();
            currentSegmentIndex = bookStore2.getCurrentIndex();
            AudioEntry audioEntry = bookStore2.getTrack(bookStore2.getCurrentTrackIndex());
            if (audioEntry != null) {
                // In book mode the read state is stored at the track's startIndex plus the segment
                // index, and it is skipped when the track is missing.
                bookStore2.setReadState(audioEntry.startIndex + currentSegmentIndex, (byte) 0x01);
            }

        } else {
            PageStore pgStore = PageStore.getInstance();

            previousContent = pgStore.getCurrentContent();
            if (previousContent == null) {
                return;
            }

            currentContent = pgStore.getNextContent();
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
            if (previousContent.explanation != null || previousContent.explanationText != null && previousContent.explanationText.length() > 0) {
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

        TextView textViewLat = (TextView) findViewById(R.id.textview_title_name);
        if (textViewLat != null) {
            String textViewString = previousContent.title;
            char uniFlag = 0;
            // A leading "{...}" prefix is stripped from the title
            if ('{' == textViewString.charAt(uniFlag)) {
                int indexPos = textViewString.indexOf((int) '}', (int) uniFlag + 1);
                // The search starts after the '{', so any match is greater than 0. With no '}',
                // indexOf gives -1 and the title is kept whole. "{x}Title" becomes "Title".
                if (indexPos > 0) {
                    textViewString = textViewString.substring(indexPos + 1);
                }
            }
            textViewLat.setText(textViewString);
        }

        // Content times are in seconds and the player works in milliseconds, so 12.5 becomes
        // 12500.
        seekPosition = (int) (previousContent.startTime * 1000.0f);
        abEndMs = (int) (previousContent.endTime * 1000.0f);
        // The sentence window ends where the next content starts. After the last content it ends
        // 200 ms before the end of the track, and in book mode currentIndex is added as the
        // track's offset. For example, currentIndex 60000 and a duration of 30000 give 89800.
        if (currentContent != null) {
            nextBoundaryMs = ((int) (currentContent.startTime * 1000.0f));
        } else {
            int nextPos;
            if (isBookMode) {
                nextPos = currentIndex + getTrackDurationMs();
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
        if (useSegmentTextView) {
            contentWebView.setVisibility(View.GONE);

            leftContentText.setVisibility(leftAudio ? View.VISIBLE : View.GONE);
            noteInput.setVisibility(rightNote ? View.VISIBLE : View.GONE);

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
            if (previousContent.originalText == null && previousContent.translatedText == null) {
                htmlFragment = previousContent.content;
                if (htmlFragment != null) {
                    htmlContent = htmlFragment.replace("\r\n", "<br>");
                }
            } else {

                if (previousContent.originalText != null && leftAudio) {
                    htmlFragment = paragraphToHtml(previousContent, false, true, !this.isReady);
                    if (htmlFragment != null && htmlFragment.length() > 0) {
                        // Word levels are applied only once isReady is set. Before that, isReady
                        // is also passed inverted to paragraphToHtml.
                        if (this.isReady) {
                            String kanaList = provider.getWordLevels(previousContent.wordListKey);
                            if (kanaList != null) {
                                ArrayList<WordEntry2> list = new ArrayList<>();
                                // The word list is comma-separated "word&level" entries with the
                                // level in hex, so "apple&1A" gives level 26. Entries without
                                // exactly one '&' are dropped, and a level that fails to parse
                                // becomes 0.
                                String[] entries = kanaList.split(",");
                                int entryCount = entries.length;

                                int optionStatus;
                                for (optionStatus = 0; optionStatus < entryCount; ++optionStatus) {
                                    kanaList = entries[optionStatus];
                                    String[] parts = kanaList.split("&");
                                    if (2 == parts.length) {
                                        int param1 = 0;

                                        try {
                                            param1 = Integer.parseInt(parts[1], 16);
                                        } catch (NumberFormatException e) {
                                            ;
                                        }

                                        WordEntry2 wordEntry = new WordEntry2(parts[0], param1);
                                        list.add(wordEntry);
                                    }
                                }

                                // Bit mask of the selected word levels for the current word list mode
                                optionStatus = 0;
                                // currentOffset picks the word list mode from 0 to 4, and any
                                // other value leaves the mask at 0. In mode 0 with flagSet1Bit0
                                // and flagSet1Bit2 set, the mask is 0x05. In mode 4, isHighlighted
                                // gives exactly 0x1, and otherwise only bits 0x2 to 0x80 can be
                                // set.
                                int currentOption = this.currentOffset;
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

                                    if (this.ceecLooping) {
                                        optionStatus |= 0x20;
                                    }
                                } else if (currentOption == 3) {
                                    if (this.isLocked) {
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

                                        if (this.isRangeSelected) {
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

                                htmlFragment = this.highlightWords(htmlFragment, list, this.currentOffset, optionStatus);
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

                if (previousContent.translatedText != null && rightNote) {
                    htmlFragment = this.translationToHtml(previousContent, false);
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

            contentWebView.setBackgroundColor(0);
            // Once isDirty is set, the user's picture choice is kept. Until then the picture
            // follows whether the content names an image, and this is recomputed only on the
            // WebView path.
            if (!this.isDirty) {
                this.showPicture = previousContent.imageName != null;
            }
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.image_picture_view);
        // The cover image is the fallback both when no image is named and when loading fails.
        if (this.showPicture == true && imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            if (previousContent.imageName != null) {
                Bitmap bitmap = provider.loadBitmap(previousContent.imageName);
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
     * If playback was held for auto-advance, it is resumed first: pending 202 messages are dropped
     * and a 201 tick is posted. The display and counters change only if goTo succeeds. Negative
     * pendingPageIndex or currentSegmentIndex values are clamped to 0.
     */
    private boolean jumpToPage(int pageIndex) {
        if (!mediaPlayer.isPlaying() && autoAdvance) {
            autoAdvance = false;
            uiHandler.removeMessages(202);
            playing = true;
            mediaPlayer.start();
            uiHandler.sendEmptyMessage(201);
        }

        if ((isBookMode ? BookStore.getInstance() : PageStore.getInstance()).goTo(pageIndex)) {
            showContent();
            remainingSentenceRepeats = 0;
            if (pendingPageIndex > 0) {
                remainingSentenceRepeats = pendingPageIndex;
            }

            endOffset = 0;
            if (currentSegmentIndex > 0) {
                endOffset = currentSegmentIndex;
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

    private int shiftRight8(int value) {
        return value >> 8;
    }
    private int asIs(int value) {
        return value;
    }
    private int shiftRight12(int value) {
        return value >> 12;
    }
    private int shiftRight4(int value) {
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
        SharedPreferences.Editor editor = this.getSharedPreferences("ReadingContentActivity", 0).edit();
        editor.putInt("SleepLearningTime", this.sleepLearningMinutes);
        editor.apply();
    }

    @Override
    public void onTextSegmentClicked(int pageIndex, boolean seekToBeginning) {
        Intent intent;
        if (seekToBeginning == true) {
            if (this.playing == true) {
                this.togglePlayPause();
                this.isPageLoaded = true;
            }

            PageContent content = (this.isBookMode ? BookStore.getInstance() : PageStore.getInstance()).getContent(pageIndex);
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
            // refreshContentText takes seconds relative to the track offset currentIndex. A
            // seekPosition of 65000 with currentIndex 60000 gives 5.0.
            refreshContentText((seekPosition - currentIndex) / 1000.0f);
            updateProgress();
        }

    }

    @Override
    public void startSleepLearning() {

        if (!this.playing) {
            this.togglePlayPause();
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                this.isDialogDismissed = true;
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
                        ReadingContentActivity.this.isDialogDismissed = false;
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
                    advanceToNextLeaf();
                    return null;
                }

                if (!jumpToPage(nextPage)) {
                    advanceToNextLeaf();
                    return null;
                }

                nextText = getSpeechText();
            }

            mediaPlayer.seekTo(seekPosition);
            refreshContentText((seekPosition - currentIndex) / 1000.0f);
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

        this.refreshContentText((float) (this.seekPosition - this.currentIndex) / 1000.0F);
        this.updateProgress();

        this.isPauseRequested = true;
        this.togglePlayPause();
    }

    @Override
    public String getPreviousText() {
        // This mirrors getNextText. advanceToNextSentence undoes the step when no earlier text can
        // be reached.
        if (advanceToNextLeaf() == true) {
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
            refreshContentText((float) (seekPosition - currentIndex) / 1000.0F);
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
     * The player is stopped and 201 ticks are cancelled only if it is playing. The result is set
     * either way.
     */
    private void closeWithResult(int resultCode) {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
            this.uiHandler.removeMessages(201);
        }

        this.setResult(resultCode);
        this.finish();
    }

    private void showHelpOnce() {
        SharedPreferences pref = this.getSharedPreferences("ReadingContentActivity", 0);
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
}

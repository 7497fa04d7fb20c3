package tw.com.renberio.mebookv3;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.SyEditText;

/**
 * Reading screen for both content sources. BookStore, used when isBookMode1 is set, has leaves and
 * sentences within a leaf. PageStore has sentences only. Most handlers branch on isBookMode1 to
 * pick one.
 */
public class ReadingContentActivity extends AppCompatActivity
        implements SyEditText.SelectionListener,
        PlayerController.OnPlayerEventListener,
        SleepLearningDialog.OnSpeedChangeListener {

    /**
     * The values are tenths of an sp and are divided by 10 when applied. For example, 180 becomes
     * 18 sp. The font button cycles through the array and wraps from 240 back to 160.
     */
    private static final int[] FONT_SIZES = new int[] {
            160,180,200,220,240
    };

    /**
     * These are playback speed multipliers indexed by speedIndex, not font sizes. Index 3 (1.0f)
     * is normal speed and the default.
     */
    private static final float[] FONT_SCALES = new float[] {
            0.66f,0.78f,0.9f,1.0f,1.2f,1.4f,1.6f
    };

    /**
     * The A-B marking state, stepped through by the A-B button.
     */
    private enum AbType {
        AB_TYPE_NONE,
        AB_TYPE_A,
        AB_TYPE_B
    }

    private enum RangeMode {
        RANGE_ALL,
        RANGE_AB,
        RANGE_BOOKMARK
    }

    private String bookId;
    private String audioFileName;
    private boolean isDirty = false;
    private boolean isFinishedFlag = false;
    private boolean isBookMode1 = false;
    private boolean isBusy = false;

    private boolean flagSet1Bit0;
    private boolean flagSet1Bit1;
    private boolean flagSet1Bit2;
    private boolean flagSet1Bit3;
    private boolean flagSet1Bit4;
    private boolean flagSet1Bit5;
    private boolean flagSet1Bit6;
    private boolean flagSet1Bit7;
    private int currentSectionIndex;
    private int fontIndex = 1;
    private int currentOffset = 0;
    private TextView contentView;
    private SyEditText leftContentText;
    private SyEditText noteInput;
    private WebView contentWebView;
    private boolean wordLevelShown = false;
    private boolean isNoteVisible;
    private boolean isFirstLoad = true;
    private boolean isAnimating = true;
    private boolean showPicture = true;
    private boolean isBookmarked = false;
    private boolean dualLayout = false;
    private boolean isDisplayChanged = false;
    private boolean showMyWords5;
    private boolean isHighlighted;
    private boolean hasSentenceSelection;
    private boolean hasSelection;
    private boolean isPageTurning;
    private boolean abRangeSet = false;

    private LinearLayout freqLayout;
    private LinearLayout geptLayout;
    private LinearLayout ceecLayout;
    private LinearLayout toeicLayout;
    private LinearLayout memberLayout;
    private LinearLayout innerMyWordsLayout;

    private MediaPlayer mediaPlayer = null;

    private boolean playingFlag = false;

    private int currentIndex = 0;
    private boolean isPageLoadedFlag = false;
    private boolean isAudioEnabledFlag = false;
    private boolean pendingPlayResume = false;
    private boolean sectionLocked;
    private boolean gept1Selected;
    private boolean gept2Selected;
    private boolean gept3Selected;
    private boolean ceec1Selected;
    private boolean ceec2Selected;
    private boolean ceec3Selected;
    private boolean ceec4Selected;
    private boolean ceec5Selected;
    private boolean ceec6Selected;
    private int sleepLearningMinutes;

    private RelativeLayout footerLayout;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton audioToggleButton;
    private ImageButton bookmarkButton2;
    private ImageButton fullTextButton;
    private ImageView bookmarkIcon;
    private ImageView abIcon;
    private ImageButton abButton;
    private ImageButton prevBookmarkButton;
    private ImageButton nextBookmarkButton;
    private ImageButton explainButton;

    private BitSet bookmarkSet = new BitSet();     // 儲存書籤
    private int currentPageIndex;
    private int speedIndex = 3;
    private int speedIndexValue;

    private RelativeLayout abLayout;

    private boolean isPageCountKnown;
    private boolean autoPlayFlag;

    private boolean isAutoScrollFlag;
    private boolean isSearchingFlag;
    private boolean isPausedFlag;
    private RangeMode playRange = RangeMode.RANGE_ALL;
    private int abStart;
    private int abEnd;
    private AbType abType = AbType.AB_TYPE_NONE;

    private Bitmap coverBitmap = null;         // 預設 default 圖片
    private BookBookmarkStore bookmarkStore = null;
    private ArticleBookmarkStore exampleBookmarkDb = null;

    private final ReadingHandler uiHandler = new ReadingHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_content);

        // ---------- 讀取登入狀態 ----------
        SharedPreferences memberTagSettings = getSharedPreferences("MemberTag", 0);
        // isBusy holds the login state. It decides whether word-level type 4 (member) and the
        // longer type list are offered.
        isBusy = memberTagSettings.getBoolean("IsLoggedIn", false);

        SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", 0);

        // ---------- 取得傳入參數 ----------
        Bundle intentExtras = getIntent().getExtras();
        bookId = intentExtras.getString("BookID", null);
        audioFileName = intentExtras.getString("BookDeliveryID", null);
        isFinishedFlag = intentExtras.getBoolean("IsIcrtNews", false);

        // 0 or a missing year means the current calendar year.
        currentSectionIndex = intentExtras.getInt("IcrtYear", 0);
        if (0 == currentSectionIndex) {
            Calendar calendar = Calendar.getInstance();
            currentSectionIndex = calendar.get(Calendar.YEAR);
        }

        isBookMode1 = intentExtras.getBoolean("LargeReading", false);

        // ---------- ICRT 新聞：限制標題最大行數 ----------
        if (isFinishedFlag) {
            TextView textViewTitle = (TextView) findViewById(R.id.textview_title_name);
            if (null != textViewTitle) {
                textViewTitle.setMaxLines(1);
            }
        }

        int startSentenceIndex = intentExtras.getInt("SentenceIndex", 0);

        // ---------- 綱目模式：恢復上次位置 ----------
        if (isBookMode1) {
            // -1 means resume. The last sentence is read from preferences named after bookId. A
            // null or empty bookId starts at 0.
            if (-1 == startSentenceIndex) {
                if(null != bookId && bookId.length() > 0) {
                    SharedPreferences lastPlaySettings = getSharedPreferences(bookId, 0);
                    startSentenceIndex = lastPlaySettings.getInt("LastSentence", 0);
                }
                else {
                    startSentenceIndex = 0;
                }
            }
            int startLeafIndex = intentExtras.getInt("LargeLeafIndex", 0);
            if(-1 == startLeafIndex) {
                if(null != bookId && bookId.length() > 0) {
                    SharedPreferences lastPlaySettings = getSharedPreferences(bookId, 0);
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

            currentIndex = 0;
            PageContent currentPageContent = sleBook.getLeafFirstSentence();
            // 取得目前頁面起始時間 (毫秒)
            if (null != currentPageContent) {
                // currentIndex stores the page start time in milliseconds. For example, startTime
                // 12.5 s gives 12500. The seek bar adds its offset to this value, so it must be
                // recomputed whenever the leaf changes.
                currentIndex = (int)(currentPageContent.startTime * 1000.0f);
            }
        } else {
            // ---------- 一般模式：恢復上次位置 ----------
            if (-1 == startSentenceIndex) {
                if(null != bookId && bookId.length() > 0) {
                    SharedPreferences lastPlaySettings = getSharedPreferences(bookId, 0);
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
        // The saved speed index is range-checked against FONT_SCALES, the array it indexes.
        // Out-of-range values fall back to 3.
        if(speedIndex < 0 || speedIndex >= FONT_SCALES.length) {
            speedIndex = 3;     // 初值 3
        }

        // ---------- sleToHome：回到首頁 ----------
        ImageButton sleToHome = (ImageButton)findViewById(R.id.btn_to_home);
        if(null != sleToHome) {
            // ICRT 新聞與綱目模式不顯示 Home 鍵
            sleToHome.setVisibility((!isFinishedFlag && !isBookMode1) ? View.VISIBLE : View.GONE);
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
                if(playingFlag || (RangeMode.RANGE_BOOKMARK != playRange)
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
            prevBookmarkButton.setVisibility(isBookMode1 ? View.VISIBLE : View.GONE);
            if (isBookMode1) {
                BookStore sleBook = BookStore.getInstance();
                prevBookmarkButton.setEnabled((sleBook.getLeafIndex() > 0) ? true : false);
            }
            prevBookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isBookMode1) {
                        return;
                    }
                    BookStore sleBook = BookStore.getInstance();
                    int currentLeaf = sleBook.getLeafIndex();
                    if(currentLeaf <= 0) {
                        return;
                    }
                    // 如果正在朗讀時按下「上一頁」，要先暫停朗讀
                    if(playingFlag) {
                        togglePlayPause();
                        pendingPlayResume = true;
                    }

                    int targetPosition;
                    // In bookmark mode the target comes from findPreviousSegmentIndex. A negative
                    // result falls back to the previous leaf.
                    if (RangeMode.RANGE_BOOKMARK == playRange) {
                        targetPosition = findPreviousSegmentIndex(bookId, currentLeaf);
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
                    loadHighlightBits(bookId, targetPosition);
                    if (RangeMode.RANGE_BOOKMARK == playRange) {
                        int nextBookmarkIndex = bookmarkSet.nextSetBit(0);
                        if(nextBookmarkIndex >= 0) {
                            sleBook.setCurrentIndex(nextBookmarkIndex);
                        }
                    }
                    isDisplayChanged = false;
                    refreshContentTextFromStart();

                    // The page start is recomputed after the leaf change and before
                    // restartPlayback, so playback and the seek bar use the new leaf's time base.
                    currentIndex = 0;
                    PageContent currentPageContent = sleBook.getLeafFirstSentence();
                    // 取得目前頁面起始時間 (毫秒)
                    if (null != currentPageContent) {
                        currentIndex = (int)(currentPageContent.startTime * 1000.0f);
                    }

                    showPicture = updatePictureButton();
                    restartPlayback();
                }
            });
        }

        if(null != nextBookmarkButton) {
            // 綱目模式才顯示上下頁
            nextBookmarkButton.setVisibility(isBookMode1 ? View.VISIBLE : View.GONE);
            if (isBookMode1) {
                BookStore sleBook = BookStore.getInstance();
                nextBookmarkButton.setEnabled((sleBook.getLeafIndex() < (sleBook.getLeafCount() - 1)) ? true : false);
            }
            nextBookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isBookMode1) {
                        // Button states are refreshed only when playNextSentence reports that it
                        // moved.
                        if (playNextSentence()) {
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
                    if(playingFlag) {
                        // 先停止播放, 再叫單字詞彙解釋
                        togglePlayPause();
                        pendingPlayResume = true;
                    }

                    // 取得目前播放句子的單字詞彙解釋
                    PageContent currentPageContent = null;
                    if(isBookMode1) {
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
                        ArrayList<String> explainList = currentPageContent.wordExplains;

                        if (null != explainList && explainList.size() > 0) {
                            String htmlHeader = "<img src=\"extend_02.png\" style=\"width:100%;max-width:180pt;\" /><br>";
                            stringBuilderTemp.append(htmlHeader);

                            for (String word : explainList) {
                                String replaceWord = word.replace("<phonetic>", " [").replace("</phonetic>", "]");
                                stringBuilderTemp.append(String.format("%s<br><br>", replaceWord));
                            }
                        }
                        if (null != currentPageContent.sentenceExplain) {
                            String htmlHeader = "<img src=\"extend_01.png\" style=\"width:100%;max-width:180pt;\" /><br>";
                            stringBuilderTemp.append(htmlHeader);

                            String SRC = currentPageContent.sentenceExplain;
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
        contentView = (TextView)findViewById(R.id.textview_current_time);

        // ---------- seekbarPlayer：播放進度 ----------
        progressBar = (SeekBar)findViewById(R.id.seekbar_play_time);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(null == mediaPlayer) {
                    return;
                }
                // onProgressChanged also fires when code sets the progress. isPageCountKnown is
                // true only between onStartTrackingTouch and onStopTrackingTouch, so only a user
                // drag causes a seek. Progress is a percentage of the track. With progress 50 and
                // a 60000 ms track, the offset is 30000 ms. That offset is added to currentIndex,
                // the page start in ms, and divided by 1000 to get the lookup time in seconds.
                if(isPageCountKnown) {
                    int duration = progressBar.getProgress() * getTrackDurationMs() / 100;
                    SearchResults sleCommon = null;
                    if (isBookMode1) {
                        sleCommon = BookStore.getInstance();
                    } else {
                        sleCommon = PageStore.getInstance();
                    }
                    int index = sleCommon.findIndexByTime((float)(currentIndex + duration) / 1000.0f);
                    if (jumpToPageCheck(index)) {
                        PageContent pageContent = sleCommon.getCurrentSentence();
                        // The seek goes to the start of the sentence that was found, not to the
                        // exact dragged time. The text offset passed on is in seconds and relative
                        // to the page start. For example, 42.0 s with a page start of 30000 ms
                        // gives 12.0.
                        mediaPlayer.seekTo((int)(pageContent.startTime * 1000.0f));
                        refreshContentText(pageContent.startTime - (float)currentIndex / 1000.0f);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The flag is set before updates are suspended, so drag events in between are
                // treated as user seeks.
                isPageCountKnown = true;
                suspendUpdates(); // 暫停朗讀位置更新
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isPageCountKnown = false;
                resumeUpdates(); // 繼續朗讀位置更新
            }
        });

        // ---------- btn_org：設定為原文提示模式 ----------
        final ImageButton orgButton = (ImageButton)findViewById(R.id.btn_org);
        if(null != orgButton) {
            orgButton.setBackgroundResource(isFirstLoad ? R.drawable.main_bt_org01 : R.drawable.main_bt_org01a);
            orgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isFirstLoad = isFirstLoad ? false : true;
                    orgButton.setBackgroundResource(isFirstLoad ? R.drawable.main_bt_org01 : R.drawable.main_bt_org01a);
                    showContent();
                }
            });
        }

        // ---------- btn_trl ----------
        final ImageButton trlButton = (ImageButton)findViewById(R.id.btn_trl);
        if(null != trlButton) {
            trlButton.setBackgroundResource(isAnimating ? R.drawable.main_bt_trl01 : R.drawable.main_bt_trl01a);
            trlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAnimating = isAnimating ? false : true;
                    trlButton.setBackgroundResource(isAnimating ? R.drawable.main_bt_trl01 : R.drawable.main_bt_trl01a);
                    showContent();
                }
            });
        }

        Configuration configuration = getResources().getConfiguration();
        // isDirty is true only for large or xlarge screen layouts. It is the default for full-text
        // mode and decides whether pictures are forced off.
        isDirty = ((Configuration.SCREENLAYOUT_SIZE_LARGE == (configuration.screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)) ||  // 平板
                (Configuration.SCREENLAYOUT_SIZE_XLARGE == (configuration.screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK)));

        // The saved full-text choice wins. Without one, tablets start in full text.
        dualLayout = sharedPreferences.getBoolean("IsFullText", isDirty);
        showPicture = updatePictureButton();
        if(showPicture) {
            // The default picture is loaded only when the picture is shown at start.
            coverBitmap = loadBitmap(bookId, "PIC_default.png");
        }
        else {
            coverBitmap =null;
        }

        // ---------- 小螢幕全文模式不顯示圖片 ----------
        if (!isDirty && dualLayout) {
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
                        if (!isDirty) {
                            // 縮小螢幕不顯示背景圖檔
                            setPictureVisible(false);
                            showPicture = false;
                        }
                    } else {
                        fullTextButton.setBackgroundResource(R.drawable.main_bt_fulltext01);
                        // 版面更動為字卡
                        if (!isDirty) {
                            // 小螢幕依目前句子是否有圖片決定顯示
                            PageContent currentPageContent = getCurrentSegment();
                            if (null != currentPageContent) {
                                showPicture = (null != currentPageContent.picture) ? true : false;
                                setPictureVisible(showPicture);
                            }
                        }
                    }

                    // 記錄最後一次設定
                    SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", 0);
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
                    SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", 0);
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
        currentOffset = sharedPreferences.getInt("LastWordLevelType", 0);
        if(!isBusy && (4 == currentOffset)) {
            currentOffset = 0;  // 未登入不會有member這一類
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
        sectionLocked = sharedPreferences.getBoolean("WordLevelToeic1", true);
        // MyWords 主功能單字
        isHighlighted = sharedPreferences.getBoolean("WordLevelMyWords0", true);
        isNoteVisible = sharedPreferences.getBoolean("WordLevelMyWords9", false);
        // MyWords 內層功能單字
        isAutoScrollFlag = sharedPreferences.getBoolean("WordLevelMyWords1", true);
        isSearchingFlag = sharedPreferences.getBoolean("WordLevelMyWords2", true);
        isPausedFlag = sharedPreferences.getBoolean("WordLevelMyWords3", true);
        hasSelection = sharedPreferences.getBoolean("WordLevelMyWords4", true);
        showMyWords5 = sharedPreferences.getBoolean("WordLevelMyWords5", true);
        isPageTurning = sharedPreferences.getBoolean("WordLevelMyWords6", true);
        hasSentenceSelection = sharedPreferences.getBoolean("WordLevelMyWords7", true);

        // level_bt_type：設定要顯示的單字等級
        ImageButton sleTypeButton = (ImageButton)findViewById(R.id.level_bt_type);
        if(null != sleTypeButton) {
            if(0 == currentOffset) {
                sleTypeButton.setBackgroundResource(R.drawable.level_bt_freq);
            }
            else if(1 == currentOffset) {
                sleTypeButton.setBackgroundResource(R.drawable.level_bt_gept);
            }
            else if(2 == currentOffset) {
                sleTypeButton.setBackgroundResource(R.drawable.level_bt_ceec);
            }
            else if(3 == currentOffset) {
                sleTypeButton.setBackgroundResource(R.drawable.level_bt_toeic);
            }
            else if(4 == currentOffset) {
                sleTypeButton.setBackgroundResource(R.drawable.level_bt_member);
            }
            showLevelTypePanel();
            sleTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(ReadingContentActivity.this);
                    alertDlg.setTitle(R.string.word_level_select_type);
                    // Logged-in users get the longer list, which is where item 4 (member) comes
                    // from. Picking the current type returns before the save and redraw.
                    alertDlg.setItems(isBusy ? R.array.word_level_types2 : R.array.word_level_types, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(0 == which) {
                                if(currentOffset == 0) {
                                    return; // 與「目前設定（頻率字等級）」相同, 不需要動作
                                }
                                currentOffset = 0;
                                sleTypeButton.setBackgroundResource(R.drawable.level_bt_freq);
                            }
                            else if(1 == which) {
                                if(1 == currentOffset) {
                                    return; // 與「目前設定（GEPT字彙等級）」相同, 不需要動作
                                }
                                currentOffset = 1;
                                sleTypeButton.setBackgroundResource(R.drawable.level_bt_gept);
                            }
                            else if(2 == which) {
                                if(2 == currentOffset) {
                                    return; // 與「目前設定（CEEC英文能力基準）」相同, 不需要動作
                                }
                                currentOffset = 2;
                                sleTypeButton.setBackgroundResource(R.drawable.level_bt_ceec);
                            }
                            else if(3 == which) {
                                if(3 == currentOffset) {
                                    return; // 與「目前設定（TOEIC常用字彙等級）」相同, 不需要動作
                                }
                                currentOffset = 3;
                                sleTypeButton.setBackgroundResource(R.drawable.level_bt_toeic);
                            }
                            else if(4 == which) {
                                if(4 == currentOffset) {
                                    return; // 與「目前設定（會員自訂單字等級）」相同, 不需要動作
                                }
                                currentOffset = 4;
                                sleTypeButton.setBackgroundResource(R.drawable.level_bt_member);
                            }
                            showLevelTypePanel();
                            // 記錄最後一次設定
                            SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("LastWordLevelType", currentOffset);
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
                    isAudioEnabledFlag = !isAudioEnabledFlag;
                    if (isAudioEnabledFlag) { // 有反覆朗讀旗標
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
                            // `which` indexes FONT_SCALES directly, so the play_speed_options
                            // entries must line up with that array.
                            if(which < 0 || which >= FONT_SCALES.length) {
                                return;
                            }
                            else if(which == speedIndex) {
                                return; // 與「目前設定」相同, 不需要動作
                            }
                            speedIndex = which;
                            setPlaybackSpeed(FONT_SCALES[speedIndex]);
                        }
                    });
                    alertDlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(speedIndex != speedIndexValue) {
                                // 記錄播放速度
                                SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", 0);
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
                            setPlaybackSpeed(FONT_SCALES[speedIndex]);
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
                if(isBookMode1) {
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
                    // Playback is paused here without setting pendingPlayResume, unlike the search
                    // and settings buttons.
                    if(playingFlag) {
                        // 先停止播放, 再叫書籤頁
                        togglePlayPause();
                    }
                    Intent intent = new Intent(ReadingContentActivity.this, ReadingBookmarkActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("BookID", bookId);
                    bundle.putBoolean("LargeReading", isBookMode1);
                    if(isBookMode1) {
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
                    if(playingFlag) {
                        // 先停止播放, 再叫搜尋頁
                        togglePlayPause();
                        pendingPlayResume = true;    // 希望暫停後, 下次繼續播放時停留在暫停時 (或停頓)點
                    }
                    Intent intent = new Intent(ReadingContentActivity.this, ReadingSearchActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("LargeReading", isBookMode1);
                    if(isBookMode1) {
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
                    SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", 0);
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
                // This local currentIndex is a sentence index and shadows the field of the same
                // name. The field holds the page start time in milliseconds.
                int currentIndex = 0;
                if(isBookMode1) {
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
                    alertDlg.setItems(isBookMode1 ? R.array.ex_play_range_options : R.array.play_range_options, new DialogInterface.OnClickListener() {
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
                    if(playingFlag) {
                        // 先停止播放, 再叫設定頁面
                        togglePlayPause();
                        pendingPlayResume = true;    // 希望暫停後, 下次繼續播放時停留在暫停時 (或停頓)點
                    }

                    Intent intent = new Intent(ReadingContentActivity.this, ReadingSettingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("LargeReading", isBookMode1);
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
                    if(playingFlag) {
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
                    // permission is requested with code 101 and nothing else happens on this path.
                    if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                        showSpeechRecognition(speechText);
                    }
                    else {
                        ActivityCompat.requestPermissions(ReadingContentActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                101);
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
                        if(playingFlag) {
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
        refreshContentTextFromStart();

        // 設定捲動屬性
        leftContentText.setMovementMethod(new ScrollingMovementMethod());
        noteInput.setMovementMethod(new ScrollingMovementMethod());

        // 讀取各書籤並將目前書籤值設定其中
        if(isBookMode1) {
            // In book mode, bookmarks are stored per leaf in their own database and loaded for the
            // current leaf. Article mode uses a per-book store. Exactly one of exampleBookmarkDb
            // and bookmarkStore is non-null.
            exampleBookmarkDb = new ArticleBookmarkStore(this, getString(R.string.reading_ex_bookmark_db));
            exampleBookmarkDb.open();

            BookStore sleBook = BookStore.getInstance();
            int startLeafIndex = sleBook.getLeafIndex();  // 目前頁號
            loadHighlightBits(bookId, startLeafIndex);
        }
        else {
            bookmarkStore = new BookBookmarkStore(this, "readingbookmark.sqlite");
            bookmarkStore.open();

            loadSelection(bookId);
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

}

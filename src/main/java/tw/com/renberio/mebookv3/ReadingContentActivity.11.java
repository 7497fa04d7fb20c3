package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import java.lang.ref.WeakReference;
import java.util.BitSet;
import java.util.Calendar;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.SyEditText;
import tw.com.soyong.utility.TreeNode;

/**
 * Reading screen that plays a chapter's audio alongside its text. isBookMode picks BookStore
 * (sentences grouped into leaves) or PageStore (pages) as the data source. All playback progress
 * is driven by PlaybackHandler polling the MediaPlayer.
 */
public class ReadingContentActivity extends AppCompatActivity
        implements SyEditText.SelectionListener, PlayerDialog.OnPlayerEventListener, SpeedDialog.OnSpeedChangeListener {
    private static final int MESSAGE_CONTINUE_PLAY_SPEECH = 202;
    /**
     * Polling period of the update loop, and the delay before the first poll after a jump. At 50
     * ms the loop runs about 20 times per second.
     */
    private static final long MESSAGE_DELAY_START_PLAYER_MS = 50;
    private static final int MESSAGE_PERIODICAL_UPDATE_PLAYER = 201;
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 101;

    private enum RangeMode {
        RANGE_ALL,
        RANGE_AB,
        RANGE_BOOKMARK,
    }

    private enum AbType {
        AB_TYPE_NONE,
        AB_TYPE_A,
        AB_TYPE_B
    }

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
                        // Both position and currentIndex are track-absolute milliseconds, so the
                        // difference is the position within this track. Example: currentIndex
                        // 60000, position 90000, duration 120000 gives (30000*100)/120000 = 25.
                        int percentage = (int) (((currentPosition - activity.currentIndex) * 100.0) / duration);
                        activity.progressBar.setProgress(percentage);
                    }

                    // Subtitle lookup takes seconds relative to the track start. In the same
                    // example, (90000-60000)/1000 = 30.0.
                    activity.refreshContentText((currentPosition - activity.currentIndex) / 1000f);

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
                        if (activity.currentSegmentIndex > 0) {
                            // 設定每個頁段結束後等待的時間
                            activity.endOffset = activity.currentSegmentIndex;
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
                        if (activity.autoLooping) {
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
                                    // currentIndex 60000 and duration 120000 give 179800.
                                    abEndTime = activity.currentIndex + activity.getTrackDurationMs() - 200; // 章節結束時間
                                } else if (pc.endTime > 0) {
                                    abEndTime = (int) (pc.endTime * 1000);
                                } else {
                                    // An end sentence without its own end time ends where the next
                                    // sentence starts. If there is no next sentence, the track end
                                    // is used.
                                    pc = searchResults.getSentence(activity.abEnd + 1);
                                    if (pc == null) {
                                        abEndTime = activity.currentIndex + activity.getTrackDurationMs() - 200; // 章節結束時間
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
                                    activity.refreshContentText(pc.startTime - activity.currentIndex / 1000f);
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
                                activity.refreshContentText(pc.startTime - activity.currentIndex / 1000f);
                                activity.updateProgress();
                                sendEmptyMessageDelayed(MESSAGE_PERIODICAL_UPDATE_PLAYER, MESSAGE_DELAY_START_PLAYER_MS);
                                return;
                            }
                            if (activity.isBookMode) {
                                // 書冊模式-只朗讀書籤句
                                if (2 == activity.abSelectionState || 3 == activity.abSelectionState) {
                                    // 找到下一個句子有書籤的的位置，並開始播放
                                    final BookStore bookStore = BookStore.getInstance();
                                    int position = bookStore.getLeafIndex();
                                    int sentenceIndex = activity.findNextValidSentence(activity.bookId, position);
                                    if (sentenceIndex > 0) {
                                        if (activity.seekToSentence(sentenceIndex, true)) {
                                            if (activity.prevBookmarkButton != null) {
                                                activity.prevBookmarkButton.setEnabled(true);
                                            }
                                            if (activity.nextBookmarkButton != null) {
                                                // Next is enabled only when the sentence is not on
                                                // the last leaf.
                                                activity.nextBookmarkButton.setEnabled(sentenceIndex < (bookStore.getLeafCount() - 1));
                                            }
                                            return;
                                        }
                                    } else if (3 == activity.abSelectionState) {
                                        // 從頭搜尋有加入書籤的句子
                                        position = -1;
                                        sentenceIndex = activity.findNextValidSentence(activity.bookId, position);
                                        if (sentenceIndex >= 0) {
                                            if (activity.seekToSentence(sentenceIndex, true)) {
                                                if (activity.prevBookmarkButton != null) {
                                                    activity.prevBookmarkButton.setEnabled(true);
                                                }
                                                if (activity.nextBookmarkButton != null) {
                                                    activity.nextBookmarkButton.setEnabled(sentenceIndex < (bookStore.getLeafCount() - 1));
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
                                    activity.refreshContentText(pc.startTime - activity.currentIndex / 1000f);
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
                                    activity.refreshContentText(pc.startTime - activity.currentIndex / 1000f);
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
                                    if (1 == activity.abSelectionState) {
                                        // 從打開章節的第一個句子開始播放
                                        activity.jumpToPage(0);
                                        PageContent pc = BookStore.getInstance().getCurrentSentence();
                                        activity.mediaPlayer.seekTo((int) (pc.startTime * 1000));
                                        activity.refreshContentText(pc.startTime - activity.currentIndex / 1000f);
                                        activity.updateProgress();
                                        sendEmptyMessageDelayed(MESSAGE_PERIODICAL_UPDATE_PLAYER, MESSAGE_DELAY_START_PLAYER_MS);
                                        return;
                                    }

                                    if (2 == activity.abSelectionState || 3 == activity.abSelectionState) {
                                        // 跳到下一個可以朗讀的句子
                                        boolean applied = activity.playNextSentence();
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
                                        } else if (3 == activity.abSelectionState) {
                                            // 重新開始朗讀整章的句子(不管有無加入書籤)
                                            activity.seekToSentence(0, false);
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
                                    if (activity.repeatAll || activity.timerEnabled) {
                                        // 全部循環或計時播放時，從第一頁重新播放
                                        activity.jumpToPage(0);
                                        PageContent pc = PageStore.getInstance().getCurrentSentence();
                                        activity.mediaPlayer.seekTo((int) (pc.startTime * 1000));
                                        activity.refreshContentText(pc.startTime - activity.currentIndex / 1000f);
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
                            activity.refreshContentText(pc.startTime - activity.currentIndex / 1000f);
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

    private final PlaybackHandler uiHandler = new PlaybackHandler(this); // 朗讀更新的handler

    private SeekBar progressBar;

    private ImageButton playButton;
    private ImageView bookmarkIcon;
    private ImageButton bookmarkButton2;
    private ImageView abIcon;
    private ImageButton prevBookmarkButton;
    private ImageButton nextBookmarkButton;

    private boolean isAudioEnabled;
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
    private int currentSectionIndex;

    private int currentOffset = 0;
    private String bookId;
    private boolean isBookMode = false;
    private boolean isBookmarked = false;

    private int abStart; // 區間播放的開始句子
    private int abEnd; // 區間播放的結束句子
    private int abSelectionState; // 書冊模式的播放方式
    private boolean abRangeSet = false; // 是否已經選擇了AB播放範圍

    private MediaPlayer mediaPlayer = null; // 用於播放放音檔的mediaPlayer物件
    private boolean playing = false;
    private int seekPosition = 0; // 頁段播放起始位置
    private long lastSaveTimeMs; // 計時停止播放的時間點(毫秒)
    private boolean timerEnabled = false; // 是否啟用計時播放
    private int currentIndex = 0; // 目前音檔的起始時間(毫秒)
    /**
     * Despite its name, this holds the reread count applied to each new segment.
     */
    private int pendingPageIndex; // 單句重讀設定次數
    private int remainingSentenceRepeats; // 剩餘重讀次數
    private int abEndMs = 0;
    private int currentSegmentIndex; // 每頁段結束後的等待秒數設定
    private int endOffset; // 每頁等待播放時間(秒)

    private boolean isPauseRequested = false; // 是否由播放暫停(使用者點擊暫停按鈕)
    private boolean autoAdvance; // 暫停等待中，稍後自動繼續播放
    private boolean autoLooping; // 單句是否要循環
    private boolean repeatAll; // 頁數模式播放完畢後是否從頭循環
    private RangeMode playRange = RangeMode.RANGE_ALL;

    private BookBookmarkStore bookmarkStore = null;  // 頁數模式書籤處理DB
    private ArticleBookmarkStore exampleBookmarkDb = null; // 書冊模式書籤處理DB
    private BitSet bookmarkSet = new BitSet(); // 書籤index集合

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player is released and cleared so later null checks see no player. Periodic polls
        // are removed only when it was still playing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                uiHandler.removeMessages(MESSAGE_PERIODICAL_UPDATE_PLAYER);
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
            int count = pendingPageIndex;
            if (count <= 0) {
                count = 0;
            }
            remainingSentenceRepeats = count;
            // 設定整章播放內容時，每頁段的停留時間
            endOffset = 0;
            count = currentSegmentIndex;
            if (count <= 0) {
                count = 0;
            }
            endOffset = count;
        }

        return applied;
    }

    /**
     * Same as advanceToNextSentence but moves by a whole leaf or page. The resume-from-wait and
     * clamping rules are the same.
     */
    public boolean advanceToNextLeaf() {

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
            applied = bookStore.nextLeaf();
        } else {
            PageStore pageStore = PageStore.getInstance();
            applied = pageStore.nextLeaf();
        }

        if (applied) {
            showContent();
            // Set the page reread count
            remainingSentenceRepeats = 0;
            int count = pendingPageIndex;
            if (count <= 0) {
                count = 0;
            }
            remainingSentenceRepeats = count;
            // Set the wait time after each page
            endOffset = 0;
            count = currentSegmentIndex;
            if (count <= 0) {
                count = 0;
            }
            endOffset = count;
        }

        return applied;
    }

}

package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity implements SyEditText.SelectionListener, PlayerController.OnPlayerEventListener, SleepLearningDialog.OnSpeedChangeListener {

    private WebView contentWebView;
    private boolean isReady;
    private String bookId;
    private String bookPath;
    private int sentenceIndex;
    private int pendingPageIndex;
    private int currentSegmentIndex;
    private boolean autoLooping;
    private int currentSectionIndex;
    private boolean isBusy = false;
    private boolean isEditing = false;
    private boolean isBookMode = false;
    private MediaPlayer mediaPlayer = null;
    private boolean playing = false;
    private boolean isPageLoaded = false;
    private int seekPosition = 0;
    private int currentIndex = 0;
    private boolean isSeeking = false;

    private ActionMode actionMode = null;

    private final PlaybackHandler uiHandler = new PlaybackHandler(this);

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
                        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the item stays in the bar
                        // instead of the overflow menu.
                        item.setShowAsAction(2);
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
                    // The add-to-my-words item appears only while isBusy is true, and only when
                    // the lookup item was also added.
                    if (isBusy) {
                        item = menu.add(1, R.id.item_add_to_mywords, 0, R.string.add_to_mywords);
                        item.setIcon(R.drawable.ic_exposure_plus_1_black);
                        item.setShowAsAction(2);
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
                        int iData = data.getIntExtra("BookmarkSentence", 0);
                        // Seek and refresh only when jumpToPage reports a change. The refresh
                        // argument is the millisecond gap divided by 1000. For example,
                        // seekPosition 12500 with currentIndex 10000 gives 2.5.
                        if(jumpToPage(iData)) {
                            mediaPlayer.seekTo(seekPosition);
                            refreshContentText((seekPosition - currentIndex) / 1000.0f);
                            updateProgress();
                        }
                    }
                    // Highlights are reloaded on RESULT_OK even when no Intent came back.
                    if (isBookMode) {
                        int currentState = BookStore.getInstance().getCurrentState();
                        loadHighlightBits(bookId, currentState);
                    } else {
                        loadSelection(bookId);
                    }
                }
                break;
            case 1002:
                if (Activity.RESULT_OK == resultCode) {
                    if (data != null) {
                        int iData = data.getIntExtra("SearchSentence", 0);
                        if(jumpToPage(iData)) {
                            mediaPlayer.seekTo(seekPosition);
                            refreshContentText((seekPosition - currentIndex) / 1000.0f);
                            updateProgress();
                        }
                    }
                }
                // This runs whatever the result code was. Clearing isPageLoaded first means
                // playback is resumed once, and only if it was paused.
                if (this.isPageLoaded) {
                    this.isPageLoaded = false;
                    if (!this.playing) {
                        this.togglePlayPause();
                    }
                }
                break;
            case 1003:
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String tempA;
                String tempB;
                // The local autoLooping shadows the field, so the field is reached only through
                // this.autoLooping.
                int tempI, repeatTimes = 0, repeatInterval = 0;
                boolean tempZ, autoLooping = true;
                // These preferences are stored as strings. A non-numeric value leaves the matching
                // local at 0.
                tempA = sharedPref.getString("reading_repeat_play_times", "0");
                tempB = sharedPref.getString("reading_repeat_play_interval", "0");
                try {
                    tempI = Integer.parseInt(tempA);
                    repeatTimes = tempI;
                } catch (NumberFormatException e) {
                }
                try {
                    tempI = Integer.parseInt(tempB);
                    repeatInterval = tempI;
                } catch (NumberFormatException e) {
                }
                tempZ = sharedPref.getBoolean("reading_auto_looping", true);
                autoLooping = tempZ;
                int abSelectionState = 0;
                tempB = sharedPref.getString("reading_ex_play_mode", "0");
                try {
                    tempI = Integer.parseInt(tempB);
                    abSelectionState = tempI;
                } catch (NumberFormatException e) {
                }

                // The repeat count is kept in pendingPageIndex and the interval in
                // currentSegmentIndex.
                if (repeatTimes != this.pendingPageIndex) {
                    this.pendingPageIndex = repeatTimes;
                }
                if (repeatInterval != this.currentSegmentIndex) {
                    this.currentSegmentIndex = repeatInterval;
                }
                if (autoLooping != this.autoLooping) {
                    this.autoLooping = autoLooping;
                }
                // Playback is resumed here, before currentSectionIndex takes the new play mode.
                if (this.isPageLoaded) {
                    this.isPageLoaded = false;
                    if (!this.playing) {
                        this.togglePlayPause();
                    }
                }
                if (abSelectionState != this.currentSectionIndex) {
                    this.currentSectionIndex = abSelectionState;
                }

                break;
            // These codes only resume a paused page, whatever the result code.
            case 1004:
            case 1005:
                if (this.isPageLoaded) {
                    this.isPageLoaded = false;
                    if (!this.playing) {
                        this.togglePlayPause();
                    }
                }
                break;
            default:
                break;
        }
    }

}

/*
 * Runs one menu's quiz as a sequence of questions, one at a time. The sequence comes from the
 * content SQLite database, and each question's data comes from the per-table loaders. Each
 * question is shown through a question WebView or image, an option list or a fill-in field, and
 * listening questions play a millisecond range of an audio file. onCreate opens both databases,
 * reads the sequence, restores the saved index and calls loadQuizItem. The prev and next buttons
 * call moveToPrevious and moveToNext, which reload the screen and start the audio or the reminder
 * again. The fields quizType and the current loader item decide what the adapter, showAnswer,
 * showResponse and refreshQuestionView read. audioStartMs, audioEndMs and firstPlayPending are
 * shared by the loaders' range parsing, the polling handler and the player listeners.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.mebookv3.ListeningFillinLoader.ListeningFillinItem;
import tw.com.renberio.mebookv3.ListeningIndependentLoader.ListeningIndependentItem;
import tw.com.renberio.mebookv3.ListeningIntegratedLoader.ListeningIntegratedItem;
import tw.com.renberio.mebookv3.ListeningSubQuestionLoader.ListeningSubQuestionItem;
import tw.com.renberio.mebookv3.ReadingFillinLoader.ReadingFillinItem;
import tw.com.renberio.mebookv3.ReadingIndependentLoader.ReadingIndependentItem;
import tw.com.renberio.mebookv3.ReadingIntegratedLoader.ReadingIntegratedItem;
import tw.com.renberio.mebookv3.ReadingPassageLoader.ReadingPassageItem;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;

public class VocQuizActivity extends AppCompatActivity {

    /**
     * One row of the sequence table. tableName picks the QuizType branch in loadQuizItem and qid
     * is the key passed to that loader's getItem. Rows with a blank table or qid are never added
     * to quizItems.
     */
    public class QuizItem {
        String remind;
        String title;
        String tableName;
        String qid;
    }

    /**
     * Set by loadQuizItem from the row's table name. Every rendering, option, answer and button
     * method branches on it. LISTENING_FILLIN has no option list and no answer input, and its
     * show-answer button is hidden.
     */
    private enum QuizType {
        LISTENING_INDEPENDENT,
        LISTENING_INTEGRATED,
        READING_INTEGRATED,
        READING_INDEPENDENT,
        READING_FILLIN,
        LISTENING_FILLIN
    }

    /**
     * Key for the sequence query, for history records and for the per-menu index in
     * QuizStateStore; read from the "menu_id" extra.
     */
    private String menuId;
    /**
     * Names the book folder under the storage root. Image and audio paths and every WebView base
     * URL are built from it, and so are the history database and the state file names.
     */
    private String bookId;
    /**
     * Only used to build the content database file name in onCreate.
     */
    private String deliveryId;

    private ContentDatabase menuDatabase;
    private QuizHistoryDatabase quizHistoryDatabase = null;

    /**
     * qid of the question on screen, copied in loadQuizItem and written with each history record.
     */
    private String currentQid;

    /**
     * Filled by loadMenuIds with every menu whose content_yn is positive, in menu_id order.
     */
    private ArrayList<String> menuIds;

    /**
     * Ordered questions of the current menu, in test_order. Built once in onCreate; an empty list
     * makes loadQuizItem return false, and onCreate then shows the error dialog.
     */
    private ArrayList<QuizItem> quizItems;
    /**
     * Position in quizItems. It is restored from QuizStateStore in onCreate and moved by one step
     * per prev or next. loadQuizItem resets it to 0 when it is out of range.
     */
    private int quizIndex;

    private ListeningIndependentLoader listeningIndependentLoader;
    private ListeningIntegratedLoader listeningIntegratedLoader;
    private ListeningSubQuestionLoader listeningSubQuestionLoader;

    private ListeningFillinLoader listeningFillinLoader;

    private ReadingIndependentLoader readingIndependentLoader;
    private ReadingIntegratedLoader readingIntegratedLoader;
    private ReadingPassageLoader readingPassageLoader;

    private ReadingFillinLoader readingFillinLoader;

    private QuizType quizType;

    /**
     * Only the item that matches quizType is refreshed by loadQuizItem; the others keep values
     * from earlier questions. listeningSubQuestionItem is looked up from the integrated item's
     * subQuestionId.
     */
    private ListeningIndependentItem listeningIndependentItem;
    private ListeningIntegratedItem listeningIntegratedItem;
    private ListeningSubQuestionItem listeningSubQuestionItem;

    private ListeningFillinItem listeningFillinItem;

    private ReadingIndependentItem readingIndependentItem;
    private ReadingIntegratedItem readingIntegratedItem;
    /**
     * Passage shared by a group of reading questions, looked up through
     * readingIntegratedItem.passageId.
     */
    private ReadingPassageItem readingPassageItem;

    private ReadingFillinItem readingFillinItem;

    private OptionAdapter optionAdapter;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton keywordButton;

    /**
     * Last non-empty remind of the sequence. It is shown once as an overlay before question 0 and
     * then cleared, and moveToPrevious also clears it so returning to the first question does not
     * show it again.
     */
    private String remindText = "";

    /**
     * Counts the calls of loadQuizItem that reach a quiz item.
     */
    private int loadCount = 0;

    private TextView titleView;

    /**
     * True while the script or translation view is toggled on. loadQuizItem resets it to false,
     * and both getItem and refreshQuestionView read it.
     */
    private boolean showingText = false;
    /**
     * Zero-based index of the chosen option, or -1 for none. Once it is 0 or more, further taps
     * are ignored until the next question resets it.
     */
    private int selectedIndex = -1;

    /**
     * Percentage passed to the HTML builders: 120 becomes font-size:120% in buildHtml.
     */
    private int fontSize = 120;

    /**
     * subQuestionId of the last integrated listening question shown. When it changes, the
     * sub-question audio is due to play first. It starts empty, so the first integrated question
     * with a non-empty id sets firstPlayPending.
     */
    private String lastSubQuestionId = "";

    /**
     * Name of the file the player has prepared. It is null while a file is being prepared, so a
     * second request for the same name prepares it again instead of skipping.
     */
    private String loadedAudioName = null;

    private MediaPlayer mediaPlayer = null;
    /**
     * Becomes true only in onPrepared; seekAndPlayAudio refuses to start the player before that.
     */
    boolean audioPrepared = false;
    /**
     * True from seekAndPlayAudio's start until polling reaches the range end, completion fires, or
     * a pause path clears it. The pause paths check it before touching the player.
     */
    boolean audioPlaying = false;

    private HashMap<String, String> menuExplains;

    /**
     * Clip range in milliseconds set by parseAudioRange. An end of 0 means play to the file end:
     * isBeforeAudioEnd replaces it with the duration.
     */
    private int audioStartMs = 0;
    private int audioEndMs = 0;
    private int audioDurationMs = 0;

    /**
     * For integrated listening, true means the sub-question segment is still to be played or is
     * playing. When it ends, the question's own range from listeningIntegratedItem.mp3Time
     * follows.
     */
    boolean firstPlayPending = true;

    /**
     * Opens the generic content screen for a menu explanation, passing the content key and the
     * localized explanation title as extras.
     */
    private void openMenuExplainActivity(String contentKey) {
        Intent intent = new Intent(this, GenericContentActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("ContentKey", contentKey);
        bundle.putString("Title", getString(R.string.testing_question_explanation));

        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Decides whether playback should keep going at the given position. If no end was parsed but
     * the duration is known, the end becomes the duration, which changes audioEndMs for later
     * calls. Example: end 0, duration 95000 gives end 95000, so 94980 returns true and 95010
     * false. If both are 0, the end stays 0 and the method keeps returning true, so only the
     * completion listener stops the polling.
     */
    private boolean isBeforeAudioEnd(int aNextPosMilliSeconds) {
        if (audioEndMs == 0 && audioDurationMs > 0) {
            audioEndMs = audioDurationMs;
        }
        return (audioEndMs <= 0 || aNextPosMilliSeconds < audioEndMs);
    }

    /**
     * Created with the activity on the main thread, so its polling messages run on the same thread
     * as the player listeners and the click handlers.
     */
    private final PlaybackHandler playbackHandler = new PlaybackHandler(this);

    /**
     * Polls the player position while a clip plays. The class is static and holds the activity
     * only weakly, so queued messages do not keep a finished activity alive. A cleared reference
     * makes a message do nothing.
     */
    private static class PlaybackHandler extends Handler {
        private final
        WeakReference<VocQuizActivity> ref;

        PlaybackHandler(VocQuizActivity quizActivity) {
            ref = new WeakReference<>(quizActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            VocQuizActivity quizActivity = ref.get();
            if (quizActivity == null)
                return;

            switch (msg.what) {
                // Message 201 is one polling tick: it is sent by seekAndPlayAudio and removed by
                // every pause or stop path.
                case 201:

                    int pos = quizActivity.mediaPlayer.getCurrentPosition();
                    boolean continuePlayback = quizActivity.isBeforeAudioEnd(pos);

                    // Before the end it reposts itself every 50 ms, so playback can run up to
                    // about one tick past audioEndMs before it is paused.
                    if (continuePlayback) {
                        // 繼續播放中
                        Message msgSend = obtainMessage(201);
                        sendMessageDelayed(msgSend, 50);
                    } else {
                        // 播放已結束
                        quizActivity.mediaPlayer.pause();

                        if (quizActivity.audioPlaying)
                            quizActivity.audioPlaying = false;

                        // The sub-question segment just ended; this switches to the question's own
                        // segment exactly once per pending flag.
                        if (quizActivity.firstPlayPending) {
                            // 第1次播放已結束，接下來播放題目音檔

                            quizActivity.firstPlayPending = false;

                            // Only integrated listening has a second segment; the other types just
                            // stop here.
                            if (QuizType.LISTENING_INTEGRATED == quizActivity.quizType &&
                                    quizActivity.listeningIntegratedItem != null &&
                                    quizActivity.listeningIntegratedItem.mp3Time != null) {

                                // 設定要播放的起迄範圍
                                quizActivity.parseAudioRange(quizActivity.listeningIntegratedItem.mp3Time);

                                // If the question audio is in the same file as the sub-question
                                // audio, the player only seeks to the new start. Otherwise a new
                                // file is prepared, and its onPrepared starts it through
                                // showRemindOrResume.
                                if (quizActivity.listeningSubQuestionItem != null &&
                                        quizActivity.listeningSubQuestionItem.mp3Name.compareToIgnoreCase(quizActivity.listeningIntegratedItem.mp3Name) == 0) {
                                    quizActivity.seekAndPlayAudio();
                                } else {
                                    // play quiz mp3
                                    String audioName =
                                            quizActivity.listeningIntegratedItem.mp3Name;
                                    if (audioName != null) {
                                        // Appends ".mp3" when the name has no extension: "q01"
                                        // becomes "q01.mp3" and "q01.wav" is kept. A dot at index
                                        // 0 is not treated as an extension.
                                        String dot3 = audioName.lastIndexOf(".") > 0 ? audioName.substring(audioName.lastIndexOf(".")) : "";
                                        if (dot3.length() == 0)
                                            audioName += ".mp3";
                                        // Uses playAudio, whose completion listener does not
                                        // chain, so the question segment ends playback.
                                        quizActivity.playAudio(audioName);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shows a modal message whose only button dismisses it and finishes with result 1, the same
     * result as the back key.
     */
    private void showErrorAndExit(String errorMessage) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(errorMessage);
        alertDialog.setPositiveButton(getResources().getString(R.string.back),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finishWithResult(1);
                    }
                });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * 依音檔時間文字（M:S:d-M:S:d）分析出audioStartMs, audioEndMs
     *
     */
    private void parseAudioRange(String mp3Range) {
        // An empty or missing range resets both ends to 0, so the whole file plays with the end
        // taken from the duration.
        if (mp3Range == null || mp3Range.length() == 0) {
            audioStartMs = 0;
            audioEndMs = 0;
            return;
        }

        // parse start
        int pos = 0;
        // Walks the text with start and end indexes. Each field must have at least one character
        // before its separator, because end must be greater than 0. If any separator is missing,
        // the method returns without changing audioStartMs or audioEndMs.
        int start = 0;
        int end = mp3Range.indexOf(":", pos);
        if (end > 0) {
            int startMinutes = Integer.valueOf(mp3Range.substring(start, end));
            start = end + 1;
            end = mp3Range.indexOf(":", start);
            if (end > 0) {
                int startSeconds = Integer.valueOf(mp3Range.substring(start, end));
                start = end + 1;
                end = mp3Range.indexOf("-", start);
                if (end > 0) {
                    // 十分之一秒
                    float startFraction = Integer.valueOf(mp3Range.substring(start, end)).floatValue() * 0.1f;
                    // Example "1:05:3-1:12:0": minutes 1, seconds 5 and tenths 3 give 65.3 s for
                    // the start.
                    float startTimeSeconds = startMinutes * 60.0f + startSeconds + startFraction;

                    // parse end
                    start = end + 1;
                    end = mp3Range.indexOf(":", start);
                    if (end > 0) {
                        int endMinutes = Integer.valueOf(mp3Range.substring(start, end));
                        start = end + 1;
                        end = mp3Range.indexOf(":", start);
                        if (end > 0) {
                            int endSeconds = Integer.valueOf(mp3Range.substring(start, end));
                            start = end + 1;
                            // 十分之一秒
                            float endFraction = Integer.valueOf(mp3Range.substring(start)).floatValue() * 0.1f;
                            float endTimeSeconds = endMinutes * 60.0f + endSeconds + endFraction;

                            // The example gives audioStartMs 65300 and audioEndMs 72000; both
                            // fields are assigned only after both ends parsed.
                            audioStartMs = (int) (startTimeSeconds * 1000.0f);
                            audioEndMs = (int) (endTimeSeconds * 1000.0f);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops any playback and cancels polling before finishing. Result 1 is back and 2 is go home.
     * The player itself is released in onDestroy.
     */
    private void finishWithResult(int result) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playbackHandler.removeMessages(201);//cancel playback polling
            }
        }

        setResult(result);
        finish();
    }

    /**
     * Returns the explain key stored by loadMenuIds for the menu, or null when there is none.
     */
    private String getMenuExplain(String menuID) {
        if (menuExplains == null || menuExplains.size() == 0)
            return null;

        return menuExplains.get(menuID);
    }

    /**
     * Reads every distinct menu row ordered by menu_id and keeps only menus whose content_yn is
     * positive. It stores their explain text when it is non-empty. If the wrapper is not open, the
     * lists stay null. Query exceptions are printed, and the lists keep whatever rows were read
     * before the failure.
     */
    private void loadMenuIds(ContentDatabase contentDatabase) {

        if (contentDatabase == null)
            return;

        if (!contentDatabase.isOpened())
            return;

        menuIds = new ArrayList<String>();
        menuExplains = new HashMap<String, String>();

        SQLiteDatabase db = contentDatabase.getDatabase();
        if (db == null)
            return;

        Cursor cursor = null;

        try {
            String strQuery = "SELECT DISTINCT menu_id, menu_name, content_yn, [explain] FROM menu ORDER BY menu_id";

            cursor = db.rawQuery(strQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    String menuID = cursor.getString(0);

                    int menuContentValue = cursor.getInt(2);

                    if (menuContentValue > 0) {
                        menuIds.add(menuID);

                        String explain = cursor.getString(3);
                        if (explain != null && explain.length() > 0) {
                            menuExplains.put(menuID, explain);
                        }
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds quizItems and remindText for one menu. The number of underscore-separated levels in
     * menuId picks which sequence column to match, and the rows are ordered by test_order. Outside
     * one to three levels the list stays empty, loadQuizItem fails, and onCreate shows the error
     * dialog.
     */
    private void loadQuizItems(ContentDatabase menuDatabase, String menuId) {

        if (menuDatabase == null)
            return;

        if (!menuDatabase.isOpened())
            return;

        remindText = "";
        quizItems = new ArrayList<QuizItem>();

        int levelCount = countLevels(menuId);
        if (levelCount <= 0 || levelCount > 3)
            return;

        // The explain button is set up before the query and stays hidden when the menu has no
        // explain text.
        final ImageButton explainButton = (ImageButton) findViewById(R.id.quiz_bt_menu_explain);
        if (explainButton != null) {
            final String explain = getMenuExplain(menuId);
            explainButton.setVisibility((explain != null) ? View.VISIBLE : View.GONE);
            explainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMenuExplainActivity(explain);
                }
            });
        }

        SQLiteDatabase db = menuDatabase.getDatabase();
        if (db == null)
            return;

        Cursor cursor = null;

        try {
            String strQuery;
            // Example: "3_2" has two levels, so rows are matched on menu2_id; "3_2_1" matches on
            // menu3_id.
            if (1 == levelCount)
                strQuery = "SELECT menu1_id, remind, [set], [table], [qid], [mp3], [mp3_time] FROM sequence WHERE [menu1_id] = ? ORDER BY test_order";
            else if (2 == levelCount)
                strQuery = "SELECT menu2_id, remind, [set], [table], [qid], [mp3], [mp3_time] FROM sequence WHERE [menu2_id] = ? ORDER BY test_order";
            else
                strQuery = "SELECT menu3_id, remind, [set], [table], [qid], [mp3], [mp3_time] FROM sequence WHERE [menu3_id] = ? ORDER BY test_order";

            // menuId is bound as a parameter rather than concatenated into the SQL.
            cursor = db.rawQuery(strQuery, new String[]{menuId});

            if (cursor.moveToFirst()) {
                do {
                    QuizItem quizItem = new QuizItem();
                    cursor.getString(0);
                    quizItem.remind = cursor.getString(1);
                    quizItem.title = cursor.getString(2);
                    quizItem.tableName = cursor.getString(3);
                    quizItem.qid = cursor.getString(4);
                    cursor.getString(5);
                    cursor.getString(6);

                    // Rows without a table name or qid cannot be loaded and are skipped, but their
                    // remind text is still taken below.
                    if (quizItem.tableName != null && quizItem.tableName.trim().length() > 0 &&
                            quizItem.qid != null && quizItem.qid.trim().length() > 0)
                        quizItems.add(quizItem);

                    // A later non-empty remind replaces an earlier one, so the last one in
                    // test_order wins.
                    if (quizItem.remind != null && quizItem.remind.length() > 0)
                        remindText = quizItem.remind;

                } while (cursor.moveToNext());
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // 以"_"分隔的層數
    private int countLevels(String menuId) {
        if (menuId == null || menuId.length() == 0)
            return 0;

        int count = 1;
        int index = menuId.indexOf("_", 0);
        while (index >= 0) {
            count++;
            // Steps past the underscore just found, so the next search does not find it again.
            index ++;
            index = menuId.indexOf("_", index);
        }
        return count;
    }

    /**
     * Supplies up to four answer options for the current choice question. As an inner class it
     * reads quizType, showingText, selectedIndex and the current items directly, so
     * notifyDataSetChanged is enough to redraw after any of them changes.
     */
    public class OptionAdapter extends BaseAdapter {

        private final Context context;

        OptionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {

            int count = 0;

            if (QuizType.LISTENING_INDEPENDENT == quizType) {

                if (listeningIndependentItem == null)
                    return count;

                if (listeningIndependentItem.option1 == null)
                    return count;
                else
                    count++;

                if (listeningIndependentItem.option2 == null)
                    return count;
                else
                    count++;

                if (listeningIndependentItem.option3 == null)
                    return count;
                else
                    count++;

                if (listeningIndependentItem.option4 == null)
                    return count;
                else
                    count++;

            } else if (QuizType.LISTENING_INTEGRATED == quizType) {

                if (listeningIntegratedItem == null)
                    return count;

                if (listeningIntegratedItem.option1 == null)
                    return count;
                else
                    count++;

                if (listeningIntegratedItem.option2 == null)
                    return count;
                else
                    count++;

                if (listeningIntegratedItem.option3 == null)
                    return count;
                else
                    count++;

                if (listeningIntegratedItem.option4 == null)
                    return count;
                else
                    count++;

            } else if (QuizType.READING_INTEGRATED == quizType) {

                if (readingIntegratedItem == null)
                    return count;

                if (readingIntegratedItem.option1 == null)
                    return count;
                else
                    count++;

                if (readingIntegratedItem.option2 == null)
                    return count;
                else
                    count++;

                if (readingIntegratedItem.option3 == null)
                    return count;
                else
                    count++;

                if (readingIntegratedItem.option4 == null)
                    return count;
                else
                    count++;

            } else if (QuizType.READING_INDEPENDENT == quizType) {

                if (readingIndependentItem == null)
                    return count;

                if (readingIndependentItem.option1 == null)
                    return count;
                else
                    count++;

                if (readingIndependentItem.option2 == null)
                    return count;
                else
                    count++;

                if (readingIndependentItem.option3 == null)
                    return count;
                else
                    count++;

                if (readingIndependentItem.option4 == null)
                    return count;
                else
                    count++;
            }

            return count;
        }

        @Override
        public String getItem(int position) {
            if (QuizType.LISTENING_INDEPENDENT == quizType) {

                if (0 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (listeningIndependentItem.optionText1 != null && listeningIndependentItem.optionText1.length() > 0)
                            stringBuilder.append(listeningIndependentItem.optionText1);
                        else if (listeningIndependentItem.option1 != null && listeningIndependentItem.option1.length() > 0)
                            stringBuilder.append(listeningIndependentItem.option1);

                        if (listeningIndependentItem.optionTranslation1 != null && listeningIndependentItem.optionTranslation1.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(listeningIndependentItem.optionTranslation1);
                        }
                        return stringBuilder.toString();
                    } else {
                        return listeningIndependentItem.option1;
                    }

                } else if (1 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (listeningIndependentItem.optionText2 != null && listeningIndependentItem.optionText2.length() > 0)
                            stringBuilder.append(listeningIndependentItem.optionText2);
                        else if (listeningIndependentItem.option2 != null && listeningIndependentItem.option2.length() > 0)
                            stringBuilder.append(listeningIndependentItem.option2);

                        if (listeningIndependentItem.optionTranslation2 != null && listeningIndependentItem.optionTranslation2.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(listeningIndependentItem.optionTranslation2);
                        }
                        return stringBuilder.toString();
                    } else {
                        return listeningIndependentItem.option2;
                    }

                } else if (2 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (listeningIndependentItem.optionText3 != null && listeningIndependentItem.optionText3.length() > 0)
                            stringBuilder.append(listeningIndependentItem.optionText3);
                        else if (listeningIndependentItem.option3 != null && listeningIndependentItem.option3.length() > 0)
                            stringBuilder.append(listeningIndependentItem.option3);

                        if (listeningIndependentItem.optionTranslation3 != null && listeningIndependentItem.optionTranslation3.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(listeningIndependentItem.optionTranslation3);
                        }
                        return stringBuilder.toString();
                    } else {
                        return listeningIndependentItem.option3;
                    }

                } else if (3 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (listeningIndependentItem.optionText4 != null && listeningIndependentItem.optionText4.length() > 0)
                            stringBuilder.append(listeningIndependentItem.optionText4);
                        else if (listeningIndependentItem.option4 != null && listeningIndependentItem.option4.length() > 0)
                            stringBuilder.append(listeningIndependentItem.option4);

                        if (listeningIndependentItem.optionTranslation4 != null && listeningIndependentItem.optionTranslation4.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(listeningIndependentItem.optionTranslation4);
                        }
                        return stringBuilder.toString();
                    } else {
                        return listeningIndependentItem.option4;
                    }
                }

            } else if (QuizType.LISTENING_INTEGRATED == quizType) {

                if (0 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (listeningIntegratedItem.optionText1 != null && listeningIntegratedItem.optionText1.length() > 0)
                            stringBuilder.append(listeningIntegratedItem.optionText1);
                        else if (listeningIntegratedItem.option1 != null && listeningIntegratedItem.option1.length() > 0)
                            stringBuilder.append(listeningIntegratedItem.option1);

                        if (listeningIntegratedItem.optionTranslation1 != null && listeningIntegratedItem.optionTranslation1.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(listeningIntegratedItem.optionTranslation1);
                        }
                        return stringBuilder.toString();
                    } else {
                        return listeningIntegratedItem.option1;
                    }

                } else if (1 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (listeningIntegratedItem.optionText2 != null && listeningIntegratedItem.optionText2.length() > 0)
                            stringBuilder.append(listeningIntegratedItem.optionText2);
                        else if (listeningIntegratedItem.option2 != null && listeningIntegratedItem.option2.length() > 0)
                            stringBuilder.append(listeningIntegratedItem.option2);

                        if (listeningIntegratedItem.optionTranslation2 != null && listeningIntegratedItem.optionTranslation2.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(listeningIntegratedItem.optionTranslation2);
                        }
                        return stringBuilder.toString();
                    } else {
                        return listeningIntegratedItem.option2;
                    }

                } else if (2 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (listeningIntegratedItem.optionText3 != null && listeningIntegratedItem.optionText3.length() > 0)
                            stringBuilder.append(listeningIntegratedItem.optionText3);
                        else if (listeningIntegratedItem.option3 != null && listeningIntegratedItem.option3.length() > 0)
                            stringBuilder.append(listeningIntegratedItem.option3);

                        if (listeningIntegratedItem.optionTranslation3 != null && listeningIntegratedItem.optionTranslation3.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(listeningIntegratedItem.optionTranslation3);
                        }
                        return stringBuilder.toString();
                    } else {
                        return listeningIntegratedItem.option3;
                    }

                } else if (3 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (listeningIntegratedItem.optionText4 != null && listeningIntegratedItem.optionText4.length() > 0)
                            stringBuilder.append(listeningIntegratedItem.optionText4);
                        else if (listeningIntegratedItem.option4 != null && listeningIntegratedItem.option4.length() > 0)
                            stringBuilder.append(listeningIntegratedItem.option4);

                        if (listeningIntegratedItem.optionTranslation4 != null && listeningIntegratedItem.optionTranslation4.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(listeningIntegratedItem.optionTranslation4);
                        }
                        return stringBuilder.toString();
                    } else {
                        return listeningIntegratedItem.option4;
                    }
                }

            } else if (QuizType.READING_INTEGRATED == quizType) {

                if (0 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (readingIntegratedItem.optionText1 != null && readingIntegratedItem.optionText1.length() > 0)
                            stringBuilder.append(readingIntegratedItem.optionText1);
                        else if (readingIntegratedItem.option1 != null && readingIntegratedItem.option1.length() > 0)
                            stringBuilder.append(readingIntegratedItem.option1);

                        if (readingIntegratedItem.optionTranslation1 != null && readingIntegratedItem.optionTranslation1.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(readingIntegratedItem.optionTranslation1);
                        }
                        return stringBuilder.toString();
                    } else {
                        return readingIntegratedItem.option1;
                    }

                } else if (1 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (readingIntegratedItem.optionText2 != null && readingIntegratedItem.optionText2.length() > 0)
                            stringBuilder.append(readingIntegratedItem.optionText2);
                        else if (readingIntegratedItem.option2 != null && readingIntegratedItem.option2.length() > 0)
                            stringBuilder.append(readingIntegratedItem.option2);

                        if (readingIntegratedItem.optionTranslation2 != null && readingIntegratedItem.optionTranslation2.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(readingIntegratedItem.optionTranslation2);
                        }
                        return stringBuilder.toString();
                    } else {
                        return readingIntegratedItem.option2;
                    }

                } else if (2 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (readingIntegratedItem.optionText3 != null && readingIntegratedItem.optionText3.length() > 0)
                            stringBuilder.append(readingIntegratedItem.optionText3);
                        else if (readingIntegratedItem.option3 != null && readingIntegratedItem.option3.length() > 0)
                            stringBuilder.append(readingIntegratedItem.option3);

                        if (readingIntegratedItem.optionTranslation3 != null && readingIntegratedItem.optionTranslation3.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(readingIntegratedItem.optionTranslation3);
                        }
                        return stringBuilder.toString();
                    } else {
                        return readingIntegratedItem.option3;
                    }

                } else if (3 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (readingIntegratedItem.optionText4 != null && readingIntegratedItem.optionText4.length() > 0)
                            stringBuilder.append(readingIntegratedItem.optionText4);
                        else if (readingIntegratedItem.option4 != null && readingIntegratedItem.option4.length() > 0)
                            stringBuilder.append(readingIntegratedItem.option4);

                        if (readingIntegratedItem.optionTranslation4 != null && readingIntegratedItem.optionTranslation4.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(readingIntegratedItem.optionTranslation4);
                        }
                        return stringBuilder.toString();
                    } else {
                        return readingIntegratedItem.option4;
                    }
                }

            } else if (QuizType.READING_INDEPENDENT == quizType) {

                if (0 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (readingIndependentItem.optionText1 != null && readingIndependentItem.optionText1.length() > 0)
                            stringBuilder.append(readingIndependentItem.optionText1);
                        else if (readingIndependentItem.option1 != null && readingIndependentItem.option1.length() > 0)
                            stringBuilder.append(readingIndependentItem.option1);

                        if (readingIndependentItem.optionTranslation1 != null && readingIndependentItem.optionTranslation1.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(readingIndependentItem.optionTranslation1);
                        }
                        return stringBuilder.toString();
                    } else {
                        return readingIndependentItem.option1;
                    }

                } else if (1 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (readingIndependentItem.optionText2 != null && readingIndependentItem.optionText2.length() > 0)
                            stringBuilder.append(readingIndependentItem.optionText2);
                        else if (readingIndependentItem.option2 != null && readingIndependentItem.option2.length() > 0)
                            stringBuilder.append(readingIndependentItem.option2);

                        if (readingIndependentItem.optionTranslation2 != null && readingIndependentItem.optionTranslation2.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(readingIndependentItem.optionTranslation2);
                        }
                        return stringBuilder.toString();
                    } else {
                        return readingIndependentItem.option2;
                    }

                } else if (2 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (readingIndependentItem.optionText3 != null && readingIndependentItem.optionText3.length() > 0)
                            stringBuilder.append(readingIndependentItem.optionText3);
                        else if (readingIndependentItem.option3 != null && readingIndependentItem.option3.length() > 0)
                            stringBuilder.append(readingIndependentItem.option3);

                        if (readingIndependentItem.optionTranslation3 != null && readingIndependentItem.optionTranslation3.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(readingIndependentItem.optionTranslation3);
                        }
                        return stringBuilder.toString();
                    } else {
                        return readingIndependentItem.option3;
                    }

                } else if (3 == position) {
                    if (showingText) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (readingIndependentItem.optionText4 != null && readingIndependentItem.optionText4.length() > 0)
                            stringBuilder.append(readingIndependentItem.optionText4);
                        else if (readingIndependentItem.option4 != null && readingIndependentItem.option4.length() > 0)
                            stringBuilder.append(readingIndependentItem.option4);

                        if (readingIndependentItem.optionTranslation4 != null && readingIndependentItem.optionTranslation4.length() > 0) {
                            if (stringBuilder.length() > 0)
                                stringBuilder.append("\r\n");
                            stringBuilder.append(readingIndependentItem.optionTranslation4);
                        }
                        return stringBuilder.toString();
                    } else {
                        return readingIndependentItem.option4;
                    }
                }
            }
            // Any other type or position has no option text.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (QuizType.LISTENING_INDEPENDENT == quizType ||
                    QuizType.LISTENING_INTEGRATED == quizType ||
                    QuizType.READING_INTEGRATED == quizType ||
                    QuizType.READING_INDEPENDENT == quizType) {

                if (convertView == null)
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_voc_quiz_option, parent, false);

                ImageView radioDot = (ImageView) convertView.findViewById(R.id.image_radio_dot);
                if (radioDot != null) {
                    if (position == selectedIndex)
                        radioDot.setBackgroundResource(R.drawable.test_bt_single01);
                    else
                        radioDot.setBackgroundResource(R.drawable.test_bt_single01a);
                }

                TextView textViewAnswer = (TextView) convertView.findViewById(R.id.textview_answer);
                if (textViewAnswer != null) {
                    String answerString = String.format("(%c)", position + 65);
                    textViewAnswer.setText(answerString);
                }

                TextView textView = (TextView) convertView.findViewById(R.id.textViewName);
                if (textView != null) {
                    // Formatting with %s prints "null" for an option with no text instead of
                    // throwing.
                    String newString = String.format("%s", getItem(position));
                    textView.setText(newString);
                }

                return convertView;
            }

            return null;
        }
    }

    /**
     * Builds root/bookFolder/file and decodes it. It returns null when the file does not exist or
     * cannot be decoded, and setImageBitmap then shows no image.
     */
    private Bitmap loadBitmap(String bookFolder, String imageFileName) {
        String imageFilePath = String.format("%s/%s/%s", StorageHelper.getRootPath(this), bookFolder, imageFileName);
        if (!FileUtils.exists(imageFilePath))
            return null;

        Bitmap bitmap = BitmapUtils.decodeFile(imageFilePath);
        if (bitmap == null)
            return null;

        return bitmap;
    }

    /**
     * Wraps plain text as a page: CRLF becomes <br>, the body uses the given size as a percentage
     * with 150% line height and a transparent background, and images are scaled to the width. The
     * meta tag turns off phone, email and address auto-detection. In the format string %% is a
     * literal percent sign, so 120 becomes "font-size:120%".
     */
    private static String buildHtml(String rawText, int size) {
        String fontStyle = String.format(Locale.getDefault(),
                "<style type=\"text/css\">" +
                        "body{font-size:%d%%;line-height:150%%;background-color:transparent;}" +
                        "img{width:100%%;max-width:100%%;}</style>",
                size);
        String html = rawText.replace("\r\n", "<br>");
        html = String.format("<html><head><meta name=\"format-detection\" content=\"telephone=no,email=no,address=no\">%s</head><body>", fontStyle) +
                html + "</body></html>";
        return html;
    }

    /**
     * Shows the question at index. It resets an out-of-range index to 0, sets the title, and picks
     * a layout, loader and audio range from the table name. It then resets the selection, text
     * mode, optional buttons and answer area. It returns false for an empty list, a null entry or
     * an unknown table name. A null loader result still returns true and leaves the views partly
     * filled.
     */
    private boolean loadQuizItem(int index) {

        if (quizItems == null || quizItems.size() == 0)
            return false;

        // The chained assignment also resets the quizIndex field, so the saved index is corrected
        // too.
        if (index < 0 || index >= quizItems.size())
            index = quizIndex = 0;

        QuizItem quizItem = quizItems.get(index);
        if (quizItem == null)
            return false;

        loadCount++;

        currentQid = quizItem.qid;

        if (titleView != null) {
            // An empty title keeps the previous one on screen.
            if (quizItem.title != null && quizItem.title.length() > 0)
                titleView.setText(quizItem.title);
        }

        // Table names are compared ignoring case, so "Listening_Independent" matches too.
        if (0 == quizItem.tableName.compareToIgnoreCase("listening_independent")) {

            quizType = QuizType.LISTENING_INDEPENDENT;

            {
                ImageView imageListenIcon = (ImageView) findViewById(R.id.image_listening_icon);
                if (imageListenIcon != null) {
                    imageListenIcon.setVisibility(View.INVISIBLE);
                }
            }
            {
                TextView textViewSubQuestion = (TextView) findViewById(R.id.textview_sub_question);
                if (textViewSubQuestion != null) {
                    textViewSubQuestion.setVisibility(View.GONE);
                }
            }

            {
                ListView listView = (ListView) findViewById(R.id.listview1);
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }
            }

            {
                EditText editText = (EditText) findViewById(R.id.edittext_fillin);
                if (editText != null) {
                    editText.setVisibility(View.GONE);
                }
            }

            listeningIndependentItem = listeningIndependentLoader.getItem(quizItem.qid);
            if (listeningIndependentItem != null) {

                {
                    WebView webView = (WebView) findViewById(R.id.webview_question);
                    if (webView != null) {
                        // Zoom is turned off for this type only; every other branch turns zoom on
                        // with hidden controls.
                        webView.getSettings().setBuiltInZoomControls(false);
                        webView.getSettings().setSupportZoom(false);
                    }
                }

                String imageFileName = listeningIndependentItem.getImageFileName();

                {
                    ImageView imageView = (ImageView) findViewById(R.id.image_question);
                    // With an image the question is the picture and the WebView is hidden. Without
                    // one, the question HTML is shown, or the listening icon when there is no
                    // question text either.
                    if (imageFileName != null) {
                        if (imageView != null) {
                            imageView.setVisibility(View.VISIBLE);

                            Bitmap bitmap = loadBitmap(bookId, imageFileName);
                            imageView.setImageBitmap(bitmap);
                        }

                        WebView webView = (WebView) findViewById(R.id.webview_question);
                        if (webView != null) {
                            webView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        {
                            WebView webView = (WebView) findViewById(R.id.webview_question);
                            if (webView != null) {
                                if (listeningIndependentItem.question != null) {
                                    webView.setVisibility(View.VISIBLE);

                                    String htmlString = AppUtils.toHtml(listeningIndependentItem.question, fontSize);
                                    String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                                    webView.loadDataWithBaseURL(baseURL, htmlString, "text/html", "utf-8", "");
                                    webView.setBackgroundColor(Color.TRANSPARENT);
                                } else {
                                    webView.setVisibility(View.INVISIBLE);

                                    {
                                        ImageView imageListenIcon = (ImageView) findViewById(R.id.image_listening_icon);
                                        if (imageListenIcon != null) {
                                            imageListenIcon.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }

                        if (imageView != null) {
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // Sets the clip range before any playback starts; the audio file itself is chosen
                // by the caller.
                parseAudioRange(listeningIndependentItem.mp3Time);

            }

        } else if (0 == quizItem.tableName.compareToIgnoreCase("listening_integrated")) {

            quizType = QuizType.LISTENING_INTEGRATED;

            {
                ImageView imageListenIcon = (ImageView) findViewById(R.id.image_listening_icon);
                if (imageListenIcon != null) {
                    imageListenIcon.setVisibility(View.VISIBLE);
                }
            }

            {
                ImageView imageView = (ImageView) findViewById(R.id.image_question);
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            {
                WebView webView = (WebView) findViewById(R.id.webview_question);
                if (webView != null) {
                    webView.setVisibility(View.INVISIBLE);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setDisplayZoomControls(false);
                }
            }

            {
                ListView listView = (ListView) findViewById(R.id.listview1);
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }
            }

            {
                EditText editText = (EditText) findViewById(R.id.edittext_fillin);
                if (editText != null) {
                    editText.setVisibility(View.GONE);
                }
            }

            // The question text goes into the sub-question TextView and the sub-question passage
            // goes into the WebView; the listening icon shows when no passage text exists.
            listeningIntegratedItem = listeningIntegratedLoader.getItem(quizItem.qid);

            if (listeningIntegratedItem != null) {
                {
                    TextView textViewSubQuestion = (TextView) findViewById(R.id.textview_sub_question);
                    if (textViewSubQuestion != null) {
                        textViewSubQuestion.setVisibility(View.VISIBLE);
                        if (listeningIntegratedItem.question != null && listeningIntegratedItem.question.length() > 0) {
                            textViewSubQuestion.setText(Html.fromHtml(listeningIntegratedItem.question));
                        } else {
                            textViewSubQuestion.setText("");
                        }
                    }
                }

                // 換了子題組時，先播放子題組音檔
                if ((lastSubQuestionId.compareTo(listeningIntegratedItem.subQuestionId) != 0) ||
                        listeningIntegratedLoader.isFirstQuestion(quizItem.qid)) {
                    firstPlayPending = true;
                }
                lastSubQuestionId = listeningIntegratedItem.subQuestionId;

                // 設定要播放的起迄範圍
                listeningSubQuestionItem = listeningSubQuestionLoader.getItem(listeningIntegratedItem.subQuestionId);

                if (listeningSubQuestionItem != null) {
                    if (listeningSubQuestionItem.question != null && listeningSubQuestionItem.question.length() > 0) {
                        String htmlString = buildHtml(listeningSubQuestionItem.question, fontSize);

                        {
                            ImageView imageListenIcon = (ImageView) findViewById(R.id.image_listening_icon);
                            if (imageListenIcon != null) {
                                imageListenIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        {
                            WebView webView = (WebView) findViewById(R.id.webview_question);
                            if (webView != null) {
                                webView.setVisibility(View.VISIBLE);
                                String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                                webView.loadDataWithBaseURL(baseURL, htmlString, "text/html", "utf-8", "");
                                webView.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }
                    }

                    // While the sub-question is pending, its range is used; otherwise the
                    // question's own range is used.
                    String mp3Range = "";
                    if (firstPlayPending) {
                        mp3Range = listeningSubQuestionItem.mp3Time;
                    } else {
                        mp3Range = listeningIntegratedItem.mp3Time;
                    }
                    parseAudioRange(mp3Range);
                }
            }

        } else if (0 == quizItem.tableName.compareToIgnoreCase("listening_fillin")) {

            // Listening fill-in shows only the question page: the option list and input field are
            // hidden, and the show-answer button is hidden further down.
            quizType = QuizType.LISTENING_FILLIN;

            {
                ImageView imageListenIcon = (ImageView) findViewById(R.id.image_listening_icon);
                if (imageListenIcon != null) {
                    imageListenIcon.setVisibility(View.INVISIBLE);
                }
            }

            {
                ImageView imageView = (ImageView) findViewById(R.id.image_question);
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            {
                TextView textViewSubQuestion = (TextView) findViewById(R.id.textview_sub_question);
                if (textViewSubQuestion != null) {
                    textViewSubQuestion.setVisibility(View.GONE);
                }
            }

            {
                WebView webView = (WebView) findViewById(R.id.webview_question);
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setDisplayZoomControls(false);
                }
            }

            {
                ListView listView = (ListView) findViewById(R.id.listview1);
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
            }

            {
                EditText editText = (EditText) findViewById(R.id.edittext_fillin);
                if (editText != null) {
                    editText.setVisibility(View.GONE);
                }
            }

            listeningFillinItem = listeningFillinLoader.getItem(quizItem.qid);

            if (listeningFillinItem != null) {

                String htmlString="";

                if (listeningFillinItem.question != null)
                    htmlString = AppUtils.toHtml(listeningFillinItem.question, fontSize);
                else
                    htmlString = "";

                {
                    WebView webView = (WebView) findViewById(R.id.webview_question);
                    if (webView != null) {
                        String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                        webView.loadDataWithBaseURL(baseURL, htmlString, "text/html", "utf-8", "");
                        webView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                // Sets the fill-in clip range; callers choose and prepare the file.
                parseAudioRange(listeningFillinItem.mp3Time);
            }

        } else if (0 == quizItem.tableName.compareToIgnoreCase("reading_independent")) {

            quizType = QuizType.READING_INDEPENDENT;

            {
                ImageView imageListenIcon = (ImageView) findViewById(R.id.image_listening_icon);
                if (imageListenIcon != null) {
                    imageListenIcon.setVisibility(View.INVISIBLE);
                }
            }

            {
                ImageView imageView = (ImageView) findViewById(R.id.image_question);
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            {
                TextView textViewSubQuestion = (TextView) findViewById(R.id.textview_sub_question);
                if (textViewSubQuestion != null) {
                    textViewSubQuestion.setVisibility(View.GONE);
                }
            }

            {
                WebView webView = (WebView) findViewById(R.id.webview_question);
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setDisplayZoomControls(false);
                }
            }

            {
                ListView listView = (ListView) findViewById(R.id.listview1);
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }
            }

            {
                EditText editText = (EditText) findViewById(R.id.edittext_fillin);
                if (editText != null) {
                    editText.setVisibility(View.GONE);
                }
            }

            // The independent reading question and its options share the WebView and list; its
            // translation is added only later, by refreshQuestionView.
            readingIndependentItem = readingIndependentLoader.getItem(quizItem.qid);
            if (readingIndependentItem != null) {
                String htmlString;

                if (readingIndependentItem.question != null)
                    htmlString = AppUtils.toHtml(readingIndependentItem.question, fontSize);
                else
                    htmlString = "";

                {
                    WebView webView = (WebView) findViewById(R.id.webview_question);
                    if (webView != null) {
                        String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                        webView.loadDataWithBaseURL(baseURL, htmlString, "text/html", "utf-8", "");
                        webView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

            }

        } else if (0 == quizItem.tableName.compareToIgnoreCase("reading_integrated")) {

            quizType = QuizType.READING_INTEGRATED;

            {
                ImageView imageListenIcon = (ImageView) findViewById(R.id.image_listening_icon);
                if (imageListenIcon != null) {
                    imageListenIcon.setVisibility(View.INVISIBLE);
                }
            }

            {
                ImageView imageView = (ImageView) findViewById(R.id.image_question);
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            {
                WebView webView = (WebView) findViewById(R.id.webview_question);
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setDisplayZoomControls(false);
                }
            }

            {
                ListView listView = (ListView) findViewById(R.id.listview1);
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }
            }

            {
                EditText editText = (EditText) findViewById(R.id.edittext_fillin);
                if (editText != null) {
                    editText.setVisibility(View.GONE);
                }
            }

            // The question goes into the TextView, which is hidden when there is none, and the
            // shared passage goes into the WebView through buildHtml.
            readingIntegratedItem = readingIntegratedLoader.getItem(quizItem.qid);
            if (readingIntegratedItem != null) {

                {
                    TextView textViewSubQuestion = (TextView) findViewById(R.id.textview_sub_question);
                    if (textViewSubQuestion != null) {
                        textViewSubQuestion.setVisibility(View.VISIBLE);
                        if (readingIntegratedItem.question != null)
                            textViewSubQuestion.setText(Html.fromHtml(readingIntegratedItem.question));
                        else
                            textViewSubQuestion.setVisibility(View.GONE);
                    }
                }

                readingPassageItem = readingPassageLoader.getItem(readingIntegratedItem.passageId);
                if (readingPassageItem != null) {
                    String htmlString = "";

                    if (readingPassageItem.passage != null && readingPassageItem.passage.length() > 0)
                        htmlString = readingPassageItem.passage;

                    final WebView webView = (WebView) findViewById(R.id.webview_question);
                    if (webView != null) {
                        String contents = buildHtml(htmlString, fontSize);
                        String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                        webView.loadDataWithBaseURL(baseURL, contents, "text/html", "utf-8", "");
                        webView.setBackgroundColor(Color.TRANSPARENT);
                    }

                    // 新的文章時捲回頂端
                    if (readingIntegratedLoader.isFirstQuestion(quizItem.qid)) {
                        webView.postDelayed(new Runnable() {
                            public void run() {
                                webView.scrollTo(0, 0);
                            }
                        }, 100);
                    }
                }
            }
        } else if (0 == quizItem.tableName.compareToIgnoreCase("reading_fillin")) {

            // Reading fill-in hides the option list and shows the input field, which is emptied
            // and focused for typing.
            quizType = QuizType.READING_FILLIN;

            {
                ImageView imageListenIcon = (ImageView) findViewById(R.id.image_listening_icon);
                if (imageListenIcon != null) {
                    imageListenIcon.setVisibility(View.INVISIBLE);
                }
            }

            {
                ImageView imageView = (ImageView) findViewById(R.id.image_question);
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            {
                TextView textViewSubQuestion = (TextView) findViewById(R.id.textview_sub_question);
                if (textViewSubQuestion != null) {
                    textViewSubQuestion.setVisibility(View.GONE);
                }
            }

            {
                WebView webView = (WebView) findViewById(R.id.webview_question);
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setDisplayZoomControls(false);
                }
            }

            {
                ListView listView = (ListView) findViewById(R.id.listview1);
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
            }

            {
                EditText editText = (EditText) findViewById(R.id.edittext_fillin);
                if (editText != null) {
                    editText.setVisibility(View.VISIBLE);
                }
            }

            readingFillinItem = readingFillinLoader.getItem(quizItem.qid);

            if (readingFillinItem != null) {

                String htmlString = "";

                if (readingFillinItem.question != null) {
                    htmlString = readingFillinItem.question;
                    htmlString = AppUtils.toHtml(htmlString, fontSize);
                } else
                    htmlString = "";

                {
                    WebView webView = (WebView) findViewById(R.id.webview_question);
                    if (webView != null) {
                        String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                        webView.loadDataWithBaseURL(baseURL, htmlString, "text/html", "utf-8", "");
                        webView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }

            final EditText inputField = (EditText) findViewById(R.id.edittext_fillin);
            inputField.setText("");

            inputField.requestFocus();
            // The keyboard request is posted 50 ms later, after the focus request above.
            inputField.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    lManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);

            // The listener is set again on every fill-in load and replaces the previous one. Done
            // grades the answer, and returning false lets the editor's default handling continue.
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        showAnswer();
                    }
                    return false;
                }
            });
        } else {
            // Unknown table names fail the load; the callers then show the error dialog.
            return false;
        }

        {
            ImageButton showAnswerButton = (ImageButton)findViewById(R.id.quiz_btn_show_answer);
            if (showAnswerButton != null) {
                // Listening fill-in has nothing to grade, so its show-answer button is hidden.
                showAnswerButton.setVisibility((QuizType.LISTENING_FILLIN == quizType) ? View.GONE : View.VISIBLE);
            }
        }

        // Every QuizType value is listed, so this reset runs after any successful branch above.
        if (QuizType.LISTENING_INTEGRATED == quizType ||
                QuizType.LISTENING_INDEPENDENT == quizType ||
                QuizType.READING_INTEGRATED == quizType ||
                QuizType.READING_INDEPENDENT == quizType ||
                QuizType.READING_FILLIN == quizType ||
                QuizType.LISTENING_FILLIN == quizType) {

            // Clears the previous answer and text mode so the new question starts unanswered.
            selectedIndex = -1;
            showingText = false;

            {
                // The analyze, show-text and keyword buttons start hidden; updateOptionalButtons
                // shows them after an answer.
                ImageButton imageButton = (ImageButton) findViewById(R.id.quiz_btn_analyze);
                if (imageButton != null) {
                    imageButton.setVisibility(View.GONE);
                }
            }

            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.quiz_btn_show_text);
                if (imageButton != null) {
                    imageButton.setBackgroundResource(R.drawable.test_bt_display01);
                    imageButton.setVisibility(View.GONE);
                }

            }

            // keywordButton must already be assigned, so onCreate sets it before its first
            // loadQuizItem call.
            keywordButton.setVisibility(View.GONE);

            {
                // The repeat button is only shown for the three listening types.
                ImageButton imageButton = (ImageButton) findViewById(R.id.quiz_btn_repeat);
                if (imageButton != null) {
                    if (QuizType.LISTENING_INTEGRATED == quizType ||
                            QuizType.LISTENING_INDEPENDENT == quizType ||
                            QuizType.LISTENING_FILLIN == quizType)
                        imageButton.setVisibility(View.VISIBLE);
                    else
                        imageButton.setVisibility(View.GONE);
                }
            }

            {
                // Hides the correct-or-not mark and clears the correct-answer text left from the
                // previous question.
                RelativeLayout relativeLayoutResponse = (RelativeLayout) findViewById(R.id.layout_response);
                if (relativeLayoutResponse != null) {
                    ImageView image = (ImageView) relativeLayoutResponse.findViewById(R.id.image_correctornot);
                    if (image != null) {
                        image.setVisibility(View.INVISIBLE);
                    }
                    TextView textView = (TextView) relativeLayoutResponse.findViewById(R.id.textview_correct_answer);
                    if (textView != null) {
                        textView.setText("");
                    }
                }
            }

            // 設為使用者無選取，以更新畫面
            optionAdapter.notifyDataSetChanged();
        }

        return true;
    }

    // 第一題有提醒文字時先顯示提醒，否則播放聽力音檔
    private void showRemindOrResume() {
        if (0 == quizIndex && remindText != null && remindText.length() > 0) {
            {
                RelativeLayout layoutRemind = (RelativeLayout) findViewById(R.id.layout_remind);
                if (layoutRemind != null) {
                    layoutRemind.setVisibility(View.VISIBLE);

                    {
                        WebView webView = (WebView) layoutRemind.findViewById(R.id.webview_remind);
                        if (webView != null) {
                            // The remind page is the localized heading and the remind text, each
                            // after line breaks, at 130% size.
                            String s = String.format("<br>%s<br><br>%s", getResources().getString(R.string.quiz_remind), remindText);
                            String htmlString = AppUtils.toHtml(s, 130);
                            String urlString = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                            webView.loadDataWithBaseURL(urlString, htmlString, "text/html", "utf-8", "");
                            webView.setBackgroundColor(Color.TRANSPARENT);

                            // Cleared only after the overlay page is loaded, so the reminder
                            // appears once per activity.
                            remindText = "";
                        }
                    }
                }
            }
            return;
        }

        if (QuizType.LISTENING_INDEPENDENT == quizType ||
                QuizType.LISTENING_INTEGRATED == quizType ||
                QuizType.LISTENING_FILLIN == quizType) {
            seekAndPlayAudio();
        }
    }

    /**
     * Hides the keyboard using the fill-in field's window token; callers use it when leaving a
     * fill-in question.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        EditText editText = (EditText) findViewById(R.id.edittext_fillin);
        if (editText != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Goes to the next question. It first stops any playback; if the sub-question segment was cut
     * off, the range switches to the question's own range. Then it loads and saves the new index,
     * updates the buttons and starts the new question's audio or reminder. At the last question it
     * only stores index 0. It returns false only when loadQuizItem fails.
     */
    private boolean moveToNext() {

        if ((QuizType.LISTENING_INDEPENDENT == quizType ||
                QuizType.LISTENING_INTEGRATED == quizType ||
                QuizType.LISTENING_FILLIN == quizType) &&
                audioPlaying) {

            audioPlaying = false;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playbackHandler.removeMessages(201);//cancel playback polling
            }

            if (QuizType.LISTENING_INTEGRATED == quizType && firstPlayPending) {
                firstPlayPending = false;

                if (listeningIntegratedItem != null) {
                    // 設定要播放的起迄範圍
                    parseAudioRange(listeningIntegratedItem.mp3Time);
                }
            }

        }

        QuizType oldQuizType = quizType;

        // Guards the upper bound; the next button is disabled at the end, so the else branch runs
        // when showAnswer or the initial state left it enabled.
        if (quizIndex + 1 < quizItems.size()) {
            // save quiz index
            quizIndex++;
            if (!loadQuizItem(quizIndex))
                return false;

            {
                QuizStateStore quizStateStore = QuizStateStore.getInstance();
                // Saves the new position for this menu in the shared QuizStateStore.
                quizStateStore.setQuizIndex(menuId, quizIndex);
            }

            prevButton.setEnabled(true);

            // Reaching the last index disables next; the previous button is always enabled after a
            // step forward.
            if (quizIndex == (quizItems.size() - 1)) {
                nextButton.setEnabled(false);
            }

            if (QuizType.LISTENING_INDEPENDENT == quizType ||
                    QuizType.LISTENING_INTEGRATED == quizType) {

                String audioName = "";

                // The keyboard from a fill-in question is hidden when the new question is not one.
                if (QuizType.READING_FILLIN == oldQuizType ||
                        QuizType.LISTENING_FILLIN == oldQuizType)
                    hideKeyboard();

                if (QuizType.LISTENING_INDEPENDENT == quizType) {
                    if (listeningIndependentItem == null)
                        return true;

                    audioName = listeningIndependentItem.mp3Name;
                    if (audioName == null)
                        return true;

                    String dot3 = audioName.lastIndexOf(".") > 0 ? audioName.substring(audioName.lastIndexOf(".")) : "";
                    if (dot3.length() == 0) audioName += ".mp3";
                } else {
                    if (listeningIntegratedItem == null)
                        return true;

                    audioName = listeningIntegratedItem.mp3Name;

                    // For a pending sub-question the sub-question file plays first; its completion
                    // or the polling chains to the question range.
                    if (firstPlayPending && listeningSubQuestionItem != null)
                        audioName = listeningSubQuestionItem.mp3Name;

                    if (audioName == null)
                        return true;

                    String dot3 = audioName.lastIndexOf(".") > 0 ? audioName.substring(audioName.lastIndexOf(".")) : "";
                    if (dot3.length() == 0) audioName += ".mp3";

                } // end of if (QuizType.LISTENING_INDEPENDENT

                // If the file is already loaded, playAudioWithSubQuestion calls showRemindOrResume
                // right away; otherwise it does so after preparation.
                playAudioWithSubQuestion(audioName);

            } else if (QuizType.LISTENING_FILLIN == quizType) {

                ListeningFillinItem listenFillinItem = listeningFillinItem;
                if (listenFillinItem == null)
                    return true;

                String mp3FileName = listenFillinItem.mp3Name;
                if (mp3FileName == null)
                    return true;

                String dot3 = mp3FileName.lastIndexOf(".") > 0 ? mp3FileName.substring(mp3FileName.lastIndexOf(".")) : "";
                if (dot3.length() == 0) mp3FileName += ".mp3";

                playAudioWithSubQuestion(mp3FileName);

            } else if (QuizType.READING_INTEGRATED == quizType) {

                if (QuizType.READING_FILLIN == oldQuizType ||
                        QuizType.LISTENING_FILLIN == oldQuizType)
                    hideKeyboard();

                // Reading types have no audio; this only shows the reminder when it applies.
                // READING_FILLIN gets no branch here and relies on the keyboard raised in
                // loadQuizItem.
                showRemindOrResume();

            } else if (QuizType.READING_INDEPENDENT == quizType) {

                if (QuizType.READING_FILLIN == oldQuizType ||
                        QuizType.LISTENING_FILLIN == oldQuizType)
                    hideKeyboard();

                showRemindOrResume();
            }

        } else {

            {
                // Going past the last question stores 0, so the next visit to this menu starts
                // from the beginning.
                QuizStateStore quizStateStore = QuizStateStore.getInstance();
                quizStateStore.setQuizIndex(menuId, 0);
            }
        }

        return true;
    }

    /**
     * Mirror of moveToNext going back one question. It also clears remindText, so returning to
     * question 0 does not show the reminder again. Returns false only when loadQuizItem fails.
     */
    private boolean moveToPrevious() {

        if ((QuizType.LISTENING_INDEPENDENT == quizType ||
                QuizType.LISTENING_INTEGRATED == quizType ||
                QuizType.LISTENING_FILLIN == quizType) &&
                audioPlaying) {
            audioPlaying = false;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playbackHandler.removeMessages(201);//cancel playback polling
            }

            if (QuizType.LISTENING_INTEGRATED == quizType && firstPlayPending) {
                firstPlayPending = false;

                if (listeningIntegratedItem != null) {
                    // 設定要播放的起迄範圍
                    parseAudioRange(listeningIntegratedItem.mp3Time);
                }
            }
        }

        QuizType oldQuizType = quizType;

        // At index 0 nothing is loaded and true is returned.
        if (quizIndex > 0) {
            // save quiz index
            quizIndex--;
            if (!loadQuizItem(quizIndex))
                return false;

            {
                QuizStateStore quizStateStore = QuizStateStore.getInstance();
                quizStateStore.setQuizIndex(menuId, quizIndex);
            }

            if (remindText.length() > 0) {
                remindText = "";
            }

            // Index 0 disables prev; a step back always enables next again.
            if (0 == quizIndex) {
                prevButton.setEnabled(false);
            }
            nextButton.setEnabled(true);

            if (QuizType.LISTENING_INDEPENDENT == quizType ||
                    QuizType.LISTENING_INTEGRATED == quizType) {

                String audioName = "";

                if (QuizType.READING_FILLIN == oldQuizType ||
                        QuizType.LISTENING_FILLIN == oldQuizType)
                    hideKeyboard();

                if (QuizType.LISTENING_INDEPENDENT == quizType) {
                    if (listeningIndependentItem == null)
                        return true;

                    audioName = listeningIndependentItem.mp3Name;
                    if (audioName == null)
                        return true;

                    String dot3 = audioName.lastIndexOf(".") > 0 ? audioName.substring(audioName.lastIndexOf(".")) : "";
                    if (dot3.length() == 0) audioName += ".mp3";
                } else {
                    if (listeningIntegratedItem == null)
                        return true;

                    audioName = listeningIntegratedItem.mp3Name;

                    if (firstPlayPending && listeningSubQuestionItem != null)
                        audioName = listeningSubQuestionItem.mp3Name;

                    if (audioName == null)
                        return true;

                    String dot3 = audioName.lastIndexOf(".") > 0 ? audioName.substring(audioName.lastIndexOf(".")) : "";
                    if (dot3.length() == 0) audioName += ".mp3";

                } // end of if (QuizType.LISTENING_INDEPENDENT

                playAudioWithSubQuestion(audioName);

            } else if (QuizType.LISTENING_FILLIN == quizType) {

                ListeningFillinItem listeningFillinItem = this.listeningFillinItem;
                if (listeningFillinItem == null)
                    return true;

                String audioName = listeningFillinItem.mp3Name;
                if (audioName == null)
                    return true;

                String dot3 = audioName.lastIndexOf(".") > 0 ? audioName.substring(audioName.lastIndexOf(".")) : "";
                if (dot3.length() == 0) audioName += ".mp3";

                playAudioWithSubQuestion(audioName);

            } else if (QuizType.READING_INTEGRATED == quizType) {

                if (QuizType.READING_FILLIN == oldQuizType ||
                        QuizType.LISTENING_FILLIN == oldQuizType)
                    hideKeyboard();

                showRemindOrResume();

            } else if (QuizType.READING_INDEPENDENT == quizType) {

                if (QuizType.READING_FILLIN == oldQuizType ||
                        QuizType.LISTENING_FILLIN == oldQuizType)
                    hideKeyboard();

                showRemindOrResume();
            }

        }

        return true;
    }

    /**
     * return: false - error, true - successful
     */
    private boolean playAudio(final String audioName) {
        if (audioName == null || audioName.length() == 0)
            return false;

        //only when audio changed, call prepareAsync
        if (loadedAudioName != null && loadedAudioName.compareToIgnoreCase(audioName) == 0) {
            showRemindOrResume();
            return true;
        }

        String audioFilePath = String.format("%s/%s/%s", StorageHelper.getRootPath(this), bookId, audioName);

        // Until onPrepared the player holds no file: nothing may start it.
        audioPrepared = false;
        loadedAudioName = null;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        } else {
            mediaPlayer = new MediaPlayer();
        }

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Records the prepared name and duration. isBeforeAudioEnd uses the duration when
                // the range has no end.
                loadedAudioName = audioName;
                audioPrepared = true;

                audioDurationMs = mediaPlayer.getDuration();

                // Starting goes through showRemindOrResume, so a pending reminder on question 0
                // still holds the audio back.
                showRemindOrResume();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                // At completion, start followed by pause leaves the player paused rather than
                // completed. Playback stops and polling is cancelled.
                mediaPlayer.start();
                mediaPlayer.pause();

                audioPlaying = false;
                playbackHandler.removeMessages(201);//cancel playback polling
            }
        });

        return true;
    }

    /**
     * Same preparation and shortcut as playAudio. Its completion listener also chains when the
     * sub-question segment runs to the file end before polling reaches audioEndMs: it switches to
     * the question range and plays it from the same file or from the question's own file.
     */
    private boolean playAudioWithSubQuestion(final String audioName) {
        if (audioName == null || audioName.length() == 0)
            return false;

        //only when audio changed, call prepareAsync
        if (loadedAudioName != null && loadedAudioName.compareToIgnoreCase(audioName) == 0) {
            showRemindOrResume();
            return true;
        }

        String audioFilePath = String.format("%s/%s/%s", StorageHelper.getRootPath(this), bookId, audioName);

        audioPrepared = false;
        loadedAudioName = null;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        } else {
            mediaPlayer = new MediaPlayer();
        }

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                loadedAudioName = audioName;
                audioPrepared = true;

                audioDurationMs = mediaPlayer.getDuration();

                showRemindOrResume();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                mediaPlayer.start();
                mediaPlayer.pause();

                audioPlaying = false;
                playbackHandler.removeMessages(201);//cancel playback polling

                // Runs the chain only once per pending flag, because the flag is cleared before
                // the question segment starts.
                if (firstPlayPending) {
                    firstPlayPending = false;

                    if (QuizType.LISTENING_INTEGRATED == quizType &&
                            listeningIntegratedItem != null) {
                        // 設定要播放的起迄範圍
                        parseAudioRange(listeningIntegratedItem.mp3Time);

                        // Same file means seeking the prepared player; a different file is
                        // prepared through playAudio, whose completion does not chain again.
                        if (listeningSubQuestionItem != null &&
                                listeningSubQuestionItem.mp3Name.compareToIgnoreCase(listeningIntegratedItem.mp3Name) == 0) {
                            seekAndPlayAudio();
                        } else {
                            // play quiz mp3
                            if (listeningIntegratedItem != null) {
                                String audioName =
                                        listeningIntegratedItem.mp3Name;
                                if (audioName != null) {
                                    String dot3 = audioName.lastIndexOf(".") > 0 ? audioName.substring(audioName.lastIndexOf(".")) : "";
                                    if (dot3.length() == 0)
                                        audioName += ".mp3";
                                    playAudio(audioName);
                                }
                            }
                        }

                    }

                }
            }
        });

        return true;
    }

    /**
     * Plays audioStartMs to audioEndMs. While already playing it only rewinds to the start, and
     * polling keeps running. Otherwise it starts only when the player is prepared: it pauses any
     * playback still running, seeks, starts and sends the first poll at once. An unprepared player
     * is left alone; onPrepared comes back here through showRemindOrResume.
     */
    private void seekAndPlayAudio() {

        if (audioPlaying) {
            mediaPlayer.seekTo(audioStartMs);
        } else {
            if (mediaPlayer != null && audioPrepared) {
                audioPlaying = true;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playbackHandler.removeMessages(201);//cancel playback polling
                }
                mediaPlayer.seekTo(audioStartMs);//seek to start
                mediaPlayer.start();
                playbackHandler.sendEmptyMessage(201);//start playback polling
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_quiz);

        titleView = (TextView) findViewById(R.id.textview_title);
        if (titleView != null) {
            titleView.setText("");
        }

        // Extras: "menu_id", "BookID", "DeliveryID" and "ShowGotoHome", the last defaulting to
        // false.
        menuId = getIntent().getStringExtra("menu_id");

        bookId = getIntent().getStringExtra("BookID");

        deliveryId = getIntent().getStringExtra("DeliveryID");

        boolean showGotoHome = getIntent().getBooleanExtra("ShowGotoHome", false);

        // The content database file name is built from the delivery id, and the quiz history
        // database from the book id.
        String menuDbName = String.format("%s-02-01.sqlite", deliveryId);
        menuDatabase = new ContentDatabase(VocQuizActivity.this, menuDbName, bookId);
        menuDatabase.openDatabase();

        String quizHistoryDbName = String.format("%s-quizhistory.sqlite", bookId);
        quizHistoryDatabase = new QuizHistoryDatabase(VocQuizActivity.this, quizHistoryDbName);
        quizHistoryDatabase.openDatabase();

        // Menu ids and explanations come first, because loadQuizItems reads the explain text for
        // the explain button.
        loadMenuIds(menuDatabase);
        loadQuizItems(menuDatabase, menuId);

        listeningIndependentLoader = new ListeningIndependentLoader(this, menuDatabase.getDatabase());
        listeningIntegratedLoader = new ListeningIntegratedLoader(this, menuDatabase.getDatabase());
        listeningSubQuestionLoader = new ListeningSubQuestionLoader(this, menuDatabase.getDatabase());

        listeningFillinLoader = new ListeningFillinLoader(this, menuDatabase.getDatabase());

        readingIndependentLoader = new ReadingIndependentLoader(this, menuDatabase.getDatabase());
        readingIntegratedLoader = new ReadingIntegratedLoader(this, menuDatabase.getDatabase());
        readingPassageLoader = new ReadingPassageLoader(this, menuDatabase.getDatabase());

        readingFillinLoader = new ReadingFillinLoader(this, menuDatabase.getDatabase());

        // Option adapter for the single-choice list; it reads the activity's current quiz state on
        // every redraw.
        optionAdapter = new OptionAdapter(this);

        ListView listviewSingleChoice = (ListView) findViewById(R.id.listview1);
        if (listviewSingleChoice != null) {

            listviewSingleChoice.setAdapter(optionAdapter);
            listviewSingleChoice.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Taking an option answers the question: only the first tap per question counts. It
            // marks the row, grades it and adds a history record with 1 for correct and 0 for
            // wrong.
            listviewSingleChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (QuizType.LISTENING_INDEPENDENT == quizType ||
                            QuizType.LISTENING_INTEGRATED == quizType ||
                            QuizType.READING_INTEGRATED == quizType ||
                            QuizType.READING_INDEPENDENT == quizType) {
                        if (selectedIndex >= 0) {
                            //選過後就不能再選
                            return;
                        }

                        // position equals id because getItemId returns the position.
                        selectedIndex = position; // position == id

                        // 設為使用者無選取 以更新圖示
                        optionAdapter.notifyDataSetChanged();

                        // Grading is shown before the record is written; showAnswer also stops any
                        // playing clip.
                        showAnswer();

                        if (quizHistoryDatabase != null) {
                            int correct = 0;
                            if (QuizType.LISTENING_INDEPENDENT == quizType) {
                                // answer is 1-based: an answer of 3 matches selectedIndex 2, the
                                // row labelled "(C)".
                                correct = (selectedIndex == (listeningIndependentItem.answer - 1)) ? 1 : 0;
                            } else if (QuizType.LISTENING_INTEGRATED == quizType) {
                                correct = (selectedIndex == (listeningIntegratedItem.answer - 1)) ? 1 : 0;
                            } else if (QuizType.READING_INTEGRATED == quizType) {
                                correct = (selectedIndex == (readingIntegratedItem.answer - 1)) ? 1 : 0;
                            } else if (QuizType.READING_INDEPENDENT == quizType) {
                                correct = (selectedIndex == (readingIndependentItem.answer - 1)) ? 1 : 0;
                            } else {
                                return;
                            }
                            quizHistoryDatabase.addRecord(menuId, currentQid, correct);
                        }
                    }
                }
            });
        }

        ImageButton btButtonToHome = (ImageButton) findViewById(R.id.quiz_bt_to_home);
        if (btButtonToHome != null) {
            btButtonToHome.setVisibility(showGotoHome ? View.VISIBLE : View.GONE);
            btButtonToHome.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Result 2 tells the caller to go home; the button is shown only when
                    // ShowGotoHome was true.
                    finishWithResult(2);
                }
            });
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.quiz_bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishWithResult(1);
                }
            });
        }

        prevButton = (ImageButton) findViewById(R.id.quiz_btn_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A failed load shows the error dialog, whose button finishes the activity;
                // onDestroy then releases the player.
                if (VocQuizActivity.this.moveToPrevious() == false) {

                    // 關閉有語音播放的Activity (onDestroy會release Media Player)
                    VocQuizActivity.this.showErrorAndExit(getResources().getString(R.string.msg_fail_to_open_test_content));
                }
            }
        });

        nextButton = (ImageButton) findViewById(R.id.quiz_btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (VocQuizActivity.this.moveToNext() == false) {

                    // 關閉有語音播放的Activity (onDestroy會release Media Player)
                    VocQuizActivity.this.showErrorAndExit(getResources().getString(R.string.msg_fail_to_open_test_content));
                }
            }
        });

        final ImageButton showTextButton = (ImageButton) findViewById(R.id.quiz_btn_show_text);
        if (showTextButton != null) {
            showTextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Toggles the script and translation view, swaps the button image, and redraws
                    // both the question area and the option texts.
                    showingText = !showingText;

                    if (showingText) {
                        showTextButton.setBackgroundResource(R.drawable.test_bt_display02);
                    } else {
                        showTextButton.setBackgroundResource(R.drawable.test_bt_display01);
                    }

                    refreshQuestionView();

                    // 通知改變後Option View內容
                    optionAdapter.notifyDataSetChanged();
                }
            });
        }
        {
            ImageButton imageButton = (ImageButton) findViewById(R.id.quiz_btn_analyze);
            if (imageButton != null) {
                imageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openAnalyzeScreen();
                    }
                });
            }
        }
        {
            ImageButton imageButton = (ImageButton) findViewById(R.id.quiz_btn_show_answer);
            if (imageButton != null) {
                imageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showAnswer();
                    }
                });
            }
        }

        keywordButton = (ImageButton) findViewById(R.id.quiz_btn_keyword);
        if (keywordButton != null) {
            keywordButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openKeywordScreen();
                }
            });
        }

        {
            ImageButton imageButton = (ImageButton) findViewById(R.id.quiz_btn_repeat);
            if (imageButton != null) {
                imageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Repeat for integrated listening replays from the sub-question segment
                        // when one exists. It stops playback, sets the flag and sub-question range
                        // again, and picks the matching file. playAudioWithSubQuestion then starts
                        // it at once if that file is already loaded.
                        if (QuizType.LISTENING_INTEGRATED == quizType) {

                            if (audioPlaying) {
                                audioPlaying = false;
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                    playbackHandler.removeMessages(201);//cancel playback polling
                                }

                                if (firstPlayPending) {
                                    firstPlayPending = false;
                                }

                            }

                            if (listeningSubQuestionItem != null) {
                                firstPlayPending = true;

                                // 設定要播放的起迄範圍
                                parseAudioRange(listeningSubQuestionItem.mp3Time);
                            }

                            String audioName = "";
                            if (firstPlayPending && listeningSubQuestionItem != null)
                                audioName = listeningSubQuestionItem.mp3Name;
                            else
                                audioName = listeningIntegratedItem.mp3Name;

                            if (audioName != null) {
                                String dot3 = audioName.lastIndexOf(".") > 0 ? audioName.substring(audioName.lastIndexOf(".")) : "";
                                if (dot3.length() == 0)
                                    audioName += ".mp3";
                                playAudioWithSubQuestion(audioName);
                            }

                        } else if (QuizType.LISTENING_INDEPENDENT == quizType
                                || QuizType.LISTENING_FILLIN == quizType) {
                            // Independent and fill-in listening only rewind to the start of their
                            // single range.
                            seekAndPlayAudio();
                        }
                    }
                });
            }
        }

        {
            // Closing the reminder hides the overlay and starts the listening audio that
            // showRemindOrResume held back.
            ImageButton imageButton = (ImageButton) findViewById(R.id.btn_close_remind);
            if (imageButton != null) {
                imageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        {
                            RelativeLayout layoutRemind = (RelativeLayout) findViewById(R.id.layout_remind);
                            if (layoutRemind != null)
                                layoutRemind.setVisibility(View.INVISIBLE);
                            else
                                return;
                        }

                        if (QuizType.LISTENING_INDEPENDENT == quizType ||
                                QuizType.LISTENING_INTEGRATED == quizType ||
                                QuizType.LISTENING_FILLIN == quizType) {
                            seekAndPlayAudio();
                        }
                    }
                });
            }
        }

        {
            // The saved indexes live in one file per book in the app data folder; the shared store
            // is loaded before the index of this menu is read.
            String path = String.format("%s/%s_QuizStates.ser", FileUtils.getDataPath(this), bookId);

            QuizStateStore quizStateStore = QuizStateStore.getInstance();
            quizStateStore.load(path);

            quizIndex = quizStateStore.getQuizIndex(menuId);
        }

        // First question. Index 0 disables prev, otherwise the last index disables next. With a
        // single question only prev is disabled, and next then runs the end-of-list branch that
        // stores 0.
        if (loadQuizItem(quizIndex)) {

            if (quizIndex == 0) {
                prevButton.setEnabled(false);
            } else if (quizIndex == (quizItems.size() - 1)) {
                nextButton.setEnabled(false);
            }

            String audioName;

            // Listening types prepare their file and start through onPrepared. Integrated
            // listening starts with the sub-question file while its segment is pending.
            if (QuizType.LISTENING_INDEPENDENT == quizType) {

                if (listeningIndependentItem != null) {
                    audioName = listeningIndependentItem.mp3Name;
                    if (audioName != null) {
                        String dot3 = audioName.lastIndexOf(".") > 0 ? audioName.substring(audioName.lastIndexOf(".")) : "";
                        if (dot3.length() == 0) audioName += ".mp3";

                        playAudioWithSubQuestion(audioName);
                    }
                }

            } else if (QuizType.LISTENING_INTEGRATED == quizType) {

                if (listeningIntegratedItem != null) {
                    audioName = listeningIntegratedItem.mp3Name;

                    if (firstPlayPending && listeningSubQuestionItem != null)
                        audioName = listeningSubQuestionItem.mp3Name;

                    if (audioName != null) {
                        String dot3 = audioName.lastIndexOf(".") > 0 ? audioName.substring(audioName.lastIndexOf(".")) : "";
                        if (dot3.length() == 0) audioName += ".mp3";

                        playAudioWithSubQuestion(audioName);
                    }
                }

            } else if (QuizType.LISTENING_FILLIN == quizType) {

                ListeningFillinItem listeningFillinItem = this.listeningFillinItem;
                if (listeningFillinItem != null) {
                    String fillinAudioName = listeningFillinItem.mp3Name;
                    if (fillinAudioName != null) {
                        String dot3 = fillinAudioName.lastIndexOf(".") > 0 ? fillinAudioName.substring(fillinAudioName.lastIndexOf(".")) : "";
                        if (dot3.length() == 0) fillinAudioName += ".mp3";
                        playAudioWithSubQuestion(fillinAudioName);
                    }
                }

            } else if (QuizType.READING_INTEGRATED == quizType) {

                // Reading types have no audio; this only shows the reminder when it applies.
                showRemindOrResume();

            } else if (QuizType.READING_INDEPENDENT == quizType || QuizType.READING_FILLIN == quizType) {

                showRemindOrResume();
            }

            // Ads are decided per book. A member sees them for an ad book that is not a trial
            // book, or for a trial book when no purchase was made. A non-member sees them for any
            // ad book or trial book. Example: a member who has purchased sees none for a trial
            // book.
            if (null != bookId) {
                boolean showAd;
                if (AppUtils.isMember(this)) {
                    showAd = (AdPolicy.isAdBook(bookId) && !AdPolicy.isTrialBook(this, bookId)) ||
                            (AdPolicy.isTrialBook(this, bookId) && !AppUtils.hasPurchased(this));
                } else {
                    showAd = AdPolicy.isAdBook(bookId) || AdPolicy.isTrialBook(this, bookId);
                }

                RelativeLayout layoutAdBanner = findViewById(R.id.layout_ad_banner);
                if (null != layoutAdBanner) {
                    AdView adView = (AdView) layoutAdBanner.findViewById(R.id.adView);
                    if (null != adView) {
                        if (showAd) {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                            // When an ad loads, the banner is resized to wrap its content and the
                            // parent is asked to lay out again; on failure the banner keeps its
                            // layout size.
                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    super.onAdFailedToLoad(adError);
                                }

                                @Override
                                public void onAdLoaded() {
                                    ViewGroup.LayoutParams layoutParams = layoutAdBanner.getLayoutParams();
                                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    layoutAdBanner.setLayoutParams(layoutParams);

                                    ViewParent layoutParent = layoutAdBanner.getParent();
                                    if (null != layoutParent) {
                                        layoutParent.requestLayout();
                                    }
                                }
                            });
                        } else {
                            // Without ads the banner container is removed from layout.
                            layoutAdBanner.setVisibility(View.GONE);
                        }
                    }
                }

            }

        } else {
            // A failed first load shows the error dialog, which finishes with result 1.
            this.showErrorAndExit(getResources().getString(R.string.msg_fail_to_open_test_content));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playbackHandler.removeMessages(201);//cancel playback polling
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (menuDatabase != null) {
            menuDatabase.close();
        }

        if (quizHistoryDatabase != null) {
            quizHistoryDatabase.closeDatabase();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回上一畫面 (onDestroy會release Media Player)
            finishWithResult(1);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (audioPlaying) {
            audioPlaying = false;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playbackHandler.removeMessages(201);//cancel playback polling
            }
        }
    }

    /**
     * Reveals the answer. It stops any playing clip, and an interrupted sub-question segment
     * switches the range to the question's own. On the last question the saved index becomes 0. It
     * hides the show-answer button, shows the optional buttons and shows the correct-or-not
     * response for every type except listening fill-in.
     */
    private void showAnswer() {
        if (audioPlaying) {
            audioPlaying = false;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playbackHandler.removeMessages(201);//cancel playback polling
            }

            if (firstPlayPending) {
                firstPlayPending = false;

                if (QuizType.LISTENING_INTEGRATED == quizType &&
                        listeningIntegratedItem != null) {
                    // 設定要播放的起迄範圍
                    parseAudioRange(listeningIntegratedItem.mp3Time);
                }
            }

        }

        // A disabled next button means the last question, so the next visit to this menu starts
        // from question 0.
        if (!nextButton.isEnabled()) {
            QuizStateStore quizStateStore = QuizStateStore.getInstance();
            quizStateStore.setQuizIndex(menuId, 0);
        }

        {
            ImageButton imageButton = (ImageButton) findViewById(R.id.quiz_btn_show_answer);
            if (imageButton != null) {
                imageButton.setVisibility(View.GONE);
            }
        }

        updateOptionalButtons();

        if (QuizType.LISTENING_INDEPENDENT == quizType ||
                QuizType.LISTENING_INTEGRATED == quizType ||
                QuizType.READING_INTEGRATED == quizType ||
                QuizType.READING_INDEPENDENT == quizType ||
                QuizType.READING_FILLIN == quizType) {

            {
         	    // The argument is true for every call in this class.
         	    showResponse(true);
            }
        }
    }

    /**
     * Opens the keyword screen with the current question's keyword key. Integrated types join two
     * keys with a blank line: sub-question "k1" and question "k2" give "k1\r\n\r\nk2". Those two
     * types start from an empty string and always open the screen. The other types open it only
     * when a keyword exists.
     */
    private void openKeywordScreen() {
        String contentKey = null;

        if (QuizType.LISTENING_INDEPENDENT == quizType) {
            ListeningIndependentItem item = listeningIndependentItem;
            if (item != null && item.keyword != null)
                contentKey = item.keyword;

        } else if (QuizType.LISTENING_INTEGRATED == quizType) {
            contentKey = "";

            {
                ListeningSubQuestionItem item = listeningSubQuestionItem;
                if (item != null && item.keyword != null && item.keyword.length() > 0) {
                    contentKey += item.keyword;
                }
            }

            {
                ListeningIntegratedItem item = listeningIntegratedItem;
                if (item != null &&
                        item.keyword != null && item.keyword.length() > 0) {
                    if (contentKey.length() > 0)
                        contentKey += "\r\n\r\n";
                    contentKey += item.keyword;
                }
            }

        } else if (QuizType.READING_INTEGRATED == quizType) {
            contentKey = "";

            if (readingPassageItem != null &&
                    readingPassageItem.keyword != null && readingPassageItem.keyword.length() > 0) {
                contentKey += readingPassageItem.keyword;
            }

            if (readingIntegratedItem != null &&
                    readingIntegratedItem.keyword != null && readingIntegratedItem.keyword.length() > 0) {
                if (contentKey.length() > 0)
                    contentKey += "\r\n\r\n";
                contentKey += readingIntegratedItem.keyword;
            }
        } else if (QuizType.READING_INDEPENDENT == quizType) {

            if (readingIndependentItem != null && readingIndependentItem.keyword != null)
                contentKey = readingIndependentItem.keyword;

        } else if (QuizType.READING_FILLIN == quizType) {

            ReadingFillinItem item = readingFillinItem;
            if (item != null && item.keyword != null)
                contentKey = item.keyword;
        }

        if (contentKey != null) {
            Intent intent = new Intent(VocQuizActivity.this, QuizKeywordActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("ContentKey", contentKey);
            bundle.putString("BookID", bookId);

            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    /**
     * Shows the analyze, show-text and keyword buttons that the answered question has content for.
     * It only makes buttons visible; loadQuizItem hides them again for the next question. It reads
     * the current items without null checks, so it relies on loadQuizItem having found them.
     */
    private void updateOptionalButtons() {

        if (QuizType.LISTENING_INDEPENDENT == quizType ||
                QuizType.LISTENING_INTEGRATED == quizType ||
                QuizType.READING_INTEGRATED == quizType ||
                QuizType.READING_INDEPENDENT == quizType ||
                QuizType.READING_FILLIN == quizType) {

            {
                ImageButton analyzeButton = (ImageButton) findViewById(R.id.quiz_btn_analyze);
                if (analyzeButton != null) {
                    // && binds tighter than ||, so each pair means the type matches and that
                    // type's item has an analysis.
                    if (QuizType.LISTENING_INTEGRATED == quizType &&
                            listeningIntegratedItem.analysis != null
                            || QuizType.LISTENING_INDEPENDENT == quizType &&
                            listeningIndependentItem.analysis != null
                            || QuizType.READING_INDEPENDENT == quizType &&
                            readingIndependentItem.analysis != null
                            || QuizType.READING_INTEGRATED == quizType &&
                            readingIntegratedItem.analysis != null
                            || QuizType.READING_FILLIN == quizType &&
                            readingFillinItem.analysis != null
                            )
                        analyzeButton.setVisibility(View.VISIBLE);
                }
            }

            {
                final ImageButton imageButton = (ImageButton) findViewById(R.id.quiz_btn_show_text);
                if (imageButton != null) {
                    if (QuizType.LISTENING_INDEPENDENT == quizType) {
                        imageButton.setVisibility(View.VISIBLE);
                        imageButton.setEnabled(true);
                    } else if (QuizType.LISTENING_INTEGRATED == quizType) {
                        // Integrated listening offers the text view when the sub-question has a
                        // script or a translation.
                        if (listeningSubQuestionItem.script != null ||
                                listeningSubQuestionItem.translation != null) {
                            imageButton.setVisibility(View.VISIBLE);
                            imageButton.setEnabled(true);
                        }
                    } else if (QuizType.READING_INDEPENDENT == quizType) {
                        if (readingIndependentItem.translation != null &&
                                readingIndependentItem.translation.length() > 0) {
                            imageButton.setVisibility(View.VISIBLE);
                            imageButton.setEnabled(true);
                        }
                    } else if (QuizType.READING_INTEGRATED == quizType) {
                        // Integrated reading offers it for a passage translation, or else for a
                        // question translation.
                        if (readingPassageItem.translation != null &&
                                readingPassageItem.translation.length() > 0) {
                            imageButton.setVisibility(View.VISIBLE);
                            imageButton.setEnabled(true);
                        } else if (readingIntegratedItem.questionTranslation != null &&
                                readingIntegratedItem.questionTranslation.length() > 0) {
                            imageButton.setVisibility(View.VISIBLE);
                            imageButton.setEnabled(true);
                        }
                    }
                }
            }

            // The keyword button appears only when the key openKeywordScreen would send is
            // non-empty; for integrated types either key is enough.
            if (QuizType.LISTENING_INDEPENDENT == quizType) {
                if (!TextUtils.isEmpty(listeningIndependentItem.keyword))
                    keywordButton.setVisibility(View.VISIBLE);
            } else if (QuizType.LISTENING_INTEGRATED == quizType) {
                if ((listeningSubQuestionItem.keyword == null || listeningSubQuestionItem.keyword.length() == 0) &&
                        (listeningIntegratedItem.keyword == null || listeningIntegratedItem.keyword.length() == 0)) {
                    ;
                } else {
                    keywordButton.setVisibility(View.VISIBLE);
                }
            } else if (QuizType.READING_INTEGRATED == quizType) {
                if (readingPassageItem.keyword != null && readingPassageItem.keyword.length() > 0 ||
                        readingIntegratedItem.keyword != null && readingIntegratedItem.keyword.length() > 0) {
                    keywordButton.setVisibility(View.VISIBLE);
                }
            } else if (QuizType.READING_INDEPENDENT == quizType) {
                if (readingIndependentItem.keyword != null && readingIndependentItem.keyword.length() > 0) {
                    keywordButton.setVisibility(View.VISIBLE);
                }
            } else if (QuizType.READING_FILLIN == quizType) {
                if (readingFillinItem.keyword != null && readingFillinItem.keyword.length() > 0) {
                    keywordButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Opens the analysis screen with the current item's analysis key and the book id. Nothing
     * opens when the item or its analysis is missing; listening fill-in has no branch.
     */
    private void openAnalyzeScreen() {
        String contentKey = null;

        if (QuizType.LISTENING_INDEPENDENT == quizType) {
            ListeningIndependentItem item = listeningIndependentItem;
            if (item != null && item.analysis != null)
                contentKey = item.analysis;

        } else if (QuizType.LISTENING_INTEGRATED == quizType) {
            ListeningIntegratedItem item = listeningIntegratedItem;
            if (item != null && item.analysis != null)
                contentKey = item.analysis;

        } else if (QuizType.READING_INTEGRATED == quizType) {

            ReadingIntegratedItem item = readingIntegratedItem;
            if (item != null && item.analysis != null)
                contentKey = item.analysis;

        } else if (QuizType.READING_INDEPENDENT == quizType) {

            ReadingIndependentItem item = readingIndependentItem;
            if (item != null && item.analysis != null)
                contentKey = item.analysis;

        } else if (QuizType.READING_FILLIN == quizType) {

            ReadingFillinItem item = readingFillinItem;
            if (item != null && item.analysis != null)
                contentKey = item.analysis;
        }

        if (contentKey != null) {
            Intent intent = new Intent(VocQuizActivity.this, QuizAnalyzeActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("ContentKey", contentKey);
            bundle.putString("BookID", bookId);

            intent.putExtras(bundle);

            startActivity(intent);
        }

    }

    /**
     * Fills the response area: the correct-or-not mark and the correct-answer text. For reading
     * fill-in, the trimmed input is split on single spaces. The answer is split on "+" into parts,
     * and each part on "/" into alternatives. The input is correct when the word and part counts
     * match and each word equals one alternative of its part, ignoring case.
     */
    private void showResponse(boolean showCorrectAnswer) {
        RelativeLayout relativeLayoutResponse = (RelativeLayout) findViewById(R.id.layout_response);
        if (relativeLayoutResponse == null)
            return;

        {
            ImageView uiImage = (ImageView) relativeLayoutResponse.findViewById(R.id.image_correctornot);
            if (uiImage != null) {

                if (QuizType.READING_FILLIN == quizType) {
                    EditText editText = (EditText) findViewById(R.id.edittext_fillin);
                    if (editText != null) {
                        String s = editText.getText().toString().trim();
                        // Empty input hides the mark, but the correct answer below is still shown.
                        if (s == null || s.length() == 0) {
                            uiImage.setVisibility(View.INVISIBLE);
                        } else {
                            uiImage.setVisibility(View.VISIBLE);

                            // use space for separate text
                            String ansText[] = s.split(" ");

                            boolean isCorrect = false;

                            String correct_answer = readingFillinItem.answer;
                            if (correct_answer != null) {
                                // use "+" for separate correct text
                                // use "/" for alternative words
                                String correctText[] = correct_answer.split("\\+");
                                // Example: answer "go+to/toward" with input "Go toward" matches,
                                // but "go  toward" with two spaces splits into three words and is
                                // wrong.
                                if (ansText.length == correctText.length) {
                                    isCorrect = true;
                                    for (int i = 0; i < correctText.length; i++) {
                                        String altText[] = correctText[i].split("/");
                                        boolean matched = false;
                                        for (String alt : altText) {
                                            if (ansText[i].compareToIgnoreCase(alt) == 0) {
                                                matched = true;
                                                break;
                                            }
                                        }
                                        if (!matched) {
                                            isCorrect = false;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (isCorrect)
                                uiImage.setBackgroundResource(R.drawable.test_ic_answer02);
                            else
                                uiImage.setBackgroundResource(R.drawable.test_ic_answer03);
                        }
                    }

                } else {

                    // Choice questions compare the chosen index with the 1-based answer minus one;
                    // no selection hides the mark.
                    if (selectedIndex >= 0) {
                        uiImage.setVisibility(View.VISIBLE);

                        boolean isCorrect = false;

                        if (QuizType.LISTENING_INDEPENDENT == quizType) {
                            isCorrect = (selectedIndex == (listeningIndependentItem.answer - 1));
                        } else if (QuizType.LISTENING_INTEGRATED == quizType) {
                            isCorrect = (selectedIndex == (listeningIntegratedItem.answer - 1));
                        } else if (QuizType.READING_INTEGRATED == quizType) {
                            isCorrect = (selectedIndex == (readingIntegratedItem.answer - 1));
                        } else if (QuizType.READING_INDEPENDENT == quizType) {
                            isCorrect = (selectedIndex == (readingIndependentItem.answer - 1));
                        }

                        if (isCorrect)
                            uiImage.setBackgroundResource(R.drawable.test_ic_answer02);
                        else
                            uiImage.setBackgroundResource(R.drawable.test_ic_answer03);

                    } else {
                        uiImage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        {
            // Fill-in shows the raw answer string in its format. Choice types show a letter from
            // the 1-based answer: 2 gives 'B'.
            String correctString;

            if (QuizType.READING_FILLIN == quizType) {
                correctString = String.format(getResources().getString(R.string.correct_answer_string), readingFillinItem.answer);
            } else {

                String formatString = getResources().getString(R.string.correct_answer);
                correctString = "";
                if (QuizType.LISTENING_INDEPENDENT == quizType) {
                    correctString = String.format(formatString, (char) ('A' + (listeningIndependentItem.answer - 1)));
                } else if (QuizType.LISTENING_INTEGRATED == quizType) {
                    correctString = String.format(formatString, (char) ('A' + (listeningIntegratedItem.answer - 1)));
                } else if (QuizType.READING_INTEGRATED == quizType) {
                    correctString = String.format(formatString, (char) ('A' + (readingIntegratedItem.answer - 1)));
                } else if (QuizType.READING_INDEPENDENT == quizType) {
                    correctString = String.format(formatString, (char) ('A' + (readingIndependentItem.answer - 1)));
                }
            }

            TextView textView = (TextView) relativeLayoutResponse.findViewById(R.id.textview_correct_answer);
            if (textView != null) {
                textView.setText(correctString);
            }

        }
    }

    /**
     * Redraws the question area after showingText changes, using the current type's item. For
     * listening types, text mode swaps the picture or question for the script and translation. For
     * reading types the translation is added under the passage or question. READING_FILLIN and
     * LISTENING_FILLIN have no branch and keep their view.
     */
    private void refreshQuestionView() {

        if (QuizType.LISTENING_INDEPENDENT == quizType) {
            ListeningIndependentItem listeningIndependentItem = this.listeningIndependentItem;
            if (listeningIndependentItem == null)
                return;

            {
                WebView webView = (WebView) findViewById(R.id.webview_question);
                ImageView imageView = (ImageView) findViewById(R.id.image_question);

                // Picture questions switch between the image and the script page. Without script
                // or translation the method returns and leaves the views as they were.
                if (listeningIndependentItem.getImageFileName() != null) {
                    String htmlString = "";
                    if (listeningIndependentItem.script != null && listeningIndependentItem.script.length() > 0)
                        htmlString += listeningIndependentItem.script;
                    if (listeningIndependentItem.scriptTranslation != null && listeningIndependentItem.scriptTranslation.length() > 0) {
                        if (htmlString.length() > 0)
                            htmlString += "\r\n\r\n";

                        htmlString += listeningIndependentItem.scriptTranslation;
                    }

                    if (htmlString.length() <= 0)
                        return;

                    if (!showingText) {
                        if (imageView != null) {
                            imageView.setVisibility(View.VISIBLE);
                        }

                        if (webView != null) {
                            webView.setVisibility(View.INVISIBLE);
                        }

                    } else {
                        if (imageView != null) {
                            imageView.setVisibility(View.INVISIBLE);
                        }

                        if (webView != null) {
                            webView.setVisibility(View.VISIBLE);

                            String contents = AppUtils.toHtml(htmlString, fontSize);
                            String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                            webView.loadDataWithBaseURL(baseURL, contents, "text/html", "utf-8", "");
                            webView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }

                } else {
                    {
                        ImageView imageListenIcon = (ImageView) findViewById(R.id.image_listening_icon);

                        // Without a picture, the normal view is the question HTML or the listening
                        // icon when there is no question. Text mode shows the script followed by
                        // its translation after a blank line.
                        if (!showingText) {
                            if (listeningIndependentItem.question == null) {
                                if (webView != null) {
                                    webView.setVisibility(View.INVISIBLE);
                                }

                                if (imageListenIcon != null) {
                                    imageListenIcon.setVisibility(View.VISIBLE);
                                }
                                return;
                            }

                            if (webView != null) {
                                String htmlString = AppUtils.toHtml(listeningIndependentItem.question, fontSize);
                                webView.setVisibility(View.VISIBLE);
                                String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                                webView.loadDataWithBaseURL(baseURL, htmlString, "text/html", "utf-8", "");
                                webView.setBackgroundColor(Color.TRANSPARENT);
                            }
                        } else {
                            if (imageListenIcon != null)
                                imageListenIcon.setVisibility(View.INVISIBLE);

                            if (webView != null) {
                                String s = "";
                                if (listeningIndependentItem.script != null && listeningIndependentItem.script.length() > 0)
                                    s += listeningIndependentItem.script;
                                if (listeningIndependentItem.scriptTranslation != null && listeningIndependentItem.scriptTranslation.length() > 0) {
                                    if (s.length() > 0)
                                        s += "\r\n\r\n";

                                    s += listeningIndependentItem.scriptTranslation;
                                }

                                webView.setVisibility(View.VISIBLE);

                                String contents = AppUtils.toHtml(s, fontSize);
                                String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                                webView.loadDataWithBaseURL(baseURL, contents, "text/html", "utf-8", "");
                                webView.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }
                    }
                }
            }

        } else if (QuizType.LISTENING_INTEGRATED == quizType) {
            ListeningIntegratedItem listeningIntegratedItem = this.listeningIntegratedItem;
            if (listeningIntegratedItem == null)
                return;

            {
                ImageView imageListenIcon = (ImageView) findViewById(R.id.image_listening_icon);
                WebView webView = (WebView) findViewById(R.id.webview_question);

                // Integrated listening, normal view: the sub-question passage or the listening
                // icon, with the question in the TextView, hidden when empty.
                if (!showingText) {
                    ListeningSubQuestionItem subQuestionItem = listeningSubQuestionItem;
                    if (subQuestionItem != null &&
                            subQuestionItem.question != null && subQuestionItem.question.length() > 0) {

                        if (imageListenIcon != null) {
                            imageListenIcon.setVisibility(View.INVISIBLE);
                        }

                        if (webView != null) {
                            webView.setVisibility(View.VISIBLE);

                            String htmlString;
                            htmlString = buildHtml(listeningSubQuestionItem.question, fontSize);
                            String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                            webView.loadDataWithBaseURL(baseURL, htmlString, "text/html", "utf-8", "");
                            webView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    } else {
                        if (imageListenIcon != null) {
                            imageListenIcon.setVisibility(View.VISIBLE);
                        }

                        if (webView != null) {
                            webView.setVisibility(View.INVISIBLE);
                        }
                    }

                    {
                        TextView textViewSubQuestion = (TextView) findViewById(R.id.textview_sub_question);
                        if (textViewSubQuestion != null) {
                            if (listeningIntegratedItem.question != null &&
                                    listeningIntegratedItem.question.length() > 0) {
                                textViewSubQuestion.setVisibility(View.VISIBLE);
                                textViewSubQuestion.setText(Html.fromHtml(listeningIntegratedItem.question));
                            } else {
                                textViewSubQuestion.setVisibility(View.INVISIBLE);
                                textViewSubQuestion.setText("");
                            }
                        }
                    }

                } else {
                    if (imageListenIcon != null)
                        imageListenIcon.setVisibility(View.INVISIBLE);

                    if (webView != null) {
                        webView.setVisibility(View.VISIBLE);

                        String s = "";
                        if (listeningSubQuestionItem.script != null && listeningSubQuestionItem.script.length() > 0)
                            s += listeningSubQuestionItem.script;
                        if (listeningSubQuestionItem.translation != null && listeningSubQuestionItem.translation.length() > 0) {
                            if (s.length() > 0)
                                s += "\r\n\r\n";

                            s += listeningSubQuestionItem.translation;
                        }

                        String contents = buildHtml(s, fontSize);
                        String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                        webView.loadDataWithBaseURL(baseURL, contents, "text/html", "utf-8", "");
                        webView.setBackgroundColor(Color.TRANSPARENT);
                    }

                    {
                        TextView textViewSubQuestion = (TextView) findViewById(R.id.textview_sub_question);
                        if (textViewSubQuestion != null) {
                            String s = "";
                            if (listeningIntegratedItem.question != null && listeningIntegratedItem.question.length() > 0)
                                s += listeningIntegratedItem.question;
                            if (s.length() == 0) {
                                if (listeningIntegratedItem.questionScript != null && listeningIntegratedItem.questionScript.length() > 0)
                                    s += listeningIntegratedItem.questionScript;
                            }

                            if (listeningIntegratedItem.questionTranslation != null && listeningIntegratedItem.questionTranslation.length() > 0) {
                                if (s.length() > 0)
                                    s += "\r\n";
                                s += listeningIntegratedItem.questionTranslation;
                            }

                            if (s.length() > 0) {
                                textViewSubQuestion.setVisibility(View.VISIBLE);
                                textViewSubQuestion.setText(Html.fromHtml(s));
                            } else
                                textViewSubQuestion.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

        } else if (QuizType.READING_INDEPENDENT == quizType) {
            // Independent reading joins the question and, in text mode, its translation with one
            // line break, then renders with AppUtils.toHtml.
            ReadingIndependentItem readingIndependentItem = this.readingIndependentItem;
            if (readingIndependentItem == null)
                return;

            WebView webView = (WebView) findViewById(R.id.webview_question);
            if (webView == null)
                return;

            {
                String s = "";
                if (readingIndependentItem.question != null && readingIndependentItem.question.length() > 0)
                    s += readingIndependentItem.question;
                if (showingText) {
                    if (readingIndependentItem.translation != null && readingIndependentItem.translation.length() > 0) {
                        if (s.length() > 0)
                            s += "\r\n";
                        s += readingIndependentItem.translation;
                    }
                }

                String contents = AppUtils.toHtml(s, fontSize);
                String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                webView.loadDataWithBaseURL(baseURL, contents, "text/html", "utf-8", "");
                webView.setBackgroundColor(Color.TRANSPARENT);

            }

        } else if (QuizType.READING_INTEGRATED == quizType) {
            // Integrated reading joins the passage and, in text mode, its translation with a blank
            // line, and renders with buildHtml. It reads readingPassageItem without a null check.
            ReadingIntegratedItem readingIntegratedItem = this.readingIntegratedItem;
            if (readingIntegratedItem == null)
                return;

            WebView webView = (WebView) findViewById(R.id.webview_question);
            if (webView == null)
                return;

            {
                String s = "";
                if (readingPassageItem.passage != null && readingPassageItem.passage.length() > 0)
                    s += readingPassageItem.passage;

                if (showingText) {
                    if (readingPassageItem.translation != null && readingPassageItem.translation.length() > 0) {
                        if (s.length() > 0)
                            s += "\r\n\r\n";
                        s += readingPassageItem.translation;
                    }
                }

                String contents = buildHtml(s, fontSize);
                String baseURL = String.format("file://%s/%s/", StorageHelper.getRootPath(this), bookId);
                webView.loadDataWithBaseURL(baseURL, contents, "text/html", "utf-8", "");
                webView.setBackgroundColor(Color.TRANSPARENT);
            }

            {
                TextView textViewSubQuestion = (TextView) findViewById(R.id.textview_sub_question);
                // The question TextView is only rewritten while visible, since loadQuizItem hides
                // it when the question has no text.
                if (textViewSubQuestion != null && textViewSubQuestion.getVisibility() == View.VISIBLE) {
                    String s = "";
                    if (readingIntegratedItem.question != null && readingIntegratedItem.question.length() > 0)
                        s += readingIntegratedItem.question;

                    if (showingText) {
                        if (readingIntegratedItem.questionTranslation != null && readingIntegratedItem.questionTranslation.length() > 0) {
                            if (s.length() > 0)
                                s += "\r\n";
                            s += readingIntegratedItem.questionTranslation;
                        }
                    }

                    textViewSubQuestion.setText(Html.fromHtml(s));
                }
            }
        }
    }

}

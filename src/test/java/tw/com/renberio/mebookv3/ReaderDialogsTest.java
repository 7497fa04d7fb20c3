/*
 * Shows each of the reader's two DialogFragments inside a bare Robolectric activity and drives it
 * by its buttons. PlayerController is the speech practice dialog and SleepLearningDialog picks a
 * number of minutes. Each dialog gets a listener that appends a word for every callback to the
 * shared calls list, and the asserts compare that list's toString with the expected order. Speech
 * results are delivered through Robolectric's ShadowSpeechRecognizer. Resource strings are fetched
 * from the activity so the expected texts follow the app's resources.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import tw.com.renberio.mebooksub.R;

/** The reader's speech practice and sleep learning dialogs, with a listener standing for the reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDialogsTest {
    /**
     * JUnit gives each test its own instance, so this starts empty in every test. The sleep test
     * clears it before showing its second dialog.
     */
    private final ArrayList<String> calls = new ArrayList<String>();

    /**
     * executePendingTransactions commits the show at once, and idling the main looper runs the
     * work it posted. The caller can then call getDialog() and look up the dialog's views straight
     * away.
     */
    private Activity showDialog(android.app.DialogFragment dialog, String tag) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog.show(activity.getFragmentManager(), tag);
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void speechPracticeStepsReplaysAndScoresWhatWasSaid() {
        // The listener has exactly one further sentence and then returns null, which is how the
        // dialog learns there is no next sentence.
        final LinkedList<String> nextTexts = new LinkedList<String>(Arrays.asList("How are you today?"));
        PlayerController dialog = new PlayerController();
        dialog.setText("Good morning, Tom.");
        dialog.setListener(new PlayerController.OnPlayerEventListener() {
            @Override
            public String getNextText() {
                calls.add("next");
                return nextTexts.poll();
            }

            @Override
            public String getPreviousText() {
                calls.add("previous");
                // null here means there is no earlier sentence.
                return null;
            }

            @Override
            public void replayFromStart() {
                calls.add("replay");
            }
        });
        Activity activity = showDialog(dialog, "Speech Recognition");
        TextView sentence = (TextView) dialog.getDialog().findViewById(R.id.textview_speech_sentence);
        TextView result = (TextView) dialog.getDialog().findViewById(R.id.textview_speech_result);
        assertEquals("Good morning, Tom.", sentence.getText().toString());

        // no recognition service on the device
        dialog.getDialog().findViewById(R.id.btn_speech_speak).performClick();
        // When no installed service answers RecognitionService.SERVICE_INTERFACE, the speak button
        // only writes speech_not_available into the result view.
        assertEquals(activity.getString(R.string.speech_not_available), result.getText().toString());

        ComponentName service = new ComponentName("org.example.asr", "org.example.asr.Recognizer");
        // Registering a service and giving it that interface's intent filter is what lets the
        // recognizer be reported as available on the second press.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        dialog.getDialog().findViewById(R.id.btn_speech_speak).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow of the most recently created recognizer delivers results to the dialog as
        // though speech had been heard.
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("good morning to you")));
        recognizer.triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected counts are 2 and 3. The sentence has three words, and "good" and "morning"
        // appear in what was said, so case, the comma and the full stop make no difference. The
        // extra words "to" and "you" do not lower the score.
        assertEquals(activity.getString(R.string.speech_you_said, "good morning to you") + "\n"
                + activity.getString(R.string.speech_words_right, 2, 3), result.getText().toString());

        // next moves on and clears the score; previous and next at the ends keep the sentence
        dialog.getDialog().findViewById(R.id.btn_speech_next).performClick();
        // Next shows the listener's sentence and empties the result line.
        assertEquals("How are you today?", sentence.getText().toString());
        assertEquals("", result.getText().toString());
        dialog.getDialog().findViewById(R.id.btn_speech_next).performClick();
        // The second next gets null from the listener, so the message appears and the sentence
        // stays "How are you today?".
        assertEquals(activity.getString(R.string.speech_no_next_sentence), result.getText().toString());
        dialog.getDialog().findViewById(R.id.btn_speech_previous).performClick();
        assertEquals(activity.getString(R.string.speech_no_previous_sentence), result.getText().toString());
        assertEquals("How are you today?", sentence.getText().toString());
        dialog.getDialog().findViewById(R.id.btn_speech_replay).performClick();
        // Each button called its listener method once per click, in click order. The failed next
        // still asked the listener, and previous asked even though it got null.
        assertEquals("[next, next, previous, replay]", calls.toString());

        dialog.getDialog().findViewById(R.id.btn_speech_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the dialog must destroy the recognizer it created.
        assertTrue(recognizer.isDestroyed());
    }

    /**
     * The starting minutes travel in the arguments under "SleepTimeKey", which is the key the
     * dialog reads its preset from.
     */
    private SleepLearningDialog sleepDialog(int minutes) {
        SleepLearningDialog dialog = new SleepLearningDialog();
        Bundle args = new Bundle();
        args.putInt("SleepTimeKey", minutes);
        dialog.setArguments(args);
        dialog.setListener(new SleepLearningDialog.OnSpeedChangeListener() {
            @Override
            public void setSleepLearningTime(int minutes) {
                calls.add("time " + minutes);
            }

            @Override
            public void startSleepLearning() {
                calls.add("start");
            }
        });
        showDialog(dialog, "sleep learning");
        return dialog;
    }

    @Test
    public void sleepLearningStartsWithTheChosenMinutesAndCancelChangesNothing() {
        SleepLearningDialog dialog = sleepDialog(30);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        NumberPicker picker = (NumberPicker) alert.findViewById(R.id.picker_sleep_minutes);
        // getValue is an index into getDisplayedValues, so the label at that index shows the
        // preset, here "30".
        assertEquals("30", picker.getDisplayedValues()[picker.getValue()]);
        // Index 8 is expected to show 45. OK then reports the time before asking to start, as
        // "[time 45, start]".
        picker.setValue(8);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[time 45, start]", calls.toString());
        assertFalse(alert.isShowing());

        calls.clear();
        dialog = sleepDialog(15);
        alert = (AlertDialog) dialog.getDialog();
        picker = (NumberPicker) alert.findViewById(R.id.picker_sleep_minutes);
        assertEquals("15", picker.getDisplayedValues()[picker.getValue()]);
        // Cancel calls neither listener method, so the list stays empty.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", calls.toString());
    }
}

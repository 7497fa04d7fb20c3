/*
 * Shows one sentence in a dialog and asks the listener to change sentences or replay the audio.
 * The listener is set with setListener or, after re-creation, taken from the activity, and the
 * text survives re-creation through the saved state. Each time the user speaks, a new
 * SpeechRecognizer is created and asked for one English result. That result is scored by splitting
 * both texts into lower-case words and counting the expected words that were heard, using each
 * heard word only once. onDestroyView releases the recognizer and the view references, so the
 * recognizer callbacks check the views for null.
 */
package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.renberio.mebooksub.R;

/**
 * Speech practice: shows one sentence of the reader, lets the user hear it again
 * ({@link OnPlayerEventListener#replayFromStart()}), move to the next or previous sentence that
 * can be spoken, and say it: the speech recognizer's answer is shown with the number of the
 * sentence's words it got right. The reader checks the RECORD_AUDIO permission before it shows
 * this dialog.
 */
public class PlayerController extends DialogFragment {

    /**
     * What the dialog asks of the reader.
     */
    public interface OnPlayerEventListener {
        /**
         * Moves the reader to the next sentence that can be spoken; its text, or null if there is none.
         */
        String getNextText();

        /**
         * Moves the reader to the previous sentence that can be spoken; its text, or null if there is none.
         */
        String getPreviousText();

        /**
         * Plays the current sentence from its start.
         */
        void replayFromStart();
    }

    private static final String STATE_TEXT = "Text";

    /**
     * The sentence being practised and the text that results are scored against; null until
     * setText runs or the saved state is restored.
     */
    private String text;
    private OnPlayerEventListener listener;
    private TextView sentenceView;
    private TextView resultView;
    private SpeechRecognizer recognizer;

    /**
     * Clears the old result because it belonged to the previous sentence; before the views exist
     * only the field is set, and onCreateView shows it later.
     */
    public void setText(String text) {
        this.text = text;
        if (sentenceView != null) {
            sentenceView.setText(text);
        }
        if (resultView != null) {
            resultView.setText("");
        }
    }

    public void setListener(OnPlayerEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // after the activity was re-created the listener is the activity again
        if (listener == null && activity instanceof OnPlayerEventListener) {
            listener = (OnPlayerEventListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the saved text only when setText has not already set one, so a text given
        // before onCreate takes priority over the saved text.
        if (savedInstanceState != null && text == null) {
            text = savedInstanceState.getString(STATE_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().setTitle(R.string.speech_practice_title);
        }
        View view = inflater.inflate(R.layout.dialog_player_controller, container, false);
        sentenceView = (TextView) view.findViewById(R.id.textview_speech_sentence);
        resultView = (TextView) view.findViewById(R.id.textview_speech_result);
        sentenceView.setText(text);

        Button previousButton = (Button) view.findViewById(R.id.btn_speech_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons do nothing when there is no listener, i.e. setListener was never
                // called and the activity does not implement the interface.
                if (listener == null) {
                    return;
                }
                String previous = listener.getPreviousText();
                if (previous != null) {
                    setText(previous);
                } else {
                    // The current sentence stays shown, and the note appears in the result line.
                    resultView.setText(R.string.speech_no_previous_sentence);
                }
            }
        });

        Button nextButton = (Button) view.findViewById(R.id.btn_speech_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                String next = listener.getNextText();
                if (next != null) {
                    setText(next);
                } else {
                    resultView.setText(R.string.speech_no_next_sentence);
                }
            }
        });

        Button replayButton = (Button) view.findViewById(R.id.btn_speech_replay);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.replayFromStart();
                }
            }
        });

        Button speakButton = (Button) view.findViewById(R.id.btn_speech_speak);
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListening();
            }
        });

        Button closeButton = (Button) view.findViewById(R.id.btn_speech_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so that onCreate can restore it when the dialog is re-created.
        outState.putString(STATE_TEXT, text);
    }

    @Override
    public void onDestroyView() {
        // Destroying the recognizer here stops any recognition still running; callbacks that
        // arrive later find null views and return.
        releaseRecognizer();
        sentenceView = null;
        resultView = null;
        super.onDestroyView();
    }

    private void releaseRecognizer() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    private void startListening() {
        // Checked on every attempt, because a device may have no recognition service; the note
        // appears in the result line.
        if (!SpeechRecognizer.isRecognitionAvailable(getActivity())) {
            resultView.setText(R.string.speech_not_available);
            return;
        }
        // Only one recognizer exists at a time: the previous one is destroyed before a new attempt
        // starts.
        releaseRecognizer();
        recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                if (resultView != null) {
                    resultView.setText(R.string.speech_listening);
                }
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                if (resultView != null) {
                    resultView.setText(R.string.speech_not_recognized);
                }
            }

            @Override
            public void onResults(Bundle results) {
                ArrayList<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (resultView == null) {
                    return;
                }
                // A missing or empty result list shows the same note as a recognizer error.
                if (heard == null || heard.isEmpty()) {
                    resultView.setText(R.string.speech_not_recognized);
                    return;
                }
                String said = heard.get(0);
                // Scores against the text current when the results arrive, so moving to another
                // sentence while speaking changes what is scored.
                String[] expected = words(text);
                resultView.setText(getString(R.string.speech_you_said, said) + "\n"
                        + getString(R.string.speech_words_right, countMatches(expected, words(said)), expected.length));
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        // Only the best guess is requested, and only heard.get(0) is scored.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        recognizer.startListening(intent);
    }

    /**
     * The words of s in lower case: letters, digits and apostrophes; everything else separates.
     */
    private static String[] words(String s) {
        // "Don't stop, 2 times!" becomes "don't stop 2 times": each run of other characters
        // collapses into one space, and trim removes spaces at the ends, so split yields no empty
        // words; letters outside a to z also act as separators.
        String cleaned = (s == null ? "" : s).toLowerCase(Locale.US).replaceAll("[^a-z0-9']+", " ").trim();
        // Null or empty text gives no words, so the score reads 0 of 0.
        return cleaned.length() == 0 ? new String[0] : cleaned.split(" ");
    }

    /**
     * How many of the expected words were said, each said word counting once.
     */
    private static int countMatches(String[] expected, String[] said) {
        // A working copy of the heard words that shrinks as they are matched.
        ArrayList<String> left = new ArrayList<String>();
        for (String w : said) {
            left.add(w);
        }
        int count = 0;
        for (String w : expected) {
            // remove takes out only the first equal word, and order does not matter: for expected
            // "the cat sat on the mat" and heard "the cat on mat", the second "the" finds nothing
            // left, so the score is 4 of 6.
            if (left.remove(w)) {
                count++;
            }
        }
        return count;
    }
}

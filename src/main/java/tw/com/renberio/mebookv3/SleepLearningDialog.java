/*
 * A dialog to set a sleep-learning duration in minutes and start it. The picker holds positions 0
 * to 23 shown as 5 to 120; the incoming minutes are rounded to the nearest step and clamped onto
 * it. getMinutes maps the chosen position back to minutes. The listener is either set by the
 * caller or, failing that, taken from the activity when the dialog attaches.
 */
package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import tw.com.renberio.mebooksub.R;

/**
 * Sleep learning: the user picks how many minutes the reader keeps playing (5 to 120, in steps of
 * 5; argument "SleepTimeKey" is the minutes set before) and starts it. Start hands the minutes to
 * {@link OnSpeedChangeListener#setSleepLearningTime(int)} and then calls
 * {@link OnSpeedChangeListener#startSleepLearning()}; Cancel changes nothing.
 */
public class SleepLearningDialog extends DialogFragment {

    /**
     * What the dialog asks of the reader.
     */
    public interface OnSpeedChangeListener {
        void setSleepLearningTime(int minutes);

        void startSleepLearning();
    }

    /**
     * Both the picker labels and getMinutes derive from these two constants, so they stay
     * consistent if either changes.
     */
    private static final int STEP_MINUTES = 5;
    private static final int MAX_MINUTES = 120;

    private OnSpeedChangeListener listener;
    private NumberPicker minutesPicker;

    public void setListener(OnSpeedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // after the activity was re-created the listener is the activity again
        if (listener == null && activity instanceof OnSpeedChangeListener) {
            listener = (OnSpeedChangeListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 15 minutes when there are no arguments or no saved value.
        int minutes = getArguments() != null ? getArguments().getInt("SleepTimeKey", 15) : 15;

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sleep_learning, null);
        minutesPicker = (NumberPicker) view.findViewById(R.id.picker_sleep_minutes);
        // 120 / 5 gives 24 labels, "5" through "120".
        String[] values = new String[MAX_MINUTES / STEP_MINUTES];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf((i + 1) * STEP_MINUTES);
        }
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(values.length - 1);
        minutesPicker.setDisplayedValues(values);
        minutesPicker.setWrapSelectorWheel(false);
        // 15 minutes gives position 2; 17 rounds to 3, giving position 2 again (15); 0 gives -1,
        // clamped to 0 (5); 200 gives 39, clamped to 23 (120).
        int index = Math.round(minutes / (float) STEP_MINUTES) - 1;
        minutesPicker.setValue(Math.max(0, Math.min(values.length - 1, index)));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sleep_learning);
        builder.setView(view);
        builder.setPositiveButton(R.string.sleep_learning_start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The time must be set before starting, so the session starts with the chosen
                    // length.
                    listener.setSleepLearningTime(getMinutes());
                    listener.startSleepLearning();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /**
     * The minutes the picker shows.
     */
    private int getMinutes() {
        // Inverse of the label rule: position 2 gives 15.
        return (minutesPicker.getValue() + 1) * STEP_MINUTES;
    }
}

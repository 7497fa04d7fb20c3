/*
 * Binds alarm description strings to rows. Each row reuses a recycled view when one is offered and
 * reports delete taps, by position, to a single optional listener. The adapter removes nothing
 * itself; the listener decides what deletion does.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import tw.com.renberio.mebooksub.R;

/**
 * The rows of AlarmListDialog: one text per alarm, each with a delete button that reports the
 * row's position to the AlarmDeleteListener.
 */
public class AlarmListAdapter extends ArrayAdapter<String> {

    /** Told when the delete button of a row is pressed. */
    public interface AlarmDeleteListener {
        void onAlarmRemoved(int position);
    }

    private AlarmDeleteListener deleteListener;

    public AlarmListAdapter(Context context) {
        // The text view id tells ArrayAdapter where each string goes, and getView below fills the
        // same view itself.
        super(context, R.layout.layout_alarm_item, R.id.textview_alarm);
    }

    public void setAlarmDeleteListener(AlarmDeleteListener listener) {
        deleteListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (null == view)
            view = LayoutInflater.from(getContext()).inflate(R.layout.layout_alarm_item, parent, false);
        TextView text = (TextView) view.findViewById(R.id.textview_alarm);
        if (null != text)
            text.setText(getItem(position));
        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.btn_delete_alarm);
        if (null != deleteButton) {
            // The click listener is replaced on every bind, so a recycled row reports its current
            // position, not the one it was first built for.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the rows were drawn
                    // still receives taps.
                    if (null != deleteListener)
                        deleteListener.onAlarmRemoved(position);
                }
            });
        }
        return view;
    }
}

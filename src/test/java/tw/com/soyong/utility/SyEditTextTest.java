/*
 * Drives a SyEditText inside a Robolectric activity with synthetic touches placed from the view's
 * own text layout, then checks which segment taps reach the listener and how scrolling changes
 * what is visible. Forty newline-separated sentences become segments; only segment 1 gets true as
 * its last constructor argument, which comes back as the listener's plainTextOnly. tapAt turns a
 * text offset into view coordinates and sends a down/up pair through touch, and the taps list
 * gathers the reports in order. The view must be measured and laid out before any tap, since
 * getLayout supplies every coordinate.
 */
package tw.com.soyong.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The reader's text pane reports the tapped sentence segment and keeps a sentence in sight. */
// text positions need real text measuring
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SyEditTextTest {
    /**
     * Holds each listener call as "index:plainTextOnly", so the assertions can compare the whole
     * sequence as one string.
     */
    private final ArrayList<String> taps = new ArrayList<String>();

    private void touch(SyEditText view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // dispatchTouchEvent handles the event before returning, so it can be recycled right away.
        event.recycle();
    }

    /** Taps the view at the text offset; dragBy != 0 moves that far between down and up. */
    private void tapAt(SyEditText view, int offset, float dragBy) {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates ignore padding and scroll, so padding is added and scroll subtracted;
        // the extra pixel moves the touch just past the character's leading edge so it lands
        // inside that character.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() + 1 - view.getScrollX();
        // Aims at the vertical middle of the line, shifted like x.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY();
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y + dragBy);
    }

    @Test
    public void tappedSegmentIsReportedAndRangesScrollIntoSight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SyEditText view = new SyEditText(activity);
        StringBuilder text = new StringBuilder();
        ArrayList<TextSegment> segments = new ArrayList<TextSegment>();
        for (int i = 0; i < 40; i++) {
            int start = text.length();
            text.append("Sentence number ").append(i).append(" is here.");
            // A segment excludes its trailing newline: "Sentence number 0 is here." spans 0 to 26,
            // the newline sits at 26, and segment 1 starts at 27.
            segments.add(new TextSegment(i, start, text.length(), i == 1));
            text.append('\n');
        }
        view.setText(text);
        view.setTextSegments(segments);
        view.setClickTextSegmentDelegate(new SyEditText.SelectionListener() {
            @Override
            public void onTextSegmentClicked(int index, boolean plainTextOnly) {
                taps.add(index + ":" + plainTextOnly);
            }
        });
        activity.setContentView(view);
        // 200 pixels holds far fewer than forty lines, so the later segments start out of sight.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 200);

        // the text is shown, not edited
        assertEquals(null, view.getKeyListener());

        tapAt(view, segments.get(0).start + 3, 0);
        tapAt(view, segments.get(1).start + 3, 0);
        // a drag is a scroll, not a tap
        tapAt(view, segments.get(2).start + 3, 100);
        // The drag on segment 2 adds nothing, and only segment 1 reports true.
        assertEquals("[0:false, 1:true]", taps.toString());

        TextSegment last = segments.get(39);
        assertTrue(view.isRangeVisible(segments.get(0).start, segments.get(0).end));
        assertFalse(view.isRangeVisible(last.start, last.end));
        view.scrollToOffset(last.start);
        assertTrue(view.isRangeVisible(last.start, last.end));
        assertFalse(view.isRangeVisible(segments.get(0).start, segments.get(0).end));
        TextSegment middle = segments.get(20);
        view.scrollToOffset(middle.start);
        // scrollToOffset puts the line holding the offset at the very top of the view, not merely
        // somewhere visible.
        assertEquals(view.getLayout().getLineTop(view.getLayout().getLineForOffset(middle.start)), view.getScrollY());
        // tapAt subtracts getScrollY, so this tap still lands on segment 20 after the scroll.
        tapAt(view, middle.start + 2, 0);
        assertEquals("20:false", taps.get(taps.size() - 1));
    }
}

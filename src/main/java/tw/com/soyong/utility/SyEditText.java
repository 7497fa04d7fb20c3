/*
 * Extends EditText to show text that cannot be edited and to turn taps into sentence selections.
 * onTouchEvent records where a touch starts, and on release within the touch slop it maps the
 * point to a text offset. findSegment then looks that offset up in the segment list from
 * setTextSegments and reports the segment to the listener. The scroll helpers work from the text
 * Layout, so they do nothing useful until the view has been laid out.
 */
package tw.com.soyong.utility;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * The reader's text pane: read-only text made of sentence segments ({@link TextSegment}, offsets
 * in this view's text). A tap on a segment is reported to the {@link SelectionListener} with the
 * segment's sentence index and whether it holds plain text only. The text scrolls inside the view;
 * {@link #isRangeVisible(int, int)} and {@link #scrollToOffset(int)} keep the current sentence in
 * sight.
 */
public class SyEditText extends EditText {

    /**
     * Told when the user taps a text segment.
     */
    public interface SelectionListener {
        /**
         * @param index         the tapped segment's sentence index
         * @param plainTextOnly true if the segment holds plain text only (no original/translation pair)
         */
        void onTextSegmentClicked(int index, boolean plainTextOnly);
    }

    /**
     * Searched in list order, and the first segment holding the offset wins.
     */
    private ArrayList<TextSegment> textSegments;
    private SelectionListener selectionListener;
    /**
     * Where the current touch went down, compared on release to tell a tap from a drag.
     */
    private float downX;
    private float downY;

    public SyEditText(Context context) {
        super(context);
        init();
    }

    public SyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // shown, not edited: no key input, no soft keyboard, no cursor
        setKeyListener(null);
        setShowSoftInputOnFocus(false);
        setCursorVisible(false);
    }

    public void setTextSegments(ArrayList<TextSegment> segments) {
        this.textSegments = segments;
    }

    public void setClickTextSegmentDelegate(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * The segment whose text holds offset (start inclusive, end exclusive); null if none.
     */
    private TextSegment findSegment(int offset) {
        // With no segments set, or when the offset is negative, no tap is reported.
        if (textSegments == null || offset < 0) {
            return null;
        }
        for (TextSegment segment : textSegments) {
            // Half-open test: a segment from 10 to 20 holds offsets 10 to 19, and offset 20
            // belongs to the next segment.
            if (segment.start <= offset && offset < segment.end) {
                return segment;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // a tap, not the end of a scroll
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Both axes must stay within the slop; moving 5 px when the slop is 8 px still
                // counts as a tap.
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    TextSegment segment = findSegment(getOffsetForPosition(event.getX(), event.getY()));
                    if (segment != null && selectionListener != null) {
                        selectionListener.onTextSegmentClicked(segment.index, segment.plainTextOnly);
                    }
                }
                break;
            default:
                break;
        }
        // Every event still goes to EditText, so scrolling and focus work as usual and its result
        // is returned.
        return super.onTouchEvent(event);
    }

    /**
     * Height of the text area inside the paddings.
     */
    private int visibleTextHeight() {
        // Total paddings also include any compound drawables.
        return getHeight() - getTotalPaddingTop() - getTotalPaddingBottom();
    }

    /**
     * True if the lines of the text from start to end (exclusive) are all in sight, or, for a
     * range taller than the view, if its first line is at the top. True before the text is laid out.
     */
    public boolean isRangeVisible(int start, int end) {
        Layout layout = getLayout();
        if (layout == null) {
            return true;
        }
        int top = layout.getLineTop(layout.getLineForOffset(start));
        // Uses end - 1 because end is exclusive; Math.max keeps an empty range (end equal to
        // start) on start's line.
        int bottom = layout.getLineBottom(layout.getLineForOffset(Math.max(start, end - 1)));
        int viewTop = getScrollY();
        int viewBottom = viewTop + visibleTextHeight();
        // For example, with the range's lines at 400–520, scrollY 380 and a visible height of 200,
        // the view spans 380–580 and the range is visible. A range taller than the view also
        // passes when its top line sits exactly at scrollY.
        return top >= viewTop && (bottom <= viewBottom || top == viewTop);
    }

    /**
     * Scrolls the line that holds offset to the top of the view (as far as the text reaches).
     */
    public void scrollToOffset(int offset) {
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        int y = layout.getLineTop(layout.getLineForOffset(offset));
        // Clamps so the view never scrolls past the last line. For example, with text 1000 px tall
        // in a 300 px view, maxY is 700, so a line at 900 scrolls to 700. Text shorter than the
        // view clamps to 0.
        int maxY = Math.max(0, layout.getHeight() - visibleTextHeight());
        scrollTo(0, Math.min(y, maxY));
    }
}

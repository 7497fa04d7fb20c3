/*
 * Mutable holder with public fields. SyEditText matches taps as start ≤ offset < end, so a segment
 * whose start equals its end is never tapped.
 */
package tw.com.soyong.utility;

/**
 * One sentence's span in a text view: the sentence number, its start and end offsets in the view's
 * text (end exclusive), and whether the span holds plain text only (no original/translation pair).
 */
public class TextSegment {
    public int index;
    public int start;
    public int end;
    public boolean plainTextOnly;

    public TextSegment(int index, int start, int end, boolean plainTextOnly) {
        this.index = index;
        this.start = start;
        this.end = end;
        this.plainTextOnly = plainTextOnly;
    }
}

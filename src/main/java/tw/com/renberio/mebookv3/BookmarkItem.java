/*
 * Plain holder with public fields and no behaviour; callers set both fields directly.
 */
package tw.com.renberio.mebookv3;

/**
 * One row of the bookmark list: the bookmarked sentence and whether the row is ticked (0 or 1).
 */
public class BookmarkItem {
    public int position;
    public int selected;
}

/*
 * A mutable record with public fields and no behaviour, filled in by whatever code builds a table
 * of contents or course tree. ContentManager, for example, sets only title, id, level and
 * expandable, and leaves the other fields at their defaults.
 */
package tw.com.renberio.mebookv3;

import tw.com.soyong.utility.TreeNode;

/**
 * One entry of a book's table of contents (a chapter, a section, a leaf) or of a vocabulary
 * book's course tree (a unit). Entries are kept in reading order; level 0 is the top.
 */
public class CatalogItem {
    /**
     * Shown text; may start with a "{...}" tag that the lists strip. Never empty.
     */
    public String title;
    /**
     * Entry id: the unit id of a vocabulary book, the key of its word list.
     */
    public String id;
    /**
     * Depth in the tree, 0 = top.
     */
    public int level;
    /**
     * A group: it has entries one level deeper right after it. Tapping it only toggles expanded.
     */
    public boolean expandable;
    /**
     * A group's children are listed only while it is expanded.
     */
    public boolean expanded;
    /**
     * Index of the first sentence of this entry in the whole book.
     */
    public int sentenceIndex;
    /**
     * Id of the large-book leaf this entry opens (null in sentence books).
     */
    public String leafId;
    /**
     * This entry's node in the catalog tree, and its parent's (the root for level 0).
     */
    public TreeNode itemNode;
    /**
     * Both nodes stay null unless the builder sets them; ContentManager never does.
     */
    public TreeNode parentNode;
}

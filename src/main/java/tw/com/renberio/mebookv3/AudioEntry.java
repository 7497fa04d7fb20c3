/*
 * Plain data record tying a catalog item to its audio file and to where its sentences begin in the
 * book; BookStore.getEntry hands one out for a leaf.
 */
package tw.com.renberio.mebookv3;

/**
 * The catalog entry that holds a sentence or leaf, with its audio track.
 */
public class AudioEntry {
    /**
     * Audio file inside the book folder.
     */
    public String fileName;
    /**
     * Index in the whole book of the entry's first sentence.
     */
    public int startIndex;
    /**
     * Index of the top-level chapter that holds the entry.
     */
    public int chapterIndex;
    /**
     * Depth of the entry's catalog item, 0 = top.
     */
    public int level;
    /**
     * The catalog item the entry was built from, kept so a caller can reach its level and leaf
     * without searching again.
     */
    public CatalogItem catalogItem;
}

/*
 * Lazily created process-wide large book that navigates by leaf. The fields leafIndex, leaf and
 * currentIndex, inherited from SearchResults, move together when a leaf is chosen. Lookups go by
 * leaf position or leaf id and return null for anything out of range instead of throwing. The two
 * overrides make search hits report a leaf-relative position and the leaf's id.
 */
package tw.com.renberio.mebookv3;

/**
 * The open large book (a singleton that the catalog screen opens and the reader reads): leaves,
 * each a run of sentences with its own audio track. The current sentence is an index in the
 * current leaf. Same script format as {@link PageStore}, with a LEAF record before each leaf's
 * sentences and the leaf id in the ITEM records that open a leaf.
 */
public class BookStore extends SearchResults {
    private static BookStore instance;

    public static synchronized BookStore getInstance() {
        // Created on first use under the class lock, so concurrent first calls still share one
        // store.
        if (instance == null) {
            instance = new BookStore();
        }
        return instance;
    }

    public int getLeafIndex() {
        return leafIndex;
    }

    /**
     * Makes leaf index current, at its first sentence; an invalid index changes nothing.
     */
    public void setLeafIndex(int index) {
        // The three inherited fields change together, so the current sentence always belongs to
        // the current leaf; with no leaves every index is rejected.
        if (index >= 0 && index < leaves.size()) {
            leafIndex = index;
            leaf = leaves.get(index);
            currentIndex = 0;
        }
    }

    public int getLeafCount() {
        return leaves.size();
    }

    /**
     * First sentence of the current leaf; its start is the leaf's place in its track.
     */
    public PageContent getLeafFirstSentence() {
        // Index 0 is relative to the current leaf, not the book, because currentIndex counts
        // within the leaf.
        return getSentence(0);
    }

    /**
     * Some sentence of the book has a picture.
     */
    public boolean hasPicture() {
        // Scans every leaf and stops at the first sentence with an image name; a book without
        // leaves returns false.
        for (Leaf l : leaves) {
            for (PageContent page : l.sentences) {
                if (page.imageName != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sentence position of leaf leafIndex; null if there is none.
     */
    public PageContent getPage(int leafIndex, int position) {
        if (leafIndex < 0 || leafIndex >= leaves.size()) {
            return null;
        }
        Leaf l = leaves.get(leafIndex);
        // For a leaf of 3 sentences, a position of 3 or -1 gives null rather than an exception.
        return position >= 0 && position < l.sentences.size() ? l.sentences.get(position) : null;
    }

    /**
     * Sentence page of the leaf with id leafId (a search hit's leafId); null if there is none.
     */
    public PageContent getPage(String leafId, int page) {
        // An unknown id gives -1 from findLeafIndex, which the range check in getPage turns into
        // null.
        return getPage(findLeafIndex(leafId), page);
    }

    /**
     * Index of the leaf with id leafId, -1 if none.
     */
    public int findLeafIndex(String leafId) {
        for (int i = 0; i < leaves.size(); i++) {
            // Leaves without an id never match, and if ids repeat the first leaf wins.
            if (leaves.get(i).id != null && leaves.get(i).id.equals(leafId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The catalog entry that opens leaf leafIndex; null if none.
     */
    public CatalogItem findItem(int leafIndex) {
        if (leafIndex < 0 || leafIndex >= leaves.size()) {
            return null;
        }
        for (CatalogItem item : items) {
            // A leaf whose id is null matches nothing, since items with a null leafId are skipped
            // and equals(null) is false.
            if (item.leafId != null && item.leafId.equals(leaves.get(leafIndex).id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Audio entry of leaf leafIndex (its track and catalog entry); null if none.
     */
    public AudioEntry getEntry(int leafIndex) {
        CatalogItem item = findItem(leafIndex);
        // The leaf is read only after findItem has checked the index range, so this get cannot go
        // out of bounds.
        return item == null ? null : entryFor(item, leaves.get(leafIndex));
    }

    @Override
    protected int hitPage(Leaf l, int index) {
        // The inherited index is already leaf-relative, so it is returned unchanged.
        return index;
    }

    @Override
    protected String hitLeafId(Leaf l) {
        return l.id;
    }
}

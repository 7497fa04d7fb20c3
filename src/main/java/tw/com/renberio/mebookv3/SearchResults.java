/*
 * Reads a tab-separated script into catalog items and leaves of sentences, then serves navigation,
 * read-state bookkeeping and search over them. open first calls close, so the previous book's read
 * states are flushed before anything is cleared. It then parses line by line, builds a TreeNode
 * tree from the item levels, expands the requested chapter and section, loads the ".read" file and
 * hands the style sheet and word levels to WordListProvider. Sentence navigation works only inside
 * the current leaf, while read states are indexed over the whole book. Subclasses decide through
 * hitPage and hitLeafId how a search hit is addressed.
 */
package tw.com.renberio.mebookv3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import tw.com.soyong.utility.TreeNode;
import tw.com.soyong.utility.WordListProvider;

/**
 * What PageStore (sentence books, news) and BookStore (large books) have in common: the open
 * script, its catalog, its sentences grouped in leaves, the current sentence, read states and
 * search. The script format is described in {@link PageStore}.
 */
public abstract class SearchResults {

    /**
     * One search hit: a sentence (page) and where the text was found.
     */
    public static class SearchHit {
        /**
         * Sentence index: in the whole book (PageStore), in its leaf (BookStore).
         */
        public int page;
        /**
         * 0 = found in the page's content (note text), 1 = in its summary (original and translation).
         */
        public int type;
        /**
         * BookStore: id of the leaf that holds the sentence; PageStore: null.
         */
        public String leafId;
    }

    /**
     * A run of sentences with one audio track: a large book's leaf, or a sentence book as a whole.
     */
    protected static class Leaf {
        /**
         * Leaf id from a LEAF line; null for the leaf made implicitly when sentences come before
         * any LEAF line.
         */
        String id;
        /**
         * Audio track name; null for the implicit leaf.
         */
        String fileName;
        /**
         * Number of sentences read before this leaf, i.e. its first sentence's index in the whole
         * book.
         */
        int startIndex;
        ArrayList<PageContent> sentences = new ArrayList<PageContent>();
    }

    /**
     * Catalog entries in file order; visibility and parent links are derived from their levels.
     */
    protected final ArrayList<CatalogItem> items = new ArrayList<CatalogItem>();
    /**
     * Leaves in file order; never empty after a successful open.
     */
    protected final ArrayList<Leaf> leaves = new ArrayList<Leaf>();
    /**
     * The leaf the current sentence and all index-based getters refer to.
     */
    protected Leaf leaf;
    protected int leafIndex;
    protected int currentIndex;
    /**
     * One byte per sentence of the whole book, 0 meaning unread; its length is the total sentence
     * count.
     */
    private byte[] readStates = new byte[0];
    /**
     * Set only when a state actually changes; cleared only by a successful write.
     */
    private boolean dirty;
    /**
     * Path of the read-state file, null while nothing is open so flush has nowhere to write.
     */
    private String statePath;

    /**
     * Reads the script and shows the catalog with the chapter chapterIndex expanded and, inside
     * it, the section sectionIndex (indexes out of range expand nothing). The first sentence is
     * current. False if the file can't be read or holds no sentence.
     */
    public boolean open(String sydPath, String bookId, int chapterIndex, int sectionIndex) {
        // Saves and clears any open book first, so a failed open also leaves nothing open.
        close();
        StringBuilder styleSheet = new StringBuilder();
        LinkedHashMap<String, String> wordLevels = new LinkedHashMap<String, String>();
        Leaf current = null;
        PageContent last = null;
        int count = 0;
        // A missing file, bad number or too-short line throws; the catch below turns any of these
        // into false.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sydPath), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so field positions stay fixed and an
                // empty field reads as null rather than shifting the rest.
                String[] f = line.split("\t", -1);
                String key = f[0];
                if ("STYLE".equals(key)) {
                    styleSheet.append(field(f, 1)).append('\n');
                } else if ("WORDS".equals(key)) {
                    wordLevels.put(field(f, 1), field(f, 2));
                } else if ("ITEM".equals(key)) {
                    CatalogItem item = new CatalogItem();
                    item.level = Integer.parseInt(f[1].trim());
                    item.title = field(f, 2);
                    item.leafId = field(f, 3);
                    // The item points at the sentence that will be read next, i.e. the first
                    // sentence under it.
                    item.sentenceIndex = count;
                    items.add(item);
                } else if ("LEAF".equals(key)) {
                    current = new Leaf();
                    current.id = field(f, 1);
                    current.fileName = field(f, 2);
                    current.startIndex = count;
                    leaves.add(current);
                } else if ("S".equals(key)) {
                    // Sentences before any LEAF line go into one unnamed leaf, which is how a
                    // sentence book ends up as a single leaf.
                    if (current == null) {
                        current = new Leaf();
                        current.startIndex = count;
                        leaves.add(current);
                    }
                    last = new PageContent();
                    last.startTime = Float.parseFloat(f[1].trim());
                    last.endTime = Float.parseFloat(f[2].trim());
                    last.title = field(f, 3);
                    last.originalText = field(f, 4);
                    last.translatedText = field(f, 5);
                    last.explanationText = field(f, 6);
                    last.imageName = field(f, 7);
                    last.wordListKey = field(f, 8);
                    last.content = field(f, 9);
                    // The summary is the searchable plain text of original and translation, never
                    // null even when both are missing.
                    last.summary = plainText(last.originalText) + " " + plainText(last.translatedText);
                    current.sentences.add(last);
                    count++;
                } else if ("X".equals(key) && last != null) {
                    if (last.explanation == null) {
                        last.explanation = new ArrayList<String>();
                    }
                    last.explanation.add(field(f, 1));
                }
            }
        } catch (IOException | RuntimeException e) {
            close();
            return false;
        }
        if (count == 0) {
            close();
            return false;
        }
        ArrayList<CatalogItem> path = new ArrayList<CatalogItem>();
        TreeNode root = new TreeNode();
        for (int i = 0; i < items.size(); i++) {
            CatalogItem item = items.get(i);
            // An item expands only if the next item is deeper, e.g. levels 0,1 make the first
            // expandable, but 0,0 do not.
            item.expandable = i + 1 < items.size() && items.get(i + 1).level > item.level;
            // The path holds the open ancestors; popping every entry at this level or deeper
            // leaves the parent on top. Levels 0,1,1,0 give parents root, item0, item0, root.
            while (!path.isEmpty() && path.get(path.size() - 1).level >= item.level) {
                path.remove(path.size() - 1);
            }
            item.parentNode = path.isEmpty() ? root : path.get(path.size() - 1).itemNode;
            item.itemNode = new TreeNode();
            item.parentNode.addChild(item.itemNode);
            path.add(item);
        }
        // Chapter n is the n-th level-0 item; the section is the n-th level-1 item after that
        // chapter and before the next level-0 item.
        CatalogItem chapter = nthChild(0, -1, chapterIndex);
        if (chapter != null) {
            chapter.expanded = true;
            CatalogItem section = nthChild(1, items.indexOf(chapter), sectionIndex);
            if (section != null) {
                section.expanded = true;
            }
        }
        statePath = sydPath + ".read";
        readStates = new byte[count];
        File stateFile = new File(statePath);
        // The saved states are used only if the file holds exactly one byte per sentence;
        // otherwise all sentences start unread.
        if (stateFile.length() == count) {
            try (FileInputStream in = new FileInputStream(stateFile)) {
                int n = 0;
                while (n < count) {
                    int r = in.read(readStates, n, count - n);
                    // A short file leaves the remaining bytes 0.
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
            } catch (IOException e) {
                // A read error discards partial states rather than mixing them.
                readStates = new byte[count];
            }
        }
        // The script's folder, the collected STYLE lines, the WORDS map and the count of distinct
        // images go to the shared WordListProvider.
        WordListProvider.getInstance().setContent(new File(sydPath).getParent(), styleSheet.toString(), wordLevels, pictureCount());
        leafIndex = 0;
        leaf = leaves.get(0);
        currentIndex = 0;
        return true;
    }

    /**
     * Saves the read states and forgets the script.
     */
    public void close() {
        // Flushing must come before statePath is cleared, or the changes would be lost.
        flush();
        items.clear();
        leaves.clear();
        leaf = null;
        leafIndex = 0;
        currentIndex = 0;
        readStates = new byte[0];
        statePath = null;
    }

    /**
     * Place of node among parent's children (a section's index in its chapter), -1 if it is not one.
     */
    public int findSectionIndex(TreeNode node, TreeNode parent) {
        // Returns -1 for a null parent or a node that is not its child.
        return parent == null ? -1 : parent.getChildren().indexOf(node);
    }

    /**
     * Rows the catalog list shows: entries whose groups above are all expanded.
     */
    public int getItemCount() {
        // Recomputed on every call from the expanded flags, so toggling an item needs no extra
        // bookkeeping.
        return visibleItems().size();
    }

    /**
     * The row at position, null for a bad position.
     */
    public CatalogItem getItemAt(int position) {
        ArrayList<CatalogItem> visible = visibleItems();
        return position >= 0 && position < visible.size() ? visible.get(position) : null;
    }

    /**
     * Row of item, -1 when it is not shown.
     */
    public int indexOf(CatalogItem item) {
        return visibleItems().indexOf(item);
    }

    /**
     * Sentences of the whole book marked read.
     */
    public int getReadCount() {
        int n = 0;
        for (byte b : readStates) {
            if (b != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Sentences of the whole book.
     */
    public int getTotalCount() {
        return readStates.length;
    }

    /**
     * Marks the sentence at index (in the whole book) with state, e.g. 0x01 read.
     */
    public void setReadState(int index, byte state) {
        // Out-of-range indexes are ignored, and writing the same state again leaves the book
        // clean.
        if (index >= 0 && index < readStates.length && readStates[index] != state) {
            readStates[index] = state;
            dirty = true;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Writes the read states beside the script (its path plus ".read", one byte a sentence).
     */
    public void flush() {
        // Nothing to write unless something changed and a book is open.
        if (!dirty || statePath == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(statePath)) {
            out.write(readStates);
            // dirty is cleared only after the write succeeded, so a failed write is tried again on
            // the next flush.
            dirty = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index of the current sentence in the sentences getCount counts.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The result is dropped: an invalid index leaves the current sentence unchanged.
        goTo(index);
    }

    /**
     * Makes sentence index current; false (nothing changes) if there is no such sentence.
     */
    public boolean goTo(int index) {
        // Indexes are checked against the current leaf only, never against the whole book.
        if (leaf == null || index < 0 || index >= leaf.sentences.size()) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Sentences of the current leaf (BookStore) or of the book (PageStore).
     */
    public int getCount() {
        return leaf == null ? 0 : leaf.sentences.size();
    }

    /**
     * Sentence index, null when there is none.
     */
    public PageContent getSentence(int index) {
        return leaf == null || index < 0 || index >= leaf.sentences.size() ? null : leaf.sentences.get(index);
    }

    /**
     * Current sentence, null when nothing is open.
     */
    public PageContent getCurrentSentence() {
        return getSentence(currentIndex);
    }

    /**
     * The sentence after the current one, null after the last.
     */
    public PageContent getNextContent() {
        return getSentence(currentIndex + 1);
    }

    /**
     * Last sentence of the current leaf (BookStore) or of the book (PageStore).
     */
    public PageContent getLastSegment() {
        // Returns null when the leaf is empty, since index -1 is rejected.
        return getSentence(getCount() - 1);
    }

    /**
     * Moves to the next sentence; false at the last one.
     */
    public boolean nextSentence() {
        return goTo(currentIndex + 1);
    }

    /**
     * Steps back one sentence (the reader's "previous" move); false at the first one.
     */
    public boolean previousSentence() {
        return goTo(currentIndex - 1);
    }

    /**
     * Sentence whose time span holds seconds (in the current track): of the timed sentences the
     * one starting last at or before it; 0 before the first start, -1 when there is no sentence.
     */
    public int findIndexByTime(float seconds) {
        // Untimed sentences (end not after start) are skipped. With starts 0, 2.5, 5 and seconds
        // 3, index 1 wins as the latest start not past 3; with seconds below every start the
        // default 0 stays.
        int found = getCount() > 0 ? 0 : -1;
        float foundStart = -1;
        for (int i = 0; i < getCount(); i++) {
            PageContent page = leaf.sentences.get(i);
            if (page.endTime > page.startTime && page.startTime <= seconds && page.startTime > foundStart) {
                found = i;
                foundStart = page.startTime;
            }
        }
        return found;
    }

    /**
     * A sentence that can be played: it exists and has its end time in the track.
     */
    public boolean isEnabled(int index) {
        PageContent page = getSentence(index);
        return page != null && page.endTime > page.startTime;
    }

    /**
     * Sentences whose summary (type 1) or content (type 0) holds text, ignoring case; in the
     * whole book (PageStore) or in every leaf (BookStore, with the leaf's id).
     */
    public ArrayList<SearchHit> search(String text) {
        ArrayList<SearchHit> hits = new ArrayList<SearchHit>();
        // A null or blank query returns an empty list.
        if (text == null || text.trim().length() == 0) {
            return hits;
        }
        String needle = text.trim().toLowerCase(Locale.ROOT);
        for (Leaf l : leaves) {
            for (int i = 0; i < l.sentences.size(); i++) {
                PageContent page = l.sentences.get(i);
                int type;
                // Content is tested first, so a sentence matching both counts once, as type 0;
                // each sentence yields at most one hit.
                if (page.content != null && page.content.toLowerCase(Locale.ROOT).contains(needle)) {
                    type = 0;
                } else if (page.summary.toLowerCase(Locale.ROOT).contains(needle)) {
                    type = 1;
                } else {
                    continue;
                }
                SearchHit hit = new SearchHit();
                hit.type = type;
                hit.page = hitPage(l, i);
                hit.leafId = hitLeafId(l);
                hits.add(hit);
            }
        }
        return hits;
    }

    protected abstract int hitPage(Leaf l, int index);

    protected abstract String hitLeafId(Leaf l);

    /**
     * The audio entry of a catalog item: its place in the tree and the track of leaf l (or none).
     */
    protected AudioEntry entryFor(CatalogItem item, Leaf l) {
        if (item == null) {
            return null;
        }
        AudioEntry entry = new AudioEntry();
        entry.catalogItem = item;
        entry.level = item.level;
        entry.fileName = l == null ? null : l.fileName;
        // Without a leaf the entry starts at the item's own first sentence; with one it starts at
        // the leaf's first sentence.
        entry.startIndex = l == null ? item.sentenceIndex : l.startIndex;
        // Counting level-0 items up to and including this one from -1 gives a 0-based chapter
        // index: levels 0,1,0,1 and the last item give 1. An item not in the list keeps -1.
        entry.chapterIndex = -1;
        for (int i = 0; i <= items.indexOf(item); i++) {
            if (items.get(i).level == 0) {
                entry.chapterIndex++;
            }
        }
        return entry;
    }

    private ArrayList<CatalogItem> visibleItems() {
        ArrayList<CatalogItem> visible = new ArrayList<CatalogItem>();
        // Items deeper than hiddenBelow sit under a collapsed group and are skipped. Levels 0
        // (collapsed), 1, 1, 0 show only the two level-0 items, because the second one is not
        // deeper than 0.
        int hiddenBelow = Integer.MAX_VALUE;
        for (CatalogItem item : items) {
            if (item.level > hiddenBelow) {
                continue;
            }
            // Every shown item resets the limit, so a collapsed group hides only its own
            // descendants.
            hiddenBelow = item.expandable && !item.expanded ? item.level : Integer.MAX_VALUE;
            visible.add(item);
        }
        return visible;
    }

    /**
     * The n-th entry of the given level after the entry at parent (-1: the top), before the
     * parent's next sibling; null if there is none.
     */
    private CatalogItem nthChild(int level, int parent, int n) {
        // n counts down on each match; a shallower item ends the parent's range, and a negative n
        // finds nothing.
        for (int i = parent + 1; i < items.size() && n >= 0; i++) {
            CatalogItem item = items.get(i);
            if (item.level < level) {
                break;
            }
            if (item.level == level && n-- == 0) {
                return item;
            }
        }
        return null;
    }

    private int pictureCount() {
        // Distinct image names across all sentences, counted once each.
        ArrayList<String> names = new ArrayList<String>();
        for (Leaf l : leaves) {
            for (PageContent page : l.sentences) {
                if (page.imageName != null && !names.contains(page.imageName)) {
                    names.add(page.imageName);
                }
            }
        }
        return names.size();
    }

    private static String field(String[] f, int i) {
        // Missing or empty fields come back as null, never as "".
        if (i >= f.length || f[i].length() == 0) {
            return null;
        }
        String s = f[i];
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '\\' && k + 1 < s.length()) {
                char n = s.charAt(++k);
                // A backslash escapes the next character: t, n and r become tab, newline and
                // return, and any other character is kept as is, so a doubled backslash yields
                // one. A backslash at the end stays.
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String plainText(String html) {
        if (html == null) {
            return "";
        }
        // Phonetic elements are removed with their text before the other tags. &amp; is decoded
        // last, so "&amp;lt;" becomes "&lt;" and not "<".
        return html.replaceAll("<phonetic>.*?</phonetic>", "").replaceAll("<[^>]*>", "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            .replace("\r\n", " ").trim();
    }
}

/*
 * Holds one open book as a lazily created, process-wide singleton built on SearchResults, which
 * parses the script into catalog items and leaves. open() merges every leaf into one, so the
 * reader sees a single run of sentences. findItem and getEntry map a sentence index to its catalog
 * entry and its audio entry; findCatalogItem finds an entry by its title. The hitPage and
 * hitLeafId overrides make search hits point at whole-book sentence indexes with no leaf id.
 */
package tw.com.renberio.mebookv3;

/**
 * The open sentence book or ICRT news item (a singleton that the catalog screens open and the
 * reader reads): its catalog and its sentences, one audio track for all of them.
 *
 * <p>Script format (.syd, shared with {@link BookStore}): UTF-8 text, one record a line, fields
 * separated by TAB; in a field {@code \t}, {@code \n}, {@code \r} and {@code \\} stand for tab,
 * line feed, carriage return and backslash, and an empty field is "none". Empty lines and lines
 * starting with '#' are skipped.
 * <pre>
 * STYLE  css                        a line of the style sheet (WordListProvider.getStyleSheet)
 * WORDS  key  word&amp;HEX,word&amp;HEX,...  word levels of one word-list key: every word of the
 *                                   sentence's original in text order (the reader colours them in turn)
 * ITEM   level  title  [leafId]     catalog entry (level 0 = top); it starts at the next sentence;
 *                                   in a large book leafId names the leaf it opens
 * LEAF   leafId  audioFile          large books: the sentences that follow form this leaf
 * S      start  end  title  original  translation  explanation  image  wordListKey  content
 *                                   a sentence: start and end in seconds in its track (end 0 =
 *                                   unknown), original/translation HTML (phonetics in
 *                                   &lt;phonetic&gt;...&lt;/phonetic&gt;), content = plain note text
 * X      text                       a word explanation of the sentence above
 * </pre>
 * Titles of ITEM and S records are never empty (the screens read their first character).
 * A sentence book's track is {@code <deliveryId>-01-04.mp3} beside the script, a news item's
 * {@code <id>.mp3}. Read states are kept beside the script in {@code <script>.read}, one byte a
 * sentence.
 */
public class PageStore extends SearchResults {
    private static PageStore instance;

    /**
     * Synchronized so that two threads making the first call at the same time still get the same
     * instance.
     */
    public static synchronized PageStore getInstance() {
        if (instance == null) {
            instance = new PageStore();
        }
        return instance;
    }

    /**
     * As {@link SearchResults#open}; LEAF records are ignored: all sentences form one run.
     */
    @Override
    public boolean open(String sydPath, String bookId, int chapterIndex, int sectionIndex) {
        if (!super.open(sydPath, bookId, chapterIndex, sectionIndex)) {
            return false;
        }
        // Each pass moves the sentences of the leaf at position 1 onto the end of leaf, keeping
        // their order, and drops that leaf; leaves of 3, 4 and 2 sentences end as one leaf of 9.
        while (leaves.size() > 1) {
            leaf.sentences.addAll(leaves.remove(1).sentences);
        }
        return true;
    }

    /**
     * The catalog entry that holds sentence (the deepest one starting at or before it); null if none.
     */
    public CatalogItem findItem(int sentence) {
        CatalogItem found = null;
        // The walk stops at the first entry that starts after sentence and keeps the last one
        // before it in list order. With entries starting at 0, 5 and 12, sentence 7 gives the
        // entry at 5. If items is empty or the first entry starts later, the result is null.
        for (CatalogItem item : items) {
            if (item.sentenceIndex > sentence) {
                break;
            }
            found = item;
        }
        return found;
    }

    /**
     * The entry titled article (a leading "{...}" tag not counted); null if none.
     */
    public CatalogItem findCatalogItem(String article) {
        for (CatalogItem item : items) {
            String title = item.title == null ? "" : item.title;
            // The tag is stripped only when a closing brace follows, so "{tag}News" is compared as
            // "News" while "{untagged" is compared whole.
            if (title.startsWith("{") && title.indexOf('}') > 0) {
                title = title.substring(title.indexOf('}') + 1);
            }
            if (title.equals(article)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Audio entry of the catalog entry that holds sentence; null if none.
     */
    public AudioEntry getEntry(int sentence) {
        // A sentence with no entry passes null from findItem straight on to entryFor.
        return entryFor(findItem(sentence), null);
    }

    @Override
    protected int hitPage(Leaf l, int index) {
        // After open() has merged the leaves, startIndex plus the index inside the leaf is the
        // sentence's index in the whole book.
        return l.startIndex + index;
    }

    @Override
    protected String hitLeafId(Leaf l) {
        // Null, because after the merge there is no separate leaf for a hit to open.
        return null;
    }
}

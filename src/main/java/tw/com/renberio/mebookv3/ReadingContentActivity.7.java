package tw.com.renberio.mebookv3;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.BitSet;

import tw.com.soyong.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity
    implements SyEditText.SelectionListener, ContentController.ContentListener, DictionaryController.DictionaryListener {
    private TextView contentView;

    private boolean isBookMode = false;

    private int currentIndex = 0;

    private boolean isPauseRequested = false;

    private ArticleBookmarkStore exampleBookmarkDb = null;
    // 每個設了書籤的字位置對應一個 bit
    private BitSet bookmarkSet = new BitSet();

    /**
     * Expands inline word-type tags such as "#n#" or "#adv#" into grey HTML label spans and copies
     * all other text unchanged. Returns null, not an empty string, for null or empty input. Text
     * with no '#' comes back as an equal copy.
     */
    private String formatWordTypeTags(String content) {
        if ((content == null)||(content.length() == 0)){
            return null;
        }

        String str0 = content;
        StringBuilder sb = new StringBuilder("");
        int p1 = 0;
        int p2 = 0;
        // p1 is the read position in str0. Inside a match p2 first holds the '#' position, then is
        // reused as the length of the matched tag.
        while(true) {
            // Example: "go#v#now" copies "go", finds '#' at 2, matches "#v#" (length 3), appends
            // the verb label span plus a space and resumes at 5 to copy "now".
            p2 = str0.indexOf("#", p1);
            if (p2>=0){
                if (p2 > p1){
                    CharSequence cut = str0.subSequence(p1,p2);
                    sb.append(cut);
                }

                // From here p1 points at the '#' that opened a possible tag.
                p1 = p2;
                String s = null;
                // Every tag starts and ends with '#' and the match is case-sensitive, so no tag is
                // a prefix of another ("#C#" vs "#cap#", "#conj#" vs "#conjugation#"). The order
                // of these branches therefore does not change the result.
                if (str0.startsWith("#n#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_noun));
                    // Each length below counts both '#' characters, e.g. "#3rdPersonV#" is 12. A
                    // new tag needs its exact length here, or the scan resumes in the wrong place.
                    p2 = 3;
                }else if (str0.startsWith("#v#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_verb));
                    p2 = 3;
                }else if (str0.startsWith("#pt#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_verb_pt));
                    p2 = 4;
                }else if (str0.startsWith("#pp#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_verb_pp));
                    p2 = 4;
                }else if (str0.startsWith("#Ving#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_verbing));
                    p2 = 6;
                }else if (str0.startsWith("#3rdPersonV#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_verb_3rdpersion));
                    p2 = 12;
                }else if (str0.startsWith("#adj#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_adj));
                    p2 = 5;
                }else if (str0.startsWith("#adv#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_adv));
                    p2 = 5;
                }else if (str0.startsWith("#pron#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_pron));
                    p2 = 6;
                }else if (str0.startsWith("#prep#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_prep));
                    p2 = 6;
                }else if (str0.startsWith("#conj#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_conj));
                    p2 = 6;
                }else if (str0.startsWith("#interj#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_interj));
                    p2 = 8;
                }else if (str0.startsWith("#C#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_countable));
                    p2 = 3;
                }else if (str0.startsWith("#U#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_uncountable));
                    p2 = 3;
                }else if (str0.startsWith("#I#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_intransitive));
                    p2 = 3;
                }else if (str0.startsWith("#T#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_transitive));
                    p2 = 3;
                }else if (str0.startsWith("#P#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_singular));
                    p2 = 3;
                }else if (str0.startsWith("#S#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_plural));
                    p2 = 3;
                }else if (str0.startsWith("#A#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_attribute));
                    p2 = 3;
                }else if (str0.startsWith("#F#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_predicate));
                    p2 = 3;
                }else if (str0.startsWith("#abbrev#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_abbreviate));
                    p2 = 8;
                }else if (str0.startsWith("#AmE#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_america_english));
                    p2 = 5;
                }
                else if (str0.startsWith("#BrE#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_british_english));
                    p2 = 5;
                }else if (str0.startsWith("#bibl#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_bible));
                    p2 = 6;
                }
                else if (str0.startsWith("#cap#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_cap));
                    p2 = 5;
                }
                else if (str0.startsWith("#comb#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_combo));
                    p2 = 6;
                }
                else if (str0.startsWith("#comparative#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_comparative));
                    p2 = 13;
                }
                else if (str0.startsWith("#formal#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_formal));
                    p2 = 8;
                }
                else if (str0.startsWith("#informal#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_informal));
                    p2 = 10;
                }
                else if (str0.startsWith("#num#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_number));
                    p2 = 5;
                }
                else if (str0.startsWith("#determiner#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_determiner));
                    p2 = 12;
                }
                else if (str0.startsWith("#art#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_article));
                    p2 = 5;
                }
                else if (str0.startsWith("#aux#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_aux_verb));
                    p2 = 5;
                }
                else if (str0.startsWith("#VR#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_org_verb));
                    p2 = 4;
                }
                else if (str0.startsWith("#superlative#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_superlative));
                    p2 = 13;
                }
                else if (str0.startsWith("#conjugation#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_conjugation));
                    p2 = 13;
                }
                else if (str0.startsWith("#phr#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_phrase));
                    p2 = 5;
                }
                else if (str0.startsWith("#slang#", p1)) {
                    s = String.format(
                            "<span style=\"background-color:#%s;\">%s</span> ",
                            "e0e0e0", getString(tw.com.renberio.mebooksub.R.string.wordtype_slang));
                    p2 = 7;
                }
                // Each known tag becomes one span followed by a single space. The tag text itself
                // is dropped.
                if(s!=null){
                    sb.append(s);
                    p1 += p2;
                }else{
                    // 不認得的標籤：原樣保留到下一個 '#' 為止
                    p1 += 1;
                    // No branch matched, so p2 still holds the opening '#' position. The cut below
                    // therefore copies the whole unknown tag with both '#' characters. Example:
                    // "a#xyz#b" gives p2 = 1, p3 = 5 and p1 = 6, and appends "#xyz#".
                    int p3 = str0.indexOf("#", p1);
                    // p3 is searched from p1 >= 1, so a found '#' is always > 0. When no closing
                    // '#' exists, p1 stays just past the opening '#'. The next indexOf then ends
                    // the loop, and the tail copy starts after that '#'.
                    if (p3 > 0){
                        p1 = p3 + 1;
                        CharSequence cut = str0.subSequence(p2, p1);
                        sb.append(cut);
                    }
                }
            }else{
                break;
            }
        }

        // Copies whatever follows the last handled position, including all text after the final
        // tag.
        if (p1 < str0.length()){
            String s = str0.substring(p1);
            sb.append(s);
        }

        return sb.toString();
    }


    /**
     * 更新正文
     */
    private void refreshContentText(float positionMillis) {
        // formatTime turns the playback position into the text shown in the content view.
        final String uiContent = formatTime(positionMillis);

        TextView view = contentView;
        // contentView may not be assigned yet. In that case nothing is shown.
        if (view != null) {
            view.setText(uiContent);
        }

    }

    /**
     * Rebuilds bookmarkSet from the bookmark store for one chapter. Bit n set means character
     * position n holds a bookmark. Nothing happens outside book mode or without a store or chapter
     * href, and the previous set is kept in those cases.
     */
    private void loadHighlightBits(String chapterHref, int minCharPosition) {
        if (!isBookMode){
            return;
        }

        if (exampleBookmarkDb == null) {
            return;
        }

        if (chapterHref == null) {
            return;
        }

        BookStore bookStore = BookStore.getInstance();
        // The old set is replaced before the query, so a chapter with no stored bookmarks ends
        // with an empty set. The char count only sizes the initial capacity, because BitSet grows
        // when a higher bit is set.
        bookmarkSet = new BitSet(bookStore.getCharCount());
        // 把所有书籤依照位置載入到bookmarkSet，表示第xx个字是一个书籤
        String bits = exampleBookmarkDb.getBookmarkPositions(chapterHref, minCharPosition);
        // A length of 2 or less covers "[]" and anything shorter, which holds no positions.
        if ((bits != null) && (bits.length() > 2)) {
            // sample: "[0,1,6,7]"
            // 去掉括號，以逗號來split
            final String[] tags = bits.substring(1, bits.length() - 1).split(",");
            String tagString;
            int charPosition;
            for (String tag: tags) {
                // The trim allows lists written as "[0, 1, 6]".
                tagString = tag.trim();
                try {
                    // Entries that are empty or not numbers, as in "[,]", throw
                    // NumberFormatException. They are logged and skipped while the rest still
                    // load.
                    charPosition = Integer.parseInt(tagString);
                    // BitSet.set throws IndexOutOfBoundsException for a negative position, and
                    // that exception is not caught here.
                    bookmarkSet.set(charPosition);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

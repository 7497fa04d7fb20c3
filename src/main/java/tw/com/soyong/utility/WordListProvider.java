/*
 * Process-wide store for the open book's word lists, CSS and picture folder; setContent replaces
 * all of them at once. Word lists are strings of comma-separated "word&HEX" entries per key.
 * getWords and getWordList parse them into plain words, getStyle pulls one class rule out of the
 * CSS text, and loadBitmap reads pictures from the book folder.
 */
package tw.com.soyong.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The word lists, style sheet and pictures of the book that is open (filled when PageStore or
 * BookStore opens its script, from its STYLE and WORDS records).
 */
public class WordListProvider {
    private static WordListProvider instance;

    private String folder;
    private String styleSheet = "";
    private Map<String, String> wordLevels = new LinkedHashMap<String, String>();
    private int pictureCount;

    /**
     * Created on first use, and synchronized so that only one instance is made.
     */
    public static synchronized WordListProvider getInstance() {
        if (instance == null) {
            instance = new WordListProvider();
        }
        return instance;
    }

    /**
     * Takes the open book's folder, style sheet, word lists ("word&amp;HEX,..." per key) and number
     * of pictures.
     */
    public void setContent(String folder, String styleSheet, Map<String, String> wordLevels, int pictureCount) {
        this.folder = folder;
        this.styleSheet = styleSheet == null ? "" : styleSheet;
        // Copied, so later changes to the caller's map do not show here; the LinkedHashMap keeps
        // the caller's key order.
        this.wordLevels = new LinkedHashMap<String, String>(wordLevels);
        this.pictureCount = pictureCount;
    }

    /**
     * Every word of the book's word lists, once each; null when the book has none.
     */
    public String[] getWordList() {
        ArrayList<String> words = new ArrayList<String>();
        for (String key : wordLevels.keySet()) {
            for (String word : getWords(key)) {
                // Keeps the first appearance of each word across keys; for example, keys giving
                // [cat,dog] and [dog,eel] yield cat, dog, eel.
                if (!words.contains(word)) {
                    words.add(word);
                }
            }
        }
        return words.isEmpty() ? null : words.toArray(new String[0]);
    }

    /**
     * Words listed under key, in order (empty when none).
     */
    ArrayList<String> getWords(String key) {
        ArrayList<String> words = new ArrayList<String>();
        String list = getWordLevels(key);
        if (list != null) {
            for (String entry : list.split(",")) {
                // Entries without exactly one '&' are skipped, and so are entries with a blank
                // word. For example, "cat&1234, dog&0f01,bad" gives cat and dog, and "bad" is
                // dropped.
                String[] parts = entry.split("&");
                if (parts.length == 2 && parts[0].trim().length() > 0) {
                    words.add(parts[0].trim());
                }
            }
        }
        return words;
    }

    /**
     * "word&amp;HEX,word&amp;HEX,..." of key, null when unknown.
     */
    public String getWordLevels(String key) {
        return key == null ? null : wordLevels.get(key);
    }

    /**
     * The book's CSS, "" when it has none.
     */
    public String getStyleSheet() {
        return styleSheet;
    }

    /**
     * Declarations of the rule for class className (e.g. "color:#ff0000;"), null when none.
     */
    public String getStyle(String className) {
        int at = styleSheet.indexOf("." + className);
        while (at >= 0) {
            // end is the index just past ".className"; the match counts only if a '{' or
            // whitespace follows. For example, searching "red" in ".redder{…}" sees 'd' there and
            // moves on to the next match.
            int end = at + className.length() + 1;
            // A match at the very end of the CSS text is treated as if a '{' followed, but no '{'
            // comes after it, so open is -1 and null is returned.
            char next = end < styleSheet.length() ? styleSheet.charAt(end) : '{';
            if (next == '{' || Character.isWhitespace(next)) {
                int open = styleSheet.indexOf('{', end);
                int close = open < 0 ? -1 : styleSheet.indexOf('}', open);
                // All whitespace is removed, so "color: #f00 ;" becomes "color:#f00;".
                return close < 0 ? null : styleSheet.substring(open + 1, close).replaceAll("\\s", "");
            }
            at = styleSheet.indexOf("." + className, end);
        }
        return null;
    }

    public int getPictureCount() {
        return pictureCount;
    }

    /**
     * The picture imageName of the book folder, null when missing.
     */
    public Bitmap loadBitmap(String imageName) {
        // A missing file returns null without a decode; decodeFile may still return null for a
        // file it cannot read as an image.
        if (folder == null || imageName == null || !new File(folder, imageName).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(new File(folder, imageName).getPath());
    }
}

package tw.com.renberio.mebookv3;

import java.util.ArrayList;

/**
 * One sentence (page) of a book or news item, as PageStore and BookStore read it from the script.
 * Times are seconds in the sentence's audio track.
 */
public class PageContent {
    /**
     * Sentence start in its audio track, seconds.
     */
    public float startTime;
    /**
     * Sentence end in its audio track, seconds; 0 or less when unknown.
     */
    public float endTime;
    /**
     * Sentence title; may start with a "{...}" tag. Never empty.
     */
    public String title;
    /**
     * English sentence, HTML with &lt;phonetic&gt;...&lt;/phonetic&gt; and CRLF line breaks; null if none.
     */
    public String originalText;
    /**
     * Translation, HTML; null if none.
     */
    public String translatedText;
    /**
     * Plain text of a note page that has neither original nor translation; null if none.
     */
    public String content;
    /**
     * Plain text of original and translation without markup, what search looks in.
     */
    public String summary;
    /**
     * Word explanations, HTML each; null if none.
     */
    public ArrayList<String> explanation;
    /**
     * Sentence explanation, HTML; null if none.
     */
    public String explanationText;
    /**
     * Picture file name in the book folder; null if none.
     */
    public String imageName;
    /**
     * Key of this sentence's words in WordListProvider.getWordLevels; null if none.
     */
    public String wordListKey;
}

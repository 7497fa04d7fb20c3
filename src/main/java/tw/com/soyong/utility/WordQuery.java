package tw.com.soyong.utility;

import java.util.ArrayList;

/**
 * Words of one unit of the open book: the words its word list (WORDS record) files under the
 * unit's id.
 */
public class WordQuery {
    private static WordQuery instance;

    public static synchronized WordQuery getInstance() {
        if (instance == null) {
            instance = new WordQuery();
        }
        return instance;
    }

    /**
     * The unit's words in order, empty when the unit has none.
     */
    public ArrayList<String> getWordList(String unitId) {
        return WordListProvider.getInstance().getWords(unitId);
    }
}

/*
 * Looks up a unit's word list by handing the unit id to the shared WordListProvider; one lazily
 * made instance serves every caller.
 */
package tw.com.soyong.utility;

import java.util.ArrayList;

/**
 * Words of one unit of the open book: the word list that WordListProvider files under the unit's
 * id (a script's WORDS record, a vocabulary book's lesson).
 */
public class WordQuery {
    private static WordQuery instance;

    /**
     * Synchronized so two first callers never build two instances.
     */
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

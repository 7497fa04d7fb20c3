/*
 * Keeps per-menu quiz positions for the book loaded last, through one process-wide instance whose
 * methods all synchronize on it. load has to come first: until it runs, path is null and
 * setQuizIndex only changes memory. Each load replaces the map, so switching books drops the
 * previous book's states. Each set rewrites the whole map to the file.
 */
package tw.com.renberio.mebookv3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The question each menu of a test book was left at: a map menu_id to question index, kept as a
 * Java-serialized HashMap in the file given to load (one file per book). Setting an index writes
 * the file at once; there is no separate save.
 */
public class QuizStateStore {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static QuizStateStore instance = null;

    /**
     * Set by load; while null, setQuizIndex skips the file write.
     */
    private String path = null;
    private HashMap<String, Integer> quizIndexes = new HashMap<String, Integer>();

    public static synchronized QuizStateStore getInstance() {
        if (instance == null)
            instance = new QuizStateStore();
        return instance;
    }

    /**
     * Reads the states of one book. A missing or unreadable file gives no saved states.
     */
    @SuppressWarnings("unchecked")
    public synchronized void load(String path) {
        this.path = path;
        // Cleared before reading, so a missing or unreadable file leaves an empty map instead of
        // the previous book's states.
        quizIndexes = new HashMap<String, Integer>();

        File file = new File(path);
        if (!file.isFile())
            return;

        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            Object object = in.readObject();
            // An object of any other type is ignored, leaving the empty map.
            if (object instanceof HashMap)
                quizIndexes = (HashMap<String, Integer>) object;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 0 for a menu with no saved state.
     */
    public synchronized int getQuizIndex(String menuId) {
        Integer index = quizIndexes.get(menuId);
        // A menu with no entry falls back to 0, the first question.
        return index != null ? index : 0;
    }

    /**
     * Sets the menu's question index and writes the file given to load.
     */
    public synchronized void setQuizIndex(String menuId, int index) {
        quizIndexes.put(menuId, index);

        if (path == null)
            return;

        File file = new File(path);
        File folder = file.getParentFile();
        // Parent folders are created so the first write into a new folder works. mkdirs' result is
        // not checked; a folder that could not be made shows up as the IOException below.
        if (folder != null && !folder.exists())
            folder.mkdirs();

        ObjectOutputStream out = null;
        try {
            // FileOutputStream truncates the file, so it always holds the whole current map rather
            // than a delta.
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(quizIndexes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

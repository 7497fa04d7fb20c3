/*
 * Checks what a quiz stores and when it becomes visible. Answers go into a per-book
 * QuizHistoryDatabase file that a second connection can read while the first still has it open.
 * Each menu's question index goes into QuizStateStore, a singleton that saves into whichever file
 * load(path) last chose. The test reads the answered and correct counts from the catalogue side
 * and reads indices back after switching between files.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a quiz leaves behind: the answers of a book, and the question each menu was left at. */
@RunWith(RobolectricTestRunner.class)
public class QuizRecordsTest {

    @Test
    public void anAnswerCountsOnceAndIsSeenAtOnce() {
        Context context = RuntimeEnvironment.getApplication();
        QuizHistoryDatabase quiz = new QuizHistoryDatabase(context, "TB001-quizhistory.sqlite");
        quiz.openDatabase();
        // The counts below treat the second argument as the record's key and the third as whether
        // it was right. LI01 is written twice, yet the answered count is 2, and the later value 1
        // makes the correct count 1.
        quiz.addRecord("1_1", "LI01", 0);
        quiz.addRecord("1", "LI01", 1);
        quiz.addRecord("1_1", "LI02", 0);

        // the chapter list reads the file while the quiz still holds it open
        QuizHistoryDatabase catalog = new QuizHistoryDatabase(context, "TB001-quizhistory.sqlite");
        catalog.openDatabase();
        assertEquals(2, catalog.getAnsweredCount());
        assertEquals(1, catalog.getCorrectCount());
        catalog.closeDatabase();

        // Answering LI01 again with 0 replaces its earlier 1, so the answered count stays 2 and
        // the correct count drops to 0.
        quiz.addRecord("1_1", "LI01", 0);
        quiz.closeDatabase();
        // The same object is expected to open again after closeDatabase.
        catalog.openDatabase();
        assertEquals(2, catalog.getAnsweredCount());
        assertEquals(0, catalog.getCorrectCount());
        catalog.closeDatabase();
    }

    @Test
    public void settingAnIndexSavesIt() {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        String path = new File(folder, "data/TB001_QuizStates.ser").getPath();
        QuizStateStore store = QuizStateStore.getInstance();
        // A path whose file does not exist yet gives index 0 for any key.
        store.load(path);
        assertEquals(0, store.getQuizIndex("1_1"));
        store.setQuizIndex("1_1", 3);
        store.setQuizIndex("2_2", 1);

        // Loading another file puts the first file's indices out of reach, so "1_1" reads 0 again.
        store.load(new File(folder, "TB002_QuizStates.ser").getPath());
        assertEquals(0, store.getQuizIndex("1_1"));

        // Loading the first path again brings back both indices, so each setQuizIndex must already
        // have written to that file, inside its "data" subfolder.
        store.load(path);
        assertEquals(3, store.getQuizIndex("1_1"));
        assertEquals(1, store.getQuizIndex("2_2"));
    }
}

package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The sample vocabulary book opened through ContentManager. */
public class ContentManagerTest {
    private static final String SYD = "stubs/content/books/VB001/VB001A-01-03.syd";

    @After
    public void tearDown() {
        ContentManager.getInstance().close();
    }

    @Test
    public void opensCoursesLessonsAndAUnitsWords() {
        ContentManager manager = ContentManager.getInstance();
        // start indices are shared by all books: out of range falls back to the first lesson
        assertTrue(manager.open(SYD, "VB001", 5, 9));
        assertEquals(Arrays.asList("VB001-1-1", "VB001-1-2", "VB001-2-1", "VB001-2-2"), manager.getSessionIds());
        assertEquals("Course 2 In town", manager.getCourses().get(1).name);

        ContentManager.Lesson lesson = manager.getLesson("VB001-2-2");
        assertEquals("Lesson 4 Getting around", lesson.name);
        assertEquals(Arrays.asList("borrow", "leave", "ticket", "map"), lesson.words);
        assertEquals("離開", manager.getWordContent("leave").meaning);
        assertNull(manager.getWordContent("zebra"));

        assertFalse(manager.setCurrent(1, 2));
        assertTrue(manager.setCurrent(1, 1));

        assertFalse(manager.open("stubs/content/books/VB001/missing.syd", "VB001", 0, 0));
        assertTrue(manager.getSessionIds().isEmpty());
    }
}

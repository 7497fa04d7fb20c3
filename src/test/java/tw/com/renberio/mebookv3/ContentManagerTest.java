/*
 * Opens a sample vocabulary .syd file through the shared ContentManager and checks its courses,
 * sessions, current unit and word lookups, and that WordQuery sees the current unit's words.
 * tearDown closes the manager so the singleton does not carry this book into other tests.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import tw.com.soyong.utility.WordQuery;

/** The sample vocabulary book opened through ContentManager, as VocMainActivity and VocUnitActivity use it. */
public class ContentManagerTest {
    private static final String SYD = "stubs/content/books/VB001/VB001A-01-03.syd";

    @After
    public void tearDown() {
        ContentManager.getInstance().close();
    }

    @Test
    public void opensCoursesLessonsAndTheCurrentUnitsWords() {
        ContentManager manager = ContentManager.getInstance();
        // Course 1 and lesson 1 are zero-based, so the current unit is the second lesson of the
        // second course, "VB001-2-2".
        assertTrue(manager.open(SYD, "VB001", 1, 1));
        assertEquals(Arrays.asList("VB001-1-1", "VB001-1-2", "VB001-2-1", "VB001-2-2"), manager.getSessionIds());
        assertEquals("Course 2 In town", manager.getCourses().get(1).title);

        CatalogItem unit = manager.getCurrent();
        assertEquals("Lesson 4 Getting around", unit.title);
        assertEquals(Arrays.asList("borrow", "leave", "ticket", "map"), WordQuery.getInstance().getWordList(unit.id));
        assertEquals("離開", manager.getWordContent("leave").meaning);
        assertNull(manager.getWordContent("zebra"));

        // Course 1 has two lessons, so lesson index 2 is refused.
        assertFalse(manager.setCurrent(1, 2));
        assertTrue(manager.setCurrent(0, 1));
        assertEquals(Arrays.asList("sofa", "lamp", "window", "clock"), WordQuery.getInstance().getWordList(manager.getCurrent().id));

        // start indices are shared by all books: out of range gives the first lesson
        assertTrue(manager.open(SYD, "VB001", 5, 9));
        assertEquals("VB001-1-1", manager.getCurrent().id);

        // A failed open also clears the earlier book, leaving no sessions and no current unit.
        assertFalse(manager.open("stubs/content/books/VB001/missing.syd", "VB001", 0, 0));
        assertTrue(manager.getSessionIds().isEmpty());
        assertNull(manager.getCurrent());
    }
}

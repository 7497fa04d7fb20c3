package tw.com.renberio.mebookv3;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The opened vocabulary book: its courses, each course's lessons, and the current lesson. A
 * lesson is one study unit (a session): getSessionIds lists the lesson ids, and getCurrent gives
 * the current lesson.
 *
 * <p>Content format of a vocabulary book's {@code .syd} file: UTF-8 text, one record a line,
 * fields separated by tabs; empty lines and lines starting with '#' are skipped.
 * <pre>
 * COURSE  name
 * LESSON  id  name
 * WORD    word  meaning  [example  [example translation  [mp3  [mp3 time]]]]
 * </pre>
 * A LESSON belongs to the COURSE above it and a WORD to the LESSON above it. Lesson ids are unique
 * in the book. A word's mp3 names a file in the book folder (".mp3" may be left out) and its time
 * the range "M:S:T-M:S:T" (T in tenths of a second; empty = the whole file).
 */
public class ContentManager {

    /**
     * A course (chapter) and its lessons in order.
     */
    public static class Course {
        public String name;
        public ArrayList<Lesson> lessons = new ArrayList<Lesson>();
    }

    /**
     * A lesson (section, session): its id, its name and its words in order.
     */
    public static class Lesson {
        public String id;
        public String name;
        public ArrayList<String> words = new ArrayList<String>();
    }

    /**
     * What the book says about one word.
     */
    public static class WordContent {
        public String word;
        public String meaning;
        public String example;
        public String exampleTranslation;
        public String mp3Name;
        public String mp3Time;
    }

    private static ContentManager instance = null;

    private ArrayList<Course> courses = new ArrayList<Course>();
    private HashMap<String, WordContent> wordContents = new HashMap<String, WordContent>();
    private int courseIndex = 0;
    private int lessonIndex = 0;

    public static synchronized ContentManager getInstance() {
        if (instance == null)
            instance = new ContentManager();
        return instance;
    }

    /**
     * Reads the book's .syd file and makes lesson lessonIdx of course courseIdx current; an index
     * out of range (the start indices are kept for all books alike) falls back to the first
     * lesson. The book id names no file here: sydPath is the whole path. Returns false
     * when the file can't be read or holds no lesson; nothing stays open then.
     */
    public synchronized boolean open(String sydPath, String bookId, int courseIdx, int lessonIdx) {
        close();

        ArrayList<Course> readCourses = new ArrayList<Course>();
        HashMap<String, WordContent> readWords = new HashMap<String, WordContent>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(sydPath), StandardCharsets.UTF_8));
            Course course = null;
            Lesson lesson = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("\uFEFF"))
                    line = line.substring(1);
                if (line.trim().length() == 0 || line.startsWith("#"))
                    continue;

                String[] fields = line.split("\t", -1);
                String tag = fields[0].trim();
                if ("COURSE".equals(tag)) {
                    course = new Course();
                    course.name = field(fields, 1);
                    readCourses.add(course);
                    lesson = null;
                } else if ("LESSON".equals(tag) && course != null) {
                    lesson = new Lesson();
                    lesson.id = field(fields, 1);
                    lesson.name = field(fields, 2);
                    course.lessons.add(lesson);
                } else if ("WORD".equals(tag) && lesson != null) {
                    WordContent content = new WordContent();
                    content.word = field(fields, 1);
                    content.meaning = field(fields, 2);
                    content.example = field(fields, 3);
                    content.exampleTranslation = field(fields, 4);
                    content.mp3Name = field(fields, 5);
                    content.mp3Time = field(fields, 6);
                    if (content.word.length() == 0)
                        continue;
                    lesson.words.add(content.word);
                    readWords.put(content.word, content);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (getSessionIds(readCourses).isEmpty())
            return false;

        courses = readCourses;
        wordContents = readWords;
        if (!setCurrent(courseIdx, lessonIdx)) {
            for (int i = 0; i < courses.size() && !setCurrent(i, 0); i++) {
            }
        }
        return true;
    }

    public synchronized void close() {
        courses = new ArrayList<Course>();
        wordContents = new HashMap<String, WordContent>();
        courseIndex = 0;
        lessonIndex = 0;
    }

    /**
     * The courses of the opened book (empty when nothing is open).
     */
    public synchronized ArrayList<Course> getCourses() {
        return courses;
    }

    /**
     * The ids of all lessons in book order (empty when nothing is open).
     */
    public synchronized ArrayList<String> getSessionIds() {
        return getSessionIds(courses);
    }

    /**
     * The lesson of that id, null if the book has none.
     */
    public synchronized Lesson getLesson(String sessionId) {
        for (Course course : courses) {
            for (Lesson lesson : course.lessons) {
                if (lesson.id.equals(sessionId))
                    return lesson;
            }
        }
        return null;
    }

    /**
     * Makes lesson lessonIdx of course courseIdx current. False, with the current lesson kept,
     * when there is no such lesson.
     */
    public synchronized boolean setCurrent(int courseIdx, int lessonIdx) {
        if (courseIdx < 0 || courseIdx >= courses.size())
            return false;
        if (lessonIdx < 0 || lessonIdx >= courses.get(courseIdx).lessons.size())
            return false;
        courseIndex = courseIdx;
        lessonIndex = lessonIdx;
        return true;
    }

    /**
     * The book's entry for a word, null if no lesson of the book has it.
     */
    public synchronized WordContent getWordContent(String word) {
        return wordContents.get(word);
    }

    private static ArrayList<String> getSessionIds(ArrayList<Course> courseList) {
        ArrayList<String> ids = new ArrayList<String>();
        for (Course course : courseList) {
            for (Lesson lesson : course.lessons)
                ids.add(lesson.id);
        }
        return ids;
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index].trim() : "";
    }
}

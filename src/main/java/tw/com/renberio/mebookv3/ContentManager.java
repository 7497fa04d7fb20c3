/*
 * Parses a vocabulary book's .syd text into course and lesson CatalogItems plus a map from word to
 * WordContent, and keeps them in one process-wide instance together with a current course and
 * lesson index pair. open first clears everything, reads into local collections, and moves them
 * into the fields only after a read that finds at least one lesson; it then hands the lesson word
 * lists to WordListProvider. Every method is synchronized on the instance, so other calls wait
 * while open runs. The getters return the live lists, not copies.
 */
package tw.com.renberio.mebookv3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import tw.com.soyong.utility.WordListProvider;

/**
 * The opened vocabulary book: its courses, each course's lessons, and the current lesson. A
 * lesson is one study unit (a session): getSessionIds lists the lesson ids and getCurrent gives
 * the current lesson. Courses and lessons are CatalogItems (a course: level 0, a lesson: level 1
 * with its id). Opening a book hands each lesson's word list, keyed by the lesson id, to
 * WordListProvider, where WordQuery finds them.
 *
 * <p>Content format of a vocabulary book's {@code .syd} file: UTF-8 text, one record a line,
 * fields separated by tabs; empty lines and lines starting with '#' are skipped.
 * <pre>
 * COURSE  title
 * LESSON  id  title
 * WORD    word  meaning  [example  [example translation  [mp3  [mp3 time]]]]
 * </pre>
 * A LESSON belongs to the COURSE above it and a WORD to the LESSON above it. Lesson ids are unique
 * in the book, and a word holds no ',' or '&amp;'. A word's mp3 names a file in the book folder
 * (".mp3" may be left out) and its time the range "M:S:T-M:S:T" (T in tenths of a second; empty =
 * the whole file).
 */
public class ContentManager {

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

    /**
     * Created lazily; getInstance is synchronized on the class, so only one instance is ever made.
     */
    private static ContentManager instance = null;

    private ArrayList<CatalogItem> courses = new ArrayList<CatalogItem>();
    private ArrayList<ArrayList<CatalogItem>> lessons = new ArrayList<ArrayList<CatalogItem>>();
    /**
     * Keyed by the word alone, so a word that appears in two lessons keeps the entry from the
     * later line.
     */
    private HashMap<String, WordContent> wordContents = new HashMap<String, WordContent>();
    /**
     * Indices into courses and lessons; setCurrent only ever stores an existing pair, and
     * getCurrent still checks the ranges because close sets both to 0 with empty lists.
     */
    private int courseIndex = 0;
    private int lessonIndex = 0;

    public static synchronized ContentManager getInstance() {
        if (instance == null)
            instance = new ContentManager();
        return instance;
    }

    /**
     * Reads the book's .syd file and makes lesson lessonIdx of course courseIdx current; indices
     * out of range (the start indices are kept for all books alike) give the first lesson. The
     * book id names no file here: sydPath is the whole path. Returns false when the file can't be
     * read or holds no lesson; nothing stays open then.
     */
    public synchronized boolean open(String sydPath, String bookId, int courseIdx, int lessonIdx) {
        // Clearing first means a failed read leaves nothing open, as the method's contract says.
        close();

        ArrayList<CatalogItem> readCourses = new ArrayList<CatalogItem>();
        ArrayList<ArrayList<CatalogItem>> readLessons = new ArrayList<ArrayList<CatalogItem>>();
        HashMap<String, WordContent> readWords = new HashMap<String, WordContent>();
        // A LinkedHashMap keeps lesson ids in file order. A repeated lesson id resets its list to
        // empty but keeps its first position.
        LinkedHashMap<String, String> wordLists = new LinkedHashMap<String, String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(sydPath), StandardCharsets.UTF_8));
            CatalogItem lesson = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // A UTF-8 byte order mark is read as U+FEFF at the start of the first line;
                // without stripping it, the first tag would not match.
                if (line.startsWith("\uFEFF"))
                    line = line.substring(1);
                // The '#' test comes before any trim, so an indented '#' line is not skipped as a
                // comment.
                if (line.trim().length() == 0 || line.startsWith("#"))
                    continue;

                // A limit of -1 keeps trailing empty fields, so field positions stay fixed;
                // field() still covers lines that are too short.
                String[] fields = line.split("\t", -1);
                String tag = fields[0].trim();
                // A COURSE resets lesson to null, so WORD lines before that course's first LESSON
                // are dropped.
                if ("COURSE".equals(tag)) {
                    CatalogItem course = new CatalogItem();
                    course.level = 0;
                    course.expandable = true;
                    course.title = field(fields, 1);
                    readCourses.add(course);
                    readLessons.add(new ArrayList<CatalogItem>());
                    lesson = null;
                } else if ("LESSON".equals(tag) && !readCourses.isEmpty()) {
                    lesson = new CatalogItem();
                    lesson.level = 1;
                    lesson.id = field(fields, 1);
                    lesson.title = field(fields, 2);
                    readLessons.get(readLessons.size() - 1).add(lesson);
                    wordLists.put(lesson.id, "");
                } else if ("WORD".equals(tag) && lesson != null) {
                    WordContent content = new WordContent();
                    content.word = field(fields, 1);
                    content.meaning = field(fields, 2);
                    content.example = field(fields, 3);
                    content.exampleTranslation = field(fields, 4);
                    content.mp3Name = field(fields, 5);
                    content.mp3Time = field(fields, 6);
                    // Only the word is required; a line with an empty word is skipped and adds
                    // nothing to either map.
                    if (content.word.length() == 0)
                        continue;
                    // WordListProvider's form: "word&LEVEL,..." with the level in hex
                    String list = wordLists.get(lesson.id);
                    // Every word gets level 0; after "apple" and "pear" the lesson's list is
                    // "apple&0,pear&0".
                    wordLists.put(lesson.id, (list.length() > 0 ? list + "," : "") + content.word + "&0");
                    readWords.put(content.word, content);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // close has already emptied the fields, so a read error leaves nothing open; the
            // finally block still closes the reader.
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

        // Every LESSON adds an entry, even one without words, so this rejects only files with no
        // lesson; a book whose lessons have no words still opens.
        if (wordLists.isEmpty())
            return false;

        courses = readCourses;
        lessons = readLessons;
        wordContents = readWords;
        // If the requested pair does not exist, the loop tries lesson 0 of each course in turn and
        // skips courses without lessons. Because a lesson exists, it always finds one: with
        // courseIdx 3 in a two-course book whose first course is empty, course 1 lesson 0 becomes
        // current.
        if (!setCurrent(courseIdx, lessonIdx)) {
            for (int i = 0; i < courses.size() && !setCurrent(i, 0); i++) {
            }
        }
        // The book folder passed here is the directory of sydPath. This call runs only after a
        // successful read, once the fields are set.
        WordListProvider.getInstance().setContent(new File(sydPath).getParent(), "", wordLists, 0);
        return true;
    }

    public synchronized void close() {
        courses = new ArrayList<CatalogItem>();
        lessons = new ArrayList<ArrayList<CatalogItem>>();
        wordContents = new HashMap<String, WordContent>();
        // Both indices go back to 0; getCurrent returns null for them because the lists are empty.
        courseIndex = 0;
        lessonIndex = 0;
    }

    /**
     * The courses of the opened book (empty when nothing is open).
     */
    public synchronized ArrayList<CatalogItem> getCourses() {
        return courses;
    }

    /**
     * The lessons of course courseIdx (empty when there is no such course).
     */
    public synchronized ArrayList<CatalogItem> getLessons(int courseIdx) {
        // An index that is negative or too large gets a fresh empty list, so adding to it changes
        // nothing in the book.
        if (courseIdx < 0 || courseIdx >= lessons.size())
            return new ArrayList<CatalogItem>();
        // The live list, so changes made by a caller show up in the book.
        return lessons.get(courseIdx);
    }

    /**
     * The ids of all lessons in book order (empty when nothing is open).
     */
    public synchronized ArrayList<String> getSessionIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (ArrayList<CatalogItem> courseLessons : lessons) {
            for (CatalogItem lesson : courseLessons)
                ids.add(lesson.id);
        }
        return ids;
    }

    /**
     * The current lesson, null when nothing is open.
     */
    public synchronized CatalogItem getCurrent() {
        // courseIndex is never negative, because setCurrent rejects every pair that getLessons has
        // no list for.
        if (courseIndex >= lessons.size() || lessonIndex >= lessons.get(courseIndex).size())
            return null;
        return lessons.get(courseIndex).get(lessonIndex);
    }

    /**
     * Makes lesson lessonIdx of course courseIdx current. False, with the current lesson kept,
     * when there is no such lesson.
     */
    public synchronized boolean setCurrent(int courseIdx, int lessonIdx) {
        // A bad course index makes getLessons return an empty list, so this check also rejects it,
        // and the indices stay as they were.
        if (lessonIdx < 0 || lessonIdx >= getLessons(courseIdx).size())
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

    private static String field(String[] fields, int index) {
        // Missing trailing fields read as "", so the WordContent fields are never null.
        return index < fields.length ? fields[index].trim() : "";
    }
}

/*
 * Checks the app's smaller stores under Robolectric: StudyStatsManager word levels,
 * MessageDatabase, the serialized alarm list file, WantListStore, UpdateDateIndex,
 * ProgressDatabase and WordbookDatabase. Several stores are reached through getInstance. That
 * instance is set while its owner is open or loaded and is null after close or release, so each
 * test opens the owner first.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.soyong.utility.FileUtils;
import tw.com.soyong.utility.WordListProvider;

@RunWith(RobolectricTestRunner.class)
public class DataStoresTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void wordLevelsAreKeptAndCounted() {
        StudyStatsManager stats = new StudyStatsManager(ctx);
        // A fresh load finds no words: an unknown word reads as level 0, and findWord gives null
        // for it.
        stats.load();
        assertEquals(0, stats.getCount());
        assertNull(StudyStatsManager.getInstance().findWord("apple"));
        assertEquals(0, stats.getFamiliarity("apple"));
        assertEquals(1, stats.increaseLevel("apple"));
        // Words are matched regardless of case, and levels run from 0 to 7: 8 and -1 are refused,
        // and raising a word already at 7 leaves it at 7.
        assertTrue(stats.setFamiliarity("Apple", 7));
        assertEquals(7, stats.increaseLevel("apple"));
        assertFalse(stats.setFamiliarity("apple", 8));
        assertFalse(stats.setFamiliarity("pear", -1));
        assertTrue(stats.setFamiliarity("pear", 0));
        assertEquals(7, stats.findWord("APPLE").level);
        // The count covers every stored word, including pear at level 0.
        assertEquals(2, stats.getCount());
        Map<String, String> lists = new HashMap<String, String>();
        lists.put("U1", "apple&0001,pear&0001,plum&0001");
        // The unit's list is a comma-separated string, and getWordCount counts its words above
        // level 0: apple at 7 and plum at 3, but not pear at 0.
        WordListProvider.getInstance().setContent(null, null, lists, 0);
        stats.setFamiliarity("plum", 3);
        assertEquals(2, stats.getWordCount("U1"));
        assertEquals(0, stats.getWordCount("U2"));
        // An empty map resets the shared provider so U1 does not reach other tests.
        WordListProvider.getInstance().setContent(null, null, new HashMap<String, String>(), 0);
        // 1 (increase), 7, 0 and 3 were stored; the increase at the top stored nothing
        assertEquals(4, ctx.getSharedPreferences("StudyProgressTag", Context.MODE_PRIVATE)
                .getInt("StudyProgressChangeCount", 0));
        stats.release();
        assertNull(StudyStatsManager.getInstance());

        // A new manager loads what the first one stored: apple at 7 and three words.
        stats = new StudyStatsManager(ctx);
        stats.load();
        assertEquals(7, stats.getFamiliarity("apple"));
        assertEquals(3, stats.getCount());
        stats.release();
    }

    @Test
    public void unreadMessages() {
        MessageDatabase db = new MessageDatabase(ctx);
        db.open();
        assertFalse(db.hasUnreadMessages());
        // insertMessage returns the row id that markAsRead, deleteMessage and getMessage take.
        long first = db.insertMessage("first", "20260101");
        long second = db.insertMessage("second", "20260102");
        assertTrue(db.hasUnreadMessages());
        // Newest message first.
        assertEquals("second", db.getAllMessages().get(0).text);
        db.markAsRead(first);
        assertTrue(db.hasUnreadMessages());
        db.deleteMessage(second);
        // Unread state is per row: marking one read is not enough while the other exists, but
        // deleting the other is.
        assertFalse(db.hasUnreadMessages());
        assertEquals(0, db.getMessage(first).unread);
        assertNull(db.getMessage(second));
        db.close();
    }

    @Test
    public void alarmsReadBackAsWritten() throws Exception {
        ArrayList<AlarmItem> alarms = new ArrayList<AlarmItem>();
        AlarmItem item = new AlarmItem();
        item.setDay(2);
        item.setHour(7);
        item.setMinute(30);
        // The id packs the position in the week in minutes: 2 × 1440 + 7 × 60 + 30 = 3330.
        item.setId(2 * 1440 + 7 * 60 + 30);
        alarms.add(item);
        // the file AlarmListDialog writes and AlarmBroadcastReceiver reads
        File file = new File(String.format("%s/%s", FileUtils.getDataPath(ctx), "alarmlist.ser"));
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        // Plain Java serialization of the whole list, so AlarmItem must stay Serializable for this
        // file to read back.
        out.writeObject(alarms);
        out.close();

        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        @SuppressWarnings("unchecked")
        ArrayList<AlarmItem> read = (ArrayList<AlarmItem>) in.readObject();
        in.close();
        AlarmItem back = read.get(0);
        assertEquals(Arrays.asList(3330, 2, 7, 30),
                Arrays.asList(back.getId(), back.getDay(), back.getHour(), back.getMinute()));
    }

    @Test
    public void wishListLivesWithTheShelf() {
        Bookshelf shelf = new Bookshelf(ctx, "bookcase.sqlite");
        shelf.open();
        WantItem item = new WantItem();
        item.bookId = "B1";
        item.wanted = true;
        // WantListStore is available once the shelf is open and shares its lifetime.
        WantListStore.getInstance().addItem(item);
        assertNull(WantListStore.getInstance().getItem("B2"));
        WantListStore.getInstance().setWanted("B1", false);
        assertFalse(WantListStore.getInstance().getItems().get(0).wanted);
        shelf.close();
        assertNull(WantListStore.getInstance());
    }

    @Test
    public void versionDatesProgressAndWordGroups() {
        BookVersionDatabase versions = new BookVersionDatabase(ctx, "bookversion.sqlite");
        versions.open();
        // Opening BookVersionDatabase sets UpdateDateIndex; an id with no stored date gives null.
        assertNull(UpdateDateIndex.getInstance().getLatestDate("DRAMA001"));
        UpdateDateIndex.getInstance().setLatestDate("DRAMA001", "20260301");
        assertEquals("20260301", UpdateDateIndex.getInstance().getLatestDate("DRAMA001"));
        versions.close();
        assertNull(UpdateDateIndex.getInstance());

        ProgressDatabase progress = new ProgressDatabase(ctx, "B1-progress.sqlite");
        progress.openDatabase();
        assertTrue(progress.isOpened());
        progress.addWordCount("20260301", 40);
        // Counts for one day add up, 40 + 15 = 55, and a negative count is stored as given.
        progress.addWordCount("20260301", 15);
        progress.addWordCount("20260302", -3);
        assertEquals(55, progress.getWordCount("20260301"));
        assertEquals(-3, progress.getWordCount("20260302"));
        progress.closeDatabase();
        assertFalse(progress.isOpened());

        WordbookDatabase wordbook = new WordbookDatabase(ctx, "B1-wordbook.sqlite");
        wordbook.openDatabase();
        wordbook.saveGroup("g1", new ArrayList<String>(Arrays.asList("b", "a")));
        wordbook.saveGroup("g2", new ArrayList<String>(Arrays.asList("c")));
        // Saving an existing group name replaces its words, in the order given, instead of adding
        // a second g1.
        wordbook.saveGroup("g1", new ArrayList<String>(Arrays.asList("d", "b", "a")));
        assertEquals(Arrays.asList("g1", "g2"), wordbook.getGroupNames());
        assertEquals(Arrays.asList("d", "b", "a"), wordbook.getGroupWords("g1"));
        wordbook.deleteGroup("g2");
        assertEquals(Arrays.asList("g1"), wordbook.getGroupNames());
        wordbook.closeDatabase();
    }
}

/*
 * Keeps a familiarity level for each word in a small SQLite table, reached through one static
 * instance. The caller constructs it, calls load to open the writable database and publish the
 * instance, and calls release to close it. findWord and getWords turn cursor rows into WordEntry
 * objects through read. Edits go through setFamiliarity, which updates or inserts and adds one to
 * a change counter in preferences, while synced records come in through storeWord, which
 * overwrites without counting. Every query uses db directly, so calls belong between load and
 * release.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import tw.com.soyong.utility.WordQuery;

/**
 * The member's study records: the words met while studying, each with a familiarity level from
 * 0 to 7 (7 = familiar) and the time of its last change, kept in "studystats.sqlite". Words are
 * matched without regard to case.
 * MainActivity creates and loads it; {@link #getInstance()} returns the loaded instance until it
 * is released. Each stored change adds one to StudyProgressTag/StudyProgressChangeCount, the
 * count of changes since the last sync that MainActivity reads and resets.
 */
public class StudyStatsManager
{
	/**
	 * Top of the level range: setFamiliarity refuses anything above it, and increaseLevel stops
	 * there.
	 */
	public static final int MAX_LEVEL = 7;

	private static final String DB_NAME = "studystats.sqlite";
	private static final String TABLE = "words";
	/**
	 * Set only by load and cleared only when the same object is released, so releasing an older
	 * object does not clear a newer instance.
	 */
	private static StudyStatsManager instance = null;

	private final Context context;
	private final Helper helper;
	private SQLiteDatabase db = null;

	private static class Helper extends SQLiteOpenHelper
	{
		Helper(Context context)
		{
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// COLLATE NOCASE on the primary key makes "Apple" and "apple" one row, both for the
			// "word = ?" lookups and for the replace in storeWord.
			db.execSQL("CREATE TABLE " + TABLE + " (word TEXT PRIMARY KEY COLLATE NOCASE, level INTEGER NOT NULL,"
					+ " changed INTEGER NOT NULL DEFAULT 0)");
		}

		/**
		 * The schema is at version 1, and nothing is migrated here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	public StudyStatsManager(Context context)
	{
		// The application context is kept rather than the caller's, so the static instance does
		// not hold on to an activity.
		this.context = context.getApplicationContext();
		helper = new Helper(this.context);
	}

	public static StudyStatsManager getInstance()
	{
		return instance;
	}

	/** Opens the records and makes this the instance that getInstance returns. */
	public void load()
	{
		db = helper.getWritableDatabase();
		// The instance is published only after the database has opened; if getWritableDatabase
		// throws, getInstance keeps its earlier value.
		instance = this;
	}

	public void release()
	{
		helper.close();
		// With db set to null, any later query on this object fails at once instead of using the
		// closed helper.
		db = null;
		if (instance == this)
			instance = null;
	}

	/** Number of study records (words with a level). */
	public int getCount()
	{
		return (int) DatabaseUtils.queryNumEntries(db, TABLE);
	}

	/** The word's record, or null when the word has none. */
	public WordEntry findWord(String word)
	{
		if (word == null)
			return null;
		Cursor c = db.query(TABLE, new String[] {"word", "level", "changed"}, "word = ?", new String[] {word},
				null, null, null);
		try {
			// The word is the primary key, so at most one row matches; moveToFirst is false when
			// none does.
			return c.moveToFirst() ? read(c) : null;
		} finally {
			c.close();
		}
	}

	/** Every study record, ordered by word. */
	public ArrayList<WordEntry> getWords()
	{
		ArrayList<WordEntry> words = new ArrayList<WordEntry>();
		Cursor c = db.query(TABLE, new String[] {"word", "level", "changed"}, null, null, null, null, "word");
		try {
			while (c.moveToNext())
				words.add(read(c));
		} finally {
			c.close();
		}
		return words;
	}

	/**
	 * Columns 0, 1 and 2 follow the projection order word, level, changed that both queries use,
	 * so the two must change together.
	 */
	private static WordEntry read(Cursor c)
	{
		WordEntry entry = new WordEntry();
		entry.word = c.getString(0);
		entry.level = c.getInt(1);
		entry.changed = c.getLong(2);
		return entry;
	}

	/** The word's level; 0 when it has no record. */
	public int getFamiliarity(String word)
	{
		WordEntry entry = findWord(word);
		return (entry != null) ? entry.level : 0;
	}

	/**
	 * Stores the word's level, creating its record when needed. A level outside 0..7 is not
	 * stored.
	 * @return true when stored
	 */
	public boolean setFamiliarity(String word, int level)
	{
		if (word == null || level < 0 || level > MAX_LEVEL)
			return false;
		ContentValues v = new ContentValues();
		v.put("level", level);
		// Milliseconds since the epoch at the moment of the change; the sync sends this value as
		// the record's changed field.
		v.put("changed", System.currentTimeMillis());
		// Update first and insert only when no row matched: for a new word update returns 0, then
		// "word" is added to the same values and they are inserted.
		if (db.update(TABLE, v, "word = ?", new String[] {word}) <= 0) {
			v.put("word", word);
			if (db.insert(TABLE, null, v) < 0)
				return false;
		}
		// The counter only grows after a successful write; a refused level or a failed insert
		// returns false before this point.
		SharedPreferences prefs = context.getSharedPreferences("StudyProgressTag", Context.MODE_PRIVATE);
		prefs.edit().putInt("StudyProgressChangeCount", prefs.getInt("StudyProgressChangeCount", 0) + 1).apply();
		return true;
	}

	/** Stores a record as a sync brings it back; not counted as a change. */
	public void storeWord(String word, int level, long changed)
	{
		ContentValues v = new ContentValues();
		v.put("word", word);
		v.put("level", level);
		v.put("changed", changed);
		// CONFLICT_REPLACE overwrites an existing row with the same word (ignoring case) entirely,
		// so the server's level and time win; the level's range is not checked here.
		db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Number of the session's words (WordQuery's word list of that unit of the open book) that
	 * have been studied: a level above 0.
	 */
	public int getWordCount(String sessionId)
	{
		int count = 0;
		// One findWord query is made per word of the list, so the cost grows with the unit's size.
		for (String word : WordQuery.getInstance().getWordList(sessionId)) {
			if (getFamiliarity(word) > 0)
				count++;
		}
		return count;
	}

	/**
	 * Raises the word's level by one, up to 7, creating its record at level 1 when it has none.
	 * @return the new level
	 */
	public int increaseLevel(String word)
	{
		int level = getFamiliarity(word);
		// Example: at level 7 it returns 7 and stores nothing; at level 3 it stores 4 and returns
		// 4; if the write fails it returns the old level.
		if (level >= MAX_LEVEL || !setFamiliarity(word, level + 1))
			return level;
		return level + 1;
	}
}

/*
 * Stores one word count per day in a single SQLite table. The constructor builds the helper on the
 * application context. openDatabase must run before the count methods, which use the db field
 * directly, and closeDatabase ends that session. addWordCount creates a missing day's row at 0
 * before adding, so a count can be changed without reading it first.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A vocabulary book's progress ("<bookId>-progress.sqlite"): for each day (yyyyMMdd) the number
 * of words studied in the book as counted that day.
 */
public class ProgressDatabase
{
	private static final String TABLE = "progress";

	private final Helper helper;
	private SQLiteDatabase db = null;

	private static class Helper extends SQLiteOpenHelper
	{
		Helper(Context context, String name)
		{
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE + " (day TEXT PRIMARY KEY, word_count INTEGER NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	public ProgressDatabase(Context context, String dbFileName)
	{
		// The helper gets the application context, so it does not keep an activity passed in by
		// the caller.
		helper = new Helper(context.getApplicationContext(), dbFileName);
	}

	public void openDatabase()
	{
		db = helper.getWritableDatabase();
	}

	public boolean isOpened()
	{
		// False before openDatabase, after closeDatabase, and when the database has been closed by
		// other means.
		return db != null && db.isOpen();
	}

	public void closeDatabase()
	{
		helper.close();
		db = null;
	}

	/** The count stored for the day, 0 when none. */
	public int getWordCount(String day)
	{
		Cursor c = db.query(TABLE, new String[] {"word_count"}, "day = ?", new String[] {day}, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Adds delta (which may be negative) to the day's count. */
	public void addWordCount(String day, int delta)
	{
		// Inserts a 0 row only when the day has none; with the UPDATE below, adding 5 and then -2
		// to a new day leaves 3.
		db.execSQL("INSERT OR IGNORE INTO " + TABLE + " (day, word_count) VALUES (?, 0)", new Object[] {day});
		db.execSQL("UPDATE " + TABLE + " SET word_count = word_count + ? WHERE day = ?", new Object[] {delta, day});
	}
}

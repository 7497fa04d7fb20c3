/*
 * Wraps one table of the BookVersionDatabase that maps a book code to its latest date: one row per
 * code, reads give null when the code is absent, and writes replace the row. The static instance
 * is set from inside the package by whoever holds the database.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The latest content date known for each book code (the first 8 characters of a book id), kept
 * in the BookVersionDatabase. Dates are yyyyMMdd, so that they compare as strings.
 * {@link #getInstance()} is null while no BookVersionDatabase is open.
 */
public class UpdateDateIndex
{
	static final String TABLE = "update_dates";

	private static UpdateDateIndex instance = null;

	private final SQLiteDatabase db;

	/**
	 * The database is only used here; nothing in this class opens or closes it.
	 */
	UpdateDateIndex(SQLiteDatabase db)
	{
		this.db = db;
	}

	public static UpdateDateIndex getInstance()
	{
		return instance;
	}

	static void setInstance(UpdateDateIndex index)
	{
		instance = index;
	}

	/** The latest date for the book code, or null when none is known. */
	public String getLatestDate(String code)
	{
		// A code with no row gives null, never an empty string.
		Cursor c = db.query(TABLE, new String[] {"update_date"}, "code = ?", new String[] {code},
				null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Records the latest date of a book code (from the catalogue). */
	public void setLatestDate(String code, String date)
	{
		ContentValues v = new ContentValues();
		v.put("code", code);
		v.put("update_date", date);
		// The date is written as given; it is not compared with the date already stored.
		db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}
}

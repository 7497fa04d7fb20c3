/*
 * Stores word groups as one row per word, holding the group name, its place in the group and the
 * word, in a SQLite file named by the caller. Call openDatabase before any query or change,
 * because db stays null until then and again after closeDatabase. A group exists only while it has
 * at least one row.
 */
package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A vocabulary book's word groups ("<bookId>-wordbook.sqlite"): named lists of the book's words
 * that the member puts together.
 */
public class WordbookDatabase
{
	private static final String TABLE = "word_groups";

	private final Helper helper;
	private SQLiteDatabase db = null;

	private static class Helper extends SQLiteOpenHelper
	{
		Helper(Context context, String name)
		{
			// Schema version 1; onCreate builds the table the first time the file is opened.
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Has no key: a group's order comes only from the position column that saveGroup
			// writes as 0, 1, 2 and so on.
			db.execSQL("CREATE TABLE " + TABLE + " (group_name TEXT NOT NULL, position INTEGER NOT NULL,"
					+ " word TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	public WordbookDatabase(Context context, String dbFileName)
	{
		// Uses the application context so the helper does not hold on to the calling activity.
		helper = new Helper(context.getApplicationContext(), dbFileName);
	}

	public void openDatabase()
	{
		db = helper.getWritableDatabase();
	}

	public void closeDatabase()
	{
		helper.close();
		db = null;
	}

	/** The names of the groups, in alphabetical order. */
	public ArrayList<String> getGroupNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		// GROUP BY gives each group name once, however many word rows it has.
		Cursor c = db.rawQuery("SELECT group_name FROM " + TABLE + " GROUP BY group_name ORDER BY group_name", null);
		try {
			while (c.moveToNext())
				names.add(c.getString(0));
		} finally {
			c.close();
		}
		return names;
	}

	/** The words of a group, in their order; empty for an unknown group. */
	public ArrayList<String> getGroupWords(String groupName)
	{
		ArrayList<String> words = new ArrayList<String>();
		Cursor c = db.query(TABLE, new String[] {"word"}, "group_name = ?", new String[] {groupName},
				null, null, "position");
		try {
			while (c.moveToNext())
				words.add(c.getString(0));
		} finally {
			c.close();
		}
		return words;
	}

	/** Replaces the group's words. */
	public void saveGroup(String groupName, ArrayList<String> words)
	{
		// The delete and the inserts run in one transaction, so a failure partway through leaves
		// the old words in place; for example, saving ["cat","dog"] under "pets" removes every old
		// "pets" row and then writes cat at 0 and dog at 1.
		db.beginTransaction();
		try {
			db.delete(TABLE, "group_name = ?", new String[] {groupName});
			// An empty list leaves no rows, which removes the group from getGroupNames.
			for (int i = 0; i < words.size(); i++) {
				ContentValues v = new ContentValues();
				v.put("group_name", groupName);
				v.put("position", i);
				v.put("word", words.get(i));
				db.insert(TABLE, null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteGroup(String groupName)
	{
		// Removes every word row of the group; an unknown name removes nothing.
		db.delete(TABLE, "group_name = ?", new String[] {groupName});
	}
}

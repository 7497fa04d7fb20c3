/*
 * Reads and writes the wish list as rows of book_id and a 0/1 wanted column in the open
 * bookshelf's database. getInstance binds the store to that database handle, the item methods
 * query or change rows through it, and read turns each cursor row into a WantItem.
 */
package tw.com.renberio.mebookv3;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The wish list: books the member marked as wanted in the store. It is kept in the bookshelf's
 * database, so {@link #getInstance()} is null while no Bookshelf is open.
 */
public class WantListStore
{
	static final String TABLE = "want_list";

	private static WantListStore instance = null;

	private final SQLiteDatabase db;

	private WantListStore(SQLiteDatabase db)
	{
		this.db = db;
	}

	/**
	 * Keeps one cached store and rebuilds it whenever the bookshelf hands out a different database
	 * object, so the store never keeps working on a handle the shelf has replaced.
	 */
	public static WantListStore getInstance()
	{
		Bookshelf shelf = Bookshelf.getInstance();
		if (shelf == null || shelf.getDatabase() == null)
			return null;
		if (instance == null || instance.db != shelf.getDatabase())
			instance = new WantListStore(shelf.getDatabase());
		return instance;
	}

	/** Every item, in the order they were added. */
	public List<WantItem> getItems()
	{
		ArrayList<WantItem> items = new ArrayList<WantItem>();
		// Ordering by rowid returns rows in insertion order.
		Cursor c = db.query(TABLE, new String[] {"book_id", "wanted"}, null, null, null, null, "rowid");
		try {
			while (c.moveToNext())
				items.add(read(c));
		} finally {
			c.close();
		}
		return items;
	}

	/** The item of the book, or null when the book is not listed. */
	public WantItem getItem(String bookId)
	{
		Cursor c = db.query(TABLE, new String[] {"book_id", "wanted"}, "book_id = ?", new String[] {bookId},
				null, null, null);
		try {
			return c.moveToFirst() ? read(c) : null;
		} finally {
			c.close();
		}
	}

	private static WantItem read(Cursor c)
	{
		WantItem item = new WantItem();
		item.bookId = c.getString(0);
		// Any nonzero stored value counts as wanted.
		item.wanted = c.getInt(1) != 0;
		return item;
	}

	public void setWanted(String bookId, boolean wanted)
	{
		ContentValues v = new ContentValues();
		v.put("wanted", wanted ? 1 : 0);
		// Only updates an existing row; for a book that is not listed, nothing is added.
		db.update(TABLE, v, "book_id = ?", new String[] {bookId});
	}

	/** Lists the item's book; an item already listed for that book is replaced. */
	public void addItem(WantItem item)
	{
		ContentValues v = new ContentValues();
		v.put("book_id", item.bookId);
		v.put("wanted", item.wanted ? 1 : 0);
		// With CONFLICT_REPLACE, SQLite deletes any row that would break a constraint of the table
		// before inserting the new one.
		db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}
}

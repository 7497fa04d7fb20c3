/*
 * SQLite-backed store of shelf books, one row per BookItem with booleans kept as 0 or 1, plus a
 * static pointer to the instance opened last. The caller constructs it, calls open before any
 * query and close afterwards; every read and write goes through db, which is null outside that
 * window. Writes replace or update rows by book_id, and reads rebuild BookItems through read in
 * the order chosen by the mutable sortOrder. The open_time column is written only by
 * updateOpenTime and is used only for ordering.
 */
package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The books the member owns, kept in an SQLite file (MainActivity opens "bookcase.sqlite"),
 * which also holds the wish list (WantListStore).
 * One row per book id; a trial copy is its own row under {@code <bookId>_50}. The instance that was
 * opened last is the one {@link #getInstance()} returns, until it is closed.
 */
public class Bookshelf
{
	/** Newest first, in the order the books were added. */
	public static final int SORT_BY_OBTAINED = 0;
	/** Most recently opened first; books never opened follow, newest first. */
	public static final int SORT_BY_OPENED = 1;
	/** By title. */
	public static final int SORT_BY_NAME = 2;

	private static final String TABLE = "books";
	private static Bookshelf instance = null;

	private final Helper helper;
	private SQLiteDatabase db = null;
	/**
	 * Not stored, so each instance starts in obtained order; the shelf fragment sets it and
	 * restores it around each getBooks call.
	 */
	private int sortOrder = SORT_BY_OBTAINED;

	private static class Helper extends SQLiteOpenHelper
	{
		Helper(Context context, String name)
		{
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Columns mirror BookItem's stored fields plus open_time, which addBook never writes.
			db.execSQL("CREATE TABLE " + TABLE + " (book_id TEXT PRIMARY KEY, book_name TEXT, sku TEXT,"
					+ " product_suffix TEXT, delivery_id TEXT, book_version TEXT, book_type INTEGER,"
					+ " book_type_user TEXT, voc_number INTEGER, trial INTEGER, has_trial INTEGER,"
					+ " icon_name TEXT, added_date TEXT, obtained_time TEXT, due INTEGER, downloaded INTEGER,"
					+ " account_id TEXT, device_id TEXT, season_no INTEGER, update_date TEXT, status INTEGER,"
					+ " large INTEGER, unique_id TEXT, open_time TEXT)");
			// The wish list's table is created in the same file, so both tables exist from the
			// first open.
			db.execSQL("CREATE TABLE " + WantListStore.TABLE + " (book_id TEXT PRIMARY KEY, wanted INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	public Bookshelf(Context context, String dbFileName)
	{
		helper = new Helper(context.getApplicationContext(), dbFileName);
	}

	public static Bookshelf getInstance()
	{
		return instance;
	}

	public void open()
	{
		// On a new file, getWritableDatabase runs onCreate and creates both tables.
		db = helper.getWritableDatabase();
		// Published after the database is ready; opening a second shelf makes it the shared one in
		// place of the first.
		instance = this;
	}

	public void close()
	{
		helper.close();
		db = null;
		// The static pointer is cleared only while it is still this object, so closing a replaced
		// shelf leaves the newer one reachable.
		if (instance == this)
			instance = null;
	}

	/** The open database, for the wish list kept beside the books. */
	SQLiteDatabase getDatabase()
	{
		return db;
	}

	public boolean contains(String bookId)
	{
		// A null id answers false without a query.
		if (bookId == null)
			return false;
		Cursor c = db.query(TABLE, new String[] {"book_id"}, "book_id = ?", new String[] {bookId},
				null, null, null);
		try {
			// Any matching row means present; finally closes the cursor even if moveToFirst
			// throws.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the book; a book already on the shelf under the same id is replaced.
	 */
	public void addBook(BookItem book)
	{
		ContentValues v = new ContentValues();
		v.put("book_id", book.bookId);
		v.put("book_name", book.bookName);
		v.put("sku", book.sku);
		v.put("product_suffix", book.productSuffix);
		v.put("delivery_id", book.deliveryId);
		v.put("book_version", book.bookVersion);
		v.put("book_type", book.bookType);
		v.put("book_type_user", book.bookTypeUser);
		v.put("voc_number", book.vocNumber);
		v.put("trial", book.trial);
		v.put("has_trial", book.hasTrial ? 1 : 0);
		v.put("icon_name", book.iconName);
		v.put("added_date", book.addedDate);
		v.put("obtained_time", book.obtainedTime);
		v.put("due", book.due ? 1 : 0);
		v.put("downloaded", book.downloaded ? 1 : 0);
		v.put("account_id", book.accountId);
		v.put("device_id", book.deviceId);
		v.put("season_no", book.seasonNo);
		v.put("update_date", book.updateDate);
		v.put("status", book.status);
		v.put("large", book.large ? 1 : 0);
		v.put("unique_id", book.uniqueId);
		// Replace deletes the old row and inserts a new one, so re-adding a book resets its
		// open_time to null and gives it a new rowid, which moves it to the front of the
		// newest-first order.
		db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void removeBook(String bookId)
	{
		// Deleting an absent id changes nothing, and the wish list's row for the book is left as
		// it is.
		db.delete(TABLE, "book_id = ?", new String[] {bookId});
	}

	public void updateDownloadState(String bookId, boolean downloaded)
	{
		updateColumn(bookId, "downloaded", downloaded ? 1 : 0);
	}

	public void updateOpenTime(String bookId, String time)
	{
		updateColumn(bookId, "open_time", time);
	}

	public void saveUpdateDate(String bookId, String date)
	{
		updateColumn(bookId, "update_date", date);
	}

	/**
	 * Only Integer and String values are expected, since anything else fails the String cast; an
	 * id with no row updates nothing, so these setters never add a book.
	 */
	private void updateColumn(String bookId, String column, Object value)
	{
		ContentValues v = new ContentValues();
		if (value instanceof Integer)
			v.put(column, (Integer) value);
		else
			v.put(column, (String) value);
		db.update(TABLE, v, "book_id = ?", new String[] {bookId});
	}

	/** The order of {@link #getBooks()}: one of the SORT_ values. */
	public void setSortOrder(int sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public int getSortOrder()
	{
		return sortOrder;
	}

	/** Every book, in the current sort order. */
	public ArrayList<BookItem> getBooks()
	{
		String order;
		// In SQLite, open_time IS NULL gives 0 for opened books and 1 for the others, so opened
		// books come first by latest open_time and unopened ones follow, newest rowid first; rowid
		// DESC also breaks ties in the other orders.
		if (SORT_BY_OPENED == sortOrder)
			order = "open_time IS NULL, open_time DESC, rowid DESC";
		else if (SORT_BY_NAME == sortOrder)
			order = "book_name COLLATE NOCASE, rowid DESC";
		else
			order = "rowid DESC";
		return read(db.query(TABLE, null, null, null, null, null, order));
	}

	/** The episodes of a drama season (ids beginning with the drama id), by id. */
	public ArrayList<BookItem> getDramaBooks(String dramaId)
	{
		if (dramaId == null)
			return new ArrayList<BookItem>();
		// LIKE wildcards in the id are escaped so that an id such as A_1 matches only itself and
		// not A01: it becomes A\_1%, with backslashes escaped first so the escapes added
		// afterwards are not doubled.
		String pattern = dramaId.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		// SQLite's LIKE ignores case for ASCII letters by default, so ids that differ only in
		// letter case also match.
		return read(db.query(TABLE, null, "book_id LIKE ? ESCAPE '\\'", new String[] {pattern},
				null, null, "book_id"));
	}

	/**
	 * Closes the cursor it is given, so callers hand it over and must not use it afterwards;
	 * open_time, hasUpdate and selected are not read back.
	 */
	private static ArrayList<BookItem> read(Cursor c)
	{
		ArrayList<BookItem> books = new ArrayList<BookItem>();
		try {
			// Starting before the first row, moveToNext visits every row; an empty result gives an
			// empty list.
			while (c.moveToNext()) {
				BookItem b = new BookItem();
				b.bookId = c.getString(c.getColumnIndexOrThrow("book_id"));
				b.bookName = c.getString(c.getColumnIndexOrThrow("book_name"));
				b.sku = c.getString(c.getColumnIndexOrThrow("sku"));
				b.productSuffix = c.getString(c.getColumnIndexOrThrow("product_suffix"));
				b.deliveryId = c.getString(c.getColumnIndexOrThrow("delivery_id"));
				b.bookVersion = c.getString(c.getColumnIndexOrThrow("book_version"));
				b.bookType = c.getInt(c.getColumnIndexOrThrow("book_type"));
				b.bookTypeUser = c.getString(c.getColumnIndexOrThrow("book_type_user"));
				b.vocNumber = c.getInt(c.getColumnIndexOrThrow("voc_number"));
				b.trial = c.getInt(c.getColumnIndexOrThrow("trial"));
				b.hasTrial = c.getInt(c.getColumnIndexOrThrow("has_trial")) != 0;
				b.iconName = c.getString(c.getColumnIndexOrThrow("icon_name"));
				b.addedDate = c.getString(c.getColumnIndexOrThrow("added_date"));
				b.obtainedTime = c.getString(c.getColumnIndexOrThrow("obtained_time"));
				b.due = c.getInt(c.getColumnIndexOrThrow("due")) != 0;
				b.downloaded = c.getInt(c.getColumnIndexOrThrow("downloaded")) != 0;
				b.accountId = c.getString(c.getColumnIndexOrThrow("account_id"));
				b.deviceId = c.getString(c.getColumnIndexOrThrow("device_id"));
				b.seasonNo = c.getInt(c.getColumnIndexOrThrow("season_no"));
				b.updateDate = c.getString(c.getColumnIndexOrThrow("update_date"));
				b.status = c.getInt(c.getColumnIndexOrThrow("status"));
				b.large = c.getInt(c.getColumnIndexOrThrow("large")) != 0;
				b.uniqueId = c.getString(c.getColumnIndexOrThrow("unique_id"));
				books.add(b);
			}
		} finally {
			c.close();
		}
		return books;
	}
}

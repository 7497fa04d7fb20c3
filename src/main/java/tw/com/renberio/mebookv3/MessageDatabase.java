/*
 * Wraps a SQLiteOpenHelper around one messages table. open must run before any query or write, and
 * close after, because every method uses the db field, which is null otherwise. Rows are read into
 * Message2 objects, new rows always start unread, and the unread flag is the only column ever
 * changed in place.
 */
package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The messages received from the server, each with a read flag, kept in "messages.sqlite".
 */
public class MessageDatabase
{
	private static final String DB_NAME = "messages.sqlite";
	private static final String TABLE = "messages";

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
			// AUTOINCREMENT keeps ids growing and never reuses one after a delete, so ordering by
			// id gives arrival order.
			db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT,"
					+ " receive_date TEXT, unread INTEGER NOT NULL DEFAULT 1)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	public MessageDatabase(Context context)
	{
		// The application context is held so that the helper does not keep an Activity alive.
		helper = new Helper(context.getApplicationContext());
	}

	public void open()
	{
		db = helper.getWritableDatabase();
	}

	public void close()
	{
		helper.close();
		// db is cleared, so any call after close hits a null reference at once instead of using a
		// closed database.
		db = null;
	}

	/** Every message, newest first. */
	public ArrayList<Message2> getAllMessages()
	{
		ArrayList<Message2> list = new ArrayList<Message2>();
		// "Newest first" depends on ids growing with each insert. receive_date is stored but plays
		// no part in the order.
		Cursor c = db.query(TABLE, new String[] {"id", "unread", "text"}, null, null, null, null, "id DESC");
		try {
			while (c.moveToNext())
				list.add(read(c));
		} finally {
			c.close();
		}
		return list;
	}

	/** The message, or null when there is none with that id. */
	public Message2 getMessage(long id)
	{
		Cursor c = db.query(TABLE, new String[] {"id", "unread", "text"}, "id = ?",
				new String[] {String.valueOf(id)}, null, null, null);
		try {
			return c.moveToFirst() ? read(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Columns are read by position, so every query that uses read must list id, unread and text in
	 * that order.
	 */
	private static Message2 read(Cursor c)
	{
		Message2 m = new Message2();
		m.id = c.getLong(0);
		m.unread = c.getInt(1);
		m.text = c.getString(2);
		return m;
	}

	/**
	 * Stores a new, unread message.
	 * @return its id, or -1 on failure
	 */
	public long insertMessage(String text, String receiveDate)
	{
		ContentValues v = new ContentValues();
		v.put("text", text);
		v.put("receive_date", receiveDate);
		v.put("unread", 1);
		// db.insert returns -1 when the row cannot be written, rather than throwing.
		return db.insert(TABLE, null, v);
	}

	public void markAsRead(long id)
	{
		ContentValues v = new ContentValues();
		v.put("unread", 0);
		// Updating an id that does not exist changes nothing and raises no error.
		db.update(TABLE, v, "id = ?", new String[] {String.valueOf(id)});
	}

	public void deleteMessage(long id)
	{
		db.delete(TABLE, "id = ?", new String[] {String.valueOf(id)});
	}

	public boolean hasUnreadMessages()
	{
		// Any nonzero flag counts, so a stored value other than 0 or 1 also counts as unread.
		return DatabaseUtils.queryNumEntries(db, TABLE, "unread != 0") > 0;
	}
}

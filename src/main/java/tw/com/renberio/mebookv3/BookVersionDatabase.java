/*
 * Owns the SQLite file behind UpdateDateIndex: open creates or opens the file and installs an
 * index over the writable database, and close drops that shared index before closing the helper,
 * so the index never outlives its database.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Book version control (MainActivity opens "bookversion.sqlite"): the latest content date of
 * each book code, read and written through {@link UpdateDateIndex}, which is available while this
 * database is open.
 */
public class BookVersionDatabase
{
	private final Helper helper;

	private static class Helper extends SQLiteOpenHelper
	{
		Helper(Context context, String name)
		{
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Runs only when the file is first created; code is the primary key, so each book code
			// has one row.
			db.execSQL("CREATE TABLE " + UpdateDateIndex.TABLE + " (code TEXT PRIMARY KEY, update_date TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	public BookVersionDatabase(Context context, String dbFileName)
	{
		helper = new Helper(context.getApplicationContext(), dbFileName);
	}

	public void open()
	{
		// The first getWritableDatabase call on a new file runs onCreate, so the table exists
		// before the index is installed.
		UpdateDateIndex.setInstance(new UpdateDateIndex(helper.getWritableDatabase()));
	}

	public void close()
	{
		// The index is cleared first so no caller reaches it while the database is closing.
		UpdateDateIndex.setInstance(null);
		helper.close();
	}
}

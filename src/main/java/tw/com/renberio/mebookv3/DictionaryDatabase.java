/*
 * Call order: construct, copyIfMissing, then open, which publishes this object through the static
 * instance; close clears that instance only when it still points here. Between open and close,
 * getDatabase returns the SQLiteDatabase used for lookups.
 */
package tw.com.renberio.mebookv3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import tw.com.renberio.mebooksub.R;

/**
 * The dictionary shipped as the asset named by R.string.renberio_word_db, copied on first use to
 * the app's data folder (where MainActivity looks for it) and opened read-only. Tables:
 * Wordlist(Entry, KK, Explain, IPA, GEPT, CEEC, TOEIC, WF) and Form(Derivative, Original), the
 * derived forms of words with their original. {@link #getInstance()} returns the open dictionary.
 */
public class DictionaryDatabase
{
	/**
	 * Set only by open and cleared by close, so it stays null until some dictionary has been
	 * opened.
	 */
	private static DictionaryDatabase instance = null;

	private final Context context;
	private final String fileName;
	private SQLiteDatabase database = null;

	public DictionaryDatabase(Context context)
	{
		// Keeps the application context so this long-lived object does not hold an activity.
		this.context = context.getApplicationContext();
		this.fileName = this.context.getString(R.string.renberio_word_db);
	}

	public static DictionaryDatabase getInstance()
	{
		return instance;
	}

	private String getPath()
	{
		// The asset name is reused as the file name directly under the app's dataDir.
		return String.format("%s/%s", context.getApplicationInfo().dataDir, fileName);
	}

	/**
	 * Copies the asset to the data folder unless the file is there already.
	 */
	public void copyIfMissing() throws IOException
	{
		File target = new File(getPath());
		// Returns at once when the file exists, whatever its contents, so only the first run
		// copies.
		if (target.exists())
			return;
		// Written under ".part" and renamed at the end, so the real path appears only once the
		// whole file is copied.
		File partial = new File(target.getPath() + ".part");
		InputStream in = context.getAssets().open(fileName);
		try {
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		// A failed rename throws here instead of letting open() find no file.
		if (!partial.renameTo(target))
			throw new IOException("cannot create " + target);
	}

	public void open()
	{
		// Opened read-only with NO_LOCALIZED_COLLATORS, so Android sets up no locale collation for
		// this database.
		database = SQLiteDatabase.openDatabase(getPath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		instance = this;
	}

	/** The open dictionary, or null before open and after close. */
	public SQLiteDatabase getDatabase()
	{
		return database;
	}

	public void close()
	{
		if (database != null)
			database.close();
		database = null;
		// A different object that was opened later keeps its published instance.
		if (instance == this)
			instance = null;
	}
}

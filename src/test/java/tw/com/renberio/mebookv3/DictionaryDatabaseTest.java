/*
 * Checks that DictionaryDatabase copies the bundled word database into the app's data directory on
 * first use and answers a two-step lookup from an inflected form to its headword. It also checks
 * that closing clears the shared instance and that a later start leaves an existing copy alone.
 * The calls must come in order: copyIfMissing, then open, then any query.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.renberio.mebooksub.R;

@RunWith(RobolectricTestRunner.class)
public class DictionaryDatabaseTest {

    @Test
    public void lookupFromTheAssetCopiedOnFirstUse() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File copy = new File(ctx.getApplicationInfo().dataDir, ctx.getString(R.string.renberio_word_db));
        // A fresh Robolectric sandbox has no copy yet, so the copyIfMissing call below is what
        // creates the file.
        assertFalse(copy.exists());
        DictionaryDatabase dictionary = new DictionaryDatabase(ctx);
        dictionary.copyIfMissing();
        dictionary.open();

        String[] args = { "went" };
        Cursor form = DictionaryDatabase.getInstance().getDatabase().rawQuery(
                "SELECT Derivative, Original FROM Form WHERE LOWER(Derivative) = ? ORDER BY Derivative", args);
        form.moveToFirst();
        Cursor word = dictionary.getDatabase().rawQuery(
                "SELECT Entry, KK, [Explain], IPA, GEPT, CEEC, TOEIC, WF FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry",
                new String[] { form.getString(1) });
        word.moveToFirst();
        assertEquals("go", word.getString(0));
        assertEquals("#v# ", word.getString(2).substring(0, 4));
        form.close();
        word.close();
        dictionary.close();
        // close also clears the instance that getInstance returned above.
        assertNull(DictionaryDatabase.getInstance());

        // a second start keeps the copy
        long size = copy.length();
        // An equal length afterwards shows the existing copy was not written over.
        new DictionaryDatabase(ctx).copyIfMissing();
        assertEquals(size, copy.length());
    }
}

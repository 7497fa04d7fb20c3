/*
 * Checks the static helpers shared across the app against Robolectric's application context and
 * shadow package manager: storage folders, subscription expiry, manifest editions, trial and ad
 * ids, phone numbers, HTML text and the stored account. setEdition swaps the manifest meta-data
 * the edition checks read, and saveSubscription rewrites the preference file the subscription
 * check reads. Tests assert on the same preference files and keys the helpers write, so those
 * names tie these tests to the production code.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.FileUtils;
import tw.com.soyong.utility.StringBuilderUtil;

/** The rules the shared helpers carry: folders, subscription expiry, editions, trial/ad ids, phone forms, HTML. */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void setEdition(String edition) {
        // The shadow hands back the live PackageInfo, so the new bundle is what later edition
        // lookups see; it replaces the whole bundle, dropping any other keys.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        Bundle meta = new Bundle();
        meta.putString("edition", edition);
        info.applicationInfo.metaData = meta;
    }

    private void saveSubscription(int state, long expiry, long serverTime) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
        // clear() first so keys from an earlier call don't linger; a zero expiry or server time
        // leaves that key out, which is how the no-date case is built.
        editor.clear().putInt("SubscriptionState", state);
        if (expiry != 0)
            editor.putLong("EpochMills", expiry);
        if (serverTime != 0)
            editor.putLong("AppTimeMills", serverTime);
        // commit writes synchronously, so the very next isSubscribed call sees the new values.
        editor.commit();
    }

    @Test
    public void contentRootFollowsStorageSettingAndDataFolderStays() throws Exception {
        String device = StorageHelper.getRootPath(context);
        // The device root sits under the app's files folder and already exists when returned.
        assertTrue(device.startsWith(context.getFilesDir().getAbsolutePath()));
        assertTrue(FileUtils.isDirectory(device));
        String dataPath = FileUtils.getDataPath(context);

        // external storage not mounted: the device folder serves even when the SD location is chosen
        assertFalse(StorageHelper.canChangeStorage(context));
        StorageHelper.setStorageLocation(context, 1);
        assertEquals(device, StorageHelper.getRootPath(context));

        // Mounting alone makes the stored choice take effect, without calling setStorageLocation
        // again; the data path does not move with it.
        ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        assertTrue(StorageHelper.canChangeStorage(context));
        assertEquals(1, StorageHelper.getStorageLocation(context));
        String sd = StorageHelper.getRootPath(context);
        assertTrue(sd.startsWith(context.getExternalFilesDir(null).getAbsolutePath()));
        assertFalse(sd.equals(device));
        assertEquals(dataPath, FileUtils.getDataPath(context));

        // a downloaded book folder is found, and deleted with what it holds
        String bookDir = sd + "/B001";
        assertTrue(FileUtils.makeDirs(bookDir + "/img"));
        new FileOutputStream(bookDir + "/img/a.png").close();
        assertTrue(FileUtils.isFile(bookDir + "/img/a.png"));
        // deleteDirectory removes the folder along with the nested image inside it.
        assertTrue(FileUtils.deleteDirectory(bookDir));
        assertFalse(FileUtils.exists(bookDir));

        StorageHelper.setStorageLocation(context, 0);
        assertEquals(device, StorageHelper.getRootPath(context));
        // Switching back gives the device root again, and the book deleted from the other root
        // never existed there.
        assertFalse(new File(device, "B001").exists());
    }

    @Test
    public void subscriptionNeedsStateAndUnexpiredDate() {
        long now = System.currentTimeMillis();
        assertFalse(AppUtils.isSubscribed(context));
        // A subscribed state with an expiry one day (86400000 ms) ahead is the only combination
        // here that passes.
        saveSubscription(1, now + 86400000L, 0);
        assertTrue(AppUtils.isSubscribed(context));
        saveSubscription(1, now - 1000L, 0);
        assertFalse(AppUtils.isSubscribed(context));
        // the flag without an expiry date
        saveSubscription(1, 0, 0);
        assertFalse(AppUtils.isSubscribed(context));
        // marked expired by MainActivity
        saveSubscription(2, now + 86400000L, 0);
        assertFalse(AppUtils.isSubscribed(context));
        // the server time already passed the expiry (device clock turned back)
        saveSubscription(1, now + 1000L, now + 86400000L);
        assertFalse(AppUtils.isSubscribed(context));
    }

    @Test
    public void editionComesFromManifestMetaData() {
        // this build's manifest
        assertTrue(AppUtils.isSubscriptionBuild(context));
        assertFalse(AppUtils.isPaidEdition(context));
        assertTrue(AppUtils.isMovieEdition(context));
        assertTrue(AppUtils.canObtainBooks(context));
        assertFalse(AppUtils.hasPurchased(context));

        setEdition("paid");
        // "paid" alone turns off both subscription build and movie edition, so books can no longer
        // be obtained, while hasPurchased becomes true.
        assertFalse(AppUtils.isSubscriptionBuild(context));
        assertTrue(AppUtils.isPaidEdition(context));
        assertFalse(AppUtils.canObtainBooks(context));
        assertTrue(AppUtils.hasPurchased(context));

        // The value is a comma list and spaces after commas are tolerated, so both editions are
        // detected together, and movie restores canObtainBooks.
        setEdition("movie, paid");
        assertTrue(AppUtils.isMovieEdition(context));
        assertTrue(AppUtils.isPaidEdition(context));
        assertTrue(AppUtils.canObtainBooks(context));
    }

    @Test
    public void installerIsThePackageManagers() {
        // Until an installer is recorded, the package manager reports null and the helper passes
        // it through.
        assertNull(AppUtils.getInstallerPackageName(context));
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", AppUtils.getInstallerPackageName(context));
    }

    @Test
    public void trialAndAdItemsByTheirIdMark() {
        // The "_50" suffix marks a trial whatever comes before it, and "_AD" marks an ad item;
        // null returns false instead of throwing.
        assertTrue(AdPolicy.isTrialBook(context, "B123_50"));
        assertTrue(AdPolicy.isTrialBook(context, "ab20180123_50"));
        assertFalse(AdPolicy.isTrialBook(context, "B123"));
        assertFalse(AdPolicy.isTrialBook(context, null));
        assertTrue(AdPolicy.isAdBook("B777_AD"));
        assertFalse(AdPolicy.isAdBook("B777_50"));
        assertFalse(AdPolicy.isAdBook(null));
    }

    @Test
    public void phoneNumberForms() {
        // the sign-up form's nation list
        String[] nations = context.getResources().getStringArray(R.array.phone_nations);
        assertTrue(nations[0].startsWith("Taiwan"));
        // Takes the "+digits" code from the entry at that index; an entry without one, or an index
        // past the end, gives "" rather than throwing.
        String taiwan = PhoneUtils.getNationNumber(nations, 0);
        assertEquals("+886", taiwan);
        for (int i = 0; i < nations.length; i++)
            assertTrue(nations[i], PhoneUtils.getNationNumber(nations, i).matches("\\+[0-9]+"));
        assertEquals("", PhoneUtils.getNationNumber(new String[] {"Unknown"}, 0));
        assertEquals("", PhoneUtils.getNationNumber(nations, nations.length));
        assertTrue(PhoneUtils.isTaiwanNationNumber(taiwan));
        assertTrue(PhoneUtils.hasNationNumber("+886912345678"));
        assertFalse(PhoneUtils.hasNationNumber("912345678"));
        // A plus sign with no digits after it does not count as a nation number.
        assertFalse(PhoneUtils.hasNationNumber("+"));
        assertFalse(PhoneUtils.isTaiwanNationNumber("+81"));
    }

    @Test
    public void htmlAndTextHelpers() {
        // The percentage becomes the CSS font size and each CRLF becomes a <br> inside the body.
        String page = AppUtils.toHtml("line 1\r\nline 2", 130);
        assertTrue(page.contains("font-size:130%"));
        assertTrue(page.contains("<body>line 1<br>line 2</body>"));
        assertEquals("", AppUtils.formatKeyword(null));
        // Null gives "" and each CRLF becomes its own <br>, so a blank line yields two.
        assertEquals("a<br><br>b", AppUtils.formatKeyword("a\r\n\r\nb"));

        // the reader's speech text: tags, phonetics and entities removed, lines trimmed
        String sentence = " An <b>apple</b> <phonetic>ˈæpl</phonetic> &amp; a pear.&#33;<br>  next  ";
        // Order matters: stripTags leaves the phonetic text bracketed, and stripPhonetics removes
        // that bracket group; entities are only decoded after tags are gone, so a decoded "&" or
        // "<" is never taken for markup; trimLines then trims each line.
        String speech = AppUtils.trimLines(AppUtils.unescapeEntities(AppUtils.stripPhonetics(AppUtils.stripTags(sentence))));
        assertEquals("An apple & a pear.!\r\nnext", speech);
        assertEquals("An apple [ˈæpl] & a pear.!\r\nnext",
                AppUtils.trimLines(AppUtils.unescapeEntities(AppUtils.stripTags(sentence))));
        assertEquals("x < y\r\nz", AppUtils.stripHtml("x &lt; y<br/>z"));
        // Unknown entities are left as written.
        assertEquals("&bogus; stays", AppUtils.unescapeEntities("&bogus; stays"));

        StringBuilder block = new StringBuilder("a\r\nb\r\n");
        // Edits the builder in place rather than returning a new string.
        StringBuilderUtil.replaceAll(block, "\r\n", "<br>");
        assertEquals("a<br>b<br>", block.toString());
    }

    @Test
    public void storedAccountAndSyncParameters() {
        // An empty member id is refused: nothing counts as a member and the token stays "".
        assertFalse(AccountHelper.saveAccount(context, "", "pw", "+886912", "m@x.tw", "Nick"));
        assertFalse(AppUtils.isMember(context));
        assertEquals("", AccountHelper.getToken(context));

        assertTrue(AccountHelper.saveAccount(context, "U1", "pw", "+886912", "m@x.tw", "Nick"));
        SharedPreferences prefs = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("IsLoggedIn", false));
        assertEquals("+886912", prefs.getString("PhoneNumberKey", null));
        assertTrue(AppUtils.isMember(context));
        // A saved account yields a 64-character token.
        assertEquals(64, AccountHelper.getToken(context).length());
        // Writes to the same MemberTag file that saveAccount filled.
        MemberPreferences.saveNickname(context, "Neo");
        assertEquals("Neo", prefs.getString("Nickname", null));

        assertEquals("m@x.tw", AccountUtil.getEmail(context));
        // Fourteen- and twelve-digit values pass through with surrounding spaces trimmed; an
        // eight-digit value or null becomes "".
        assertEquals("20240102030405", AccountUtil.normalize("20240102030405"));
        assertEquals("202401020304", AccountUtil.normalize(" 202401020304 "));
        assertEquals("", AccountUtil.normalize("20240102"));
        assertEquals("", AccountUtil.normalize(null));
    }
}

/*
 * Hosts BookstoreFragment in a plain Activity and clicks its list to check which store screen each
 * entry starts and with which extras. The four fixed category entries come first. Seasons parsed
 * from catalog XML are appended after them, so the first season sits at position 4.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.renberio.mebooksub.R;

/** The store tab: categories, wish list and search lead to StoreActivity, seasons to StoreEpisodesActivity. */
@RunWith(RobolectricTestRunner.class)
public class BookstoreFragmentTest {

    @Test
    public void entriesOpenTheStoreScreensWithTheirExtras() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BookstoreFragment fragment = BookstoreFragment.newInstance(null);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "Bookstore").commitNow();
        // Before any seasons are shown, the list holds only the four categories.
        ListView list = fragment.getView().findViewById(R.id.listview_bookstore);
        assertEquals(4, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        // Category entries use store mode 0, the want list 1 and search 2.
        assertEquals(0, intent.getIntExtra("StoreMode", -1));
        assertEquals("Reading", intent.getStringExtra("CategoryName"));

        fragment.openWantList();
        assertEquals(1, shadowOf(host).getNextStartedActivity().getIntExtra("StoreMode", -1));
        fragment.openSearch();
        assertEquals(2, shadowOf(host).getNextStartedActivity().getIntExtra("StoreMode", -1));

        // a season of the catalogue, after the categories
        String xml = "<catalog><drama><dramaID>DR01</dramaID><dramaName>Friends S1</dramaName>"
                + "<dramaEpisodeNo>12</dramaEpisodeNo><dramaDone>1</dramaDone></drama></catalog>";
        // parseSeasons turns each drama element into a season, and showSeasons adds them to the
        // same list.
        fragment.showSeasons(BookstoreFragment.parseSeasons(xml));
        list.performItemClick(null, 4, 4);
        intent = shadowOf(host).getNextStartedActivity();
        assertEquals(StoreEpisodesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("DR01", intent.getStringExtra("DramaID"));
        assertEquals("Friends S1", intent.getStringExtra("DramaSeasonName"));
        // The icon name is the season id plus ".png"; dramaDone 1 becomes true, and the episode
        // number is passed as an int.
        assertEquals("DR01.png", intent.getStringExtra("DramaIconName"));
        assertEquals(12, intent.getIntExtra("DramaSeasonNo", 0));
        assertEquals(true, intent.getBooleanExtra("DramaDone", false));
        // Lets any posted work finish before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

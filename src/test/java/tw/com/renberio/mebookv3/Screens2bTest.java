package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.renberio.mebooksub.R;

/** Screens of issue 11: the vocabulary book's word page and tabs, the quiz's explanation page. */
@RunWith(RobolectricTestRunner.class)
public class Screens2bTest {
    private static final String SYD = "stubs/content/books/VB001/VB001A-01-03.syd";
    private StudyStatsManager stats = null;

    @After
    public void tearDown() {
        ContentManager.getInstance().close();
        if (null != stats) {
            stats.release();
        }
    }

    /** The sample vocabulary book open and the member's records loaded, as VocMainActivity has them. */
    private void openBook() {
        assertTrue(ContentManager.getInstance().open(SYD, "VB001", 0, 0));
        stats = new StudyStatsManager(RuntimeEnvironment.getApplication());
        stats.load();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wordPageStepsThroughTheWordsAndSetsTheirLevel() {
        openBook();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VocContentActivity.class);
        intent.putExtra("UnitName", "Lesson 1 In the kitchen");
        intent.putExtra("ContentMode", 0);
        intent.putExtra("WordArray", new ArrayList<String>(Arrays.asList("apple", "bread", "cup")));
        intent.putExtra("WordIndex", 1);
        intent.putExtra("BookID", "VB001");
        VocContentActivity activity = Robolectric.buildActivity(VocContentActivity.class, intent).setup().get();

        assertEquals("Lesson 1 In the kitchen", text(activity, R.id.textview_title));
        assertEquals("bread", text(activity, R.id.textview_word));
        assertEquals("麵包", text(activity, R.id.textview_meaning));
        assertEquals("We need some bread for breakfast.", text(activity, R.id.textview_example));
        assertEquals("2 / 3", text(activity, R.id.textview_position));
        assertFalse(activity.findViewById(R.id.btn_level_down).isEnabled());

        activity.findViewById(R.id.btn_level_up).performClick();
        activity.findViewById(R.id.btn_level_up).performClick();
        activity.findViewById(R.id.btn_level_down).performClick();
        assertEquals(1, stats.getFamiliarity("bread"));
        assertEquals(R.drawable.remember1, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.image_familiarity))
                .getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.btn_next_word).performClick();
        assertEquals("cup", text(activity, R.id.textview_word));
        assertFalse(activity.findViewById(R.id.btn_next_word).isEnabled());
        activity.findViewById(R.id.btn_previous_word).performClick();
        activity.findViewById(R.id.btn_previous_word).performClick();
        assertEquals("apple", text(activity, R.id.textview_word));
        assertFalse(activity.findViewById(R.id.btn_previous_word).isEnabled());
    }

    @Test
    public void explanationPageShowsTitleAndContent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericContentActivity.class);
        intent.putExtra("ContentKey", "Choose the word that fits.\r\nRead all four first.");
        intent.putExtra("Title", "Explanation");
        GenericContentActivity activity = Robolectric.buildActivity(GenericContentActivity.class, intent).setup().get();

        assertEquals("Explanation", ((TextView) activity.findViewById(R.id.textview_title)).getText().toString());
        String page = shadowOf((WebView) activity.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Choose the word that fits.<br>Read all four first."));

        activity.findViewById(R.id.bt_back).performClick();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Drives the reader's settings, explanation and help activities under Robolectric and checks their
 * effects through views and the default SharedPreferences. Every spinner change is followed by
 * idling the main looper, because a Spinner delivers its selection through that looper and the
 * preference would otherwise not be written yet. readerNumber parses stored values the way the
 * reader does, so the test fails if the settings screen stores anything but a numeric string. The
 * settings test depends on order: values written by the first screen must appear on the second,
 * which is opened for a large book.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import tw.com.renberio.mebooksub.R;

/** The reader's settings, explanation and help screens. */
@RunWith(RobolectricTestRunner.class)
public class ReadingScreensTest {

    private ReadingSettingActivity openSettings(boolean largeReading) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingSettingActivity.class);
        // The LargeReading extra decides which rows show: looping for a sentence book, play mode
        // for a large one.
        intent.putExtra("LargeReading", largeReading);
        ActivityController<ReadingSettingActivity> controller = Robolectric.buildActivity(ReadingSettingActivity.class, intent).setup();
        // Idling after setup lets the spinners' initial selections run, which must not write any
        // preference.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void choose(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the reader reads a number setting: a String, 0 when it is not a number. */
    private static int readerNumber(SharedPreferences prefs, String key) {
        // A missing key counts as "0", and a non-numeric value such as the planted "x" counts as
        // 0.
        try {
            return Integer.parseInt(prefs.getString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Test
    public void settingsAreWrittenWhereTheReaderReadsThem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Planting "x" checks that the screen shows interval position 0 for an unreadable value
        // and that merely opening it leaves the value untouched.
        prefs.edit().putString("reading_repeat_play_interval", "x").apply();

        // sentence book: looping shown, play mode hidden; opening writes nothing
        ReadingSettingActivity activity = openSettings(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_auto_looping).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_play_mode).getVisibility());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_auto_looping)).isChecked());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner_repeat_interval)).getSelectedItemPosition());
        assertFalse(prefs.contains("reading_repeat_play_times"));
        assertEquals("x", prefs.getString("reading_repeat_play_interval", null));
        // The result stays CANCELED until a setting changes, then becomes OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        choose(activity, R.id.spinner_repeat_times, 2);
        choose(activity, R.id.spinner_repeat_interval, 3);
        ((CheckBox) activity.findViewById(R.id.checkbox_auto_looping)).setChecked(false);
        assertEquals(2, readerNumber(prefs, "reading_repeat_play_times"));
        assertEquals(3, readerNumber(prefs, "reading_repeat_play_interval"));
        // The checkbox change is read back without idling, so it is written at once.
        assertFalse(prefs.getBoolean("reading_auto_looping", true));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // large book: play mode shown with the values stored before
        activity = openSettings(true);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_auto_looping).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_play_mode).getVisibility());
        // Position 2 chosen on the first screen reappears because both screens read the same
        // preferences.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_repeat_times)).getSelectedItemPosition());
        choose(activity, R.id.spinner_play_mode, 3);
        assertEquals(3, readerNumber(prefs, "reading_ex_play_mode"));
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void explanationIsShownAsAPageAndHelpShowsTheReadingPages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingExplainActivity.class);
        intent.putExtra("ExplainText", "<img src=\"extend_01.png\" /><br>A morning greeting.");
        ReadingExplainActivity explain = Robolectric.buildActivity(ReadingExplainActivity.class, intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) explain.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL();
        // With this base URL, relative image names such as extend_01.png load from the app's
        // assets, and the fragment sits unchanged inside the body.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("<body><img src=\"extend_01.png\" /><br>A morning greeting.</body>"));

        ReadingHelpActivity help = Robolectric.buildActivity(ReadingHelpActivity.class).setup().get();
        android.view.ViewGroup pages = (android.view.ViewGroup) ((android.view.ViewGroup) help.findViewById(R.id.scrollview_reading_help)).getChildAt(0);
        // The help pages are the four children of the scroll view's single child layout.
        assertEquals(4, pages.getChildCount());
        help.findViewById(R.id.btn_back).performClick();
        assertTrue(help.isFinishing());
    }
}

/*
 * Robolectric tests of three screens that need no server: the about screen's name and version
 * text, AlarmListAdapter's rows and their delete callback, and HelpActivity's pager of help
 * images. Each test builds its object directly or through Robolectric.buildActivity(...).setup()
 * and reads views back by id.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.renberio.mebooksub.R;

/** The screens of issue 10 that are in the build: about, the alarm rows, the help pages. */
@RunWith(RobolectricTestRunner.class)
public class Screens1Test {

    @Test
    public void aboutShowsTheAppNameAndItsVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.textview_about_app_name);
        TextView version = activity.findViewById(R.id.textview_about_version);
        assertEquals(activity.getString(R.string.app_name), name.getText().toString());
        assertEquals("Version 1.0", version.getText().toString());
    }

    @Test
    public void alarmRowDeleteButtonReportsItsPosition() {
        // The listener collects every position passed to onAlarmRemoved, so the check at the end
        // shows which row asked to be deleted.
        AlarmListAdapter adapter = new AlarmListAdapter(RuntimeEnvironment.getApplication());
        final ArrayList<Integer> removed = new ArrayList<Integer>();
        adapter.setAlarmDeleteListener(new AlarmListAdapter.AlarmDeleteListener() {
            @Override
            public void onAlarmRemoved(int position) {
                removed.add(position);
            }
        });
        adapter.add("Every day AM7:30");
        adapter.add("Monday PM9:5");
        // The row for position 1 is built with a plain FrameLayout parent. Its delete button must
        // report 1, the row's own position.
        View row = adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Monday PM9:5", ((TextView) row.findViewById(R.id.textview_alarm)).getText().toString());
        row.findViewById(R.id.btn_delete_alarm).performClick();
        assertEquals("[1]", removed.toString());
    }

    @Test
    public void helpTabsPageTheirImages() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager starts with nine pages; the test button switches it to two, and idle lets the
        // change settle before counting.
        assertEquals(9, pager.getAdapter().getCount());
        activity.findViewById(R.id.btn_test).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getAdapter().getCount());
        // Moving to page 1 and idling lets the pager create that page's fragment and view before
        // they are read.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment for page 1 is taken from the adapter, and its image is checked by the
        // resource the drawable was created from.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1);
        ImageView image = page.getView().findViewById(R.id.image_help_page);
        assertEquals(R.drawable.test_pi_02, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}

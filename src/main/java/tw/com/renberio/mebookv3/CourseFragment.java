/*
 * Shows the open book's courses as an expandable list whose courses and lessons are read from
 * ContentManager each time a row is drawn, so this fragment caches none of them. A selection
 * always goes the same way: a click sets ContentManager's current lesson, tells the listener, then
 * calls notifyDataSetChanged so the highlight is repainted. The listener comes from newInstance
 * or, after the system rebuilds the fragment, from the host context in onAttach, and every call
 * site checks it for null. The adapter exists only after onCreateView, and the click handlers and
 * onResume rely on that order.
 */
package tw.com.renberio.mebookv3;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.WordQuery;

/**
 * The vocabulary book's course tab: the courses of the open book (ContentManager), each opening
 * to its lessons with the number of their words studied. Opening a course makes its first lesson
 * current; tapping a lesson makes it current and opens its word list (VocUnitActivity). Both tell
 * the ChapterSelectListener, which keeps the choice for the next opening of the book.
 */
public class CourseFragment extends Fragment {

    /** Told of the course or lesson chosen, by course and lesson index. */
    public interface ChapterSelectListener {
        void onLessonSelected(int courseIdx, int lessonIdx);

        void onCourseSelected(int courseIdx);
    }

    /**
     * Null when neither newInstance nor onAttach supplied one; clicks then still change
     * ContentManager, but no listener is told of the choice.
     */
    private ChapterSelectListener listener = null;
    /**
     * Set in onCreateView and kept so the click handlers and onResume can redraw the rows.
     */
    private CourseAdapter adapter = null;

    /**
     * The book id, delivery id and name travel in the arguments Bundle, which survives recreation;
     * the listener is a plain field and does not.
     */
    public static CourseFragment newInstance(ChapterSelectListener listener, String bookId, String deliveryId, String bookName) {
        CourseFragment fragment = new CourseFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putString("BookID", bookId);
        args.putString("DeliveryID", deliveryId);
        args.putString("BookName", bookName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // a fragment the system rebuilds has lost the listener newInstance was given
        if (null == listener && context instanceof ChapterSelectListener) {
            listener = (ChapterSelectListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_course, container, false);

        TextView titleView = (TextView) view.findViewById(R.id.textview_title);
        // A missing BookName shows an empty title rather than failing.
        titleView.setText(getArguments().getString("BookName", ""));

        final ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.listview_courses);
        adapter = new CourseAdapter(inflater);
        listView.setAdapter(adapter);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only a click on a closed course counts as choosing it: opening it makes its
                // first lesson (index 0) current, while closing it changes nothing. E.g. clicking
                // closed course 2 makes lesson (2, 0) current and calls onCourseSelected(2).
                if (!parent.isGroupExpanded(groupPosition)) {
                    ContentManager.getInstance().setCurrent(groupPosition, 0);
                    if (null != listener) {
                        listener.onCourseSelected(groupPosition);
                    }
                    adapter.notifyDataSetChanged();
                }
                // the list itself opens or closes the course
                return false;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning true marks the click as handled, so the list does nothing more with
                // it.
                openLesson(groupPosition, childPosition);
                return true;
            }
        });

        // Opens the course that holds the current lesson so it is visible at once; with no current
        // lesson every course starts closed.
        int[] current = currentIndices();
        if (null != current) {
            listView.expandGroup(current[0]);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // levels may have changed in the word list
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    private void openLesson(int courseIdx, int lessonIdx) {
        // When ContentManager refuses the indices, nothing is reported and no word list opens.
        if (!ContentManager.getInstance().setCurrent(courseIdx, lessonIdx))
            return;
        if (null != listener) {
            listener.onLessonSelected(courseIdx, lessonIdx);
        }
        adapter.notifyDataSetChanged();

        // VocUnitActivity gets only the book id; the lesson it shows is the one just made current
        // in ContentManager, so setCurrent must run before startActivity.
        Intent intent = new Intent(getActivity(), VocUnitActivity.class);
        intent.putExtra("BookID", getArguments().getString("BookID"));
        startActivity(intent);
    }

    /** Course and lesson index of the current lesson, null when the book has none. */
    private static int[] currentIndices() {
        ContentManager manager = ContentManager.getInstance();
        CatalogItem current = manager.getCurrent();
        ArrayList<CatalogItem> courses = manager.getCourses();
        // Because the null check is part of the loop condition, a book with no current lesson
        // skips the search and returns null. Courses are searched in order, and the first one
        // whose lessons contain current wins.
        for (int courseIdx = 0; null != current && courseIdx < courses.size(); courseIdx++) {
            // indexOf compares with equals; -1 means the lesson is not in this course.
            int lessonIdx = manager.getLessons(courseIdx).indexOf(current);
            if (lessonIdx >= 0)
                return new int[] {courseIdx, lessonIdx};
        }
        return null;
    }

    private class CourseAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;

        CourseAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getGroupCount() {
            return ContentManager.getInstance().getCourses().size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return ContentManager.getInstance().getLessons(groupPosition).size();
        }

        @Override
        public CatalogItem getGroup(int groupPosition) {
            return ContentManager.getInstance().getCourses().get(groupPosition);
        }

        @Override
        public CatalogItem getChild(int groupPosition, int childPosition) {
            return ContentManager.getInstance().getLessons(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions, so they shift when the catalogue changes; hasStableIds
            // returning false tells the list not to keep state by id.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one, so only new rows are inflated.
            View view = (null != convertView) ? convertView : inflater.inflate(R.layout.list_cell_voc_course, parent, false);
            ((TextView) view.findViewById(R.id.textview_course)).setText(getGroup(groupPosition).title);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = (null != convertView) ? convertView : inflater.inflate(R.layout.list_cell_voc_lesson, parent, false);
            CatalogItem lesson = getChild(groupPosition, childPosition);
            ((TextView) view.findViewById(R.id.textview_lesson)).setText(lesson.title);

            // The total is the size of WordQuery's word list for the lesson id. The studied count
            // comes from StudyStatsManager and is 0 when it has no instance. E.g. 12 words studied
            // out of 30 fills course_lesson_studied_count with 12 and 30.
            int total = WordQuery.getInstance().getWordList(lesson.id).size();
            StudyStatsManager stats = StudyStatsManager.getInstance();
            int studied = (null != stats) ? stats.getWordCount(lesson.id) : 0;
            ((TextView) view.findViewById(R.id.textview_lesson_count)).setText(
                    getString(R.string.course_lesson_studied_count, studied, total));

            // Compared by identity, not with equals, so only the very object ContentManager holds
            // as current is highlighted. The background is set on every call, so a recycled row
            // never keeps an old highlight.
            view.setBackgroundResource((lesson == ContentManager.getInstance().getCurrent())
                    ? R.drawable.selector_read_catalog_selected_item : R.drawable.selector_read_catalog_item_bkgnd);
            return view;
        }
    }
}

/*
 * Builds the pages of a tutorial pager, each a fragment that shows one drawable full page. The
 * factory puts the drawable id into the fragment's arguments, and the fragment reads it back when
 * its view is created. Because the id travels in the arguments rather than a field, a fragment the
 * system re-creates still finds it.
 */
package tw.com.renberio.mebookv3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import tw.com.renberio.mebooksub.R;

/**
 * The pages of HelpActivity: each page is one full-page tutorial image.
 */
public class FragmentFactory {

    /**
     * Private so the class is used only through its static factory.
     */
    private FragmentFactory() {
    }

    /**
     * A page showing the drawable; the id travels in the arguments, so the page survives being
     * re-created by the pager.
     */
    public static Fragment newInstance(int drawableResId) {
        ImagePageFragment fragment = new ImagePageFragment();
        Bundle args = new Bundle();
        args.putInt(ImagePageFragment.ARG_DRAWABLE, drawableResId);
        fragment.setArguments(args);
        return fragment;
    }

    /** One page: the image, scaled to fit. */
    public static class ImagePageFragment extends Fragment {
        /**
         * Key shared by newInstance, which writes the id, and onCreateView, which reads it back.
         */
        static final String ARG_DRAWABLE = "DrawableResId";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_help_page, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.image_help_page);
            Bundle args = getArguments();
            // Missing arguments or a missing id both give 0, which is never a valid resource id,
            // so the image is simply left unset.
            int resId = (null != args) ? args.getInt(ARG_DRAWABLE, 0) : 0;
            if ((null != image) && (0 != resId))
                image.setImageResource(resId);
            return view;
        }
    }
}

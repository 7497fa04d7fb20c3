/*
 * Wraps a PageFetchCallback in the base task's FetchCallback, turning onError into onFailure and
 * passing the body through to onSuccess. With a null callback the fetch still runs, but no result
 * is reported.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;

/**
 * Fetches a store page (catalogue XML) from the server without a progress dialog: UrlFetchTask
 * with the store screens' callback. {@code execute(url)}; callbacks run on the UI thread.
 */
public class PageFetchTask extends UrlFetchTask {

    public interface PageFetchCallback {
        void onFailure();
        void onSuccess(String body);
    }

    public PageFetchTask(Context context, final PageFetchCallback callback) {
        super(context, false, new FetchCallback() {
            @Override
            public void onError() {
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null)
                    callback.onSuccess(s);
            }
        });
    }
}

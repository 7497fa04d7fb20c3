/*
 * A FileDownloadTask subclass that fetches one URL into a ".part" file beside the target, renames
 * it into place on the background thread, and then reports on the UI thread.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import java.io.File;
import java.io.IOException;

/**
 * Downloads a file (a book cover, an app icon) to a path. {@code execute(url, filePath)}. The file
 * is written under a temporary name and renamed when complete, so the path exists only once the
 * whole file is there; the folder is made when missing. The callback runs on the UI thread only
 * after the file was written: on any failure nothing is called and no file is left.
 */
public class CoverDownloadTask extends FileDownloadTask {

    public interface CoverDownloadCallback {
        void onComplete();
    }

    private CoverDownloadCallback callback;

    public CoverDownloadTask(Context context, CoverDownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Parameter 0: URL. Parameter 1: destination path.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        // Fewer than two parameters, or a null one, fails at once, before any file is touched.
        if (params.length < 2 || params[0] == null || params[1] == null)
            return false;
        File target = new File(params[1]);
        File partial = new File(params[1] + ".part");
        try {
            // fetch must return more than zero before the rename is tried, and a failed rename
            // also counts as failure.
            return fetch(params[0], partial) > 0 && partial.renameTo(target);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure alike; after a successful rename the partial file no
            // longer exists, so only leftovers are deleted.
            if (partial.exists())
                partial.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (Boolean.TRUE.equals(done) && callback != null)
            callback.onComplete();
    }
}

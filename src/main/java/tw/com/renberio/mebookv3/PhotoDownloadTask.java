/*
 * Adapts the member tab's PhotoDownloadCallback to CoverDownloadTask's callback by forwarding
 * onComplete as onPhotoDownloaded. With a null callback the download still runs, but nothing is
 * notified.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;

/**
 * Downloads the member's photo from the server to a path: CoverDownloadTask with the member
 * tab's callback. {@code execute(url, destPath)}; onPhotoDownloaded runs on the UI thread once
 * the file is written, and nothing is called on failure.
 */
public class PhotoDownloadTask extends CoverDownloadTask {

    public interface PhotoDownloadCallback {
        void onPhotoDownloaded();
    }

    public PhotoDownloadTask(Context context, final PhotoDownloadCallback callback) {
        super(context, new CoverDownloadCallback() {
            @Override
            public void onComplete() {
                if (callback != null)
                    callback.onPhotoDownloaded();
            }
        });
    }
}

/*
 * A FileDownloadTask subclass whose background step fetches the zip and then unpacks it, checking
 * isCancelled between the stages and inside the unzip loop. Byte progress from onReceived is
 * scaled into 0-90 and unpacking ends at 100, both sent through publishProgress to
 * onProgressUpdate on the UI thread. The last percent is kept in progress, so a newly bound
 * ProgressBar shows it at once.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip (a book, a news item) and unpacks it. {@code execute(url, zipPath)}: the zip is
 * written to zipPath, then unpacked into the folder of the same path without ".zip" (which is
 * what counts as downloaded), then the zip is removed. Progress (0-100) goes to the bound
 * ProgressBar and to onProgress. onSuccess or onFailure runs on the UI thread at the end; a
 * cancelled task calls neither and leaves no files behind.
 */
public class DownloadTask extends FileDownloadTask {

    public interface DownloadListener {
        void onProgress(DownloadTask task);
        void onSuccess(DownloadTask task);
        void onFailure(DownloadTask task);
    }

    private String bookId;
    private ProgressBar progressBar;
    private DownloadListener listener;
    private int progress = 0;
    /**
     * The last percent published; it starts at -1 so the first value, even 0, is sent, and repeats
     * are skipped.
     */
    private int reported = -1;

    public DownloadTask(Context context, String bookId, ProgressBar progressBar, DownloadListener listener) {
        this.bookId = bookId;
        this.progressBar = progressBar;
        this.listener = listener;
    }

    /** The id of the book (or news item) being downloaded. */
    public String getBookId() {
        return bookId;
    }

    /** Points the task at the progress bar that now shows its item. */
    public void bindProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        if (progressBar != null) {
            progressBar.setMax(100);
            progressBar.setProgress(progress);
        }
    }

    private static String folderOf(String zipPath) {
        // E.g. "/root/B01.zip" and "/root/B01.ZIP" both give "/root/B01", while a path without the
        // suffix, such as "/root/B01", gives "/root/B01.dir".
        return zipPath.toLowerCase().endsWith(".zip") ? zipPath.substring(0, zipPath.length() - 4) : zipPath + ".dir";
    }

    /**
     * Parameter 0: URL. Parameter 1: path of the zip.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        if (params.length < 2 || params[0] == null || params[1] == null)
            return false;
        File zip = new File(params[1]);
        File folder = new File(folderOf(params[1]));
        boolean done = false;
        try {
            // Each stage runs only when the one before it succeeded and the task was not
            // cancelled. A cancel that arrives after unzip still makes done false, so the folder
            // is removed.
            done = fetch(params[0], zip) > 0 && !isCancelled() && unzip(zip, folder) && !isCancelled();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            done = false;
        } finally {
            // The zip is always removed, and the folder is kept only on full success, so an
            // existing folder means a complete item.
            zip.delete();
            if (!done)
                deleteTree(folder);
        }
        return done;
    }

    @Override
    protected void onReceived(long received, long total) {
        // The multiplication is done in long before dividing: 5,000 of 20,000 bytes gives
        // 5000*90/20000 = 22. With no known total (0 or less), nothing is published.
        if (total > 0) {
            // the download is the first 90 percent, unpacking the rest
            int percent = (int) (received * 90 / total);
            if (percent != reported) {
                reported = percent;
                publishProgress(percent);
            }
        }
    }

    private boolean unzip(File zip, File folder) throws IOException {
        // Clears any earlier copy first, so old files cannot mix with new ones; mkdirs must then
        // create the folder from scratch.
        deleteTree(folder);
        if (!folder.mkdirs())
            return false;
        // The trailing separator makes the prefix check exact; without it "/root/B01x/..." would
        // pass for "/root/B01".
        String root = folder.getCanonicalPath() + File.separator;
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                if (isCancelled())
                    return false;
                File out = new File(folder, entry.getName());
                // entries may not reach outside the folder
                if (!out.getCanonicalPath().startsWith(root))
                    return false;
                // Directory entries only create folders and are not counted.
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs())
                        return false;
                    continue;
                }
                File parent = out.getParentFile();
                // A file entry can come before any entry for its folder, so parent folders are
                // made on demand.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    return false;
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // in.read returns -1 at the end of the current entry, not at the end of the
                    // whole zip.
                    while ((n = in.read(buffer)) != -1)
                        os.write(buffer, 0, n);
                }
                entries++;
            }
        }
        // A zip with no file entries counts as a failure.
        if (entries > 0)
            publishProgress(100);
        return entries > 0;
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children are deleted first because a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Stored so that bindProgressBar can restore it on a new bar.
        progress = values[0];
        if (progressBar != null) {
            progressBar.setMax(100);
            progressBar.setProgress(progress);
        }
        if (listener != null)
            listener.onProgress(this);
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (listener == null)
            return;
        if (Boolean.TRUE.equals(done))
            listener.onSuccess(this);
        else
            listener.onFailure(this);
    }
}

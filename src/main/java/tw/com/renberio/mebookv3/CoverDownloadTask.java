package tw.com.renberio.mebookv3;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file (a book cover, an app icon) to a path. {@code execute(url, filePath)}. The file
 * is written under a temporary name and renamed when complete, so the path exists only once the
 * whole file is there; the folder is made when missing. The callback runs on the UI thread only
 * after the file was written: on any failure nothing is called and no file is left.
 */
public class CoverDownloadTask extends AsyncTask<String, Integer, Boolean> {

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
        if (params.length < 2 || params[0] == null || params[1] == null)
            return false;
        File target = new File(params[1]);
        File partial = new File(params[1] + ".part");
        HttpURLConnection conn = null;
        try {
            File folder = target.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs())
                return false;
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            long size = 0;
            InputStream in = conn.getInputStream();
            try (OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled())
                        return false;
                    out.write(buffer, 0, n);
                    size += n;
                }
            } finally {
                in.close();
            }
            return size > 0 && partial.renameTo(target);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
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

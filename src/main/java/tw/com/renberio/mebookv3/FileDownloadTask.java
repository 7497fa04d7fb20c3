/*
 * Streams an HTTP GET body to a file in the background. Subclasses call fetch from doInBackground,
 * passing a URL and a target file, and can override onReceived to publish progress. The loop polls
 * isCancelled between blocks, so cancelling the task stops the download at the next block. The
 * connection and both streams are closed on every path, including an early return.
 */
package tw.com.renberio.mebookv3;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the download tasks: {@link #fetch} writes what a GET of a URL answers to a file.
 */
public abstract class FileDownloadTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * GETs the URL into the file, making the file's folder when missing. Returns the number of
     * bytes written, or -1 when the folder cannot be made, the server answers other than 200 OK or
     * the task is cancelled.
     */
    protected long fetch(String urlString, File file) throws IOException {
        File folder = file.getParentFile();
        // A file with no parent path gives a null folder and skips creation; an existing folder
        // skips mkdirs.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs())
            return -1;
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            // Timeouts in milliseconds: 10 s without data while reading, 15 s to connect.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return -1;
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on to onReceived as is.
            long total = conn.getContentLength();
            long received = 0;
            InputStream in = conn.getInputStream();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancelled download stops within one block of
                    // up to 8192 bytes; the try-with-resources still closes the output.
                    if (isCancelled())
                        return -1;
                    out.write(buffer, 0, n);
                    received += n;
                    onReceived(received, total);
                }
            } finally {
                in.close();
            }
            // Bytes actually written, which may differ from total when the server's length was
            // missing or inexact.
            return received;
        } finally {
            // The finally also runs after the -1 returns, so the connection is released on every
            // path.
            conn.disconnect();
        }
    }

    /**
     * Called in the background after each block written, with the bytes so far and the length the
     * server gave (-1 when unknown); nothing by default.
     */
    protected void onReceived(long received, long total) {
    }
}

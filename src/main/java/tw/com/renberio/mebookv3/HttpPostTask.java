/*
 * Sends a string as a UTF-8 POST body to a URL on a background thread and hands the reply text to
 * a PostCallback on the UI thread. onPreExecute shows a cancelable spinner with the caller's
 * message. doInBackground performs the request and records the outcome in errorCode. onPostExecute
 * or onCancelled then dismisses the spinner. onPostExecute makes exactly one callback call:
 * onSuccess with a non-empty body, or onError with 1 for a malformed URL, 2 for any other failure
 * and 3 for a null or empty reply.
 */
package tw.com.renberio.mebookv3;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpPostTask extends AsyncTask<String, Integer, String> {

    private Context            context;
    private ProgressDialog     progressDialog;
    private String             message;
    /**
     * Set by doInBackground on the worker thread and read by onPostExecute once it returns; 0
     * means no failure so far.
     */
    private int                errorCode = 0;

    /**
     * onSuccess only ever gets a non-empty reply body; onError gets 1, 2 or 3 as assigned in
     * doInBackground and onPostExecute.
     */
    public interface PostCallback {
        void onSuccess(String response);
        void onError(int error);
    }

    private PostCallback callback;

    /**
     * Constructor
     *
     * @param context   Context used for the progress dialog.
     * @param callback  Completion callback.
     */
    public HttpPostTask(Context context, String message, PostCallback callback) {
        // The message is used only as the spinner text in onPreExecute; with a null callback the
        // request still runs but no result is delivered.
        this.context = context;
        this.callback = callback;
        this.message = message;
    }

    /**
     * Read response stream.
     *
     * @param inputStream   Response stream.
     *
     * @return String from response stream.
     *
     * @throws IOException
     */
    private String readStream(InputStream inputStream) throws IOException {
        // Decodes as UTF-8 and appends up to 1024 chars per read until read returns -1; a
        // 2,500-char body takes at least three reads, such as 1024, 1024 and 452.
        Reader reader = new InputStreamReader(inputStream, "UTF-8");
        char[] rawBuffer = new char[1024];
        StringBuilder buffer = new StringBuilder();

        while (true) {
            int readSize = reader.read(rawBuffer);
            if (-1 == readSize) {
                break;
            }
            buffer.append(rawBuffer, 0, readSize);
        }
        return buffer.toString();
    }

    /**
     * Post content to URL.
     *
     *  Parameter 0: URL.
     *  Parameter 1: content.
     */
    @Override
    protected String doInBackground(String... strings) {
        // Expects execute(url, body); these reads sit outside every try, so a missing argument is
        // not turned into an error code.
        String url = strings[0];
        String post = strings[1];
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        String response = null;

        try {
            URL serverURL = new URL(url);
            urlConnection = (HttpURLConnection) serverURL.openConnection();
            OutputStream outputStream = null;
            try {
                // Timeouts are in milliseconds, 10 s for reads and 15 s for connecting, and like
                // the method and I/O flags they must be set before connect().
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(post);
                writer.flush();
                writer.close();
                outputStream.close();
                // Waits for the status line; for an error status getInputStream throws, which
                // lands in errorCode 2 with response left null.
                urlConnection.getResponseCode();
                inputStream = urlConnection.getInputStream();
                errorCode = 0;
                response = readStream(inputStream);
            } catch (MalformedURLException e) {
                errorCode = 1;
                e.printStackTrace();
            } catch (Exception e) {
                errorCode = 2;
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // A failed close also sets 2, so even a fully read reply is then reported
                        // through onError.
                        errorCode = 2;
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        errorCode = 2;
                        e.printStackTrace();
                    }
                }
            }
        } catch (MalformedURLException e) {
            errorCode = 1;
            e.printStackTrace();
        } catch (Exception e) {
            errorCode = 2;
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Raised on completed.
     * Call callback.
     *
     * @param response    HTTP reply.
     */
    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        // A completed exchange with nothing in the body, such as a reply of length 0, becomes
        // error 3 instead of a success.
        if (errorCode == 0 && (response == null || response.length() == 0)) errorCode = 3;
        if (errorCode != 0) {
            if (callback != null) callback.onError(errorCode);
        } else {
            if (callback != null) callback.onSuccess(response);
        }
    }

    /**
     * Raised on progress change.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    /**
     * Raised on cancelled
     */
    @Override
    protected void  onCancelled  (String string) {
        progressDialog.dismiss();
    }

    /**
     * Raised on starting.
     * Displays progress dialog.
     */
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.show();
    }
}

/*
 * Posts a receipt string as a UTF-8 request body to a verification URL in the background and
 * reports the raw reply through a ReceiptCallback. When showProgress is true, onPreExecute shows a
 * cancelable spinner with a fixed resource message. Otherwise progressDialog stays null, which is
 * why every dismiss is null-checked. doInBackground records any failure in errorCode.
 * onPostExecute then calls onFailure for a nonzero code, or onSuccess with the reply otherwise,
 * even when that reply is empty.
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

import tw.com.renberio.mebooksub.R;

public class ReceiptVerifyTask extends AsyncTask<String, Integer, String> {

    private Context            context;
    private ProgressDialog     progressDialog;
    /**
     * 0 after a completed read; 1 for a malformed URL; 2 for any other failure, including a failed
     * close of the input stream.
     */
    private int                errorCode = 0;
    private boolean            showProgress;

    public interface ReceiptCallback {
        /**
         * Receives the reply text as read, with no parsing, and possibly empty; onFailure carries
         * no error code.
         */
        void onSuccess(String jsonStr);
        void onFailure();
    }

    private ReceiptCallback callback;

    /**
     * Constructor
     *
     * @param context   Context used for the progress dialog.
     * @param callback  Completion callback.
     */
    public ReceiptVerifyTask(Context context, boolean showProgress, ReceiptCallback callback) {
        this.context = context;
        this.callback = callback;
        this.showProgress = showProgress;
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
        // Same chunked read as in HttpPostTask: UTF-8, up to 1024 chars per read, until read
        // returns -1.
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
     * Connect to verification URL.
     *
     *  Parameter 0: Verification URL.
     *  Parameter 1: Verification string.
     */
    @Override
    protected String doInBackground(String... strings) {
        // Called as execute(verificationUrl, receipt); these reads sit outside the try, so a
        // missing argument is not turned into an error code.
        String url = strings[0];
        String receipt = strings[1];
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        String response = null;

        try {
            URL serverURL = new URL(url);
            urlConnection = (HttpURLConnection) serverURL.openConnection();
            // Every setting comes before connect(); timeouts are in milliseconds.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(receipt);
            writer.flush();
            writer.close();
            outputStream.close();
            // An error status makes getInputStream throw, giving errorCode 2 and a null response.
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
            // Only the connection and input stream are released here; the writer and output stream
            // were closed inline right after the body was written.
            if (urlConnection != null) {
                urlConnection.disconnect();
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
        return response;
    }

    /**
     * Raised on completed.
     * Call callback.
     *
     * @param string    UTF-8 string (HTTP reply).
     */
    @Override
    protected void onPostExecute(String string) {
        if (progressDialog != null)
            progressDialog.dismiss();
        // Unlike HttpPostTask, an empty reply with errorCode 0 still reaches onSuccess.
        if (errorCode != 0) {
            if (callback != null) callback.onFailure();
        } else {
            if (callback != null) callback.onSuccess(string);
        }
    }

    /**
     * Raised on cancelled
     */
    @Override
    protected void  onCancelled  (String string) {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Raised on starting.
     * Displays progress dialog.
     */
    @Override
    protected void onPreExecute() {
        // With showProgress false nothing is shown and the field is cleared, so the null checks in
        // onPostExecute and onCancelled skip dismissal.
        if (!showProgress) {
            progressDialog = null;
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_verifying_subscription_receipt));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.show();
    }

}

/*
 * Wraps a plain GET fetch so the user sees a cancelable spinner while it runs. The caller's
 * VerifyCallback is adapted into the base task's FetchCallback, and the dialog is opened before
 * the fetch and closed on completion or cancellation, before control passes back to the base
 * class.
 */
package tw.com.renberio.mebookv3;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Asks the server whether a phone number or an e-mail address is free: UrlFetchTask (GET) behind
 * a progress dialog with the caller's message. {@code execute(url)}; any failure goes to onFailure.
 */
public class EmailVerifyTask extends UrlFetchTask {

    public interface VerifyCallback {
        void onFailure();
        void onSuccess(String responseData);
    }

    private final Context context;
    private final String message;
    private ProgressDialog progressDialog;

    public EmailVerifyTask(Context context, final VerifyCallback callback, String message) {
        // The adapter checks callback for null on each call, so a null callback makes the task run
        // with no one told of the result.
        super(context, false, new FetchCallback() {
            @Override
            public void onError() {
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onSuccess(String response) {
                if (callback != null)
                    callback.onSuccess(response);
            }
        });
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Built here rather than in the constructor because onPreExecute runs on the UI thread
        // just before the background work starts.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
        // Null only if onPreExecute never ran; the dialog is dismissed before the base class
        // handles the result.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(String result) {
        // Cancellation skips onPostExecute, so the dialog must also be closed here or it would
        // stay on screen.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onCancelled(result);
    }
}

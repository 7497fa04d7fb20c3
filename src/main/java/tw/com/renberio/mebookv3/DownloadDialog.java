/*
 * A DialogFragment that owns one DownloadTask for its lifetime and turns the task's callbacks into
 * Listener calls keyed by book id. Each progress update goes straight to the listener, while
 * success and failure both go through finish, which reports once and dismisses the dialog. Because
 * the dialog is not cancelable by back or an outside touch, the cancel button is the only way to
 * close it before the task ends.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import tw.com.renberio.mebooksub.R;

/**
 * A modal dialog that downloads one book and unpacks it: {@code url_download_renberio_file}
 * (domain, bookId) into {@code StorageHelper.getRootPath/<bookId>.zip}, unpacked into the folder
 * {@code <bookId>} (DownloadTask). It shows the message and the progress, reports to the listener
 * with the book id and dismisses itself at the end. The cancel button stops the download and
 * reports a failure. Callers update the shelf themselves on success.
 */
public class DownloadDialog extends DialogFragment {

    /** What the dialog reports, each with the book id. */
    public interface Listener {
        void onProgress(String bookId);
        void onFailure(String bookId);
        void onSuccess(String bookId);
    }

    /**
     * Argument keys; keeping the book id and message in the Bundle lets getBookId work after the
     * fragment is rebuilt.
     */
    private static final String ARG_BOOK_ID = "BookID";
    private static final String ARG_MESSAGE = "Message";

    private Listener listener;
    private DownloadTask task;
    /**
     * Lets finish run only once, so a cancel click and a later result from the task cannot both be
     * reported.
     */
    private boolean reported = false;

    public static DownloadDialog create(String bookId, String message, Listener listener) {
        DownloadDialog dialog = new DownloadDialog();
        Bundle args = new Bundle();
        args.putString(ARG_BOOK_ID, bookId);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.setCancelable(false);
        return dialog;
    }

    /** The id of the book this dialog downloads. */
    public String getBookId() {
        return getArguments().getString(ARG_BOOK_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because AlertDialog provides the container for the view.
        View view = inflater.inflate(R.layout.layout_download_dialog, null);
        TextView messageView = (TextView) view.findViewById(R.id.textview_download_message);
        // If the layout has no message view, the message is simply not shown.
        if (null != messageView)
            messageView.setText(getArguments().getString(ARG_MESSAGE));
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_download);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the task with an interrupt and then reports failure directly; a
                // cancelled task calls neither onSuccess nor onFailure, so this is the only
                // report.
                if (null != task)
                    task.cancel(true);
                finish(false);
            }
        });

        // onCreateDialog can run again on the same fragment; a running task keeps going and only
        // gets the new progress bar, so the book is not downloaded twice.
        if (null == task)
            startDownload(progressBar);
        else
            task.bindProgressBar(progressBar);
        return builder.create();
    }

    private void startDownload(ProgressBar progressBar) {
        final String bookId = getBookId();
        // The domain and then the book id fill the URL template in order. For book "B01" the zip
        // goes to getRootPath + "/B01.zip" and DownloadTask unpacks it into the "B01" folder
        // beside it.
        String url = String.format(Locale.getDefault(), getString(R.string.url_download_renberio_file),
                getString(R.string.renberio_domain_name), bookId);
        String zipPath = String.format(Locale.getDefault(), "%s/%s.zip",
                StorageHelper.getRootPath(getActivity()), bookId);
        task = new DownloadTask(getActivity(), bookId, progressBar, new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(DownloadTask downloadTask) {
                if (null != listener)
                    listener.onProgress(bookId);
            }

            @Override
            public void onSuccess(DownloadTask downloadTask) {
                finish(true);
            }

            @Override
            public void onFailure(DownloadTask downloadTask) {
                finish(false);
            }
        });
        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing it
        // behind them on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, zipPath);
    }

    /** Reports once and closes the dialog. */
    private void finish(boolean success) {
        if (reported)
            return;
        reported = true;
        String bookId = getBookId();
        // Dismissal is skipped once the fragment is detached; dismissAllowingStateLoss also works
        // after the activity has saved its state.
        if (null != getFragmentManager())
            dismissAllowingStateLoss();
        // The listener is told after the dialog is dismissed.
        if (null == listener)
            return;
        if (success)
            listener.onSuccess(bookId);
        else
            listener.onFailure(bookId);
    }
}

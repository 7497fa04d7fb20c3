/*
 * Adapts HttpPostTask's PostCallback to CreateMemberCallback, passing the reply text through on
 * success.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;

/**
 * Posts member data (sign-up, password check, e-mail, nickname) to the server behind a progress
 * dialog: HttpPostTask with the member screens' callback. {@code execute(url, body)}; the body is
 * sent as it is. Every failure HttpPostTask reports (malformed URL, connection or HTTP error,
 * empty reply) goes to onFailure.
 */
public class CreateMemberTask extends HttpPostTask {

    public interface CreateMemberCallback {
        void onSuccess(String response);
        void onFailure();
    }

    public CreateMemberTask(Context context, final CreateMemberCallback callback, String message) {
        super(context, message, new PostCallback() {
            @Override
            public void onSuccess(String response) {
                // A null callback is allowed on both paths, and the result is then discarded.
                if (callback != null)
                    callback.onSuccess(response);
            }

            // The error number is dropped, so callers learn only that the post failed, not why.
            @Override
            public void onError(int error) {
                if (callback != null)
                    callback.onFailure();
            }
        });
    }
}

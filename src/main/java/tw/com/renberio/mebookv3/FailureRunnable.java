/*
 * Runs on the UI thread to report a failed purchase query as onResult(false) to the listener's
 * callback, when one exists.
 */
package tw.com.renberio.mebookv3;

class FailureRunnable implements Runnable {
    final SubscriptionQueryListener listener;

    FailureRunnable(SubscriptionQueryListener listener) {
        this.listener = listener;
    }

    public void run() {
        if (listener.callback != null)
            listener.callback.onResult(false);
    }
}

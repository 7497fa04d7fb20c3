/*
 * Callback pair for a server availability check: the server's return code when it answers, or a
 * failure when it cannot be reached.
 */
package tw.com.renberio.mebookv3;

/**
 * Outcome of a check with the server whether a phone number or an e-mail address is free:
 * the server's return code, or a failure to reach the server.
 */
public interface EmailVerifyListener {
    void onResult(int returnCode);
    void onFailure();
}

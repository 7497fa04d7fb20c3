/*
 * Keeps the last code and reason it sees while TextXmlHandler hands it each element's tag and
 * text; callers read them once parsing ends.
 */
package tw.com.renberio.mebookv3;

/**
 * SAX handler for the server's replies to member changes (create member, change nickname):
 * {@code <response><code>0</code><reason>...</reason></response>}. The code is -1 until read; the
 * reason is null when the reply has none.
 */
public class CreateMemberResponseHandler extends TextXmlHandler {

    private int returnCode = -1;
    private String reason = null;

    public int getReturnCode() {
        return returnCode;
    }

    public String getReason() {
        return reason;
    }

    @Override
    protected void onElement(String tag, String value) {
        // Tag names match regardless of case. A code that is not an integer, such as "ok", is
        // stored as -1, the same value as a reply with no code.
        if ("code".equalsIgnoreCase(tag)) {
            try {
                returnCode = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                returnCode = -1;
            }
        } else if ("reason".equalsIgnoreCase(tag)) {
            reason = value;
        }
    }
}

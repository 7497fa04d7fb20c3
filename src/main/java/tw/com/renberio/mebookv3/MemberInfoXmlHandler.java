/*
 * Collects the text of known elements as TextXmlHandler reports each finished one to onElement.
 * Tag names match regardless of case, and unknown tags are ignored. The fields are never reset, so
 * a second parse with the same handler keeps any value the second reply leaves out.
 */
package tw.com.renberio.mebookv3;

/**
 * SAX handler for the server's member replies: the password check
 * {@code <response><code>1</code><nickname/><phone/><email/></response>} (code 1: the password is
 * right) and the log-in {@code <response><code>0</code><uid/><nickname/><phone/><email/></response>}
 * (code 0: logged in). The code is -1 until read; absent fields stay null.
 */
public class MemberInfoXmlHandler extends TextXmlHandler {

    private int resultCode = -1;
    private String uid = null;
    private String nickname = null;
    private String phoneNo = null;
    private String email = null;

    public int getResultCode() {
        return resultCode;
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getEmail() {
        return email;
    }

    @Override
    protected void onElement(String tag, String value) {
        if ("code".equalsIgnoreCase(tag)) {
            try {
                // A non-numeric code such as "ok", or an empty element, becomes -1, the same as no
                // code element at all.
                resultCode = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                resultCode = -1;
            }
        } else if ("uid".equalsIgnoreCase(tag)) {
            // If an element appears more than once, the last value wins.
            uid = value;
        } else if ("nickname".equalsIgnoreCase(tag)) {
            nickname = value;
        } else if ("phone".equalsIgnoreCase(tag)) {
            phoneNo = value;
        } else if ("email".equalsIgnoreCase(tag)) {
            email = value;
        }
    }
}

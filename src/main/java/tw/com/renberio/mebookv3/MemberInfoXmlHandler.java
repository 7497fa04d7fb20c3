package tw.com.renberio.mebookv3;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the server's member replies: the password check
 * {@code <response><code>1</code><nickname/><phone/><email/></response>} (code 1: the password is
 * right) and the log-in {@code <response><code>0</code><uid/><nickname/><phone/><email/></response>}
 * (code 0: logged in). The code is -1 until read; absent fields stay null. Elements are matched on
 * qName (localName when qName is empty).
 */
public class MemberInfoXmlHandler extends DefaultHandler {

    private int resultCode = -1;
    private String uid = null;
    private String nickname = null;
    private String phoneNo = null;
    private String email = null;
    private StringBuilder text = new StringBuilder();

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
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String tag = (qName != null && qName.length() > 0) ? qName : localName;
        String value = text.toString().trim();
        if ("code".equalsIgnoreCase(tag)) {
            try {
                resultCode = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                resultCode = -1;
            }
        } else if ("uid".equalsIgnoreCase(tag)) {
            uid = value;
        } else if ("nickname".equalsIgnoreCase(tag)) {
            nickname = value;
        } else if ("phone".equalsIgnoreCase(tag)) {
            phoneNo = value;
        } else if ("email".equalsIgnoreCase(tag)) {
            email = value;
        }
        text.setLength(0);
    }
}

package tw.com.renberio.mebookv3;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the server's replies to member changes (create member, change nickname):
 * {@code <response><code>0</code><reason>...</reason></response>}. The code is -1 until read; the
 * reason is null when the reply has none. Elements are matched on qName (localName when qName is
 * empty).
 */
public class CreateMemberResponseHandler extends DefaultHandler {

    private int returnCode = -1;
    private String reason = null;
    private StringBuilder text = new StringBuilder();

    public int getReturnCode() {
        return returnCode;
    }

    public String getReason() {
        return reason;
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
        if ("code".equalsIgnoreCase(tag)) {
            try {
                returnCode = Integer.parseInt(text.toString().trim());
            } catch (NumberFormatException e) {
                returnCode = -1;
            }
        } else if ("reason".equalsIgnoreCase(tag)) {
            reason = text.toString().trim();
        }
        text.setLength(0);
    }
}

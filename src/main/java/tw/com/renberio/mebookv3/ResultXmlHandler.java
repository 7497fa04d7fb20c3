package tw.com.renberio.mebookv3;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the server's verification replies (bound phone, bound e-mail):
 * {@code <response><code>0</code></response>}. The code is -1 until a {@code code} element is read.
 * Elements are matched on qName (localName when qName is empty), so both namespace-aware and
 * plain parsers work.
 */
public class ResultXmlHandler extends DefaultHandler {

    private int returnCode = -1;
    private StringBuilder text = new StringBuilder();

    public int getReturnCode() {
        return returnCode;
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
        }
        text.setLength(0);
    }
}

package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the server's app messages:
 * {@code <messages><receiveDate>yyyyMMddHHmmss</receiveDate><message>text</message>...</messages>}.
 * The receive date is sent back with the next request, so that only newer messages come. Elements
 * are matched on qName (localName when qName is empty).
 */
public class MessageXmlHandler extends DefaultHandler {

    private ArrayList<String> messages = new ArrayList<String>();
    private String receiveDate = null;
    private StringBuilder text = new StringBuilder();

    public ArrayList<String> getMessages() {
        return messages;
    }

    public String getReceiveDate() {
        return receiveDate;
    }

    @Override
    public void startDocument() {
        messages.clear();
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
        if ("message".equalsIgnoreCase(tag)) {
            String message = text.toString().trim();
            if (message.length() > 0)
                messages.add(message);
        } else if ("receiveDate".equalsIgnoreCase(tag)) {
            receiveDate = text.toString().trim();
        }
        text.setLength(0);
    }
}

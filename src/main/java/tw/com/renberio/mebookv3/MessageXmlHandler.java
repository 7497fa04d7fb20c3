/*
 * TextXmlHandler calls onElement for each finished element. This handler collects message texts in
 * document order and keeps the last receiveDate it sees. startDocument empties the list so the
 * handler can parse again, but receiveDate carries over when a new reply has none.
 */
package tw.com.renberio.mebookv3;

import java.util.ArrayList;

/**
 * SAX handler for the server's app messages:
 * {@code <messages><receiveDate>yyyyMMddHHmmss</receiveDate><message>text</message>...</messages>}.
 * The receive date is sent back with the next request, so that only newer messages come.
 */
public class MessageXmlHandler extends TextXmlHandler {

    private ArrayList<String> messages = new ArrayList<String>();
    private String receiveDate = null;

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
    protected void onElement(String tag, String value) {
        if ("message".equalsIgnoreCase(tag)) {
            // Empty message elements are dropped, so every text in the list has at least one
            // character.
            if (value.length() > 0)
                messages.add(value);
        } else if ("receiveDate".equalsIgnoreCase(tag)) {
            receiveDate = value;
        }
    }
}

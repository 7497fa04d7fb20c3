/*
 * Turns SAX events into one onElement(name, text) call per element end, so that subclasses only
 * have to map names to fields. One buffer collects the characters and is cleared at every start
 * and end. As a result a parent element receives only the text that follows its last child.
 */
package tw.com.renberio.mebookv3;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers for the server's replies: gathers the text of the current element and
 * hands the element's name and its trimmed text to {@link #onElement} when the element ends.
 * Elements are named by {@link #tagName}: qName, or localName when qName is empty, so both
 * namespace-aware (Android's) and plain (the JDK's) parsers work.
 */
public abstract class TextXmlHandler extends DefaultHandler {

    /**
     * Shared across the whole parse and cleared at each start and end; a container element
     * therefore gets only the text after its last child, not its children's text.
     */
    private StringBuilder text = new StringBuilder();

    /** The element's name: qName, or localName when qName is empty. */
    static String tagName(String localName, String qName) {
        // Example: qName "code" with localName "" gives "code", and qName "" with localName "code"
        // gives "code" as well.
        return (qName != null && qName.length() > 0) ? qName : localName;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        onStart(tagName(localName, qName));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX can split one text node across several calls, so text is appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Trimming drops the indentation and line breaks of formatted XML, so "<code>\n
        // 0\n</code>" yields "0".
        String value = text.toString().trim();
        text.setLength(0);
        onElement(tagName(localName, qName), value);
    }

    /** Called when an element starts; nothing by default. */
    protected void onStart(String tag) {
    }

    /** Called when an element ends, with its name and trimmed text. */
    protected abstract void onElement(String tag, String value);
}

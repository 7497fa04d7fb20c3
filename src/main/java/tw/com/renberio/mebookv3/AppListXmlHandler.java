package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the server's list of recommended apps:
 * {@code <apps><app><title/><iconUrl/><introUrl/><purchaseUrl/><trialUrl/></app>...</apps>}, one
 * AppInfo per app element. Elements are matched on qName (localName when qName is empty).
 */
public class AppListXmlHandler extends DefaultHandler {

    private ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
    private AppInfo current = null;
    private StringBuilder text = new StringBuilder();

    public ArrayList<AppInfo> getAppList() {
        return appList;
    }

    @Override
    public void startDocument() {
        appList.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String tag = (qName != null && qName.length() > 0) ? qName : localName;
        if ("app".equalsIgnoreCase(tag))
            current = new AppInfo();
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
        text.setLength(0);
        if ("app".equalsIgnoreCase(tag)) {
            if (current != null)
                appList.add(current);
            current = null;
        } else if (current != null) {
            if ("title".equalsIgnoreCase(tag))
                current.title = value;
            else if ("iconUrl".equalsIgnoreCase(tag))
                current.iconUrl = value;
            else if ("introUrl".equalsIgnoreCase(tag))
                current.introUrl = value;
            else if ("purchaseUrl".equalsIgnoreCase(tag))
                current.purchaseUrl = value;
            else if ("trialUrl".equalsIgnoreCase(tag))
                current.trialUrl = value;
        }
    }
}

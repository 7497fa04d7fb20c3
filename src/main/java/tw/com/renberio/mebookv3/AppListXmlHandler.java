/*
 * Builds the list of recommended apps during a SAX parse, through the onStart and onElement
 * callbacks of its TextXmlHandler base. A new AppInfo opens at each app start tag, child values
 * fill its fields, and the app element's own onElement appends it. getAppList returns the same
 * list object, so it should be read after parsing ends.
 */
package tw.com.renberio.mebookv3;

import java.util.ArrayList;

/**
 * SAX handler for the server's list of recommended apps:
 * {@code <apps><app><title/><iconUrl/><introUrl/><purchaseUrl/><trialUrl/></app>...</apps>}, one
 * AppInfo per app element.
 */
public class AppListXmlHandler extends TextXmlHandler {

    private ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
    private AppInfo current = null;

    public ArrayList<AppInfo> getAppList() {
        return appList;
    }

    @Override
    public void startDocument() {
        // Clearing the list on startDocument lets one handler parse several documents without
        // mixing their lists.
        appList.clear();
    }

    @Override
    protected void onStart(String tag) {
        if ("app".equalsIgnoreCase(tag))
            current = new AppInfo();
    }

    @Override
    protected void onElement(String tag, String value) {
        // Tags are matched ignoring case. Child values outside an app element are ignored, because
        // current is null there.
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

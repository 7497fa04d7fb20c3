/*
 * Holds the state of one news list row: the id it is handled under and its deletion tick.
 */
package tw.com.renberio.mebookv3;

/**
 * One row of the news list screen: the id it is downloaded, opened and deleted under (with "_50"
 * for a trial copy) and whether the row is ticked for deletion.
 */
public class NewsItem {
    public String id;
    public boolean checked;
}

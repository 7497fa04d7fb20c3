/*
 * A plain value holder with public fields and no logic; the fields start as null and false.
 */
package tw.com.renberio.mebookv3;

/**
 * One month's news list as kept by NewsDatabase: the list XML exactly as the server sent it, and
 * whether the month is complete (no more news will be added, so the list need not be fetched again).
 */
public class CachedMonth {
    public String content;
    public boolean complete;
}

package tw.com.renberio.mebookv3;

/**
 * One news entry read by NewsListHandler: the news id (ending in its date, YYYYMMDD) and whether
 * a trial copy of it is offered.
 */
public class ParsedNews {
    public String id;
    public boolean trial;
}

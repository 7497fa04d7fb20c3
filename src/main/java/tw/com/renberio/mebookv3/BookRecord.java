package tw.com.renberio.mebookv3;

/**
 * POJO for book information
 */
public class BookRecord {
    /**
     * Fields are package-private with no initial values, so any field left unset stays null.
     */
    String name;
    String url;
    String path;
    String summary;
}

/*
 * A plain holder for one menu row, with no behaviour of its own.
 */
package tw.com.renberio.mebookv3;

/**
 * One row of a test book's menu table (see ContentDatabase): contentFlag is content_yn, 1 for a
 * menu that holds questions and 0 for a heading.
 */
public class MenuItem2 {
    public String menuId;
    public String menuName;
    public int contentFlag;
}

/*
 * Plain data holder for one wish-list row: the book's id and whether it is wanted.
 */
package tw.com.renberio.mebookv3;

/**
 * One book of the wish list.
 */
public class WantItem
{
	public String bookId;
	public boolean wanted;
}

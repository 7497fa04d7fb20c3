/*
 * A plain holder for one stored message's id, read flag and text.
 */
package tw.com.renberio.mebookv3;

/**
 * One message of MessageDatabase.
 */
public class Message2
{
	public long id;
	/** Nonzero until the message has been read. */
	public int unread;
	public String text;
}

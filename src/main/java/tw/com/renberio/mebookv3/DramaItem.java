/*
 * A plain data holder with public fields and no behaviour; whoever builds it sets the fields
 * directly, without checks.
 */
package tw.com.renberio.mebookv3;

/**
 * One drama season of the catalogue (CatalogXmlHandler's drama element). Its episodes are books
 * whose ids begin with dramaId.
 */
public class DramaItem
{
	public String dramaId;
	public String dramaName;
	/** Number of episodes. */
	public int episodeNo;
	/** True when every episode of the season has been released. */
	public boolean isDone;
}

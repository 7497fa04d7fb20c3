/*
 * A plain mutable record of one recommended app's title and its icon, introduction, purchase and
 * trial URLs.
 */
package tw.com.renberio.mebookv3;

/**
 * One recommended app (RecommendActivity's list).
 */
public class AppInfo
{
	public String title;
	public String iconUrl;
	/** Page introducing the app. */
	public String introUrl;
	/** Store page of the full app. */
	public String purchaseUrl;
	/** Store page of the trial app. */
	public String trialUrl;
}

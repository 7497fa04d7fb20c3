package tw.com.renberio.mebookv3;

/**
 * Answer of a subscription check.
 */
public interface SubscriptionCallback
{
	/** The check ran: true when a valid subscription was found. */
	void onResult(boolean valid);

	/** The check ended without a verdict (billing not ready, nothing to ask, no answer). */
	default void onFailure()
	{
	}
}

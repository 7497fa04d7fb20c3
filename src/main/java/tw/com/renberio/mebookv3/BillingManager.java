/*
 * Process-wide holder of one billing client and a readiness flag, both guarded by the instance
 * lock. setClient must come before onBillingReady, because every hand-over resets readiness to
 * false.
 */
package tw.com.renberio.mebookv3;

import com.android.billingclient.api.BillingClient;

/**
 * Holds the billing client of MainActivity for the whole app: MainActivity hands it over when it
 * builds it, reports when its connection is set up, and clears it (null) in onDestroy. A newly
 * handed client counts as not ready until onBillingReady.
 */
public class BillingManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no lock.
     */
    private static final BillingManager instance = new BillingManager();

    private BillingClient client = null;
    private boolean ready = false;

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        return instance;
    }

    public synchronized void setClient(BillingClient billingClient) {
        client = billingClient;
        ready = false;
    }

    /** The client handed last has finished its setup with OK. */
    public synchronized void onBillingReady() {
        // Without a client, for example after setClient(null) in onDestroy, the flag stays false,
        // so a late setup report cannot mark an empty holder ready.
        ready = (null != client);
    }
}

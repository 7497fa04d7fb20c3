/*
 * Classifies a book id as an ad copy or a trial copy purely by its suffix; a null id is neither.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;

import java.util.Locale;

/**
 * Which shelf items are trial or ad items, from the mark their id carries: a trial copy of a book
 * or of an ICRT news item is stored under the id plus "_50" (BookIntroActivity, StoreActivity,
 * PurchaseActivity, IcrtActivity), and a free ad-supported copy under the id plus "_ad". Both may be
 * read without a subscription and show ads, as the reader and the quiz decide.
 */
public class AdPolicy {
    private static final String TRIAL_SUFFIX = "_50";
    private static final String AD_SUFFIX = "_ad";

    private AdPolicy() {
    }

    /** A free ad-supported book. */
    public static boolean isAdBook(String bookId) {
        // The ad check lowercases the id first, so "abc_AD" qualifies. The trial check below
        // compares the suffix exactly.
        return (null != bookId) && bookId.toLowerCase(Locale.US).endsWith(AD_SUFFIX);
    }

    /** A trial copy of a book or of an ICRT news item (the reader opens both by this id); the id alone decides. */
    public static boolean isTrialBook(Context context, String bookId) {
        return (null != bookId) && bookId.endsWith(TRIAL_SUFFIX);
    }
}

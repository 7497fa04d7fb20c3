/*
 * Prepares the sync time and e-mail values so that missing or malformed input becomes an empty
 * string rather than null.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The values SyncTask is started with besides its URL:
 * {@code execute(url, AccountUtil.normalize(syncTime), AccountUtil.getEmail(context))}.
 */
public class AccountUtil {

    private AccountUtil() {
    }

    /**
     * The stored sync time (MemberTag "SyncTime", yyyyMMddHHmm... as the server sent it) in the
     * form sent back to the server: its leading digits (at least yyyyMMddHHmm, at most
     * yyyyMMddHHmmss). "" when there is none or it is not such a time.
     */
    public static String normalize(String syncTime) {
        if (null == syncTime)
            return "";
        String time = syncTime.trim();
        int length = 0;
        // Counts at most 14 leading digits after trimming. For example, "123456789012345" keeps
        // "12345678901234", while "1234567890" has only 10 digits and gives "".
        while (length < time.length() && length < 14 && Character.isDigit(time.charAt(length)))
            length++;
        return (length >= 12) ? time.substring(0, length) : "";
    }

    /** The member's e-mail (MemberTag "EmailKey"), or "" when none is stored. */
    public static String getEmail(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        String email = prefs.getString("EmailKey", null);
        // Trimmed so that stray spaces stored around the address are not passed on.
        return (null == email) ? "" : email.trim();
    }
}

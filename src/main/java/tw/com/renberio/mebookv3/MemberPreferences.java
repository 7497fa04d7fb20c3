/*
 * Writes the nickname into the MemberTag preferences. The private constructor leaves only the
 * static helper.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Member settings changed outside the login flow.
 */
public class MemberPreferences {

    private MemberPreferences() {
    }

    /** Saves the member's nickname where MainActivity and MemberTabFragment read it (MemberTag "Nickname"). */
    public static void saveNickname(Context context, String nickname) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE).edit();
        editor.putString("Nickname", nickname);
        // apply updates memory at once and writes to disk in the background, unlike the commit
        // used by the log-in screens.
        editor.apply();
    }
}

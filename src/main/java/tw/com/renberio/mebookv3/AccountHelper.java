/*
 * Writes the signed-in member's credentials and profile into the MemberTag preferences and derives
 * a hex token from the stored id and password. saveAccount must run before getToken can return
 * anything non-empty, because getToken needs the IsLoggedIn flag and the stored id and password
 * that saveAccount sets.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The signed-in account, kept in the preferences "MemberTag" (UidKey, PasswordKey, PhoneNumberKey,
 * EmailKey, Nickname, IsLoggedIn), the keys MainActivity, MemberTabFragment and SignUpActivity read.
 */
public class AccountHelper {

    private AccountHelper() {
    }

    /**
     * Stores the account after a successful login and marks the member signed in. Returns true when
     * it was saved; false (and nothing written) without a member id.
     */
    public static boolean saveAccount(Context context, String uid, String password, String phoneNumber,
                                      String email, String nickname) {
        if ((null == uid) || (0 == uid.length()))
            return false;
        // All six values go into one editor, so they are written together in a single commit.
        SharedPreferences.Editor editor = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE).edit();
        editor.putString("UidKey", uid);
        editor.putString("PasswordKey", password);
        editor.putString("PhoneNumberKey", phoneNumber);
        editor.putString("EmailKey", email);
        editor.putString("Nickname", nickname);
        editor.putBoolean("IsLoggedIn", true);
        // commit writes synchronously and reports whether the write succeeded, and that result is
        // returned to the caller.
        return editor.commit();
    }

    /**
     * The member-center token of the signed-in member: the lowercase hex SHA-256 of
     * "uid:password" (the server computes the same from its record). "" when nobody is signed in.
     */
    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        String uid = prefs.getString("UidKey", null);
        String password = prefs.getString("PasswordKey", null);
        // An empty password still produces a token. Only a missing password, a missing or empty
        // id, or a cleared sign-in flag gives the empty string.
        if (!prefs.getBoolean("IsLoggedIn", false) || (null == uid) || (0 == uid.length()) || (null == password))
            return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}

/*
 * Static helpers, never instantiated, that take the dialling prefix out of a nation list entry and
 * check whether a typed number has a prefix or whether a prefix is Taiwan's.
 */
package tw.com.renberio.mebookv3;

/**
 * Phone numbers of the sign-up form. The nation list (R.array.phone_nations) has entries such as
 * "Taiwan +886": the dialling prefix is the '+' and the digits that follow it.
 */
public class PhoneUtils {
    private static final String TAIWAN = "+886";

    private PhoneUtils() {
    }

    /** The dialling prefix ("+886") of the nation entry at index, or "" when there is none. */
    public static String getNationNumber(String[] phoneNations, int index) {
        // A null array, an index out of range or a null entry all give "" rather than an
        // exception.
        if ((null == phoneNations) || (index < 0) || (index >= phoneNations.length) || (null == phoneNations[index]))
            return "";
        String entry = phoneNations[index];
        int plus = entry.indexOf('+');
        if (plus < 0)
            return "";
        int end = plus + 1;
        // For "Taiwan +886", plus is 7 and the digits run end up to 11, the length of the string,
        // so the result is substring(7, 11), which is "+886".
        while (end < entry.length() && Character.isDigit(entry.charAt(end)))
            end++;
        // A '+' with no digit after it gives "".
        return (end > plus + 1) ? entry.substring(plus, end) : "";
    }

    /** True when the typed number already starts with a dialling prefix ("+" and digits). */
    public static boolean hasNationNumber(String phone) {
        if (null == phone)
            return false;
        String number = phone.trim();
        // Spaces at either end are ignored; "+" alone and "+ 886" give false because the second
        // character must be a digit.
        return (number.length() > 1) && ('+' == number.charAt(0)) && Character.isDigit(number.charAt(1));
    }

    /** True for Taiwan's dialling prefix, +886. */
    public static boolean isTaiwanNationNumber(String nationNumber) {
        // Spaces are removed before the comparison, so "+ 886" counts as Taiwan as well.
        return (null != nationNumber) && TAIWAN.equals(nationNumber.replace(" ", ""));
    }
}

/*
 * Static text helper for a StringBuilder.
 */
package tw.com.soyong.utility;

/**
 * In-place text edits on a StringBuilder.
 */
public class StringBuilderUtil {

    private StringBuilderUtil() {
    }

    /**
     * Replaces every occurrence of {@code from} with {@code to} in the builder, left to right; the
     * replaced text is not searched again. Nothing happens when {@code from} is null or empty.
     */
    public static void replaceAll(StringBuilder builder, String from, String to) {
        if (null == builder || null == from || 0 == from.length())
            return;
        // A null replacement turns the call into deleting every occurrence.
        String replacement = (null == to) ? "" : to;
        int index = builder.indexOf(from);
        while (index >= 0) {
            builder.replace(index, index + from.length(), replacement);
            // The search resumes after the inserted text. For example, replacing "a" with "aa" in
            // "aa" gives "aaaa" and ends, where searching from index would keep matching its own
            // output.
            index = builder.indexOf(from, index + replacement.length());
        }
    }
}

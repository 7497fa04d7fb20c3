/*
 * Collects static helpers used across the screens: toasts and dialogs, local timestamps and ids,
 * network checks, the edition read from manifest meta-data, the member's subscription and sign-in
 * state read from shared preferences, and regex-based HTML cleanup. Nothing is cached, and every
 * edition or member query reads the package manager or preferences again, so values saved
 * elsewhere take effect on the next call. The text helpers are meant to be chained: stripTags
 * keeps phonetic text in brackets for stripPhonetics, and stripHtml combines tag removal with
 * entity decoding.
 */
package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: messages, dates, text and HTML, network, ids, the edition
 * of this build, and the member's subscription and sign-in state.
 * <p>
 * Edition: the application meta-data {@code edition} in the manifest names it: {@code subscription}
 * (this build), {@code paid} or {@code movie}; several traits may be joined by commas
 * ({@code movie,paid}).
 * <p>
 * Subscription: read from the preferences "MainActivity" that MainActivity's static helpers write
 * (SubscriptionState, EpochMills = expiry, AppTimeMills = last server time).
 */
public class AppUtils {
    private static final String EDITION_KEY = "edition";
    /**
     * Matches any run from '<' to the next '>', so stripTags applies it last, after the tags that
     * need special handling have been rewritten.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * Accepts <br>, <br/> and <br /> in any letter case.
     */
    private static final Pattern BREAK = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern PHONETIC_OPEN = Pattern.compile("<phonetic\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern PHONETIC_CLOSE = Pattern.compile("</phonetic\\s*>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches lazily, so two phonetic elements on one line are removed separately rather than
     * together with everything between them. DOTALL lets an element span lines, and the spaces or
     * tabs before it are removed with it.
     */
    private static final Pattern PHONETIC_ELEMENT = Pattern.compile("[ \\t]*<phonetic\\b[^>]*>.*?</phonetic\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches one or more opening brackets, then text with no bracket or line break, then closing
     * brackets. For example, "word [ipa]" becomes "word", while a span across lines is left alone.
     */
    private static final Pattern BRACKETED = Pattern.compile("[ \\t]*\\[+[^\\[\\]\\r\\n]*\\]+");
    /**
     * Named entities are letters only, so "&frac12;" is not matched and stays. Numeric forms are
     * decimal or hex.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    /**
     * MULTILINE makes ^ and $ match at every line. The class also covers the no-break space and
     * the ideographic space, so full-width indentation is trimmed too.
     */
    private static final Pattern LINE_EDGE = Pattern.compile("^[ \\t\\u00A0\\u3000]+|[ \\t\\u00A0\\u3000]+$",
            Pattern.MULTILINE);

    private AppUtils() {
    }

    // ---------------------------------------------------------------- messages

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** A message box with an OK button; a long toast when the context is no running activity. */
    public static void showMessage(Context context, int resId) {
        showMessage(context, context.getString(resId));
    }

    /** A message box with an OK button; a long toast when the context is no running activity. */
    public static void showMessage(Context context, String message) {
        // An AlertDialog needs a running activity's window. A finishing activity, or a context
        // that is not an activity, falls back to a long toast.
        if ((context instanceof Activity) && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------- dates and ids

    /** Today as yyyyMMdd (local time): equal strings mean the same day. */
    public static String currentDate() {
        // A new SimpleDateFormat is created per call because the class is not thread-safe.
        // Locale.US keeps ASCII digits whatever the device language.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Now as the 14-digit yyyyMMddHHmmss (local time). */
    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** A new unique id (random UUID). */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * An id of this device, stable across runs, made from the build's hardware description
     * (no permission or Context needed).
     */
    public static String getDeviceId() {
        String description = Build.MANUFACTURER + "/" + Build.BRAND + "/" + Build.MODEL + "/"
                + Build.DEVICE + "/" + Build.PRODUCT + "/" + Build.BOARD + "/" + Build.HARDWARE;
        // nameUUIDFromBytes builds a name-based (MD5) UUID, so the same description always gives
        // the same id. Devices that report identical build values therefore get the same id.
        return UUID.nameUUIDFromBytes(description.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The log tag of the app: the last part of its package name. */
    public static String getLogTag(Context context) {
        String name = context.getPackageName();
        // When the name has no dot, lastIndexOf returns -1 and the whole name is returned;
        // "a.b.app" gives "app".
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The package that installed this app (the store), or null when unknown. */
    @SuppressWarnings("deprecation")
    public static String getInstallerPackageName(Context context) {
        try {
            // getInstallerPackageName throws IllegalArgumentException when the package is not
            // installed, and that case is mapped to null.
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == manager)
            return false;
        // No active network and a network that is not yet connected both count as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (null != info) && info.isConnected();
    }

    // ---------------------------------------------------------------- edition

    private static Set<String> getEdition(Context context) {
        Set<String> traits = new HashSet<>();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String value = (null == meta) ? null : meta.getString(EDITION_KEY);
            if (null != value) {
                // Splitting on commas and whitespace turns "movie, Paid" into the traits movie and
                // paid. The empty piece from a leading separator is skipped, and lowercasing makes
                // trait matching ignore case.
                for (String trait : value.split("[,\\s]+")) {
                    if (trait.length() > 0)
                        traits.add(trait.toLowerCase(Locale.US));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Package info that can't be read leaves the set empty, which makes every edition
            // check below false.
            e.printStackTrace();
        }
        return traits;
    }

    /** The subscription edition: books are read under a Play subscription. */
    public static boolean isSubscriptionBuild(Context context) {
        return getEdition(context).contains("subscription");
    }

    /**
     * The store hands out full books: the paid edition (the app itself is bought), or the
     * subscription edition while the subscription is active.
     */
    public static boolean isPaidEdition(Context context) {
        Set<String> edition = getEdition(context);
        // The subscription is only checked in the subscription edition; a paid build answers true
        // without reading preferences.
        return edition.contains("paid") || (edition.contains("subscription") && isSubscribed(context));
    }

    /**
     * The store shows the drama grid with obtain buttons instead of prices: every edition that
     * obtains books (movie and subscription), so that it sells nothing the edition won't open.
     */
    public static boolean isMovieEdition(Context context) {
        return canObtainBooks(context);
    }

    /**
     * Whether this edition hands books out by "obtaining" them (a full copy for subscribers, else a
     * trial copy) rather than by a Play purchase: the subscription and movie editions.
     */
    public static boolean canObtainBooks(Context context) {
        Set<String> edition = getEdition(context);
        return edition.contains("subscription") || edition.contains("movie");
    }

    // ---------------------------------------------------------------- member state

    /**
     * True while the stored subscription is active: its state is 1 (opened) and its expiry
     * (EpochMills) lies after now, where now is the later of the device clock and the last server
     * time saved (so a clock turned back does not extend it). A state without an expiry is not valid.
     */
    public static boolean isSubscribed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // Any state other than 1, including the default 0 when nothing is stored, means not
        // subscribed.
        if (1 != prefs.getInt("SubscriptionState", 0))
            return false;
        long expiry = prefs.getLong("EpochMills", 0);
        // For example, with expiry 1000, a device clock of 900 and a saved server time of 1100,
        // now is 1100, so the subscription reads as expired.
        long now = Math.max(System.currentTimeMillis(), prefs.getLong("AppTimeMills", 0));
        return expiry > now;
    }

    /** A member is signed in: MemberTag IsLoggedIn with a stored member id. */
    public static boolean isMember(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        String uid = prefs.getString("UidKey", null);
        // Requires both the flag and a non-empty id, the same flag and id checks that
        // AccountHelper.getToken makes.
        return prefs.getBoolean("IsLoggedIn", false) && (null != uid) && (uid.length() > 0);
    }

    /** The user has paid: the paid edition, or an active subscription. */
    public static boolean hasPurchased(Context context) {
        // isPaidEdition already covers an active subscription in the subscription edition; the
        // second term also counts an active subscription in every other edition.
        return isPaidEdition(context) || isSubscribed(context);
    }

    // ---------------------------------------------------------------- text and HTML

    /**
     * A WebView page for the text with a font size in percent: CRLF becomes {@code <br>}, images are
     * scaled to the view width, and phone numbers, mails and addresses are not turned into links.
     */
    public static String toHtml(String text, int fontPercent) {
        // Only CRLF pairs are converted. A lone LF stays in the body, where HTML layout treats it
        // as ordinary whitespace.
        String body = (null == text) ? "" : text.replace("\r\n", "<br>");
        // %d with Locale.US writes ASCII digits, and %% gives a literal percent sign; for example,
        // 120 yields font-size:120%.
        String style = String.format(Locale.US,
                "<style type=\"text/css\">"
                        + "body{font-size:%d%%;line-height:150%%;background-color:transparent;}"
                        + "img{width:100%%;max-width:100%%;}</style>", fontPercent);
        return "<html><head><meta name=\"format-detection\" content=\"telephone=no,email=no,address=no\">"
                + style + "</head><body>" + body + "</body></html>";
    }

    /** The quiz keywords as HTML text: the keyword blocks' CRLF line breaks become {@code <br>}; null gives "". */
    public static String formatKeyword(String raw) {
        if (null == raw)
            return "";
        // Trimming first stops leading or trailing line breaks from turning into extra <br> tags.
        return raw.trim().replace("\r\n", "<br>");
    }

    /**
     * Removes the HTML tags: {@code <br>} becomes CRLF, and a {@code <phonetic>} element keeps its
     * text in square brackets so that {@link #stripPhonetics(String)} can still find it. Entities
     * are left as they are. Null gives "".
     */
    public static String stripTags(String html) {
        if (null == html)
            return "";
        // The order matters: breaks and phonetic tags must be rewritten before TAG runs, or TAG
        // would delete them without a trace. For example, "a<br/>b <phonetic>x</phonetic>" becomes
        // a, CRLF, then "b [x]".
        String text = BREAK.matcher(html).replaceAll("\r\n");
        text = PHONETIC_OPEN.matcher(text).replaceAll("[");
        text = PHONETIC_CLOSE.matcher(text).replaceAll("]");
        return TAG.matcher(text).replaceAll("");
    }

    /**
     * Removes phonetic transcriptions: {@code <phonetic>} elements and square-bracketed spans, with
     * the spaces before them.
     */
    public static String stripPhonetics(String text) {
        if (null == text)
            return "";
        // Whole elements are removed before bracketed spans, so brackets inside a phonetic element
        // go with it and no empty phonetic tags are left behind.
        String result = PHONETIC_ELEMENT.matcher(text).replaceAll("");
        return BRACKETED.matcher(result).replaceAll("");
    }

    /** Replaces HTML character references (named, decimal, hex) by their characters; &nbsp; by a space. */
    public static String unescapeEntities(String text) {
        if (null == text)
            return "";
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        // appendReplacement and appendTail copy the text between matches unchanged.
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement = null;
            // Hex is tested before decimal because both forms start with '#'.
            if (name.startsWith("#x") || name.startsWith("#X")) {
                replacement = codePoint(name.substring(2), 16);
            } else if (name.startsWith("#")) {
                replacement = codePoint(name.substring(1), 10);
            } else if ("amp".equals(name)) {
                replacement = "&";
            } else if ("lt".equals(name)) {
                replacement = "<";
            } else if ("gt".equals(name)) {
                replacement = ">";
            } else if ("quot".equals(name)) {
                replacement = "\"";
            } else if ("apos".equals(name)) {
                replacement = "'";
            } else if ("nbsp".equals(name)) {
                replacement = " ";
            }
            // quoteReplacement stops a '$' or '\' in the replacement from being read as a group
            // reference. Unknown names and invalid numbers keep the original entity text.
            matcher.appendReplacement(out, Matcher.quoteReplacement(null == replacement ? matcher.group() : replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String codePoint(String digits, int radix) {
        try {
            // parseInt rejects values beyond the int range and isValidCodePoint rejects values
            // above the Unicode range; both give null, so the caller keeps the entity. For
            // example, "&#x41;" becomes "A".
            int value = Integer.parseInt(digits, radix);
            if (Character.isValidCodePoint(value))
                return new String(Character.toChars(value));
        } catch (NumberFormatException e) {
            // too long: left as written
        }
        return null;
    }

    /** Trims the spaces at both ends of every line; the line breaks stay. Null gives "". */
    public static String trimLines(String text) {
        if (null == text)
            return "";
        // Interior spaces are kept; only runs touching a line's start or end are removed, so "  a
        // b " becomes "a b".
        return LINE_EDGE.matcher(text).replaceAll("");
    }

    /** HTML as plain display text: tags removed ({@code <br>} as CRLF) and entities replaced. */
    public static String stripHtml(String html) {
        // Tags are removed before entities are decoded, so an escaped "&lt;b&gt;" ends up as the
        // visible text <b> instead of being stripped as a tag.
        return unescapeEntities(stripTags(html));
    }

    /**
     * A page's stored content as the reader shows it. The reader's stores keep the content as
     * plain HTML text, so it is returned as stored; null gives "".
     */
    public static String decodeContent(String content) {
        return (null == content) ? "" : content;
    }
}

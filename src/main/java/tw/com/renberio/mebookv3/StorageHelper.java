/*
 * Works out the single folder that holds book and news contents, choosing between the app's
 * private files folder and its external files folder from a saved integer preference. Every path
 * the app builds starts from getRootPath. It reads the saved location, falls back to the private
 * folder when external storage is not usable, and creates the "books" subfolder when it is
 * missing.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * Where book contents are kept.
 * <p>
 * {@link #getRootPath(Context)} is the one content root: downloaded book zips
 * ({@code <root>/<bookId>.zip}) and their unpacked folders ({@code <root>/<bookId>/...}), and the
 * ICRT news ({@code <root>/<icrt><year>/<newsId>/...}). It lies on the device (location 0, the app's
 * private files) or on external storage (location 1, the app's external files), as chosen in
 * AppSettingActivity; the choice is kept in the preferences "AppSettingActivity", key
 * "StorageLocation". Switching does not move files: the settings screen re-checks each book.
 */
public class StorageHelper {
    /**
     * Whoever else reads StorageLocation must use this same preference file name and key; under
     * any other name the read gets the default 0, the device.
     */
    private static final String PREFS = "AppSettingActivity";
    private static final String KEY_LOCATION = "StorageLocation";
    private static final String FOLDER = "books";

    private StorageHelper() {
    }

    /** 0 = device, 1 = external storage (SD). */
    public static int getStorageLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_LOCATION, 0);
    }

    /** Saves the location: 0 = device, anything above 0 = external storage. */
    public static void setStorageLocation(Context context, int location) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // Any positive value is stored as 1 and anything else as 0, so the stored value is always
        // 0 or 1; for example 2 is saved as 1 and -3 as 0.
        editor.putInt(KEY_LOCATION, location > 0 ? 1 : 0);
        editor.apply();
    }

    /** True when the app's external files folder is mounted and writable, so the location may be switched to it. */
    public static boolean canChangeStorage(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so the null test
        // comes first; the mount state is asked for that folder, not for the primary volume in
        // general.
        return (null != dir) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
    }

    /**
     * The content root for the current location, without a trailing '/'; it is created when
     * missing. When external storage is chosen but not mounted, the device folder is given.
     */
    public static String getRootPath(Context context) {
        File base = null;
        // External storage is used only when it is both chosen and mounted; otherwise base stays
        // null and the next test picks the private files folder.
        if (getStorageLocation(context) > 0 && canChangeStorage(context))
            base = context.getExternalFilesDir(null);
        if (null == base)
            base = context.getFilesDir();
        File root = new File(base, FOLDER);
        // The result of mkdirs is not checked, so the path is returned whether or not the folder
        // could be made.
        if (!root.exists())
            root.mkdirs();
        return root.getAbsolutePath();
    }
}

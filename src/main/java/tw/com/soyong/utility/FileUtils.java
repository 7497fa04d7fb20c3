/*
 * Static path helpers that wrap java.io.File and take plain String paths. Each one treats a null
 * path as "nothing there" or as failure, so callers need no null checks of their own.
 */
package tw.com.soyong.utility;

import android.content.Context;

import java.io.File;

/**
 * File helpers on String paths.
 * <p>
 * {@link #getDataPath(Context)} is the app's private data folder: the member photo, the book covers
 * (downloaded by the store, copied from the built-in assets, read by the bookshelf and the store
 * pages), the alarm list file and the quiz states all live there, so what one screen writes another
 * finds. Book contents are not kept here: they live under
 * {@code tw.com.renberio.mebookv3.StorageHelper#getRootPath}, which follows the storage setting.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * The app's private data folder (no trailing '/'); it is created when missing.
     */
    public static String getDataPath(Context context) {
        // getFilesDir is the app's private internal folder.
        File dir = context.getFilesDir();
        if (!dir.exists())
            dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** True when a file or folder exists at the path. */
    public static boolean exists(String path) {
        // A null path counts as not existing.
        return (null != path) && new File(path).exists();
    }

    /** True when the path is a plain file. */
    public static boolean isFile(String path) {
        return (null != path) && new File(path).isFile();
    }

    /** True when the path is a folder. */
    public static boolean isDirectory(String path) {
        return (null != path) && new File(path).isDirectory();
    }

    /** Creates the folder and any missing parents; true when the folder exists afterwards. */
    public static boolean makeDirs(String path) {
        if (null == path)
            return false;
        File dir = new File(path);
        // An existing folder returns true without calling mkdirs; if a plain file sits at the
        // path, isDirectory and mkdirs are both false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes one file (or an empty folder); true when nothing is left at the path. */
    public static boolean delete(String path) {
        if (null == path)
            return false;
        File file = new File(path);
        // A path that is already gone counts as success.
        return !file.exists() || file.delete();
    }

    /** Deletes a folder with everything in it; true when nothing is left at the path. */
    public static boolean deleteDirectory(String path) {
        if (null == path)
            return false;
        return deleteTree(new File(path));
    }

    /**
     * Deletes depth-first, children before their folder, so the folder is empty by the time its
     * own delete runs. The children's results are not checked, but if any child remains the final
     * delete fails and false is returned.
     */
    private static boolean deleteTree(File file) {
        if (!file.exists())
            return true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when the folder cannot be listed, and then only the folder's
            // own delete is tried.
            if (null != children) {
                for (File child : children)
                    deleteTree(child);
            }
        }
        return file.delete();
    }
}

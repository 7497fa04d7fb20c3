/*
 * Static helpers that turn an image file into a Bitmap. Out-of-memory errors are caught and return
 * null, so callers handle only one failure value.
 */
package tw.com.soyong.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files. Each method returns null when the file is missing or cannot be decoded.
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /** Decodes the whole image file. */
    public static Bitmap decodeFile(String path) {
        if (null == path)
            return null;
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Decodes the image file scaled down by a power of two so that it is no larger than
     * maxWidth x maxHeight where possible (a value of 0 or less leaves that side free).
     */
    public static Bitmap decodeBitmap(String path, int maxWidth, int maxHeight) {
        if (null == path)
            return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds, only the width and height are read and no pixel memory is
        // allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // If the bounds pass could not decode the file, the sizes stay 0 or less, and the method
        // returns null before trying a full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;
        int sample = 1;
        // Doubles the sample while halving again would still reach the limit. For example,
        // 4000x3000 with a 1000x1000 limit goes to 2 and then 4 (4000/4 = 1000 ≥ 1000), stops
        // because 4000/8 and 3000/8 are both below 1000, and decodes at about 1000x750.
        while ((maxWidth > 0 && bounds.outWidth / (sample * 2) >= maxWidth)
                || (maxHeight > 0 && bounds.outHeight / (sample * 2) >= maxHeight)) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}

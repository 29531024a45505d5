package com.pelnenix.bearing.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Reads image files into bitmaps of a size the app can hold.
 */
public class BitmapTransformer {

    private static final String TAG = BitmapTransformer.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    /**
     * The longest side, in pixels, of the bitmaps read here.
     */
    private static final int MAX_SIDE = 1024;

    /**
     * Reads the image file, scaled down by a power of two until its longest side is at most
     * {@value #MAX_SIDE} pixels, e.g. a 4000 x 3000 photo gives 1000 x 750.
     *
     * @param path the image file's path
     * @return the bitmap, or null when the file is missing or not an image
     */
    public static Bitmap getSizedBitmap(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass reads only the size; no pixels are decoded.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A missing file, or one that is not an image, leaves no positive size.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            CCLogger.warn(TAG, "getSizedBitmap", "no image at " + path);
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Integer division: 4000 x 3000 ends at a sample size of 4 (4000 / 4 = 1000). Only powers
        // of two are used, because the decoder rounds other sizes down to one.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        if (DEBUG) {
            CCLogger.log(TAG, "getSizedBitmap", String.format("%s: %sx%s, sample size %s", path, bounds.outWidth, bounds.outHeight, options.inSampleSize));
        }
        // Can still return null if decoding fails.
        return BitmapFactory.decodeFile(path, options);
    }
}

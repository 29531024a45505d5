package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the images that are on the device: app resources, files bundled in the app's assets
 * and files downloaded before. It downloads nothing.
 */
public class LocalLoadableProvider {

    private static final String TAG = LocalLoadableProvider.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;

    private final Context context;

    public LocalLoadableProvider() {
        this.context = ApplicationDelegate.getContext();
    }

    /**
     * Decodes the image of the loadable: its resource when it has a resource id, else the bundled
     * asset or the local file at its asset path. When that gives nothing and the loadable is a
     * PendingLoadable, its fallback is decoded in its place.
     *
     * @param loadable the image to decode
     * @param sized    true to decode a SizedLoadable no larger than needed for its width and
     *                 height (a power-of-two reduction); false for the full image
     * @return the bitmap, or null when the image is not on the device or cannot be decoded
     */
    public Bitmap bitmapFromLoadable(ILoadable loadable, boolean sized) {
        int width = 0;
        int height = 0;
        // With sized false, or for a loadable that is not a SizedLoadable, the size stays 0 x 0
        // and the full image is decoded.
        if (sized && loadable instanceof SizedLoadable) {
            width = ((SizedLoadable) loadable).getWidth();
            height = ((SizedLoadable) loadable).getHeight();
        }
        return decode(loadable, width, height);
    }

    private Bitmap decode(ILoadable loadable, int width, int height) {
        if (loadable == null) {
            return null;
        }
        Bitmap bitmap = decodeWithoutFallback(loadable, width, height);

        // Only a PendingLoadable has a fallback. A non-SizedLoadable PendingLoadable gets 0 x 0
        // here.
        if (bitmap == null && loadable instanceof PendingLoadable) {
            ILoadable fallback = ((PendingLoadable) loadable).getFallback();
            if (DEBUG) {
                CCLogger.log(TAG, "bitmapFromLoadable", String.format("nothing at hand for %s, trying fallback %s", loadable, fallback));
            }
            // A loadable that is its own fallback is skipped, since decoding it again would give
            // the same null.
            if (fallback != null && fallback != loadable) {
                // Recursion, so a fallback's own fallback is tried too, at the same size.
                bitmap = decode(fallback, width, height);
            }
        }
        return bitmap;
    }

    /**
     * Decodes the image of the loadable itself, never its fallback: its resource when it has a
     * resource id, else the bundled asset or the existing local file at its asset path.
     *
     * @param loadable the image to decode
     * @param width    the width needed, or 0 for the full image
     * @param height   the height needed, or 0 for the full image; with both above 0 the image is
     *                 reduced by the largest power of two that keeps it at least that size
     * @return the bitmap, or null when the image is not on the device or cannot be decoded
     */
    public Bitmap decodeWithoutFallback(ILoadable loadable, int width, int height) {
        // Both sides must be above 0. A single 0 decodes the full image.
        boolean reduce = width > 0 && height > 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        String path = loadable.getAssetPath();
        // A resource id wins over any path, as in BitmapHandler.
        if (loadable.getId() != 0) {
            if (reduce) {
                // The first pass only reads the size into outWidth/outHeight. It allocates no
                // pixels and returns null.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(context.getResources(), loadable.getId(), options);
                setSampleSize(options, width, height);
            }
            // Without reduce, these are default options and the image decodes at full size.
            bitmap = BitmapFactory.decodeResource(context.getResources(), loadable.getId(), options);
        } else if (!TextUtils.isEmpty(path)) {
            if (loadable.isBundled()) {
                try {
                    if (reduce) {
                        options.inJustDecodeBounds = true;
                        // A separate stream for each pass, because the bounds pass consumes the
                        // one it reads.
                        try (InputStream bounds = context.getAssets().open(path)) {
                            BitmapFactory.decodeStream(bounds, null, options);
                        }
                        setSampleSize(options, width, height);
                    }
                    try (InputStream in = context.getAssets().open(path)) {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    }
                } catch (IOException e) {
                    CCLogger.warn(TAG, "bitmapFromLoadable", String.format("No bundled image at %s: %s", path, e.getMessage()));
                }
            } else if (new File(path).exists()) {
                if (reduce) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    setSampleSize(options, width, height);
                }
                bitmap = BitmapFactory.decodeFile(path, options);
                // The file exists but does not decode as an image.
                if (bitmap == null) {
                    CCLogger.warn(TAG, "decodeWithoutFallback", "Unreadable image at " + path);
                }
            }
        }
        return bitmap;
    }

    /**
     * Turns options holding the image's bounds into options that decode it reduced by the largest
     * power of two that keeps it at least width x height.
     */
    private static void setSampleSize(BitmapFactory.Options options, int width, int height) {
        int sampleSize = 1;
        // For example, a 1000 x 800 image needed at 200 x 150: 2 gives 500 x 400, 4 gives 250 x
        // 200, and 8 would give 125 < 200, so 4 is used. If the bounds pass failed, outWidth is -1
        // and the size stays 1.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        // Must be reset, or the second decode would again read only bounds and return null.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
    }
}

package com.pelnenix.bearing.client.util.resource.loadable;

import android.util.DisplayMetrics;

/**
 * Pixel sizes of the images the app loads, worked out from the screen density.
 */
public class LoadableDisplayMetrics {

    /**
     * Side of a launch icon in dp on a phone.
     */
    private static final int PHONE_ICON_DP = 48;

    /**
     * Side of a launch icon in dp on a tablet.
     */
    private static final int TABLET_ICON_DP = 64;

    /**
     * Returns the side in pixels of a square icon, e.g. 72 for a phone at 240 dpi.
     *
     * @param isTablet   true on a tablet, whose icons are larger
     * @param densityDpi the screen density bucket in dpi (120, 160, 240, 320, 480)
     * @return the icon side in pixels
     */
    public static int iconDimension(boolean isTablet, int densityDpi) {
        // For example, 48 dp at 240 dpi gives 72 px, and a tablet's 64 dp at 320 dpi gives 128 px.
        int dp = isTablet ? TABLET_ICON_DP : PHONE_ICON_DP;
        // Float division with rounding, so 48 dp at 213 dpi gives 64, where integer division would
        // truncate to 63.
        return Math.round(dp * densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
}

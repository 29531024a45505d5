package com.pelnenix.util;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * Colours as the event data writes them: hex RGB ("1E6FB8" or "#1E6FB8") or ARGB ("#FF1E6FB8").
 */
public class RGBColor {

    private static final String TAG = RGBColor.class.getSimpleName();

    private RGBColor() {
    }

    /**
     * Reads a colour string. RGB is made opaque.
     *
     * @return the colour as an ARGB int, or 0 (transparent) when the string is empty or not a colour
     */
    public static int colorFromString(String color) {
        if (TextUtils.isEmpty(color)) {
            return 0;
        }
        String hex = color.trim();
        // Color.parseColor needs a leading '#', so a bare "1E6FB8" becomes "#1E6FB8". Surrounding
        // spaces are trimmed first.
        if (!hex.startsWith("#")) {
            hex = "#" + hex;
        }
        try {
            // Six hex digits come back with alpha FF, e.g. "#1E6FB8" gives 0xFF1E6FB8.
            return Color.parseColor(hex);
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "colorFromString", "not a colour: " + color);
            return 0;
        }
    }
}

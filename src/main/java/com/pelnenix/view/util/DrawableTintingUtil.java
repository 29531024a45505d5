package com.pelnenix.view.util;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Recolours images to the event's theme. Icons are drawn in {@link #MIDDLE_GRAY}; tinting maps
 * that grey to the theme colour and scales the other shades alike.
 */
public class DrawableTintingUtil {

    /**
     * The grey that tintable icons are drawn in, and the tint colour of an untinted loadable.
     */
    public static final int MIDDLE_GRAY = Color.rgb(128, 128, 128);

    /**
     * Builds a colour matrix that turns the target colour into the tint colour: each colour
     * channel is scaled by tint / target, so lighter and darker shades of the target become
     * lighter and darker shades of the tint. A channel that is 0 in the target is set to the
     * tint's value. Alpha is kept.
     */
    public static ColorMatrix generateColorMatrix(int targetColor, int tintColor) {
        int[] target = {Color.red(targetColor), Color.green(targetColor), Color.blue(targetColor)};
        int[] tint = {Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)};
        // A 4x5 row-major ColorMatrix has one row each for output R, G, B and A. Its columns are
        // R, G, B, A and a constant. row + channel is a channel's own scale; row + 4 is its
        // constant.
        float[] matrix = new float[20];
        for (int channel = 0; channel < 3; channel++) {
            int row = channel * 5;
            if (target[channel] == 0) {
                // A ratio here would divide by zero, so the output channel is the tint's value, on
                // the 0..255 scale, whatever the input.
                matrix[row + 4] = tint[channel];
            } else {
                // Example: target 128 grey and tint rgb(255, 64, 0) give scales 1.99, 0.5 and 0.
                // Grey 64 then becomes (127, 32, 0). Grey 200 gives red 398, which is clamped to
                // 255.
                matrix[row + channel] = (float) tint[channel] / target[channel];
            }
        }
        // This is alpha's own scale. Left at 0, every pixel would become transparent.
        matrix[18] = 1f;
        return new ColorMatrix(matrix);
    }

    /**
     * Tints the image with the loadable's theme colour when a tint colour was set on the
     * loadable; otherwise the image is returned as it is.
     *
     * @return the drawable to show
     */
    public static Drawable tintDrawable(ILoadable loadable, BitmapDrawable drawable) {
        if (loadable == null || drawable == null || !loadable.isTinted()) {
            return drawable;
        }
        // Without mutate, the filter would also show on other drawables that share this image's
        // constant state.
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(new ColorMatrixColorFilter(
                generateColorMatrix(MIDDLE_GRAY, loadable.getThemedTintColor())));
        return tinted;
    }
}

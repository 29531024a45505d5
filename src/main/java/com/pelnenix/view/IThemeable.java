package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view that shows a themed image and redraws it when the theme changes.
 */
public interface IThemeable {

    /**
     * Reloads the image from the current theme.
     */
    void refreshThemeValues();

    /**
     * Shows the image.
     */
    void setThemedImage(Drawable drawable);

    /**
     * @return the image shown now, or null
     */
    Drawable getThemedImage();
}

package com.pelnenix.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.util.ImageSource;

/**
 * An image view that shows an {@link ImageSource}: the icon it names (found as launch items find
 * theirs), drawn in the tint colour, or else the image at its asset url, untinted.
 */
public class StyledTintableImageView extends LoadableImageView {

    /**
     * 0 means no tint was set, and icons keep their own colours. Fully transparent black therefore
     * cannot be used as a tint.
     */
    private int tintColor;

    public StyledTintableImageView(Context context) {
        super(context);
    }

    public StyledTintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the colour resource icons are drawn in.
     */
    public void setTintColorRes(int colorRes) {
        tintColor = ContextCompat.getColor(getContext(), colorRes);
    }

    /**
     * Clears the image until the source's is loaded ({@link #loadImage}), so a reused view does
     * not show the image of its earlier source.
     */
    public void setImageSource(ImageSource source) {
        setImageDrawable(null);
    }

    /**
     * Loads the source's image into this view.
     *
     * @param source the image to load
     * @param extra not read (callers pass null)
     */
    public void loadImage(ImageSource source, Object extra) {
        // A null source leaves the view as it is.
        if (source == null) {
            return;
        }
        if (source.getIconName() != null) {
            // The icon is looked up by its name and by "ic_" plus its name; for example "map" is
            // passed with "ic_map".
            ILoadable loadable = LaunchItem.getLoadable(source.getIconName(), "ic_" + source.getIconName(), getResources());
            if (loadable != null) {
                load(loadable);
                // The filter is set after load and is kept only on this icon path.
                if (tintColor != 0) {
                    setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                return;
            }
        }
        // A reused view may still carry a tint from an earlier icon. It is cleared so a url image
        // is drawn untinted. With no url either, nothing is loaded.
        clearColorFilter();
        if (source.getAssetUrl() != null) {
            GlideImageLoader.loadImage(this, source.getAssetUrl());
        }
    }
}

package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

/**
 * Turns loadables into drawables for the views that show them. Screens hold one handler and hand
 * it to their image views.
 */
public interface ILoadableHandler {

    /**
     * Returns what can be shown for the loadable now and starts whatever else is needed; the view,
     * when given, may be updated later once the image is at hand.
     *
     * @param loadable the image to show
     * @param view     the view that shows it, or null
     * @param extra    extra information for the handler, or null
     * @return the drawable to show now, or null when there is nothing to show yet
     */
    Drawable load(ILoadable loadable, LoadableImageView view, Object extra);
}

package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * A bitmap handler for the image views of a list. A view shows the default image in place of its
 * own while the handler is paused; since nothing pauses it, the views show their own images.
 */
public class ListBitmapHandler extends BitmapHandler {

    private final ILoadable defaultLoadable;

    /**
     * @param context         any context; only its application context is kept
     * @param defaultLoadable the image shown while the list is paused, may be null
     */
    public ListBitmapHandler(Context context, ILoadable defaultLoadable) {
        super(context);
        // May be null.
        this.defaultLoadable = defaultLoadable;
    }

    /**
     * @return false: nothing pauses the list's images
     */
    public boolean isPaused() {
        // Always false, so views never swap in the default image.
        return false;
    }

    /**
     * @return the image shown while the list is paused, may be null
     */
    public ILoadable getDefault() {
        return defaultLoadable;
    }
}

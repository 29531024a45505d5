package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * A bitmap handler for the image views of a list. While the list is paused (e.g. during a fling)
 * its views show the default image in place of their own, so no image is decoded or downloaded
 * for rows that only fly past.
 */
public class ListBitmapHandler extends BitmapHandler {

    private final ILoadable defaultLoadable;
    private volatile boolean paused;

    /**
     * @param context         any context; only its application context is kept
     * @param defaultLoadable the image shown while the list is paused, may be null
     */
    public ListBitmapHandler(Context context, ILoadable defaultLoadable) {
        super(context);
        this.defaultLoadable = defaultLoadable;
    }

    /**
     * @return true while the list is paused
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Pauses or resumes the list's images. The caller also tells the list's views
     * (LoadableImageView.setPaused), so they redraw once resumed.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * @return the image shown while the list is paused, may be null
     */
    public ILoadable getDefault() {
        return defaultLoadable;
    }
}

package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

/**
 * Gives a screen one bitmap handler for all its image views. Image views keep their handler only
 * softly, so the screen keeps the factory, which holds the handler strongly.
 */
public class BitmapHandlerFactory {

    private final Context context;
    private ILoadableHandler bitmapHandler;

    /**
     * @param context the screen's context
     */
    public BitmapHandlerFactory(Context context) {
        this.context = context;
    }

    /**
     * @return the same handler on each call, made on the first
     */
    public ILoadableHandler getBitmapHandler() {
        // Made on the first call, so a screen that never shows images never creates one.
        if (bitmapHandler == null) {
            // The screen's context is passed in, but the handler keeps only its application
            // context.
            bitmapHandler = new BitmapHandler(context);
        }
        return bitmapHandler;
    }
}

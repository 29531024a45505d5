package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * A loadable whose image may not be at hand yet, with a second image to show in its place while
 * it is missing or when it cannot be loaded. The fallback is a bundled image (LoadableImageView
 * loads it from the app's assets when the main image fails).
 */
public abstract class PendingLoadable extends BaseLoadable {

    /**
     * @return the image to show when this one is missing or fails, or null when there is none
     */
    public abstract ILoadable getFallback();
}

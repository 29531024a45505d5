package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Wraps an image to be shown at a given size, with a second image to show when the first is
 * missing or cannot be loaded. Path, url, resource id, bundling and tintability are those of the
 * wrapped image, or of the fallback when no image was given; the tint colour is this object's own.
 */
public class SizedLoadable extends PendingLoadable {

    private final ILoadable loadable;
    private final ILoadable fallback;
    private final int width;
    private final int height;

    /**
     * @param loadable the image to show, may be null
     * @param fallback shown when the image is missing or fails, may be null
     * @param width    wanted width in pixels
     * @param height   wanted height in pixels
     */
    public SizedLoadable(ILoadable loadable, ILoadable fallback, int width, int height) {
        this.loadable = loadable;
        this.fallback = fallback;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the wrapped image, or the fallback when there is none
     */
    private ILoadable getTarget() {
        // With no main image, the object behaves as the fallback. For example, SizedLoadable(null,
        // fb, 48, 48) gives fb's url, path and id.
        return loadable != null ? loadable : fallback;
    }

    public ILoadable getFallback() {
        return fallback;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String getAssetUrl() {
        ILoadable target = getTarget();
        return target != null ? target.getAssetUrl() : null;
    }

    @Override
    public String getAssetPath() {
        ILoadable target = getTarget();
        return target != null ? target.getAssetPath() : null;
    }

    @Override
    public int getId() {
        ILoadable target = getTarget();
        // 0 when both are null. The decoders then look at the path, which is also null, so they
        // return null.
        return target != null ? target.getId() : 0;
    }

    @Override
    public boolean isBundled() {
        ILoadable target = getTarget();
        // false when both are null, so download() then stops on the missing url instead.
        return target != null && target.isBundled();
    }

    @Override
    public boolean isTintable() {
        ILoadable target = getTarget();
        return target != null && target.isTintable();
    }

    /**
     * Passed on to the image that was downloaded.
     */
    @Override
    public void didFinishLoad(boolean success) {
        ILoadable target = getTarget();
        if (target != null) {
            // BitmapHandler's download wrapper relies on this to tell the original loadable that
            // its download ended.
            target.didFinishLoad(success);
        }
    }
}

package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image taken from the app's resources, e.g. R.drawable.default_avatar_round. It has no url or
 * file, so it never downloads and invalidating it does nothing.
 */
public class ResLoadable extends BaseLoadable {

    private final int resId;

    /**
     * @param resId the drawable resource to show
     */
    public ResLoadable(int resId) {
        this.resId = resId;
    }

    @Override
    public String getAssetUrl() {
        // A resource has no url, so download() has nothing to fetch.
        return null;
    }

    @Override
    public String getAssetPath() {
        // No path either. The decoders use the id, which they check before any path.
        return null;
    }

    @Override
    public int getId() {
        return resId;
    }

    /**
     * A resource always ships with the app.
     */
    @Override
    public boolean isBundled() {
        // true makes BitmapHandler.download return at once for resources.
        return true;
    }

    @Override
    public void didFinishLoad(boolean success) {
        // A resource is never downloaded, so there is no load to finish.
    }
}

package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image that can be shown: an Android resource, a file bundled in the app's assets, or a
 * remote file kept at a local path once downloaded.
 */
public interface ILoadable {

    /**
     * @return the remote address to download the image from, or null when there is none
     */
    String getAssetUrl();

    /**
     * @return where the image lives: a path in the app's assets when bundled, otherwise the local
     *         file path the download is kept at; null when there is none
     */
    String getAssetPath();

    /**
     * @return the Android resource id of the image, 0 when it is not a resource
     */
    int getId();

    /**
     * @return true when the image ships in the app's assets
     */
    boolean isBundled();

    /**
     * @return true when a theme tint may be applied to the image
     */
    boolean isTintable();

    /**
     * @return true once a tint colour was set
     */
    boolean isTinted();

    /**
     * @return the tint colour to apply
     */
    int getThemedTintColor();

    /**
     * Sets the tint colour and marks the image as tinted.
     */
    void setThemedTintColor(int color);

    /**
     * Told when a download of the image ended.
     *
     * @param success false when the download failed
     */
    void didFinishLoad(boolean success);

    /**
     * Removes the local copy, so the image is fetched again next time.
     */
    void invalidate();
}

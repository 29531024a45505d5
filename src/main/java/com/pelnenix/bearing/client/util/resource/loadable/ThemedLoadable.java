package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONObject;

/**
 * An image named by a relative path: either a file bundled in the app's assets (the default), or
 * an image of the event's theme that is downloaded from its url and kept under the local asset
 * directory.
 */
public class ThemedLoadable extends BaseLoadable {

    private static final String TAG = ThemedLoadable.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    /**
     * The path of the image: inside the app's assets when bundled, otherwise relative to the local
     * asset directory.
     */
    protected String relPath;

    private String assetUrl;
    /**
     * The path-only constructor therefore means a file in the app's assets.
     */
    private boolean isBundled = true;
    private boolean isTintable;

    /**
     * Makes a loadable for a file bundled in the app's assets, e.g. "icons/hdpi/ic_compass.png".
     *
     * @param relPath the path inside the assets
     */
    public ThemedLoadable(String relPath) {
        this.relPath = relPath;
    }

    /**
     * Makes a loadable for a theme image described as {"path": ..., "uri": ..., "tintable": ...}.
     * The image is not bundled; it is kept at the path, or at a path made from the uri when the
     * theme gives none.
     *
     * @param json the theme entry of the image
     */
    public ThemedLoadable(JSONObject json) {
        // The isNull checks matter because optString turns a JSON null into the text "null", which
        // would become a bogus path. A missing key also counts as null.
        this(json.isNull("path") ? null : json.optString("path"));
        this.assetUrl = json.isNull("uri") ? null : json.optString("uri");
        // Covers both a missing and an empty "path". The file name then comes from the uri.
        if (TextUtils.isEmpty(relPath)) {
            relPath = FilesystemUtil.sanitizeWebPath(assetUrl);
        }
        // Set after this(...) to override the bundled default.
        this.isBundled = false;
        // A missing "tintable" gives false.
        this.isTintable = json.optBoolean("tintable", false);
    }

    @Override
    public String getAssetUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    /**
     * A bundled image gives its path inside the assets; any other gives the full local file path,
     * with the density bucket directory added for icons.
     */
    @Override
    public String getAssetPath() {
        // A bundled path stays relative because AssetManager.open takes paths inside the assets.
        return isBundled ? relPath : FilesystemUtil.getFullLocalPathFor(relPath, isIcon());
    }

    /**
     * @param assetPath the path inside the assets, or relative to the local asset directory
     */
    public void setAssetPath(String assetPath) {
        this.relPath = assetPath;
    }

    @Override
    public boolean isBundled() {
        return isBundled;
    }

    public void setBundled(boolean isBundled) {
        this.isBundled = isBundled;
    }

    /**
     * @return true when the theme marked the image tintable; bundled images are not
     */
    @Override
    public boolean isTintable() {
        return isTintable;
    }

    /**
     * @return true; icons are kept per screen density
     */
    public boolean isIcon() {
        // Always true, so every non-bundled path gets the density bucket directory.
        return true;
    }

    @Override
    public int getId() {
        // 0 makes the decoders use the path rather than resources.
        return 0;
    }

    @Override
    public void didFinishLoad(boolean success) {
        if (DEBUG) {
            CCLogger.log(TAG, "didFinishLoad", String.format("success = %s, loadable = %s", success, this));
        }
    }
}

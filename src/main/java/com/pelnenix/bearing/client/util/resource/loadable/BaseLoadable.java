package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.io.File;

/**
 * Abstract superclass for any class implementing the @see ILoadable interface. Deletes the asset file on invalidation and keeps the themed tint color.
 * 
 * 
 */
public abstract class BaseLoadable implements ILoadable {

	private static final String TAG = BaseLoadable.class.getSimpleName();

	private int themedTintColor = DrawableTintingUtil.MIDDLE_GRAY;
	private boolean isTinted;
	private boolean isFallback;

	@Override
	public void invalidate() {
		String assetPath = getAssetPath();
		// An empty or null path means there is nothing to delete.
		if (!TextUtils.isEmpty(assetPath)) {
			File f = new File(getAssetPath());
			if (f.exists()) {
				CCLogger.verbose(TAG, "invalidate: ", "deleted icon at " + getAssetPath());
				boolean success = f.delete();
				if (!success) {
					CCLogger.warn(TAG, "invalidate", String.format("Failed to delete asset at path %s", getAssetPath()));
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("{");
		builder.append("path=").append(getAssetPath());
		builder.append(" url=").append(getAssetUrl());
		builder.append("}");

		return getClass() + " " + builder.toString();
	}

	/**
	 * Returns the base path beyond which no further directories exist (e.g. all files are in directories below this one), or an empty string if there is no
	 * base path, or null if no path has been set.
	 * 
	 * @return the base directory for this assets path or an empty string if there are no buckets or folders beyond the file name
	 */
	public String getAssetBasePath() {

		String path = getAssetPath();

		String basePath = null;

		if (path != null) {
			int lastDirIndex = path.lastIndexOf("/");
			if (lastDirIndex >= 0) {
				// Keeps the trailing slash: "a/b/c.png" gives "a/b/", so getAssetName can take the
				// rest directly.
				basePath = path.substring(0, lastDirIndex + 1);
			} else {
				basePath = "";
			}
		}

		return basePath;
	}

	/**
	 * Returns the name portion of the asset, e.g. everything beyond the last folder. Null is returned if the path has not been set, and an empty string is returned
	 * if it contains only a base path (see @link getAssetBasePath()).
	 * 
	 * @return the name of the file minus any base path
	 */
	public String getAssetName() {
		String resourcePath = getAssetPath();

		String basePath = null;
		String assetName = null;

		if (resourcePath == null) {
			assetName = null;
		} else if ("".equals(resourcePath.trim())) {
			assetName = "";
		} else {
			basePath = getAssetBasePath();
			// A path ending in "/" has no name part and yields "".
			assetName = resourcePath.length() > basePath.length() ? resourcePath.substring(basePath.length()) : "";
		}

		return assetName;
	}

	// subclasses can override these values
	/**
	 * Subclasses can override this method and return true if a tint should be applied to a locally loaded bitmap based on the tint color.
	 * 
	 * @return false by default, subclasses can override this
	 */
	@Override
	public boolean isTintable() {
		return false;
	}

	@Override
	public int getThemedTintColor() {
		return themedTintColor;
	}

	@Override
	public void setThemedTintColor(int themedTintColor) {
		// Any call marks the loadable as tinted, even when it sets the default color again.
		this.isTinted = true;
		this.themedTintColor = themedTintColor;
	}

	public boolean isFallback() {
		return isFallback;
	}

	public void setIsFallback(boolean isFallback) {
		this.isFallback = isFallback;
	}

	@Override
	public boolean isTinted() {
		return isTinted;
	}
}

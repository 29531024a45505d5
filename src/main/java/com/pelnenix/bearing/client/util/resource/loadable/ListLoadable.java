package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.StringUtility;

import java.io.File;

/**
 * This class acts as a light implementation of ILoadable for exactly meeting the needs for list/thumbnail icons. Only an asset path or URI need be set. The class
 * assumes an icon is being requested.
 * 
 * 
 */
public class ListLoadable extends ThemedLoadable {

	/**
	 * Icons are assumed unless setIcon(false) is called.
	 */
	boolean isIcon = true;
	boolean useCacheDir = false;

	/**
	 * Initializes the ILoadable with a URI whose local path is derived from the given db context.
	 * 
	 * @param url the URI for the asset to load
	 * @param type the db context whose directory structure the asset is stored within
	 */
	public ListLoadable(String url, DBContext.DBContextType type) {
		// The path is derived from the URL in the event or app thumbnails directory; the cache
		// directory is never used here.
		super(initAssetPath(url, type));
		this.setAssetUrl(url);
		this.setBundled(false);
	}

	/**
	 * Initializes the ILoadable with just a URI.
	 * 
	 * @param url the URI for the asset to load
	 */
	public ListLoadable(String url) {
		this(url, DBContext.DBContextType.EVENT);
	}

	/**
	 * Initializes an ILoadable with a URL pointing to an asset within the event directory. Sets a relative path if provided.
	 * 
	 * @param relPath an abstract (relative) path to the asset; if empty, the path is derived from the URL
	 * @param url the URL for the asset to load
	 */
	public ListLoadable(String relPath, String url) {
		this(relPath, url, DBContext.DBContextType.EVENT);
	}

	/**
	 * Initializes an ILoadable with a URL pointing to an asset within either a global bucket, the app directory, or the event directory. Sets a relative path if
	 * provided.
	 * 
	 * @param relPath an abstract (relative) path to the asset; if empty, the path is derived from the URL
	 * @param url the URL for the asset to load
	 * @param dbContextType one of the three db contexts whose entity directory structure the icon is contained within (app, event, global)
	 */
	public ListLoadable(String relPath, String url, DBContext.DBContextType dbContextType) {
		this(relPath, url, dbContextType, false);
	}

	public ListLoadable(String relPath, String url, DBContext.DBContextType dbContextType, boolean useCacheDir) {
		super(relPath);

		this.useCacheDir = useCacheDir;
		// A given relPath is used as is; the path is derived from the URL only when relPath is
		// empty.
		if (TextUtils.isEmpty(relPath)) {
			if (!useCacheDir) {
				this.setAssetPath(initAssetPath(url, dbContextType));
			} else {
				this.setAssetPath(initCachePath(url));
				// Trimming runs once, when the loadable is built, not each time a file is written.
				ensureMaxCacheSize();
			}
		}
		this.setAssetUrl(url);
		this.setBundled(false);
	}

	/**
	 * Checks to see if the cache needs to be trimmed
	 */
	private void ensureMaxCacheSize() {
		File cache = ApplicationDelegate.getContext().getCacheDir();
		if (cache != null) {
			// The limit is in bytes, about 100 KB, and applies to the whole cache directory, not
			// only list images.
			long listCacheMax = 100000;
			long cacheSize = FilesystemUtil.getFolderSize(cache);
			if (cacheSize > listCacheMax) {
				// At most one file is deleted per call, so the cache can remain above the limit.
				FilesystemUtil.deleteOldest(cache);
			}
		}
	}

	public void setIcon(boolean isIcon) {
		this.isIcon = isIcon;
	}

	@Override
	public boolean isIcon() {
		return isIcon;
	}

	@Override
	public String getAssetPath() {
		if (!useCacheDir) {
			return super.getAssetPath();
		} else {
			// relPath is appended without a null check; in the cache case it is the sanitized URL
			// set in the constructor.
			return ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/" + relPath;
		}
	}

	@Override
	public boolean equals(Object other) {
		boolean equal = false;
		if (other instanceof ListLoadable) {
			ListLoadable loadable = (ListLoadable) other;
			// A null path or URL equals only null. hashCode is not overridden to match.
			equal = TextUtils.equals(loadable.getAssetPath(), getAssetPath()) && TextUtils.equals(loadable.getAssetUrl(), getAssetUrl());
		} else {
			equal = super.equals(other);
		}
		return equal;
	}

	/**
	 * Takes in a URL and transforms it into a path relative to the appropriate directory where resources
	 * should be stored
	 * 
	 * @param url an asset URL
	 * @param dbContextType Whether the URL is part of the global, app, or event resources
	 * @return a path in the app thumbnails directory for the app context, otherwise a path in the selected event's thumbnails directory
	 */
	static String initAssetPath(String url, DBContext.DBContextType dbContextType) {
		return (DBContext.DBContextType.APP == dbContextType) ? initAppPath(url) : initEventPath(url);
	}

	static String initCachePath(String url) {
		return FilesystemUtil.sanitizeWebPath(url);
	}

	/**
	 * Conforms an event URL to local directory spec
	 * 
	 * @param relativePath the url to the file
	 * @return a path rooted in the selected event's thumbnails directory
	 */
	static String initEventPath(String relativePath) {
		// Depends on the currently selected event, so the same URL maps to a different path after
		// the selected event changes.
		return StringUtility.isNullOrEmpty(relativePath) ? null : String.format("events/%s/thumbnails/", Event.getSelectedEventOid())
				+ FilesystemUtil.sanitizeWebPath(relativePath);
	}

	/**
	 * Conforms a relative url to local directory spec. It will generate a relative path to the ${assets}/thumbnails directory
	 * 
	 * @param relativePath the url to the file
	 * @return a path rooted in the thumbnails directory
	 */
	public static String initAppPath(String relativePath) {
		// The result is relative; getFullLocalPathFor adds the asset root later.
		return TextUtils.isEmpty(relativePath) ? null : "thumbnails/" + FilesystemUtil.sanitizeWebPath(relativePath);
	}
}

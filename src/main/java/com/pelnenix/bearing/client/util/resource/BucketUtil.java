package com.pelnenix.bearing.client.util.resource;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.StringUtility;

import java.util.Locale;

/**
 * 
 * This class is used to determine android bucket type, i.e: android-ldpi, android-hdpi ...
 * 
 */
public abstract class BucketUtil {

	/**
	 * Computed lazily once and then kept for the life of the process, so later density changes are
	 * not seen.
	 */
	private static String _resourceBucket;

	/**
	 * Get the drawable directory name corresponding to the density of this device, e.g. "drawable-hdpi".
	 * 
	 * @return String representing the asset location
	 */
	public static String getResourceBucketDir() {
		return "drawable-" + getBucket();
	}

	/**
	 * Get the parameter corresponding to the bucket for substituting into the place of a flag arg for constructing a server request.
	 * @return a string starting with android- and ending with the bucket and suitable for insertion into a server-side asset URL
	 */
	public static String getServerAssetPostfix() {
		return "android-" + getBucket();
	}

	static String getBucket(){
		if (_resourceBucket == null) {
			// Needs ApplicationDelegate to supply a context before the first bucket lookup.
			DisplayMetrics dm = ApplicationDelegate.getContext().getResources().getDisplayMetrics();
			// Lowercased with Locale.ENGLISH so that, under locales such as Turkish, "HDPI" still
			// becomes "hdpi" and directory names match.
			_resourceBucket = DisplayBucket.valueOf(dm.densityDpi).toString().toLowerCase(Locale.ENGLISH);
		}

		return _resourceBucket;
	}

	/**
	 * Parse a link that may contain a bucket flag (arg (:size) for use in asset string for getting the right asset for the device dpi. This method should correctly
	 * work with links as well as regular strings.
	 * 
	 * @param link a link that may contain the :size flag
	 * @return the link with the proper size
	 */
	public static String parseBucketFlag(String link) {
		// Replaces every ":size", e.g. "img/:size/a.png" becomes "img/android-hdpi/a.png" on a 240
		// dpi device.
		return (!TextUtils.isEmpty(link) && link.contains(":size")) ? link.replace(":size", BucketUtil.getServerAssetPostfix()) : link;
	}

	/**
	 * Parse a link that may contain a bucket flag (arg (:size) for use in asset string for getting the right asset for the device dpi. This method should correctly
	 * work with links as well as regular strings.
	 *
	 * @param link a link pointing to a thumbnail
	 * @return the link with the proper size and thumbnail annotation
	 */
	public static String parseThumbBucketFlag(String link) {
		return (!StringUtility.isNullOrEmpty(link) && link.contains(":size")) ? link.replace(":size", String.format("thumb-%s", BucketUtil.getServerAssetPostfix()))
				: link;
	}

	/**
	 * Adds the resource bucket directory as a prefix to the specified relative URI.
	 * 
	 * @param relativePath an abstract local URI
	 * @return the relative URI with the resource bucket directory added
	 */
	public static String addBucketPrefixIfNeeded(String relativePath) {
		// Any path that already starts with "drawable" is treated as bucketed and left alone, so a
		// second call adds nothing.
		return (relativePath != null && !relativePath.startsWith("drawable")) ? getResourceBucketDir() + "/" + relativePath : relativePath;
	}

	/**
	 * This enum maps the standard bucket names to dpis.
	 */
	public enum DisplayBucket {
		LDPI(120), MDPI(160), HDPI(240), XHDPI(320), XXHDPI(480);

		private final int _value;

		DisplayBucket(int value) {
			_value = value;
		}

		public int value() {
			return _value;
		}

		public static DisplayBucket valueOf(int densityDpi) {
			DisplayBucket bucket;
			switch (densityDpi) {
			case DisplayMetrics.DENSITY_LOW: {
				bucket = LDPI;
				break;
			}
			case DisplayMetrics.DENSITY_MEDIUM: {
				bucket = MDPI;
				break;
			}
			// 213 dpi has no bucket of its own and falls back to HDPI.
			case DisplayMetrics.DENSITY_TV: // 213 dpi is mapped to HDPI
			case DisplayMetrics.DENSITY_HIGH: {
				bucket = HDPI;
				break;
			}
			case DisplayMetrics.DENSITY_XHIGH: {
				bucket = XHDPI;
				break;
			}
			case DisplayMetrics.DENSITY_XXHIGH: {
				bucket = XXHDPI;
				break;
			}
			default: {
				bucket = nearest(densityDpi);
			}
			}

			return bucket;
		}

		protected static DisplayBucket nearest(int densityDpi) {
			// Rounds down to the highest bucket not above densityDpi: 400 gives XHDPI, 640 gives
			// XXHDPI, and anything under 160 gives LDPI.
			return (densityDpi >= XXHDPI.value()) ? XXHDPI : (densityDpi >= XHDPI.value()) ? XHDPI : (densityDpi >= HDPI.value()) ? HDPI : (densityDpi >= MDPI.value()) ? MDPI
					: LDPI;
		}
	}

}

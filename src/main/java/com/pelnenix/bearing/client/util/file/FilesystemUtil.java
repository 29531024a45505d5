package com.pelnenix.bearing.client.util.file;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p/>
 * Methods for determining filesystem paths and working with files. This class has a dependency on @see FileManager for determining the locations of some paths, so
 * structural changes in that class should be mirrored here. The reason for them being split out is that some filesystem
 * paths will be determined before the @see FileManager has been used (or instantiated) at all, and some classes use static
 * methods in @see FileManager that reference 1st-tier databases. This avoids a circular dependency between outlying
 * classes and @see FileManager.
 * 
 * 
 */
public abstract class FilesystemUtil {

	public static final String TAG = FilesystemUtil.class.getSimpleName();

	/**
	 * Returns the full local path for the specified path. If the specified path is null, a URL, or contains the same bundle prefix as the local path the
	 * specified path is returned. Otherwise, the local net prefix is appended, the file name is sanitized, applicable bucket
	 * prefix (e.g. "drawable-ldpi") is added, and the local file system path is return. <b>Note:</b> This is the same as
	 * calling @link getFullLocalPathFor(String, boolean) with a true parameter.
	 * 
	 * @param relativePath the relative path
	 * @return the full local path based on the relative path
	 */
	public static String getFullLocalPathFor(String relativePath) {
		return getFullLocalPathFor(relativePath, true);
	}

	/**
	 * Returns the full local path for the specified path. If the specified path is null, a URL, or contains the same bundle prefix as the local path the
	 * specified path is returned. Otherwise, the local net prefix is appended, the file name is sanitized, and the local file
	 * system path is return. If the <code>applyBucket</code> paremeter is set to <code>true</code> then the bucket prefix
	 * will also be added (e.g. "drawable-ldpi").
	 * 
	 * @param relativePath the relative path
	 * @param applyBucket true if the bucket for this device should be added to the path
	 * @return the full local path based on the relative path
	 */
	public static String getFullLocalPathFor(String relativePath, boolean applyBucket) {

		if (relativePath != null && !relativePath.contains("://")) {
			String absPath = FileManager.getAssetAbsolutePath();
			// A path that already holds the asset root counts as resolved; without this check a
			// second call would nest the root twice.
			if (!relativePath.contains(absPath)) {
				String outPath = FilesystemUtil.stripIllegalCharacters(relativePath);
				outPath = FilesystemUtil.stringByTruncatingQueryStringSuffix(outPath);
				if (applyBucket) {
					// The bucket goes on before the asset root, so it sits between root and file,
					// e.g. root + "/drawable-hdpi/a.png".
					outPath = BucketUtil.addBucketPrefixIfNeeded(outPath);
				}

				relativePath = StringUtility.stringByAddingPathComponent(FileManager.getAssetAbsolutePath(), outPath);
			}
		}

		return relativePath;
	}

	/**
	 * Returns whether the local file exists. <b>Note:</b> This is the same as calling @link fileExists(String, boolean) with a false parameter.
	 * 
	 * @param fullOrRelativeFileName Full or relative path to the file.
	 * @return true if the file exists, false if it does not.
	 */
	public static boolean fileExists(String fullOrRelativeFileName) {
		return fileExists(fullOrRelativeFileName, false);
	}

	/**
	 * Returns whether the local file exists.
	 * 
	 * @param fullOrRelativeFileName full or relative path to the file.
	 * @param applyBucket true if the bucket prefix should be added to a relative path
	 * @return true if the file exists, false if it does not.
	 */
	public static boolean fileExists(String fullOrRelativeFileName, boolean applyBucket) {

		boolean exists = false;
		// Defaults to no bucket, unlike getFullLocalPathFor(String), so the same relative name can
		// resolve to two different files through the two one-argument methods.
		String pathToOpen = getFullLocalPathFor(fullOrRelativeFileName, applyBucket);

		if (DebugConstants.DEBUG) {
			CCLogger.log(TAG, "fileExists", String.format("fullOrRelativeFileName = %s, applyBucket = %s, pathToOpen = %s", fullOrRelativeFileName,
					applyBucket, pathToOpen));
		}

		// A null name resolves to null and is reported as not existing rather than throwing.
		if (pathToOpen != null) {
			File file = new File(pathToOpen);
			exists = file.exists();
		}

		return exists;

	}

	/**
	 * Takes a URL and strips it for use as a local file path
	 * 
	 * @param urlPath the URL pointing to the file
	 * @return a sanitized string based on <code>urlPath</code> that can be used on a local filesystem
	 */
	public static String sanitizeWebPath(String urlPath) {
		return urlPath == null ? null : FilesystemUtil.stringByTruncatingQueryStringSuffix(FilesystemUtil
				.stripIllegalCharacters(stripWebIdentifier(urlPath)));
	}

	/**
	 * Removes the protocol (e.g. 'http://').
	 * 
	 * @param urlPath the relative path to the file; this should begin with a 'http' identifier (e.g. http://)
	 * @return the path without an identifier
	 */
	public static String stripWebIdentifier(String urlPath) {
		// Only the first "://" is cut, together with everything before it.
		return urlPath == null ? null : urlPath.contains("://") ? urlPath.substring(urlPath.indexOf("://") + "://".length()) : urlPath;
	}

	/**
	 * Removes illegal characters in a file name.
	 * 
	 * @param path A path with information that might lead with a protocol (e.g. http://)
	 * @return if the path contains '://', the path with '://' replaced by '/', spaces ('%20') replaced by an underscore and remaining '%' removed;
	 *         otherwise the path unchanged.
	 */
	static String stripIllegalCharacters(String path) {
		if (path == null) {
			return null;
		} else {

			// Percent handling happens only for strings with a scheme; a plain relative path keeps
			// its "%20" and "%".
			if (path.contains("://")) {
				path = path.replace("://", "/");
				path = path.replace("%20", "_");
				// Runs after the "%20" replacement so spaces become "_" before the remaining "%"
				// signs are dropped.
				path = path.replace("%", "");
			}

			return path;
		}
	}

	/**
	 * Takes a string pointing to a file and strips any query string components (components following a "?"). @link sanitizeWebPath(String) automatically performs this
	 * as well as protocol stripping and illegal character sanitizing, so this need not be done manually when receiving a full relative path that could be left in a
	 * protocol state.
	 * 
	 * @param relativePath a string with information that might lead with a protocol (e.g. http://)
	 * @return the input string shorn of any query string components prefixed by "?"
	 */
	public static String stringByTruncatingQueryStringSuffix(String relativePath) {

		String result = relativePath;

		if (relativePath == null) {
			result = null;
		} else {

			// split takes a regex, hence the escaped "?". A leading "?" yields an empty first
			// element, so "?a=1" returns "".
			String[] urlComponents = relativePath.split("\\?");
			if (urlComponents != null && urlComponents.length > 0) {
				result = urlComponents[0];
			}
		}

		return result;

	}

	/**
	 * Saves byte data to a file.
	 * 
	 * @param fullFileName The name of the file
	 * @return a string representing the file path, or null if nothing was saved.
	 */
	public static String saveDataToFile(byte[] data, String fullFileName) {

		FileOutputStream ops = null;
		// Missing data or name returns null without touching the filesystem.
		if (fullFileName == null || data == null) {
			return null;
		}

		try {
			// make sure the directory tree exists
			FileManager.getInstance().ensureDirectoryExistsForFile(fullFileName);

			File theFile = new File(fullFileName);

			// A false result from createNewFile is only logged; the FileOutputStream below still
			// creates or truncates the file.
			if (!theFile.exists()) {
				boolean success = theFile.createNewFile();

				if (!success) {
					CCLogger.error("failed to create file " + theFile.toString());
				}

			}

			ops = new FileOutputStream(theFile);

			ops.write(data);
		} catch (IOException e) {
			if (e != null) {
				CCLogger.warn(FilesystemUtil.class, "saveDataToFile",
						String.format("encountered %s for file %s: %s", e.getClass().getSimpleName(), fullFileName, e.getMessage()));
			}

			// A null return tells the caller the write failed; the path is returned only when
			// every step succeeded.
			fullFileName = null;
		} catch (SecurityException e) {
			if (e != null) {
				CCLogger.warn(FilesystemUtil.class, "saveDataToFile",
						String.format("encountered %s for file %s: %s", e.getClass().getSimpleName(), fullFileName, e.getMessage()));
			}
			fullFileName = null;
		} finally {
			if (ops != null) {
				try {
					ops.close();
				} catch (Throwable e) {
					// do nothing
				}
			}
		}

		return fullFileName;
	}

	/**
	 * Reads byte data from a file.
	 * 
	 * @param fullOrRelativePath The name of the file
	 * @return byte[] representing data within the file.
	 */
	public static byte[] readDataFromFile(String fullOrRelativePath) {
		byte[] toReturn = null;
		FileInputStream fis = null;

		if (fullOrRelativePath == null) {
			return null;
		}

		try {
			File file = new File(fullOrRelativePath);
			if (file.exists()) {
				// Files larger than Integer.MAX_VALUE overflow in this cast. A missing file has
				// length 0, not -1.
				int size = (int) file.length();
				if (size == -1) {
					return null;
				}

				fis = new FileInputStream(file);

				toReturn = new byte[size];
				// Reads once and ignores the count, so a short read leaves trailing zero bytes in
				// the returned array.
				fis.read(toReturn, 0, size);
			}
		} catch (IOException e) {
			if (e != null) {
				// Every failure is only logged, and null is returned; callers cannot tell a
				// missing file from an error.
				CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", "encountered " + e.getClass().getSimpleName() + " with message " + e.getMessage());
			}
		} catch (SecurityException e) {
			if (e != null) {
				CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", "encountered " + e.getClass().getSimpleName() + " with message " + e.getMessage());
			}
		} catch (Throwable e) {
			if (e != null) {
				CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", "encountered " + e.getClass().getSimpleName() + " with message " + e.getMessage());
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Throwable e) {
					// do nothing
				}
			}
		}
		return toReturn;
	}

	/**
	 * Sums file lengths recursively in bytes; a null argument or an unlistable directory adds 0.
	 */
	public static long getFolderSize(File f) {
		long size = 0;
		if (f != null) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (files != null) {
					for (File file : files) {
						size += getFolderSize(file);
					}
				}
			} else {
				size = f.length();
			}
		}
		return size;
	}

	/**
	 * Tries to find the oldest file in a folder and delete it
	 * @return true if it deleted a file
	 */
	public static boolean deleteOldest(File d) {
		boolean deleted = false;
		// d must not be null. For a directory, listFiles can return null on an I/O error, and the
		// loop then throws.
		if (d.isDirectory()) {
			File oldest = null;
			File[] list = d.listFiles();
			for (File file : list) {
				// Strict "<" keeps the first file found on equal timestamps. Subdirectories are
				// candidates too, and delete() fails on a non-empty one.
				if (oldest == null || file.lastModified() < oldest.lastModified()) {
					oldest = file;
				}
			}
			if (oldest != null) {
				deleted = oldest.delete();
			}
		}
		return deleted;
	}
}

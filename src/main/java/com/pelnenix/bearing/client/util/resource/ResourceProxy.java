package com.pelnenix.bearing.client.util.resource;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the images of the selected event's theme. The theme is the theme.json file in the
 * event's asset directory, an object mapping image keys to {"path": ..., "uri": ...}.
 */
public class ResourceProxy {

    private static final String TAG = ResourceProxy.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    private static final String THEME_FILE_NAME = "theme.json";

    /**
     * The theme last read, with the file and modification time it was read from; it is read
     * again when either changes.
     */
    private static JSONObject cachedTheme;
    private static String cachedThemePath;
    private static long cachedThemeModified;

    /**
     * Returns the theme entry for the key, e.g. "ic_schedule" gives
     * {"path": "...", "uri": "https://..."}.
     *
     * @param key the image key
     * @return the entry, or null when there is no key, no selected event, no theme file or no
     *         such entry
     */
    public static JSONObject getThemedImageJsonForKey(String key) {
        if (key == null) {
            return null;
        }
        JSONObject theme = getSelectedEventTheme();
        return theme != null ? theme.optJSONObject(key) : null;
    }

    private static synchronized JSONObject getSelectedEventTheme() {
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            return null;
        }

        File themeFile = new File(FileManager.getEventAssetAbsolutePath(eventOid), THEME_FILE_NAME);
        if (!themeFile.exists()) {
            return null;
        }

        String path = themeFile.getAbsolutePath();
        long modified = themeFile.lastModified();
        if (cachedTheme == null || !path.equals(cachedThemePath) || modified != cachedThemeModified) {
            cachedTheme = null;
            byte[] data = FilesystemUtil.readDataFromFile(path);
            if (data != null) {
                try {
                    cachedTheme = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    cachedThemePath = path;
                    cachedThemeModified = modified;
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "getSelectedEventTheme", String.format("Unreadable theme at %s: %s", path, e.getMessage()));
                }
            }
            if (DEBUG) {
                CCLogger.log(TAG, "getSelectedEventTheme", String.format("read theme at %s, found = %s", path, cachedTheme != null));
            }
        }
        return cachedTheme;
    }
}

package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The theme of the selected event: the theme.json file in the event's asset directory.
 */
public class Theme {

    /**
     * Tag used in this class's log lines.
     */
    private static final String TAG = Theme.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    private static final String THEME_FILE_NAME = "theme.json";

    /**
     * The selected event's theme as last read, with the file and modification time it was read
     * from; it is read again when either changes.
     */
    private static JSONObject cachedThemeJson;
    private static String cachedThemePath;
    private static long cachedThemeModified;

    /**
     * Reads the selected event's theme.json again into the cache; with no selected event, or no
     * readable theme file, the cache is emptied.
     */
    public static synchronized void refreshCachedThemeJson() {
        // Emptying the cache first makes the next call read theme.json again even if its path and
        // time are unchanged. With no selected event or no file, that call returns early, so the
        // cache stays empty.
        cachedThemeJson = null;
        // Called only to fill the cache; the result is used just for the debug line.
        JSONObject theme = getSelectedEventThemeJson();
        if (DEBUG) {
            CCLogger.log(TAG, "refreshCachedThemeJson", String.format("event = %s, theme found = %s", Event.getSelectedEventOid(), theme != null));
        }
    }

    /**
     * Returns the selected event's theme from the cache, reading theme.json first when the cache
     * is empty or was read from another file or an older version of it.
     *
     * @return the theme, or null when there is no selected event, no theme file or no readable
     *         theme
     */
    public static synchronized JSONObject getSelectedEventThemeJson() {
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
        // A file of another event differs by path, and an edited file differs by modification
        // time; either one causes a reread.
        if (cachedThemeJson == null || !path.equals(cachedThemePath) || modified != cachedThemeModified) {
            // Cleared before reading, so a file that cannot be read or parsed leaves the cache
            // empty. The next call then tries again.
            cachedThemeJson = null;
            byte[] data = FilesystemUtil.readDataFromFile(path);
            if (data != null) {
                try {
                    cachedThemeJson = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    // The path and time are recorded only after a successful parse.
                    cachedThemePath = path;
                    cachedThemeModified = modified;
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "getSelectedEventThemeJson", String.format("Unreadable theme at %s: %s", path, e.getMessage()));
                }
            }
            if (DEBUG) {
                CCLogger.log(TAG, "getSelectedEventThemeJson", String.format("read theme at %s, found = %s", path, cachedThemeJson != null));
            }
        }
        return cachedThemeJson;
    }
}

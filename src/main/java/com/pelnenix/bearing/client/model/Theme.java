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

    private static final String TAG = Theme.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    private static final String THEME_FILE_NAME = "theme.json";

    /**
     * The selected event's theme as last read, or null when it has none.
     */
    private static JSONObject cachedThemeJson;

    /**
     * Reads the selected event's theme.json again into the cache; with no selected event, or no
     * readable theme file, the cache is emptied.
     */
    public static synchronized void refreshCachedThemeJson() {
        cachedThemeJson = null;
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            return;
        }
        File themeFile = new File(FileManager.getEventAssetAbsolutePath(eventOid), THEME_FILE_NAME);
        if (themeFile.exists()) {
            byte[] data = FilesystemUtil.readDataFromFile(themeFile.getAbsolutePath());
            if (data != null) {
                try {
                    cachedThemeJson = new JSONObject(new String(data, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "refreshCachedThemeJson", String.format("Unreadable theme at %s: %s", themeFile, e.getMessage()));
                }
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "refreshCachedThemeJson", String.format("event = %s, theme found = %s", eventOid, cachedThemeJson != null));
        }
    }
}

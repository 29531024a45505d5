package com.pelnenix.bearing.client.eventguide.sync.themesync;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the selected event's theme from the Hub and, when it differs from the stored one,
 * writes it as the event's theme.json and reloads the cached theme.
 */
public class ThemeSync {

    private static final String TAG = ThemeSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static final String THEME_FILE_NAME = "theme.json";

    private final AtomicBoolean interrupt;

    /**
     * @param interrupt when set, the sync stops before it writes anything
     */
    public ThemeSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * Runs the sync on the calling thread (not the main thread: it waits for the Hub). Without a
     * selected event, or when the Hub gives no theme, nothing changes.
     *
     * @throws InterruptedException when interrupted before the theme was written
     */
    public void sync() throws InterruptedException {
        Event event = Event.getSelectedEvent();
        if (event == null) {
            if (DEBUG) CCLogger.log(TAG, "sync", "no selected event");
            return;
        }

        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_THEME).toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        if (result.getError() != null) {
            CCLogger.warn(TAG, "sync", String.format("theme fetch failed. url = %s, error = %s", url, result.getError()));
            return;
        }
        // A missing result, or one whose object is not a JSON object (an array, say), leaves the
        // stored theme as it is.
        Object theme = result.getResult() != null ? result.getResult().getObject() : null;
        if (!(theme instanceof JSONObject)) {
            CCLogger.warn(TAG, "sync", String.format("no theme in the answer of %s", url));
            return;
        }
        // This is the last interrupt check. Once past it, the compare and write run to the end
        // even if the flag gets set.
        if (interrupt.get()) {
            throw new InterruptedException();
        }

        File themeFile = new File(FileManager.getEventAssetAbsolutePath(event.getOid()), THEME_FILE_NAME);
        byte[] data = theme.toString().getBytes(StandardCharsets.UTF_8);
        // Both sides are serialised by JSONObject, so a stored file that differs only in spacing
        // counts as unchanged. A missing or unreadable file gives null, which never matches, so
        // the theme is written.
        if (Arrays.equals(data, storedTheme(themeFile))) {
            if (DEBUG) CCLogger.log(TAG, "sync", "theme unchanged");
            return;
        }
        // The cached theme is reloaded only after a successful write, so it never runs ahead of
        // the file.
        if (FilesystemUtil.saveDataToFile(data, themeFile.getAbsolutePath()) == null) {
            CCLogger.error(TAG, "sync", String.format("cannot write %s", themeFile));
            return;
        }
        Theme.refreshCachedThemeJson();
        if (DEBUG) CCLogger.log(TAG, "sync", String.format("theme of %s written to %s", event.getOid(), themeFile));
    }

    /**
     * @return the stored theme in the form the Hub's would be written, or null when there is none
     */
    private static byte[] storedTheme(File themeFile) {
        byte[] stored = FilesystemUtil.readDataFromFile(themeFile.getAbsolutePath());
        if (stored == null) {
            return null;
        }
        try {
            // The file is parsed and written out again so it has the same form as the Hub's theme.
            // A file that is not a JSON object counts as no theme.
            return new JSONObject(new String(stored, StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }
}

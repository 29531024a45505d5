package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Where the files of an event download come from and go to.
 * <ul>
 * <li>The archive urls are read from the event's "asset_packages", a JSON object (or its text)
 * like {"assets": url, "event_themes": url, "icon_packs": url}; ":size" in a url is replaced by
 * the device's bucket.</li>
 * <li>Archives are downloaded to "&lt;oid&gt;-&lt;kind&gt;.zip.download" in the app's
 * "event_downloads" folder and renamed to "&lt;oid&gt;-&lt;kind&gt;.zip" once complete.</li>
 * <li>The event's database is "&lt;oid&gt;.sqlite3" in a folder of its own,
 * "event_databases/&lt;oid&gt;/" in the app's databases folder.</li>
 * <li>The event's own assets are in "events/&lt;oid&gt;/" of the asset folder; theme and icon
 * images of all events go to the asset folder itself, where themed loadables look for them.</li>
 * </ul>
 * Every path of an event is null when the oid is empty.
 */
public class EventRelatedPathHelper {

    private static final String TAG = EventRelatedPathHelper.class.getSimpleName();

    private static final String ASSET_PACKAGES = "asset_packages";
    private static final String ASSETS = "assets";
    private static final String EVENT_THEMES = "event_themes";
    private static final String ICON_PACKS = "icon_packs";
    /**
     * This kind only names the database archive's temp files; no url is read with it from
     * "asset_packages".
     */
    private static final String DATABASE = "database";

    private static final String TEMP_FOLDER = "event_downloads";
    private static final String DATABASE_FOLDER = "event_databases";
    private static final String ARCHIVE_SUFFIX = ".zip";
    /**
     * Appended to the finished path, so a partial archive never sits under the name of a complete
     * one.
     */
    private static final String WHILE_DOWNLOADING_SUFFIX = ".download";

    /**
     * @return the url of the event's assets archive, null when the event has none
     */
    public static String getAssetDownloadUrl(JSONObject eventJSON) {
        return getPackageUrl(eventJSON, ASSETS);
    }

    /**
     * @return the url of the event themes archive, null when the event has none
     */
    public static String getAllEventThemesDownloadUrl(JSONObject eventJSON) {
        return getPackageUrl(eventJSON, EVENT_THEMES);
    }

    /**
     * @return the url of the icon packs archive, null when the event has none
     */
    public static String getAllIconPacksDownloadUrl(JSONObject eventJSON) {
        return getPackageUrl(eventJSON, ICON_PACKS);
    }

    /**
     * @return where the downloaded database archive is kept until it is unpacked
     */
    public static String getDatabaseArchiveTempPath(String eventOid) {
        return getArchiveTempPath(eventOid, DATABASE);
    }

    /**
     * @return where the database archive is written while it downloads
     */
    public static String getDatabaseArchiveTempPathWhileDownloading(String eventOid) {
        return whileDownloading(getDatabaseArchiveTempPath(eventOid));
    }

    /**
     * @return where the downloaded assets archive is kept until it is unpacked
     */
    public static String getAssetArchiveTempPath(String eventOid) {
        return getArchiveTempPath(eventOid, ASSETS);
    }

    /**
     * @return where the assets archive is written while it downloads
     */
    public static String getAssetArchiveTempPathWhileDownloading(String eventOid) {
        return whileDownloading(getAssetArchiveTempPath(eventOid));
    }

    /**
     * @return where the downloaded event themes archive is kept until it is unpacked
     */
    public static String getAllEventThemesArchiveTempPath(String eventOid) {
        return getArchiveTempPath(eventOid, EVENT_THEMES);
    }

    /**
     * @return where the event themes archive is written while it downloads
     */
    public static String getAllEventThemesArchiveTempPathWhileDownloading(String eventOid) {
        return whileDownloading(getAllEventThemesArchiveTempPath(eventOid));
    }

    /**
     * @return where the downloaded icon packs archive is kept until it is unpacked
     */
    public static String getAllIconPacksArchiveTempPath(String eventOid) {
        return getArchiveTempPath(eventOid, ICON_PACKS);
    }

    /**
     * @return where the icon packs archive is written while it downloads
     */
    public static String getAllIconPacksArchiveTempPathWhileDownloading(String eventOid) {
        return whileDownloading(getAllIconPacksArchiveTempPath(eventOid));
    }

    /**
     * The event themes are unpacked into the asset folder, the same for every event, since the
     * themes name their images relative to it.
     *
     * @param eventJSON the event being downloaded
     * @return the asset folder, ending with "/"
     */
    public static String getAllEventThemesAbsolutePath(JSONObject eventJSON) {
        // The event is not looked at: every event gets the same folder, so one event's theme
        // images can replace another's of the same name.
        return FileManager.getAssetAbsolutePath();
    }

    /**
     * The icon packs are unpacked into the asset folder, the same for every event, since the
     * themes name their icons relative to it.
     *
     * @param eventJSON the event being downloaded
     * @return the asset folder, ending with "/"
     */
    public static String getAllIconPacksAbsolutePath(JSONObject eventJSON) {
        return FileManager.getAssetAbsolutePath();
    }

    /**
     * @return the folder that holds only this event's database, ending with "/"; removing the
     *         event deletes it whole
     */
    public static String getDatabaseDestinationFolder(String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return null;
        }
        // Example: oid "abc" gives "<databases>/event_databases/abc/". The trailing separator lets
        // callers append the database file name directly.
        File databases = ApplicationDelegate.getContext().getDatabasePath(DATABASE_FOLDER);
        return new File(databases, eventOid).getAbsolutePath() + File.separator;
    }

    /**
     * @return the folder of the event's own assets, "events/&lt;oid&gt;/" in the asset folder
     */
    public static String getEventFolder(String eventOid) {
        return TextUtils.isEmpty(eventOid) ? null : FileManager.getEventAssetAbsolutePath(eventOid);
    }

    /**
     * @return the file name of the event's database, "&lt;oid&gt;.sqlite3"
     */
    public static String getDatabaseDestinationFilename(String eventOid) {
        return TextUtils.isEmpty(eventOid) ? null : StorageManager.getEventDBName(eventOid);
    }

    private static String getPackageUrl(JSONObject eventJSON, String packageName) {
        JSONObject packages = getAssetPackages(eventJSON);
        // isNull is true both for a missing key and for a JSON null. Without this check, optString
        // would turn a JSON null into the text "null", which would be taken as a url.
        String url = (packages == null || packages.isNull(packageName)) ? null : packages.optString(packageName);
        // An empty url counts as no archive. Otherwise ":size" is replaced by the device's bucket.
        return TextUtils.isEmpty(url) ? null : BucketUtil.parseBucketFlag(url);
    }

    /**
     * The event model keeps "asset_packages" as text, so both a JSON object and its text are read.
     */
    private static JSONObject getAssetPackages(JSONObject eventJSON) {
        // A missing or JSON-null "asset_packages" means the event has no archives.
        if (eventJSON == null || eventJSON.isNull(ASSET_PACKAGES)) {
            return null;
        }
        // optJSONObject gives null when the value is text, so the text is parsed instead.
        // Unreadable text is logged and means no archives.
        JSONObject packages = eventJSON.optJSONObject(ASSET_PACKAGES);
        if (packages == null) {
            String text = eventJSON.optString(ASSET_PACKAGES);
            if (!TextUtils.isEmpty(text)) {
                try {
                    packages = new JSONObject(text);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "getAssetPackages", String.format("Unreadable asset packages of event %s: %s",
                            eventJSON.optString("oid"), e.getMessage()));
                }
            }
        }
        return packages;
    }

    /**
     * The temp folder is not made here: the downloader makes it when it writes the archive.
     */
    private static String getArchiveTempPath(String eventOid, String kind) {
        // Callers get null rather than a path like "event_downloads/-assets.zip", so every path
        // built from this can be null.
        if (TextUtils.isEmpty(eventOid)) {
            return null;
        }
        File folder = new File(ApplicationDelegate.getContext().getFilesDir(), TEMP_FOLDER);
        // Example: oid "abc" and kind "assets" give "<files>/event_downloads/abc-assets.zip", and
        // while downloading "abc-assets.zip.download".
        return new File(folder, eventOid + "-" + kind + ARCHIVE_SUFFIX).getAbsolutePath();
    }

    private static String whileDownloading(String archivePath) {
        // A null path stays null, so the while-downloading paths are null exactly when the
        // finished ones are.
        return archivePath == null ? null : archivePath + WHILE_DOWNLOADING_SUFFIX;
    }
}

/*
 * Downloads one event's metadata, files and database, unpacks them and records the event as
 * downloaded, reporting progress through local broadcasts, the event cache and an optional
 * callback. run calls prepareEvent, which checks connectivity, waits for the startup service if
 * needed, fetches and saves the event record, then (unless it is already downloaded) runs
 * downloadEvent, inflateEvent, writeEventInfoToDatabase and finally the migration. Each of the
 * four archives is fetched by a LargeFileDownloader into a "while downloading" temp path and
 * renamed to its completed path when that downloader reports completion through
 * processDidComplete. The cancel flag is shared with every downloader, currentStage selects which
 * slice of 0–100 a step's percent is mapped into, and exception carries database-download errors
 * back into the main flow.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventRegistration;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.google.common.net.MediaType;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides running the download, the task is the delegate for its own downloaders and unzip calls,
 * so their progress, completion and error reports come back into the ILongRunningProcessDelegate
 * methods below and act on this object's fields.
 */
public class EventDownloadTask extends EventMigrationTask implements ILongRunningProcessDelegate, Runnable {

    private static final String TAG = EventDownloadTask.class.getSimpleName();

    /**
     * Passed as the first argument of both the completion and the failure callback.
     */
    final int taskType = 1;
    final EventDownloadRequest taskDescription;
    final boolean isUserInitiated;
    final EventDownloadCallback callback;

    /**
     * Handed to every LargeFileDownloader in generateDownloader, so setting it from cancel() or
     * pause() reaches running downloads as well as the checks between steps of prepareEvent and
     * downloadEvent.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Starts as the request's JSON and may be null; after a successful sync it is replaced by the
     * saved model's JSON, and its "flag", "progress" and "is_downloaded" keys are what the cache
     * and broadcasts see.
     */
    private JSONObject eventJSON;
    /**
     * When empty, syncEvent builds the fetch URL from the event oid instead.
     */
    private String eventSyncUrl;
    /**
     * Non-null only while executeAppStartupTask is waiting for the startup service.
     */
    private BroadcastReceiver receiver;
    /**
     * Stays null until prepareEvent sets Initialize; while null, processDidUpdateToPercentComplete
     * sends nothing, and processDidError records an exception only in the DownloadDatabase stage.
     */
    private IModuleStage currentStage = null;
    /**
     * Starts at 0, so a first update that maps to 0 overall is not broadcast.
     */
    int previousPercentOfTotal;
    private boolean isRunning;
    /**
     * Set only by processDidError during the DownloadDatabase stage; it makes downloadEvent return
     * false and decides in onTaskFailed whether the event is kept as paused or removed from the
     * cache.
     */
    private Exception exception;

    public EventDownloadTask(EventDownloadRequest theDescription, EventDownloadCallback theCallback) {
        // The event oid goes to the superclass; the rest of this class reads it back as eventOid.
        super(theDescription.getEventOid());

        this.taskDescription = theDescription;
        this.isUserInitiated = theDescription.isUserInitiated();
        this.callback = theCallback;
        this.eventJSON = theDescription.getEventJSON();
        this.eventSyncUrl = theDescription.getDirectoryInfoUrl();
    }

    @Override
    public void run() {
        // The result of prepareEvent is dropped here; the outcome reaches listeners only through
        // the callback and broadcasts.
        isRunning = true;
        prepareEvent();
        isRunning = false;
    }

    /**
     * Returns true only when the event was synced, its files were present or downloaded, the
     * record was written and the migration reported SUCCESS. Returning because of cancellation
     * calls neither onTaskFailed nor onTaskCompleted.
     */
    protected boolean prepareEvent() {
        // Checked before any stage is set, so onTaskFailed takes its offline branch and sends a
        // network error with progress 0.
        if (!NetworkAvailabilityCheck.isOnline()) {
            onTaskFailed();
            return false;
        }

        // Signal the beginning
        this.currentStage = CreateStage.Initialize;

        // synchronously run the StartupService if it hasn't run yet this app session
        if (!executeAppStartupTask()) {
            // Reached when the startup service did not finish within the wait or the wait was
            // interrupted.
            onTaskFailed();
            return false;
        }

        // download event info
        boolean isPreviewEvent = false;

        if (eventJSON != null) {
            // A missing "published" key defaults to true, so only an explicit false marks a
            // preview; for example {"published": false} makes syncEvent add the access token and
            // preview parameter.
            isPreviewEvent = !eventJSON.optBoolean("published", true);
        }

        // With retries of 1 a timeout is retried once, so at most two requests are made.
        Event theEvent = syncEvent(eventOid, isPreviewEvent, 1, eventSyncUrl);

        if (theEvent == null) {
            // Null covers a request error, an interruption, a second timeout or a response without
            // a usable event object.
            onTaskFailed();
            return false;
        } else {
            // The record is saved before any file work starts, so it stays in the database even
            // when later steps fail or the task is canceled.
            theEvent.save();

            // the retrieved data gets saved to the database; replace the eventJSON object
            // with the json representation of the model object.
            eventJSON = theEvent.toJSON();

            if (cancel.get()) {
                // if we've been canceled, shortcut out of here.
                return false;
            }

            // update the event cache
            try {
                // mark the flag as downloading to the eventJSON
                eventJSON.put("flag", "downloading");

                // adds/updates the event in the Json array for the event cache
                EventCache.getInstance().addEventToCache(eventJSON, "downloading");
            } catch (JSONException e) {
                // ignore
            }

            // send the start broadcast and set the starting percent complete to 0
            processDidBeginTask(this, "Starting.");
            // In the Initialize stage 0 maps to 0, which equals the starting
            // previousPercentOfTotal, so on a fresh task this sends no update broadcast.
            processDidUpdateToPercentComplete(this, 0);

            boolean success = false;
            // An event already marked downloaded skips download and unpack and goes straight to
            // migration; otherwise the && chain stops at the first false, so a failed download or
            // a cancel skips unpacking and writing.
            if (!eventJSON.optBoolean("is_downloaded")) {
                if (downloadEvent(eventJSON) && !cancel.get() && inflateEvent()) {
                    // write the event record if everything else successfully completed
                    success = writeEventInfoToDatabase();
                }
            } else {
                success = true;
            }

            // Kept apart from success because the migration must also report SUCCESS before the
            // task counts as completed.
            boolean isSuccess = false;
            // perform database migration
            if (success && migrateEvent(eventOid) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
                isSuccess = true;
                currentStage = CreateStage.Finished;
                // Finished maps any percent to 100, so this broadcasts 100 unless 100 was already
                // the last value sent.
                processDidUpdateToPercentComplete(this, 100);
            }

            // don't need to clean up anything below if the task was canceled
            if (!cancel.get()) {
                // Runs after success and failure alike; after a cancel it is skipped here, and
                // cancel() calls it itself while pause() does not.
                cleanupTempDirectory();

                if (isSuccess) {
                    onTaskCompleted();
                } else {
                    onTaskFailed();
                }
            }

            return isSuccess;
        }
    }

    /**
     * Registers the event for notifications, marks the in-memory JSON as downloaded, drops its
     * cache entry, then calls the callback and sends the completion broadcast.
     */
    private void onTaskCompleted() {
        NotificationSyncHelper.registerForEventNotifications(this.eventOid);

        // Mark this event as downloaded
        try {
            // Only the JSON sent in the broadcast is changed here; the stored record got its
            // downloaded flag in writeEventInfoToDatabase or already had it.
            eventJSON.put("is_downloaded", true);
        } catch (JSONException jEx) {
            CCLogger.warn(TAG, "processDidComplete: failed to mark event as downloaded.  e=" +  jEx.getMessage());
        }

        // Make sure we remove anything that designates this event "downloading" or "updating"
        eventJSON.remove("flag");
        EventCache.getInstance().removeEventFromCache(eventOid);

        if (callback != null) {
            callback.onDownloadCompleted(taskType, 0, eventOid, null, isUserInitiated);
        }

        // Progress -1 makes broadcast omit the progress extra and log a warning.
        broadcast(DownloadReceiver.getCompleteAction("event"), -1, eventJSON);
    }

    /**
     * Offline, it only sends a network error with progress 0 and leaves the cache and callback
     * alone. Online, it updates the cache from the recorded exception, calls the callback and
     * sends an error broadcast carrying that exception.
     */
    private void onTaskFailed() {
        if (!NetworkAvailabilityCheck.isOnline()) {
            broadcast(DownloadReceiver.getErrorAction("event"),
                    0,
                    eventJSON,
                    new NetworkErrorException());
        } else {
            int progress = 0;
            // If we have Eventjson attempt to figure out what needs to happen.
            if (eventJSON != null) {
                // Remove this incase we paused it earlier so we can write out the correct flag.
                eventJSON.remove("flag");

                // Defaults to -1 when the JSON has no "progress"; that -1 is then written back on
                // the paused path and makes the error broadcast omit its progress extra.
                progress = eventJSON.optInt("progress", -1);


                // Only a DownloadException, which can come only from the database download stage,
                // keeps the event in the cache as paused; a null or any other exception removes
                // it.
                if (exception instanceof DownloadException) {
                    try {
                        eventJSON.put("flag", "pausedDownload");
                        eventJSON.put("progress", progress);

                        EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
                    } catch (JSONException e) {
                        CCLogger.warn(TAG, "onTaskFailed", String.format("Error setting paused flag. EventDownloadTask: = %s, exception = %s.", eventOid, exception));
                    }
                } else {
                    // Remove the event from the cache.
                    EventCache.getInstance().removeEventFromCache(eventOid);
                }

                if (callback != null) {
                    // This call sits inside the eventJSON null check, so when there is no event
                    // JSON only the broadcast below is sent.
                    callback.onDownloadFailed(taskType, 5,
                            eventOid, exception, isUserInitiated);
                }

            }

            // With a null eventJSON the progress stays 0.
            broadcast(DownloadReceiver.getErrorAction("event"), progress, eventJSON, exception);
        }
    }

    /**
     * Sets the flag first so downloaders and the running task see it, then clears the cache entry,
     * resets the stored record's downloaded flag and deletes the temp files.
     */
    public void cancel() {
        cancel.set(true);

        // Removes the temp flag in the cache so we can repopulate it.
        EventCache.getInstance().removeEventFromCache(eventOid);

        // The record may not exist yet if cancel runs before prepareEvent has saved it.
        Event theEvent = Event.findFirstByOid(Event.class, eventOid);
        if (theEvent != null && theEvent.isDownloaded()) {
            theEvent.setIsDownloaded(false);
            theEvent.save();
        }

        cleanupTempDirectory();
    }

    /**
     * Stops the task through the same flag as cancel, but keeps temp files and the stored record
     * and marks the event as pausedDownload in the cache; with no event JSON only the flag is set.
     */
    public void pause() {
        cancel.set(true);

        if(eventJSON != null) {
            try{
                eventJSON.put("flag", "pausedDownload");
                EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
            } catch(JSONException e) {
                //If exeption ignore we already canceled the download.
            }
        }
    }

    /**
     * Runs the four downloads in a fixed order, setting the stage before each so progress and
     * errors are attributed to it. Between steps only the cancel flag ends the sequence; the
     * results of the asset, theme and icon pack calls are not used, and a missing URL there only
     * logs.
     */
    private boolean downloadEvent(JSONObject eventJSON) {

        this.currentStage = CreateStage.DownloadAssets;

        if (cancel.get()) {
            return false;
        }

        // start downloading the assets if archive has not been downloaded yet
        downloadEventAssets(eventOid, EventRelatedPathHelper.getAssetDownloadUrl(eventJSON));

        this.currentStage = CreateStage.DownloadEventThemes;

        if (cancel.get()) {
            return false;
        }

        downloadEventThemes(eventOid, EventRelatedPathHelper.getAllEventThemesDownloadUrl(eventJSON));

        this.currentStage = CreateStage.DownloadIconPacks;

        if (cancel.get()) {
            return false;
        }

        downloadIconPacks(eventOid, EventRelatedPathHelper.getAllIconPacksDownloadUrl(eventJSON));

        this.currentStage = CreateStage.DownloadDatabase;

        if (cancel.get()) {
            return false;
        }

        downloadEventDatabase(eventJSON, eventJSON.optString("database_url"));

        // fail out if the download of the event was canceled
        if (cancel.get()) {
            return false;
        }

        // The recorded exception comes only from the database stage, so this check reflects the
        // database download.
        if (exception != null) return false;

        // Event isn't marked as downloaded at this moment as it goes through several module stages
        // We should register the event file location as soon as the database file is complete
        EventRegistration eventRegistration = new EventRegistration(eventOid);
        // Registration happens before unpacking and before the record is written as downloaded.
        eventRegistration.register();

        return true;
    }

    /**
     * Skips work when the event is already downloaded or the completed database archive exists, so
     * a run after a pause reuses a finished archive. Returns false only when no downloader could
     * be built, i.e. an empty URL or temp path.
     */
    private boolean downloadEventDatabase(JSONObject eventJSON, String databaseRemoteUrl) {

        boolean success = true;

        // if event isn't downloaded, start downloading it.
        if (!eventJSON.optBoolean("is_downloaded")) {

            String eventOid = eventJSON.optString("oid");

            // if the database record is already downloaded, don't bother redownloading it.
            File databaseArchive = new File(EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid));
            // The completed path appears only after moveDownloadFileToCompleted renames the temp
            // file, so a file here means an earlier run finished this download.
            if (!databaseArchive.exists()) {
                String databaseArchiveTmp = EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid);

                // download the database
                LargeFileDownloader downloader = generateDownloader(databaseRemoteUrl, databaseArchiveTmp);

                if (downloader != null) {
                    downloader.setDelegate(this);
                    downloader.downloadFile();
                } else {
                    CCLogger.error(TAG, "downloadEvent: cannot download event without database remoteUrl.  eventOid=" + eventOid);
                    success = false;
                }
            }

        }

        return success;
    }

    /**
     * Returns true when the completed asset archive already exists or a download was started, and
     * false only when the URL is empty.
     */
    private boolean downloadEventAssets(String eventOid, String remoteUrl) {

        File assetArchive = new File(EventRelatedPathHelper.getAssetArchiveTempPath(eventOid));
        if (!assetArchive.exists()) {
            String tmpAssetPath = EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid);

            LargeFileDownloader assetDownloader = generateDownloader(remoteUrl, tmpAssetPath);
            if (assetDownloader != null) {
                assetDownloader.setDelegate(this);
                assetDownloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without asset url.  skipping.  eventOid=" + eventOid);
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern as the asset download, for the themes archive: an existing completed archive is
     * reused and an empty URL returns false after a warning.
     */
    private boolean downloadEventThemes(String eventOid, String eventThemesPath) {

        File allEventThemesArchive = new File(EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid));

        if (!allEventThemesArchive.exists()) {

            String allEventThemesArchiveTmp = EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid);

            LargeFileDownloader allEventThemesDownloader = generateDownloader(eventThemesPath, allEventThemesArchiveTmp);
            if (allEventThemesDownloader != null) {
                allEventThemesDownloader.setDelegate(this);
                allEventThemesDownloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without event themes url.  skipping.  eventOid=" + eventOid);
                return false;
            }
        }

        return true;
    }

    /**
     * Same pattern again for the icon packs archive, with its own temp and completed paths.
     */
    private boolean downloadIconPacks(String eventOid, String iconPacksPath) {

        File allIconPacksArchive = new File(EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid));

        if (!allIconPacksArchive.exists()) {

            String eventIconPacksArchiveTmp = EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid);

            LargeFileDownloader allIconPacksDownloader = generateDownloader(iconPacksPath, eventIconPacksArchiveTmp);
            if (allIconPacksDownloader != null) {
                allIconPacksDownloader.setDelegate(this);
                allIconPacksDownloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without event themes url.  skipping.  eventOid=" + eventOid);
                return false;
            }
        }

        return true;
    }

    /**
     * Unpacks assets, themes, icon packs and the database in that order; only the database result
     * decides success. The event database is force-reloaded even when unpacking failed.
     */
    protected boolean inflateEvent() {
        unpackAssets();
        unpackEventThemesGraphics();
        unpackIconPacksGraphics();
        boolean success = unpackDatabase();
        StorageManager.getInstance().forceReloadDatabase(new DBContext.EventDb(eventOid));

        return success;
    }

    /**
     * Any existing record, including the one prepareEvent just saved, is deleted and rebuilt from
     * eventJSON with the downloaded flag set, carrying over its event secret; without an existing
     * record the secret is set to null. Returns false when the oid or JSON is null or the save
     * throws.
     */
    protected boolean writeEventInfoToDatabase() {
        boolean success = false;

        if ((eventOid != null) && (eventJSON != null)) {
            this.currentStage = CreateStage.WriteEventRecord;
            // WriteEventRecord maps 0 to 95 and 100 to 100.
            processDidUpdateToPercentComplete(this, 0);

            String eventSecret = null;
            Event existingEvent = SyncObject.findFirstByOid(Event.class, eventOid);
            Event theEvent;

            // the event was already downloaded to some degree, keep its event secret.
            if (existingEvent != null) {

                eventSecret = existingEvent.getEventSecret();

                // clobber the event in the database, in case any of the values changed.
                existingEvent.delete();
            }

            try {
                theEvent = Event.fromJSON(eventJSON);
                theEvent.setIsDownloaded(true);
                theEvent.setEventSecret(eventSecret);

                // fill out the Event model properties from the json and write out.
                theEvent.save();
                success = true;
            } catch (Exception ex) {
                success = false;
                CCLogger.error(TAG, "writeEventInfoToDatabase:", "failed to save event to database", ex);
            }

            processDidUpdateToPercentComplete(this, 100);
        }

        return success;
    }

    /**
     * Extracts the asset archive into the general asset path from FileManager, then copies
     * theme.json into this event's own asset path. The archive is deleted whether or not
     * extraction worked, so a failed unpack needs a fresh download.
     */
    private void unpackAssets() {
        this.currentStage = CreateStage.UnpackAssets;

        String entireEventAssetsZipPath = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
        String absoluteEventPath = FileManager.getAssetAbsolutePath();

        File entireEventAssetsZip = new File(entireEventAssetsZipPath);

        // unpack all of the assets into the regular asset directory
        if (entireEventAssetsZip.exists()) {
            if (FileManager.getInstance().unzipZipArchiveFromPathToPath(
                    entireEventAssetsZipPath, absoluteEventPath, true, this) == null) {
                CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack assets archive for %s.", eventOid));
            } else {
                // Attempted only when the unzip returned non-null.
                if (!moveThemeJsonToEventPath()) {
                    CCLogger.warn(TAG, "inflateEvent: failed to move theme data to event file path.");
                }
            }
        } else {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack assets archive for %s.", eventOid));
        }


        // delete the archive
        File assetZip = new File(entireEventAssetsZipPath);
        if (assetZip.exists()) {
            assetZip.delete();
        }
    }

    /**
     * Copies rather than moves: the source theme.json is left in place. Success needs
     * FileManager.copy to return a value above zero; an IOException leaves it false.
     */
    private boolean moveThemeJsonToEventPath() {
        boolean success = false;
        File themeJson = new File(FileManager.getAssetAbsolutePath(), "theme.json");
        File toPath = new File(FileManager.getEventAssetAbsolutePath(eventOid), "theme.json");

        try {
            if (FileManager.copy(themeJson, toPath) > 0) {
                success = true;
            }
        } catch (IOException ex) {
            // do nothing - we should fall to the fail case
        }
        return success;
    }

    /**
     * Extracts into a destination derived from eventJSON and deletes the archive whatever the
     * outcome; failures only log.
     */
    private void unpackEventThemesGraphics() {
        this.currentStage = CreateStage.UnpackEventThemes;

        String eventThemesPath = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
        String eventAssetDirPath = EventRelatedPathHelper.getAllEventThemesAbsolutePath(eventJSON);

        File eventThemesZip = new File(eventThemesPath);

        if (eventThemesZip.exists()) {
            if (FileManager.getInstance().unzipZipArchiveFromPathToPath(eventThemesPath, eventAssetDirPath, true, this) == null) {
                CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack event themes archive for %s.", eventOid));
            }
        } else {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack event themes archive for %s.", eventOid));
        }
        File eventThemesArchive = new File(eventThemesPath);

        if (eventThemesArchive.exists()) {
            eventThemesArchive.delete();
        }
    }

    /**
     * Same as the themes step, for the icon packs archive and its destination from eventJSON.
     */
    private void unpackIconPacksGraphics() {
        this.currentStage = CreateStage.UnpackIconPacks;

        String iconPacksPath = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
        String destinationPath = EventRelatedPathHelper.getAllIconPacksAbsolutePath(eventJSON);

        File iconPacksZip = new File(iconPacksPath);

        if (iconPacksZip.exists()) {
            if (FileManager.getInstance().unzipZipArchiveFromPathToPath(iconPacksPath, destinationPath, true, this) == null) {
                CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack icon packs archive for %s.", eventOid));
            }
        } else {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack icon packs archive for %s.", eventOid));
        }
        File iconPacksArchive = new File(iconPacksPath);

        if (iconPacksArchive.exists()) {
            iconPacksArchive.delete();
        }
    }

    /**
     * There is no existence check here; a missing archive reaches the unzip call, and a null
     * result from it is what makes this return false. The archive is deleted afterwards either
     * way.
     */
    private boolean unpackDatabase() {

        boolean success = true;
        this.currentStage = CreateStage.UnpackDatabase;

        String databaseFilePath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);

        if (FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(
                databaseFilePath, EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid),
                EventRelatedPathHelper.getDatabaseDestinationFilename(eventOid), true, this) == null) {
            success = false;
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack database for %s.", eventOid));
        }

        File databaseFile = new File(databaseFilePath);

        if (databaseFile.exists()) {
            databaseFile.delete();
        }

        return success;
    }


    /**
     * Blocks the calling thread for up to three minutes while StartupService runs, and only when
     * StartupService.startupTaskNeeded() is true; otherwise returns true at once. await returns
     * false on timeout, which fails the task.
     */
    boolean executeAppStartupTask() {
        boolean success = true;
        if (StartupService.startupTaskNeeded()) {
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            // Registered before startService so a finish broadcast cannot arrive before the
            // receiver exists.
            registerLocalBroadcastReceiver(countDownLatch);

            Intent startupService = new Intent(ApplicationDelegate.getContext(), StartupService.class);
            ApplicationDelegate.getContext().startService(startupService);
            try {
                // the startup can take a while to run, so wait up to three minutes for it to finish.
                success = countDownLatch.await(3, TimeUnit.MINUTES);
            } catch (InterruptedException irex) {
                success = false;
            } finally {
                // Runs on success, timeout and interrupt alike, so the receiver never outlives the
                // wait.
                unregisterLocalBroadcastReceiver();
            }
        }
        return success;
    }

    private void registerLocalBroadcastReceiver(final CountDownLatch latch) {
        // Any intent with the registered action counts the latch down; the receiver is kept in the
        // field so it can be unregistered later.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                latch.countDown();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        lbm.registerReceiver(receiver, filter);
    }

    private void unregisterLocalBroadcastReceiver() {
        // The null check and reset make a second unregister call a no-op.
        if (receiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            lbm.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Builds the fetch URL, sends a JSON request through NetworkQueue and waits on a RequestFuture
     * for up to ten seconds. Only a timeout is retried, by recursing with retries - 1: with 1, a
     * first timeout calls again with 0 and a second timeout returns null.
     */
    protected Event syncEvent(String eventOid, boolean isPreviewEvent, final int retries, String directoryInfoUrl) {
        String eventSecret = null;
        String uri;

        if (!TextUtils.isEmpty(directoryInfoUrl)) {
            Uri eventSyncUri = Uri.parse(directoryInfoUrl);
            // The URL is parsed twice: once to read parameters and once as a builder with its
            // query cleared. For "...?event_secret=s&lang=en" the request uses "...?lang=en" and s
            // is kept for the event; a repeated key keeps only its first value.
            Uri.Builder builder = Uri.parse(directoryInfoUrl).buildUpon().clearQuery();

            // take the event secret out of the query and keep the other parameters
            for (String key : eventSyncUri.getQueryParameterNames()) {
                String value = eventSyncUri.getQueryParameter(key);
                if ("event_secret".equals(key)) {
                    eventSecret = value;
                } else {
                    builder.appendQueryParameter(key, value);
                }
            }

            uri = builder.toString();
        } else {
            CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
            urlBuilder.appendPath(eventOid);

            // Only previews get the access token and preview query parameter; the Access-Token
            // header below is sent on both paths.
            if (isPreviewEvent) {
                urlBuilder.appendAccessToken().appendQueryParameter("preview", "preview");
            }

            uri = urlBuilder.toString();
        }

        final RequestFuture<JSONObject> futureJson = RequestFuture.newFuture();

        final NetworkQueue.CCJsonObjectRequest request =
                new NetworkQueue.CCJsonObjectRequest(uri, null, futureJson, futureJson);
        request.setContentType(MediaType.JSON_UTF_8.toString());
        request.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());
        request.addHeader("Access-Token", AuthenticationHelper.getLocalAccessToken());

        NetworkQueue.getInstance().addToRequestQueue(request);

        JSONObject json;

        try {
            json = futureJson.get(10, TimeUnit.SECONDS);

            if (json != null) {
                // A response without an "event" object, or one that fromJSON turns into null,
                // falls through to return null.
                Event event = Event.fromJSON(json.optJSONObject("event"));
                if (event != null) {
                    // The secret taken from the URL replaces the parsed one only when non-empty.
                    if (!TextUtils.isEmpty(eventSecret)) {
                        event.setEventSecret(eventSecret);
                    }

                    event.setUpdatedBy("S");

                    return event;
                }
            }
        } catch (InterruptedException e) {
            // Interruptions and request errors return null at once without retry.
            return null;
        } catch (ExecutionException e) {
            return null;
        } catch (TimeoutException e) {
            // When retries reaches 0, a timeout falls through to return null.
            if (retries > 0) {
                return syncEvent(eventOid, isPreviewEvent, retries - 1, directoryInfoUrl);
            }
        }

        return null;
    }

    /**
     * Returns null when either string is empty, which the download methods treat as "skip". Every
     * caller passes a temp file path, not a folder, as the second argument.
     */
    LargeFileDownloader generateDownloader(String remoteUrl, String localDirectory){
        if (!TextUtils.isEmpty(remoteUrl) && !TextUtils.isEmpty(localDirectory)) {
            return new LargeFileDownloader(remoteUrl, localDirectory, cancel);
        }
        return null;
    }

    /**
     * Finds the completed path by matching the downloader's local path against the four "while
     * downloading" temp paths of this event; an unmatched path or missing temp file moves nothing.
     * An existing completed file is deleted first so the rename can take its place. Example: the
     * database temp path is renamed to getDatabaseArchiveTempPath.
     */
    protected boolean moveDownloadFileToCompleted(LargeFileDownloader theDownloader) {
        boolean moved = false;

        if (theDownloader != null) {
            String tempFilePath = theDownloader.getPathLocal();
            if (tempFilePath != null) {

                String completeDownloadFilePath = null;
                if (tempFilePath.equals(EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid))) {
                    completeDownloadFilePath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);
                } else if (tempFilePath.equals(EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid))) {
                    completeDownloadFilePath = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
                } else if (tempFilePath.equals(EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid))) {
                    completeDownloadFilePath = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
                } else if (tempFilePath.equals(EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid))) {
                    completeDownloadFilePath = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
                }

                if (completeDownloadFilePath != null) {
                    File tempFile = new File(tempFilePath);
                    File completedFile = new File(completeDownloadFilePath);
                    if (tempFile.exists()) {
                        if (completedFile.exists()) {
                            completedFile.delete();
                        }
                        moved = tempFile.renameTo(completedFile);
                    }
                }
            }
        }

        return moved;
    }

    /**
     * Deletes the event folder, its database folder and the temp directory, reporting progress
     * through RemoveStage values. It leaves currentStage at RemoveStage.Finished until the create
     * flow assigns its next stage.
     */
    private void removeDownload() {
        //If we get an error then the download failed. Remove the event folder

        processDidBeginTask(this, "Starting.");

        // set the initial current module stage and percent complete
        // without these, the broadcasts will not be sent and the UI will not
        // be updated when an error/exception occurs
        this.currentStage = RemoveStage.Initialize;
        processDidUpdateToPercentComplete(this, 0);

        String eventDirectoryPath = EventRelatedPathHelper.getEventFolder(eventOid);
        File eventDirectory = new File(eventDirectoryPath);

        // remove the assets dir
        this.currentStage = RemoveStage.RemoveAssets;
        // No percent is reported during the deletion, so RemoveAssets never produces a broadcast
        // of its own.
        FileManager.getInstance().deleteDirectory(eventDirectory);

        // remove the db dir
        if (EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid) != null) {
            File eventDbDirectory = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid));
            FileManager.getInstance().deleteDirectory(eventDbDirectory);
        }

        cleanupTempDirectory();

        this.currentStage = RemoveStage.Finished;
        // Finished maps to 100, so the removal ends with a 100 broadcast unless 100 was already
        // the last value.
        processDidUpdateToPercentComplete(this, 100);
    }

    protected void broadcast(String eventType, int progress, JSONObject eventJSON) {
        // Same as the four-argument form, with no exception extra.
        broadcast(eventType, progress, eventJSON, null);
    }

    /**
     * Progress -1 means "omit the extra" and logs a warning; the JSON is sent as a string and the
     * exception as a serializable extra. Nothing is sent while the app is not in the foreground,
     * so listeners can miss any of these events.
     */
    protected void broadcast(String eventType, int progress, JSONObject eventJSON, Exception e) {
        Intent broadcast = new Intent(eventType);
        if (progress != -1) {
            broadcast.putExtra("progress", progress);
        } else {
            CCLogger.warn(TAG, "broadcast", "progress not specified for action=" + eventType);
        }

        broadcast.putExtra("EventDownloadService.Extra.EventOid", eventOid);

        if (eventJSON != null) {
            broadcast.putExtra("downloadJSONObject", eventJSON.toString());
        }

        if (e != null) {
            broadcast.putExtra("exception", e);
        }

        if (ApplicationDelegate.isForegrounded()) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(broadcast);
        }
    }

    // region ILongRunningProcessDelegate
    @Override
    public void processDidBeginTask(Object theProcessingObject, String message) {
        // Begin reports from downloaders or unzip calls are ignored; only this task's own calls
        // send the start broadcast.
        if (theProcessingObject instanceof EventDownloadTask) {
            // notify listeners that the download has started
            broadcast(DownloadReceiver.getStartAction("event"), -1, eventJSON);
        }
    }


    /**
     * Records the exception only during the database download. An error with the exact message
     * "download stopped" while the cancel flag is set is logged as a stop; any other error deletes
     * the event's files through removeDownload.
     */
    @Override
    public void processDidError(Object theProcessingObject, String errorMessage, Exception theException) {
        //Currently the download module's download failed. Handle this by removing the event folder as the download failed

        // keep errors encountered while downloading the database
        if (currentStage != null && currentStage == CreateStage.DownloadDatabase) {
            exception = theException;
        }

        if ("download stopped".equals(errorMessage) && cancel.get()) {
            CCLogger.warn(TAG, "processDidError", "task was canceled/paused.");
        } else {
            CCLogger.error(TAG, "processDidError", String.format("Error at stage = %s. %s. Removing event files", currentStage, errorMessage));
            removeDownload();
        }
    }

    /**
     * Called both by this class and by downloaders and unzip calls with this task as delegate.
     * Example: DownloadDatabase spans 40–60, so 50 maps to 40 + round(50 × 0.2) = 50; a following
     * 51 gives round(10.2) = 10, also 50, and is not broadcast.
     */
    @Override
    public void processDidUpdateToPercentComplete(Object theProcessingObject, int percent) {
        if (this.currentStage != null) {

            // multiply the currentStage percentage by percent to get an accurate representation
            // of the event's load progress
            int percentOfTotal = this.currentStage.percentOfTotal(percent);

            if (percentOfTotal != previousPercentOfTotal) {
                previousPercentOfTotal = percentOfTotal;
                broadcast(DownloadReceiver.getUpdateAction("event"),
                        percentOfTotal,
                        eventJSON);
            }
        }
    }

    @Override
    public void processDidComplete(Object theProcessingObject, String message) {
        // Only downloader completions trigger the rename; completions from unzip calls are
        // ignored.
        if (theProcessingObject instanceof LargeFileDownloader) {
            LargeFileDownloader theDownloader = (LargeFileDownloader) theProcessingObject;
            moveDownloadFileToCompleted(theDownloader);
        }
    }


    // endregion

    // region IModuleStage

    public interface IModuleStage {

        /**
         * Maps a step's own 0–100 percent into the overall task percent.
         */
        public int percentOfTotal(int percentComplete);
    }

    /**
     * Consecutive ranges cover 0 to 100 in the order prepareEvent runs the steps; Initialize and
     * Finished are zero-width and always map to 0 and 100.
     */
    public enum CreateStage implements IModuleStage {
        Initialize(0, 0, "Initializing..."),
        DownloadAssets(0, 20, "Downloading assets..."),
        DownloadEventThemes(20, 30, "Downloading event themes graphics..."),
        DownloadIconPacks(30, 40, "Downloading icon packs graphics..."),
        DownloadDatabase(40, 60, "Downloading database..."),
        UnpackAssets(60, 75, "Unpacking assets..."),
        UnpackEventThemes(75, 80, "Unpacking event themes graphics..."),
        UnpackIconPacks(80, 85, "Unpacking icon packs graphics..."),
        UnpackDatabase(85, 95, "Unpacking database..."),
        WriteEventRecord(95, 100, "Writing to database..."),
        Finished(100, 100, "Done.");

        private final int startPercent;
        private final int endPercent;

        CreateStage(int percentFrom, int percentTo, String defaultAlertText) {
            this.startPercent = percentFrom;
            this.endPercent = percentTo;

        }

        /**
         * No clamping: 0–100 stays inside the stage's range, other inputs do not. Example for
         * UnpackAssets (60–75): 50 gives 50 × 0.15 = 7.5, Math.round makes 8, so 68; 150 would
         * give 83.
         */
        @Override
        public int percentOfTotal(int percentComplete) {

            int range = endPercent - startPercent;

            float percentConverter = range / 100f;

            float partialPercentage = percentComplete * percentConverter;

            return Math.round(partialPercentage) + startPercent;

        }
    }

    /**
     * Used only by removeDownload, which sets Initialize, RemoveAssets and Finished.
     */
    public enum RemoveStage implements IModuleStage {
        Initialize(0, 0, "Initializing..."),
        RemoveAssets(0, 75, "Removing assets..."),
        RemoveEventRecord(75, 100, "Removing from database..."),
        Finished(100, 100, "Done.");

        private final int startPercent;
        private final int endPercent;

        RemoveStage(int percentFrom, int percentTo, String defaultAlertText) {
            this.startPercent = percentFrom;
            this.endPercent = percentTo;

        }

        /**
         * Same formula as CreateStage; for RemoveAssets (0–75) an input of 40 gives 40 × 0.75 =
         * 30.
         */
        @Override
        public int percentOfTotal(int percentComplete) {

            int range = endPercent - startPercent;

            float percentConverter = range / 100f;

            float partialPercentage = percentComplete * percentConverter;

            return Math.round(partialPercentage) + startPercent;

        }
    }

    // endregion
}

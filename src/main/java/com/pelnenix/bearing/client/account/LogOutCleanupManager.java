package com.pelnenix.bearing.client.account;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class has all the steps required when a user logs out.  Best to put functionality here.
 */
class LogOutCleanupManager
{
    private static final String TAG = LogOutCleanupManager.class.getSimpleName();

    private static final String[] USER_DATA_TABLES = {
        "bookmarks", "compass_items", "ratings", "contacts", "reminders", "schedule_items",
        "schedule_item_invitees", "notifications", "user_groups", "attendees", "deleted_items",
        "attachments"
    };

    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    /**
     * Runs the logout steps for the selected event when one is set, or for the app-level account
     * otherwise, then clears app-wide data once no user profiles remain.
     */
    protected void clean()
    {
        // Always remove the last time this app tried to get notifications.
        EventSetting.deleteSettingForName("notificationLastSyncDate");

        // An empty or null selected-event oid routes to the account branch, and if the user is not
        // an app user either, only the profile check and the preview flag cleanup run.
        String oid = Event.getSelectedEventOid();
        if (!TextUtils.isEmpty(oid))
        {
            // If an event was selected, unsubscribe from notifications so the user doesn't get any
            // more since the user logged out of this event.
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(oid);
            // Clearing the event's user data comes before reloading the player and broadcasting,
            // so listeners read the logged-out state.
            clearSelectedEventUserData();
            clearPlayerData(oid);

            // Notify data listeners about updated user
            User.broadcastUserChanged(true /* forceReload */, oid);
        }
        else if (User.getInstance().isAuthenticatedAsAppUser())
        {
            // otherwise, no event was selected - just logging out using CC account.
            clearCCUserData();

            // Notify data listeners about updated user
            User.broadcastUserChanged();
        }

        // If the user has no more user profiles then clear out the application user data.
        if (!User.getInstance().hasUserProfiles())
        {
            // This is checked after the branches above, because clearing profiles there can empty
            // the profile list and trigger this step within the same logout.
            onNoMoreUserProfiles();
        }

        // Finally, remove the "has hidden events in preview" flag.
        clearHasHiddenEventsInPreview();
    }

    /**
     * Logs out of one event by oid without relying on the selected event; an empty oid only clears
     * the sync date and the preview flag.
     */
    protected void clean(String eventOid)
    {
        // Always remove the last time this app tried to get notifications.
        EventSetting.deleteSettingForName("notificationLastSyncDate");
        if (!TextUtils.isEmpty(eventOid))
        {
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);
            clearEventUserData(eventOid);
        }

        clearHasHiddenEventsInPreview();
    }

    /**
     * Once the user no longer has any user profiles associated with an event, clear things
     * that are specific to the user.  This includes paused/cached downloads and app settings.
     */
    private void onNoMoreUserProfiles()
    {
        clearCachedDownloads();
        cleanAppSettings();
    }

    /**
     * Perform operations when a user has been logged in using CC credentials, but has not selected
     * an event to browse.
     */
    private void clearCCUserData()
    {
        clearUserInfo();
        clearCookies();
        clearPreviewEvents();
        clearEventData();
        onLogout();
        // The client is rebuilt only after cookies and event data are gone, so new requests carry
        // no old session state.
        CompassHttpClient.reinitialize();
    }

    /**
     * Perform operations when the logout is initiated by the selected event.  This will only clear
     * the profile related to the current event.
     */
    private void clearSelectedEventUserData()
    {
        if(Event.getSelectedEvent() != null)
        {
            // The oid is read here while the event is still selected, because clearEventData below
            // may change the selection.
            clearCurrentProfile(Event.getSelectedEventOid());
            clearCookies();
            clearEventData(null, Event.getSelectedEvent());
            onLogout();
            CompassHttpClient.reinitialize();
            PendingNotificationsCount.getInstance().clear();
        }
    }

    /**
     * Similar to {@link #clearSelectedEventUserData()}, but these operations are based on an
     * event id rather than a selected event.
     * @param eventOid The ID of the event to log out of.
     */
    private void clearEventUserData(String eventOid)
    {
        if(eventOid != null)
        {
            // Since the user has effectively logged out of the event, reset the last login user
            // identifier.
            PreferencesHelper.setLastUser("", eventOid);

            clearCurrentProfile(eventOid);
            clearCookies();
            clearEventData(eventOid, null);
            onLogout();
            CompassHttpClient.reinitialize();
        }
    }

    private void cleanAppSettings()
    {
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncBookmarks");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncRatings");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncSchedule");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "hasUserCheckedInToSessionOnce");

        // Clear the 'my badge' cache
        AppSetting.deleteSettingForName("my_badge_cache");
    }

    /**
     * Remove preview events along with any downloads for those events.
     */
    private void clearPreviewEvents()
    {
        // Events that were downloaded also get their respondent token, files and event profile
        // removed, but every preview event row is deleted either way.
        List<Event> events = Event.getEvents(null, true);
        if(!events.isEmpty())
        {
            for (Event event : events)
            {
                if (event.isPreview())
                {
                    if (event.isDownloaded())
                    {
                        SurveyRespondentAccessToken.clearRespondentForEvent(event.getOid());
                        EventRemovalTask task = new EventRemovalTask(event.getOid());
                        task.removeEvent();
                        User.getInstance().clearEventProfile(event.getOid());
                    }

                    event.delete();
                }
            }
        }
    }

    /**
     * Clear all downloads and data associated with the downloaded events.
     */
    private void clearEventData()
    {
        // Every downloaded event except the selected one is cleared first, and the selected event
        // is cleared last, so it ends up as the active database and selection.
        List<Event> downloadedEvents = Event.getDownloadedEvents();

        try
        {
            Event selectedEvent = Event.getSelectedEvent();
            for (Event event : downloadedEvents)
            {
                // This is a reference comparison, so a different instance with the same oid as the
                // selected event is cleared in the loop and then again below.
                if(selectedEvent != event)
                {
                    // This should be the first time an event will be cleared, so pass in
                    // null for the eventOid.
                    clearEventData(null, event);
                }
            }

            if (selectedEvent != null)
            {
                clearEventData(null, selectedEvent);
            }
            else
            {
                // Make sure the user is not taken back to event guide
                Event.setSelectedEvent((Event) null);
            }
        }
        catch (Exception e)
        {
            // One failure stops the remaining events from being cleared; the error is logged
            // rather than thrown, so logout continues.
            CCLogger.error(TAG, "clearEventData",
                    String.format("Error deleting cached events. Error message = %s", e.getLocalizedMessage()), e);
        }
    }

    /**
     * With a null oid the event's own database is selected and cleared; with an oid, that event's
     * database is opened and cleared. If both arguments are empty this does nothing.
     */
    private void clearEventData(String eventOid, Event selectedEvent)
    {
        // If the event ID is not valid, then its assumed that only the current event
        // should be cleared.
        if(!TextUtils.isEmpty(eventOid) || selectedEvent != null)
        {
            if(TextUtils.isEmpty(eventOid))
            {
                eventOid = selectedEvent.getOid();
            }

            // stop attendee sync before logging out
            clearAttendeeSyncData();

            // reset respondent back to web user
            SurveyRespondentAccessToken.resetRespondentAsAnonymousUserForEvent(eventOid);

            // If the given event is not the one being cleared, close its database and
            // select it before removing alarms.
            if (selectedEvent != null && !selectedEvent.getOid().equals(Event.getSelectedEventOid()))
            {
                // This database is closed before the event is selected so the next access reopens
                // it fresh for the chosen event.
                StorageManager.getInstance().closeEventDatabase(selectedEvent.getOid());
                Event.setSelectedEvent(selectedEvent);
            }

            if(!TextUtils.isEmpty(eventOid))
            {
                // Make sure the appropriate database is open.
                StorageManager.setEventDatabaseOid(eventOid);
            }

            ReminderManager mgr = new ReminderManager(ApplicationDelegate.getContext());
            mgr.removeAllAlarmsForLogOut();

            // The helper is fetched after the database switch above, so the deletes hit the
            // intended event database.
            DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

            for (String tableName : USER_DATA_TABLES) {
                if(DEBUG) {
                    CCLogger.log(TAG, "clearEventData: clearing objects of table="+tableName);
                }
                // A table absent from this event's schema is skipped rather than failing the
                // delete loop.
                if (databaseQueryHelper.isTableExists(tableName, DBContext.DBContextType.EVENT))
                {
                    databaseQueryHelper.deleteAll(DBContext.DBContextType.EVENT, tableName);
                }
            }

            FeedItem.clearLikesIncludesYouInUnfilteredFeeds();
            FeedItem.clearFlagsIncludesYouInUnfilteredFeeds();

            EventSetting.cleanupOnLogout();

            // Turns off the rights-change dialog setting.
            AccessHandler.setShowRightsChangeDialogSetting(false);
        }
    }

    private void clearAttendeeSyncData() {
        AttendeeSync attendeeSync = new AttendeeSync();
        attendeeSync.stopAttendeeSync();
        EventSetting.deleteSettingForName("attendeeNextSync");
        EventSetting.deleteSettingForName("attendeeRemainingUrls");
    }

    /**
     * Clear the player cache and load the new current player.
     * @param eventOid The ID of the event to load the current player for.
     */
    private void clearPlayerData(String eventOid)
    {
        // When the game feature is off, the player cache is left as is.
        if(ApplicationSettings.isFeatureEnabled("game"))
        {
            Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
            Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
        }
    }

    private void onLogout()
    {
        // Notify that the stream view can refresh UI components (for example, "Toggle Include You
        // in feed" checkbox).
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    /**
     * Remove any downloads that were previously paused or cached, then delete the setting
     * that records them.
     */
    private void clearCachedDownloads()
    {
        AppSetting pausedEventSetting = AppSetting.settingForName("cachedDownloadInfo");
        // A setting that is missing or empty is left alone, and a parse failure still deletes the
        // setting below, so bad JSON is not retried on the next logout.
        if(pausedEventSetting != null && !TextUtils.isEmpty(pausedEventSetting.getAttributeValue()))
        {
            // Within the app setting, the paused event json object or array is stored.  Instantiating the json
            // for that value could throw an error if the value could not be converted to json.
            try
            {
                JSONArray pausedEventsJson;
                // A value starting with "{" is read as a single object and wrapped in an array,
                // but only if it parses to an event with an oid.
                if(pausedEventSetting.getAttributeValue().startsWith("{"))
                {
                    // The setting may hold a single JSON object instead of an array.
                    JSONObject singleJson = new JSONObject(pausedEventSetting.getAttributeValue());
                    Event cachedEvent = Event.fromJSON(singleJson);
                    pausedEventsJson = new JSONArray();
                    if (cachedEvent.getOid() != null) {
                        pausedEventsJson.put(singleJson);
                    }
                }
                else
                {
                    // Otherwise the setting holds a JSON array.
                    pausedEventsJson = new JSONArray(pausedEventSetting.getAttributeValue());
                }
                for (int i = 0; i < pausedEventsJson.length(); i++)
                {
                    JSONObject pausedEventJson = pausedEventsJson.getJSONObject(i);
                    // An entry without "oid" gives an empty string, which is passed to the removal
                    // task as is.
                    EventRemovalTask removalTask = new EventRemovalTask(pausedEventJson.optString("oid"));
                    removalTask.removeEvent();
                }
            }
            catch (Exception e)
            {
                // This is an indicator that the json-String stored in the app setting could not be parsed.
                CCLogger.error(TAG, "clearCachedDownloads",
                        String.format("Error - failed to parse json for paused events = %s. Error message = %s", pausedEventSetting, e.getLocalizedMessage()), e);
            }

            pausedEventSetting.delete();
        }
    }

    private void clearCookies()
    {
        // Delete cached cookies so old session/profile-related cookies are not reused.
        CookieSyncManager.createInstance(ApplicationDelegate.getContext());
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
    }

    /**
     * Clear access tokens and profiles associated with the current user.  This does not
     * clear out profiles for user's that are browsing the event guide -- just clears out
     * the user object associated with logging in to an event using CC credentials.
     */
    private void clearUserInfo()
    {
        // Make sure to clear access token
        AuthenticationHelper.clearAccessToken();

        // The ident is read before the cached profile is cleared, so the badge cache entry for the
        // outgoing user is removed.
        String oldIdent = User.getInstance().getIdent();
        MyBadgeCache cache = new MyBadgeCache();
        cache.remove(oldIdent).save();

        // Make sure to clear current user object
        User.getInstance().clearCachedProfile(null);
        User.getInstance().updateAppAccessTokenInfo();
    }

    /**
     * Clear profile information associated with the current event.
     * @param eventOid The ID of the event to clear user profile for.
     */
    private void clearCurrentProfile(String eventOid)
    {
        // The event profile is cleared first, then the cached profile, then the profile list is
        // recomputed from what remains.
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().clearCachedProfile(eventOid);
        User.getInstance().updateUserProfiles();
    }

    private void clearHasHiddenEventsInPreview()
    {
        // Remove this AppSetting as it is valid only before log out.
        AppSetting.deleteSettingForName("has_hidden_events_in_preview");
    }
}

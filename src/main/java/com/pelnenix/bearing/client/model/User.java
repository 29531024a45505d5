/*
 * Keeps one shared model of the signed-in user: a cached user JSON whose "extra" and "info"
 * objects answer name, avatar, admin, organizer, association, blocking and lead-gatherer
 * questions. Which store is read or written depends on the token: a token with a non-empty
 * "limited_to" lives in the selected event's UserProfile, while any other token and its user info
 * live in the app-level "tokenInfo" and "userInfo" settings. update, updateSynchronously and
 * associateEvent fetch the user from the server. The result flows through handleUserUpdate into
 * processUserResult, which saves it only when its md5 differs. reload then re-reads the tokens and
 * the cached user, and local broadcasts tell listeners.
 */
package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * User - singleton model for handling current user access
 */
public class User {

    /**
     * Gates the detailed log lines used throughout this class.
     */
    private static boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;
    private static final String TAG = User.class.getSimpleName();

    private static volatile User _instance = null;

    /**
     * The user JSON last read by reload. It is null when there is no token or no stored info, and
     * every getter goes through getExtras or getInfo so that null is tolerated.
     */
    protected JSONObject cachedUser;
    /**
     * Refreshed only by updateAppAccessTokenInfo while no event is selected. With an event
     * selected it keeps its previous value.
     */
    private AccessTokenInfo appAccessTokenInfo;
    /**
     * Cached result of the profile row count, refreshed by updateUserProfiles. getAccessToken and
     * handleUserUpdate read it instead of querying storage each time.
     */
    private boolean hasUserProfiles;
    /**
     * Raised while a user fetch is running, so isUpdating() can report it to other threads without
     * locking.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);
    /**
     * The last status parsed by checkUserCredentials. A failed or unparsable check leaves the
     * earlier value in place.
     */
    private Status credentialStatus;

    /**
     * Loads the profile flag, the app token and the cached user at construction, so a fresh
     * instance answers queries from stored data straight away.
     */
    protected User() {
        reload();
    }

    /**
     * Creates the instance lazily under the class lock. The first call therefore performs the
     * storage reads done by reload.
     */
    public static synchronized User getInstance() {
        if ( _instance == null ) {
            _instance = new User();
        }

        return _instance;
    }

    /**
     * org.json's isNull is true both for a missing key and for a JSON null, so this returns ""
     * rather than the text "null" in either case. The same holds for the display and last name
     * getters.
     */
    public String getFirstName() {
        return getExtras().isNull( "first_name" ) ? "" : getExtras().optString( "first_name" );
    }

    public String getDisplayName() {
        return getExtras().isNull( "display_name" ) ? "" : getExtras().optString( "display_name" );
    }

    /**
     * Passes all three name parts to FullName, with empty strings for any that are absent, and
     * returns its text.
     */
    public String displayName() {
        return new FullName(getFirstName(), getLastName(), getDisplayName()).toString();
    }

    public String getLastName() {
        return getExtras().isNull( "last_name" ) ? "" : getExtras().optString( "last_name" );
    }

    /**
     * Without a cached user the first loadable stays null, so only the default avatar resource is
     * supplied to the SizedLoadable alongside the given dimensions.
     */
    public ILoadable getUserIcon() {

        ListLoadable bitmap = null;
        if(cachedUser != null) {
            bitmap = new ListLoadable(null, getUserIconUrl(), DBContext.DBContextType.APP);
            bitmap.setIcon(false);

        }

        return new SizedLoadable(bitmap, new ResLoadable(R.drawable.default_avatar_round), 100, 100);
    }

    private JSONObject getAdminAttributes() {
        return getExtras().optJSONObject( "admin_attributes" );
    }

    /**
     * Both event lists come back null when their key is missing, and arrayContainsValue treats a
     * null list as not containing the oid.
     */
    private JSONArray getBlockedEvents() {
        return getExtras().optJSONArray("blocked_event_oids");
    }

    private JSONArray getVisibleOnAttendeeListEventOids() {
        return getExtras().optJSONArray("visible_on_attendee_list_event_oids");
    }

    /**
     * Requires an app-level token to be loaded. It then reads the "admin" flag from the stored app
     * "userInfo" setting, not from cachedUser. A missing "extra" object throws a JSONException,
     * which is swallowed, so the result stays false.
     */
    public boolean isAdminAtAppLevel() {
        boolean isAdmin = false;

        AccessTokenInfo tokenInfo = getAppAccessTokenInfo();
        if ( tokenInfo != null ) {
            JSONObject tokenJson = (JSONObject) SettingsHelper.settingJSONForName( "userInfo", DBContext.DBContextType.APP );
            if ( tokenJson != null ) {
                try {
                    JSONObject extras = tokenJson.getJSONObject( "extra" );
                    JSONObject adminAttributes = extras.optJSONObject( "admin_attributes" );
                    if ( adminAttributes != null ) {
                        isAdmin = adminAttributes.optBoolean( "admin" );
                    }
                }
                catch ( JSONException e ) {}
            }
        }

        return isAdmin;
    }

    /**
     * Exact string match against "visible_on_attendee_list_event_oids". A null oid or a missing
     * list gives false.
     */
    public boolean isVisibleOnAttendeeList(String eventOid){
        JSONArray arr = getVisibleOnAttendeeListEventOids();
        return arrayContainsValue(arr, eventOid);
    }

    /**
     * Prefers "admin_event_oids" and falls back to "event_oids" only when that key is absent. For
     * example, {"event_oids":["a"]} yields ["a"], while an "admin_event_oids" value that is not an
     * array yields null with no fallback.
     */
    public JSONArray getAdminEventOids() {
        JSONArray eventOids = null;

        JSONObject adminAttributes = getAdminAttributes();
        if ( adminAttributes != null ) {
            if ( adminAttributes.has( "admin_event_oids" ) ) {
                eventOids = adminAttributes.optJSONArray( "admin_event_oids" );
            }
            else {
                eventOids = adminAttributes.optJSONArray( "event_oids" );
            }
        }

        return eventOids;
    }

    public String getIdent() {
        return getExtras().optString("ident");
    }

    /**
     * True only for a non-empty array, so an empty "admin_event_oids" list counts as having none.
     */
    public boolean hasAdminEventOids() {
        JSONArray eventOids = getAdminEventOids();
        return eventOids != null && eventOids.length() > 0;
    }

    public boolean isUpdating() {
        return isUpdating.get();
    }

    /**
     * Loads every stored Event (null criteria) and removes the preview events this user may no
     * longer preview. For downloaded ones, the content is removed through EventRemovalTask by oid
     * before the row itself is deleted.
     */
    public void deleteDissociatedPreviewEvents() {
        List<Event> events = Event.findByCriteria(Event.class, null);
        if (!events.isEmpty()) {
            for (Event event : events) {
                boolean isDissociatedPreviewEvent = !isUserAllowedToPreviewViewEvent(event);
                if (isDissociatedPreviewEvent) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "deleteDissociatedPreviewEvents", String.format("deleting previously associated and downloaded preview event : event = %s", event));
                    }
                    if (event.isDownloaded()) {
                        new EventRemovalTask(event.getOid()).removeEvent();
                    }
                    event.delete();
                }
            }
        }
    }

    /**
     * Applies the same test as deleteDissociatedPreviewEvents, so the count equals what that
     * method would remove against the same stored data.
     */
    public int getDissociatedPreviewEventsCount() {
        List<Event> events = Event.findByCriteria(Event.class, null);
        int dissociatedPreviewEvents = 0;
        if (!events.isEmpty()) {
            for (Event event : events) {
                boolean isDissociatedPreviewEvent = !isUserAllowedToPreviewViewEvent(event);
                if (isDissociatedPreviewEvent) {
                    dissociatedPreviewEvents++;
                }
            }
        }
        return dissociatedPreviewEvents;
    }

    /**
     * Non-preview events always pass. A preview event passes only if the user organizes it or is
     * an app-level admin. For example, with preview event "e1", admin event oids ["e2"] and no
     * admin flag, the result is false and the event counts as dissociated.
     */
    private boolean isUserAllowedToPreviewViewEvent(Event event) {
        boolean isNotPreviewEvent = !event.isPreview();
        boolean isOrgForEvent = User.getInstance().isOrganizerForEvent(event.getOid());
        boolean isAtAppLevelAdmin = User.getInstance().isAdminAtAppLevel();
        return isNotPreviewEvent || isOrgForEvent || isAtAppLevelAdmin;
    }

    public boolean isImportant() {
        boolean isImportant = false;

        // An app-level admin or an organizer of at least one event counts as important, and
        // canPreviewEvents relies on this.
        if ( isAdminAtAppLevel() || isOrganizer() ) {
            isImportant = true;
        }
        return isImportant;
    }

    public boolean canPreviewEvents() {
        return User.getInstance().isImportant();
    }

    /**
     * Needs admin_attributes to be present, its "admin" flag false or missing, and a non-empty
     * admin event list. A user whose cached extras carry admin true is therefore not an organizer
     * here.
     */
    @Deprecated
    public boolean isOrganizer() {
        boolean isOrganizer = false;

        JSONObject adminAttributes = getAdminAttributes();
        if ( adminAttributes != null && !adminAttributes.optBoolean( "admin" ) && hasAdminEventOids() ) {
            isOrganizer = true;
        }
        return isOrganizer;
    }

    /**
     * Linear scan with exact equality. A null oid never matches, because equals(null) is false.
     */
    @Deprecated
    public boolean isOrganizerForEvent( String oid ) {
        boolean isOrganizerForEvent = false;
        JSONArray adminEventOids = getAdminEventOids();
        String eventOid = null;
        if ( adminEventOids != null ) {
            for ( int i = 0; i < adminEventOids.length(); i++ ) {
                eventOid = adminEventOids.optString( i );
                if ( eventOid.equals( oid ) ) {
                    isOrganizerForEvent = true;
                    break;
                }
            }
        }

        return isOrganizerForEvent;
    }

    /**
     * Never returns null. It hands back a fresh empty object when there is no cached user or no
     * "extra" object, so callers can chain opt* calls; anything written to that empty object is
     * not kept.
     */
    protected JSONObject getExtras() {
        if (DEBUG) {
            CCLogger.log(TAG, "getExtras", String.format("cachedUser = %s", cachedUser));
        }

        JSONObject extra = new JSONObject();
        if ( cachedUser != null ) {
            try {
                extra = cachedUser.getJSONObject( "extra" );
            }
            catch ( JSONException e ) {}
        }
        return extra;
    }

    /**
     * Same fallback as getExtras for the "info" object, which only getEmail reads.
     */
    private JSONObject getInfo() {
        JSONObject info = new JSONObject();
        if ( cachedUser != null ) {
            try {
                info = cachedUser.getJSONObject( "info" );
            }
            catch ( JSONException e ) {}
        }
        return info;
    }

    public String getUserIconUrl() {
        return getExtras().optString( "avatar_url" );
    }

    public String getEmail() {
        return getInfo().optString( "email" );
    }

    public String getOid() {
        return getExtras().optString( "oid" );
    }

    public JSONArray getAssociatedEventOids() {
        return getExtras().optJSONArray( "event_oids" );
    }

    public String getMetricId() {
        return getExtras().optString( "metric_id" );
    }

    /**
     * True whenever reload found stored user info. associateEvent checks this before refreshing.
     */
    public boolean hasProfileInfo() {
        return cachedUser != null;
    }

    /**
     * Drops only the in-memory copy. The stored app "userInfo" is deleted only when no event oid
     * is given, and the event profile is left untouched, so a later reload can bring the user back
     * from that profile.
     */
    public void clearCachedProfile(String eventOid) {
        cachedUser = null;
        if ( TextUtils.isEmpty( eventOid ) ) {// no event given: clear the app-level user info
            AppSetting.deleteSettingForName( "userInfo" );
        }
    }

    /**
     * The app token must be refreshed before getCurrentUserInfo runs. With no event selected, that
     * lookup goes through getAccessTokenInfo, which returns the appAccessTokenInfo field.
     */
    public void reload() {
        updateUserProfiles();
        updateAppAccessTokenInfo();
        cachedUser = getCurrentUserInfo();

        if (DEBUG) {
            CCLogger.log(TAG, "reload", String.format("Loaded user info from app settings. User name = %s %s, Email = %s", getFirstName(), getLastName(), getEmail()));
        }
    }

    public String getAccessToken() {
        return getAccessToken(false);
    }

    /**
     * With an event selected, the token comes only from that event's profile, and only when any
     * profiles exist, with no fallback to the app token. Without a selected event, the app token
     * is returned unless isRegCodeOnly is true, in which case the result is null.
     */
    public String getAccessToken(boolean isRegCodeOnly) {
        String accessToken = null;
        AccessTokenInfo tokenInfo = null;
        if ( Event.getSelectedEvent() != null ) {
            if ( hasUserProfiles() ) {
                UserProfile profile = UserProfile.getSelectedEventProfile();
                if ( profile != null ) {
                    try {
                        // The profile stores the token as JSON text. A parse failure is logged and
                        // leaves the result null.
                        tokenInfo = new AccessTokenInfo( profile.getAccessToken() );
                        if ( tokenInfo != null ) {
                            accessToken = tokenInfo.getAccessToken();
                        }
                    }
                    catch ( JSONException e ) {
                        CCLogger.error( TAG, "getAccessToken", String.format( "Error - unable to parse access token. Error message = %s", e.getLocalizedMessage() ), e );
                    }
                }
            }
        }
        else if (!isRegCodeOnly){
            tokenInfo = getAppAccessTokenInfo();
            if ( tokenInfo != null ) {
                accessToken = tokenInfo.getAccessToken();
            }
        }

        return accessToken;
    }

    /**
     * Reflects the last updateAppAccessTokenInfo run, not a fresh read of the settings.
     */
    public boolean isAuthenticatedAsAppUser() {
        return getAppAccessTokenInfo() != null;
    }

    public boolean hasUserProfiles() {
        return hasUserProfiles;
    }

    public void updateUserProfiles() {
        hasUserProfiles = UserProfile.getCount( UserProfile.class ) > 0;
    }

    /**
     * Acts only while no event is selected, so selecting an event freezes the current app token. A
     * missing "tokenInfo" setting clears it to null.
     */
    public void updateAppAccessTokenInfo() {
        if ( Event.getSelectedEvent() == null ) {
            JSONObject tokenJson = (JSONObject) SettingsHelper.settingJSONForName( "tokenInfo", DBContext.DBContextType.APP );
            if ( tokenJson == null ) {
                appAccessTokenInfo = null;
            }
            else {
                appAccessTokenInfo = new AccessTokenInfo( tokenJson );
            }
        }
    }

    public AccessTokenInfo getAppAccessTokenInfo() {
        return appAccessTokenInfo;
    }

    /**
     * Unlike getAccessToken, this skips the hasUserProfiles check, and parse errors silently yield
     * null.
     */
    public AccessTokenInfo getAccessTokenInfo() {
        AccessTokenInfo tokenInfo = null;
        if ( Event.getSelectedEvent() != null ) {
            UserProfile profile = UserProfile.getSelectedEventProfile();
            if ( profile != null ) {
                try {
                    tokenInfo = new AccessTokenInfo( profile.getAccessToken() );
                }
                catch ( JSONException e ) {}
            }
        }
        else {
            tokenInfo = getAppAccessTokenInfo();
        }

        return tokenInfo;
    }

    /**
     * Null input does nothing, and malformed JSON is logged. A token with a non-empty "limited_to"
     * is written into that event's profile; any other token becomes the app "tokenInfo" setting.
     * Each write runs in an app-database transaction.
     */
    public void setAccessToken( String accessToken ) {
        try {
            if ( accessToken != null ) {
                final AccessTokenInfo token = new AccessTokenInfo( accessToken );

                if ( token.isRegCodeUser() ) {
                    DatabaseQueryHelper dqh = StorageManager.getInstance().getDatabaseQueryHelper();
                    dqh.executeInTransaction(DBContext.DBContextType.APP, new DBTransaction() {
                        @Override
                        public boolean runWithDb(SQLiteDatabaseHolder db) {
                            // Reuses the existing profile for that event, so a new token replaces
                            // the old one instead of adding a second profile. The event oid and
                            // the associated events are both set to the "limited_to" value.
                            UserProfile profile = UserProfile.getEventProfile(token.getLimitedTo());
                            if ( profile == null ) {
                                profile = new UserProfile();
                            }
                            profile.setEventOid(token.getLimitedTo());
                            profile.setAssociatedEvents(token.getLimitedTo());
                            profile.setAccessToken(token.toString());
                            profile.setIdent( "" );

                            profile.save();

                            // Refreshed inside the transaction so that hasUserProfiles already
                            // reflects the new profile when this call returns.
                            updateUserProfiles();
                            return true;
                        }
                    });
                }
                else {
                    DatabaseQueryHelper dqh = StorageManager.getInstance().getDatabaseQueryHelper();
                    dqh.executeInTransaction(DBContext.DBContextType.APP, new DBTransaction() {
                        @Override
                        public boolean runWithDb(SQLiteDatabaseHolder db) {
                            AppSetting.saveSettingValueForName(token.toString(), "tokenInfo", true);
                            // Reloads the app token from the setting just saved. The reload takes
                            // effect only while no event is selected.
                            User.getInstance().updateAppAccessTokenInfo();

                            return true;
                        }
                    });
                }
            }
        }
        catch ( JSONException e ) {
            CCLogger.error( TAG, "setAccessToken", String.format( "Error saving access token. Error message = %s", e.getLocalizedMessage() ), e );
        }
    }

    public void clearEventProfile(String eventOid) {
        UserProfile.deleteEventProfile( eventOid );
    }

    public boolean hasProfileForEvent( String eventOid ) {
        return UserProfile.hasProfileForEvent( eventOid );
    }

    /**
     * Invalidates the current avatar loadable, asks the handler to load a fresh one, then
     * broadcasts "com.pelnenix.userUpdated" locally so views redraw.
     */
    public void updateAvatar( BitmapHandler bitmapHandler ) {
        deleteAvatar();

        bitmapHandler.load( getUserIcon(), null );

        Intent intent = new Intent("com.pelnenix.userUpdated");
        LocalBroadcastManager.getInstance( ApplicationDelegate.getContext())
                .sendBroadcast(intent);
    }

    /**
     * Asynchronous fetch that returns immediately when the user is not authenticated. A non-null
     * body goes through handleUserUpdate and then refreshes the profile flag.
     */
    public void update() {
        if(DEBUG) {
            CCLogger.verbose(TAG, "update", "Fetching Async");
        }
        if (!AuthenticationHelper.isAuthenticated()){
            CCLogger.verbose(TAG, "update", "cannot update user.  not authenticated!");
            return;
        }

        String urlString = buildFetchUserRequestUrl();

        CompassHttpClient.getInstance().get(urlString, new HttpClientResultCallback() {

            public void didStartRequest() {
                // The flag is raised when the request starts and cleared when it finishes or fails.
                isUpdating.set( true );
            }

            public void didFinishRequest( int statusCode, HttpHeaders headers, Object result ) {
                if ( result == null ) {
                    CCLogger.error( TAG, "Result was null" );
                } else {
                    try {
                        // Re-parsing the result's text accepts any result whose toString is JSON
                        // object text. A parse failure is logged and the stored user is left
                        // unchanged.
                        JSONObject resultObject = new JSONObject(result.toString());
                        handleUserUpdate( resultObject );
                        updateUserProfiles();
                    } catch (JSONException e) {
                        CCLogger.error( TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
                    }
                }
                isUpdating.set( false );
            }

            public void didFinishWithError( HubError hubError ) {
                isUpdating.set( false );

                if ( hubError != null ) {
                    CCLogger.error( TAG,
                            "didFinishWithError", "failed to get result. statusCode=" + hubError.getStatusCode() + "  hubError="
                                    + hubError.getHubErrorMessage() );
                }
                else {
		        	CCLogger.error( TAG, "didFinishWithError: failed to get result.  no hub error generated." );
                }
            }

        });
    }

    /**
     * Blocks the caller for up to 8000 ms. Any interruption, timeout or request error is logged
     * and leaves the stored user as it was.
     */
    public void updateSynchronously() {
        if ( !AuthenticationHelper.isAuthenticated() ) {
            return;
        }

        // Set before the request so isUpdating() is true for the whole blocking wait; cleared
        // once the wait ends, however it ends.
        isUpdating.set(true);

        CCLogger.verbose(TAG, "updateSynchronously", "");
        String urlString = buildFetchUserRequestUrl();

        // The future serves as both the success and the error listener, so get returns the parsed
        // body or throws an ExecutionException that wraps the request error.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(urlString, null, future, future);

        NetworkQueue.getInstance().addToRequestQueue(request);
        try {
            JSONObject updatedUserInfo = future.get(8000L, TimeUnit.MILLISECONDS);

            if ( updatedUserInfo != null ) {
                handleUserUpdate( updatedUserInfo );
            }

        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            CCLogger.error( TAG, "updateSynchronously: ",e.getMessage());

        }
        isUpdating.set(false);

    }

    /**
     * For users with event profiles, the credentials are checked first with a blocking request,
     * which on "merged" may log out and store a new token. Everything after processUserResult runs
     * only when the stored info actually changed.
     */
    private void handleUserUpdate(JSONObject updatedUserInfo) {

        if(hasUserProfiles()) {
            checkUserCredentials();
        }

        if ( processUserResult( updatedUserInfo )) {
            // Re-reads the tokens and the user from storage, so cachedUser picks up what
            // processUserResult just saved.
            reload();

            if ( DEBUG ) {
                CCLogger.log( TAG, "handleUserUpdate", "Sending BroadcastActions.ACTION_USER_UPDATED" );
            }
            isUpdating.set( false );

            if ( AuthenticationHelper.isAuthenticated() ) {
                // An app-level token requests respondent tokens for all downloaded events;
                // otherwise only the selected event gets one.
                if ( getInstance().isAuthenticatedAsAppUser() ) {
                    SurveyRespondentAccessToken.requestNewRespondentAccessTokenForDownloadedEvents();
                }
                else {
                    SurveyRespondentAccessToken.requestNewRepondentAccessTokenForEvent( Event.getSelectedEventOid() );
                }
            }

            // getUserGroupOids may return null, for example with no selected event.
            // updateUserGroupOids decides whether observers of the selected event's
            // "group-restrictions" URI are notified.
            if (UserGroup.updateUserGroupOids(getUserGroupOids())) {
                Uri uri = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "group-restrictions").build();
                EventContentProvider.notifyForUri(uri, Event.getSelectedEvent(), ApplicationDelegate.getContext().getContentResolver());
            }

            // remove notification last fetch attribute
            EventSetting.deleteSettingForName( "notificationLastSyncDate" );

            Intent intent = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance( ApplicationDelegate.getContext())
                    .sendBroadcast(intent);
        }

        isUpdating.set( false );
    }

    /**
     * Blocking call. It returns null when there are no profiles or the body is not a JSON object.
     * Otherwise it parses "status", defaulting to "invalid"; unknown text is logged and keeps the
     * previous status. On a request error it logs and returns the earlier status.
     */
    public Status checkUserCredentials() {
    	
    	if(DEBUG) {
            CCLogger.log(TAG, "checkUserCredentials", "Checking user credentials async");
        }

        if(!hasUserProfiles()) return null;
    	
    	String urlString = buildCheckCredentialsUrl();

        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(urlString);

        if (result.getError() == null) {

            Object uncastResult = result.getResult() != null ? result.getResult().getObject() : null;

            // Anything other than a JSON object body is treated as no result, ending the check
            // with null.
            if(uncastResult instanceof  JSONObject) {

                uncastResult = (JSONObject) uncastResult;

            }
            else {

                uncastResult = null;
            }

            if(uncastResult == null) return null;

            String statusString = ((JSONObject)uncastResult).optString("status", "invalid");

            if ( DEBUG ) {
                CCLogger.log( TAG, "checkUserCredentials", String.format( "updated user info = %s", uncastResult ) );
            }

            try {
                // valueOf matches constant names, which here equal the server's status text.
                credentialStatus = User.Status.valueOf(statusString);
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "checkUserCredentials: ", "invalid status for user. status=" + statusString);
            }

            // With the "login_update" feature off, a merged account is logged out. The response
            // body is then stored as the new token JSON, and its "limited_to" decides whether it
            // goes to an event profile or to the app setting.
            if(!ApplicationSettings.isFeatureEnabled("login_update") && credentialStatus == Status.merged){
                AuthenticationHelper.logOut(null);

                String accessToken = uncastResult.toString();

                setAccessToken(accessToken);

            }

        }
        else {

            HubError hubError = result.getError();

            CCLogger.error(TAG,
                    "checkUserCredentials", "failed to get result. statusCode=" + hubError.getStatusCode() + " hubError="
                            + hubError.getHubErrorMessage());

        }

        return credentialStatus;
    }

    /**
     * Each constant's name equals its text, so server text round-trips: "merged" maps to merged,
     * whose toString is "merged".
     */
    public enum Status {
        invalid("invalid"),
        ok("ok"),
        pending("pending"),
        merged("merged");

        private final String text;

        private Status(final String text) {
            this.text = text;
        }

        @Override
        public String toString() { return text;}

    }

    /**
     * Returns true only when the info changed and was saved. A null token or a token with
     * "limited_to" saves into the selected event's profile, created if missing, keeping the prior
     * JSON as lastUserJson. Any other token saves to the app "userInfo" setting.
     */
    protected boolean processUserResult( JSONObject resultObject ) {
        if ( DEBUG ) {
            CCLogger.log( TAG, "processUserResult", String.format( "resultObject = %s", resultObject ) );
        }

        boolean updated = false;

        if ( resultObject == null ) return updated;

        AccessTokenInfo tokenInfo = getAccessTokenInfo();
        JSONObject userInfo = getCurrentUserInfo();
        boolean hasUserInfoChanged = hasUserInfoChanged( userInfo, resultObject );

        if ( hasUserInfoChanged ) {

            // Deleted old icon
            deleteAvatar();

            // Save the updated user info.
            if ( tokenInfo == null || tokenInfo.isRegCodeUser() ) {
                String eventOid = Event.getSelectedEventOid();
                // With no selected event there is no profile to save into, so the method reports
                // no update even though the avatar was already invalidated.
                if ( eventOid == null ) {
                    CCLogger.error( TAG, "processUserResult", "Error - Could not find token for app or event." );
                    return updated;
                }

                UserProfile profile = UserProfile.getSelectedEventProfile();
                if ( profile == null ) {
                    profile = new UserProfile();
                    profile.setEventOid( Event.getSelectedEventOid() );
                }

                profile.setUserJson(resultObject.toString());
                if ( userInfo != null ) {
                    profile.setLastUserJson(userInfo.toString());
                }
                long rowID = profile.save();
                // A negative row id means the save failed. No broadcast is sent, and
                // handleUserUpdate skips its refresh steps.
                if ( rowID < 0 ) {
                    CCLogger.error( TAG, "processUserResult", "Error - unable to save updated user info." );
                    return updated;
                }

                // Tells listeners that a registration-code user changed and for which event. The
                // app-level branch sends the same broadcast with false and no event.
                broadcastUserChanged( true, Event.getSelectedEventOid() );
            }
            else {
                AppSetting.saveSettingValueForName(resultObject.toString(), "userInfo", true);

                broadcastUserChanged();
            }

            updated = true;

            if ( DEBUG ) {
                CCLogger.log( TAG, "processUserResult", String.format( "user updated = %s, resultObject = %s", updated, resultObject ) );
            }
        }
        else {
            if ( DEBUG ) {
                CCLogger.log( TAG, "processUserResult", String.format( "user updated = %s, resultObject = %s", updated, resultObject ) );
            }
        }

        return updated;
    }

    /**
     * Invalidates the sized avatar loadable built for the current cached user.
     */
    private void deleteAvatar() {
        BaseLoadable avatar = (BaseLoadable) getUserIcon();
        
        avatar.invalidate();
    }

    /**
     * A null new user is never a change. Otherwise a missing old user or differing md5 text counts
     * as a change, with a missing md5 read as "". For example, two objects that both lack "md5"
     * compare equal, so the fetched info is not saved.
     */
    private boolean hasUserInfoChanged(JSONObject oldUser, JSONObject newUser) {
        boolean hasUserInfoChanged = false;
        if ( newUser != null ) {

			/*
             * The user info counts as changed when there is no stored user
			 * or when the md5 strings of the stored and the fetched user
			 * info differ.
			 */

            if ( oldUser == null || oldUser.optString( "md5", "" ).compareTo( newUser.optString( "md5", "" ) ) != 0 ) {
                hasUserInfoChanged = true;
            }

            if ( DEBUG ) {
                CCLogger.log( TAG, "hasUserInfoChanged", String.format( "current user md5 = %s, new user md5 = %s", oldUser == null ? "NULL" : oldUser.optString( "md5", "NULL" ), newUser.optString( "md5", "NULL" ) ) );

            }
        }

        return hasUserInfoChanged;
    }

    /**
     * An app token reads the app "userInfo" setting, and a token with "limited_to" reads the
     * selected event's profile. The result is null with no token, or with a "limited_to" token and
     * no selected event.
     */
    private JSONObject getCurrentUserInfo() {
        JSONObject userInfo = null;

        AccessTokenInfo tokenInfo = getAccessTokenInfo();
        if ( tokenInfo != null ) {
            if ( !tokenInfo.isRegCodeUser() ) {
                userInfo = (JSONObject) SettingsHelper.settingJSONForName( "userInfo", DBContext.DBContextType.APP );
            }
            else {
                if ( Event.getSelectedEvent() == null ) return null;
                UserProfile profile = UserProfile.getSelectedEventProfile();
                if ( profile != null ) {
                    userInfo = profile.getUserInfoJson();
                }
            }
        }

        return userInfo;
    }

    /**
     * The access token is added by CompassUriBuilder itself. The check-credentials URL is built
     * the same way.
     */
    protected static String buildFetchUserRequestUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_USER_FETCH_URL);

        builder.appendAccessToken();
        return builder.toString();
    }

    /**
     * Only non-null values are appended, so a null oid or token simply leaves that query parameter
     * out.
     */
    protected static String buildEventAssociationUrl(String eventOid, String accessToken) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ASSOCIATED_EVENT_URL);

        if (eventOid != null) {
            builder.appendQueryParameter("event_oid", eventOid);
        }
        if (accessToken != null) {
            builder.appendQueryParameter("access_token", accessToken);
        }

        return builder.toString();
    }

    protected static String buildCheckCredentialsUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_CREDENTIALS);
        builder.appendAccessToken();

        return builder.toString();
    }

    /**
     * Returns silently for an empty oid or an unauthenticated user, and with a warning when no
     * local token exists. The delegate's didFinishRequest is called only for status 200 or 202,
     * after update() is triggered when profile info is loaded.
     */
    public void associateEvent(final String eventOid, final HttpClientResultCallback delegate) {

        if (StringUtility.isNullOrEmpty(eventOid)) {
            return;
        }

        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }

        String accessToken = AuthenticationHelper.getLocalAccessToken();
        if ( StringUtility.isNullOrEmpty( accessToken ) ) {
            CCLogger.warn( getClass().getSimpleName() + ":associateEvent cannot associate event without authenticated user token.  event oid = " + eventOid );
            return;
        }

        final String urlString = buildEventAssociationUrl(eventOid, accessToken);
        CompassHttpClient client = CompassHttpClient.getInstance();
        client.post(urlString, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                delegate.didStartRequest();
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                if ( HttpURLConnection.HTTP_ACCEPTED == statusCode ||
                     HttpURLConnection.HTTP_OK == statusCode ) {
                    // we were successful
                    if ( User.getInstance().hasProfileInfo() ) {
                        User.getInstance().update();
                    }
                    delegate.didFinishRequest( statusCode, headers, result );
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                delegate.didFinishWithError( error );
            }
        });
    }

    /**
     * Checks the extras' "event_oids" list with exact string matching. A null oid or a missing
     * list gives false.
     */
    public boolean isAssociatedWithEvent( String eventOid ) {
        boolean associated = false;

        JSONArray userEvents = getAssociatedEventOids();
        associated = isAssociatedWithEvent( eventOid, userEvents );

        return associated;
    }

    private boolean isAssociatedWithEvent( String eventOid, JSONArray userEvents ) {

        boolean found = false;
        if ( eventOid != null && userEvents != null) {
            String currEventOid;
            for ( int i = 0; i < userEvents.length(); i++ ) {
                currEventOid = userEvents.optString( i );
                if ( currEventOid.compareTo( eventOid ) == 0 ) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Lower-cases the enum constant name with Locale.US, avoiding locale-specific casing, and
     * compares it with each "authentications" entry. A constant named ABC matches the entry "abc"
     * but not "Abc".
     */
    public boolean isAuthenticated( SocialNetwork network ) {

        JSONArray networks = getExtras().optJSONArray( "authentications" );
        if ( networks != null && network != null ) {
            String currNetwork;
            for ( int i = 0; i < networks.length(); i++ ) {
                currNetwork = networks.optString( i );
                if ( network.name().toLowerCase( Locale.US ).compareTo( currNetwork ) == 0 ) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isBlockedFromEvent( String eventOid ) {
        JSONArray blockedOids = getBlockedEvents();
        return arrayContainsValue( blockedOids, eventOid );
    }

    /**
     * Entries that cannot be read as strings are skipped. A null array or a null value gives
     * false.
     */
    protected boolean arrayContainsValue( JSONArray array, String value ) {
        if(array != null && value != null) {
            for(int i = 0; i < array.length(); i++) {
                try {
                    String entry = array.getString(i);
                    if(entry.equals(value)) {
                        return true;
                    }
                } catch (JSONException e) {
                }
            }
        }
        return false;
    }
    
    public Status getCredentialStatus() {
    	
    	return credentialStatus;
    }

    // this method checks to see if the user is a lead gatherer for the Event
    // they currently have selected in the application.
    public boolean isLeadGathererForSelectedEvent() {
        // A role counts only when it has the type, organization_oid, event_oid and submit_url
        // keys, its type is "lead_gatherer", and its event_oid equals the selected event. With no
        // selected event the oid is null and nothing matches.
        boolean isLeadGatherer = false;

        String eventOid = Event.getSelectedEventOid();
        JSONArray roles = getRoles();
        if ( roles != null ) {
            JSONObject json = null;
            for ( int i = 0; i < roles.length(); i++ ) {
                json = roles.optJSONObject( i );
                if ( json != null && json.has("type")&& json.has("organization_oid")&& json.has("event_oid")
                        && json.has("submit_url")) {

                    if ( "lead_gatherer".equals( json.optString( "type" ) )
                            && json.optString( "event_oid" ).equals( eventOid ) ) {
                        isLeadGatherer = true;
                        break;
                    }
                }
            }
        }

        return isLeadGatherer;
    }

    /**
     * Unlike isLeadGathererForSelectedEvent, organization_oid is not required here. The first
     * matching role's submit_url is returned, or null if no role matches.
     */
    public String getLeadSubmitUrl() {
        String submitUrl = null;

        JSONArray roles = getRoles();
        if ( roles != null ) {
            JSONObject json = null;
            for ( int i = 0; i < roles.length(); i++ ) {
                json = roles.optJSONObject( i );

                if ( json != null && json.has("type")&& json.has("event_oid") && json.has("submit_url")) {

                    if ( "lead_gatherer".equals( json.optString( "type" ) ) && json.optString( "event_oid" ).equals( Event.getSelectedEventOid() ) ) {
                        submitUrl = json.optString( "submit_url" );
                        break;
                    }
                }
            }
        }

        return submitUrl;
    }

    /**
     * For the first matching lead-gatherer role, loads its Organization by oid and then the Survey
     * by that organization's lead retrieval survey oid. Roles whose organization is missing or has
     * no survey oid are passed over and the scan continues.
     */
    public com.pelnenix.bearing.client.model.Survey getLeadRetrievalSimpleSurvey() {
        com.pelnenix.bearing.client.model.Survey survey = null;

        String eventOid = Event.getSelectedEventOid();
        JSONArray roles = getRoles();
        if ( roles != null ) {
            JSONObject json = null;
            for ( int i = 0; i < roles.length(); i++ ) {
                json = roles.optJSONObject( i );
                if ( json != null && json.has("type")&& json.has("organization_oid")&& json.has("event_oid")
                        && json.has("submit_url")) {

                    if ( "lead_gatherer".equals( json.optString( "type" ) )
                            && json.optString( "event_oid" ).equals( eventOid ) ) {
                        // found the role, now find the org with the lead retrieval survey oid attached to it.
                        String orgOid = json.optString("organization_oid");
                        Organization org = SyncObject.findFirstByOid(Organization.class, orgOid);
                        if ( org != null ) {
                            // now that we have the org, get the lead retrieval survey attached to it.
                            if ( org.getLeadRetrievalSurveyOid() != null ) {
                                survey = SyncObject.findFirstByOid(com.pelnenix.bearing.client.model.Survey.class,
                                        org.getLeadRetrievalSurveyOid());
                                // Stops at the first organization that has a survey oid, even if
                                // the survey lookup itself came back empty.
                                break;
                            }
                        }
                    }
                }
            }
        }

        return survey;
    }

    private JSONArray getRoles() {

        return getExtras().optJSONArray( "roles" );
    }

    /**
     * Returns null with no selected event, or when "event_group_oids" or the event's entry is
     * missing. For example, {"event_group_oids":{"e1":["g1","g2"]}} with e1 selected yields
     * ["g1","g2"], converted by Jackson from the array's JSON text.
     */
    public List<String> getUserGroupOids(){

        String eventOid = Event.getSelectedEventOid();

        if(eventOid == null){
            return null;
        }

        try {
            JSONObject eventsGroupOids =  getExtras().getJSONObject("event_group_oids");

            JSONArray groupOids = eventsGroupOids.getJSONArray(eventOid);
            ObjectMapper mapper = new ObjectMapper();
            TypeFactory typeFactory = TypeFactory.defaultInstance();
            return mapper.readValue(groupOids.toString(), typeFactory.constructCollectionType(List.class, String.class));
        } catch (JSONException | IOException e) {
            CCLogger.warn(TAG, "getUserGroupOids", "Could not parse group oids for user - " + e.getMessage());
        }

        return null;
    }

    /**
     * Uses the given oid rather than the selected event, and does not require submit_url. It
     * returns the first lead-gatherer role's organization_oid; roles that throw on reading are
     * skipped.
     */
    public String getOrganizationOidForEvent(String eventOid) {
        if(TextUtils.isEmpty(eventOid)) return null;
        JSONArray roles = getRoles();
        if (roles != null) {
            JSONObject json;
            for (int i = 0; i < roles.length(); i++) {
                json = roles. optJSONObject(i);
                if(json == null) continue;
                try {
                    if (json.has("event_oid") && eventOid.equals(json.getString("event_oid"))) {
                        if (json.has("type") && "lead_gatherer".equals(json.getString("type")) && json.has("organization_oid")) {
                            return json.getString("organization_oid");
                        }
                    }
                } catch (JSONException ignored) {}
            }
        }

        return null;
    }

    /**
     * Sends a local broadcast so only in-process receivers get the user and event details.
     */
    public static void broadcastUserChanged(boolean isRegUser, String eventOid) {
        Intent intent = new Intent("com.pelnenix.userChanged");
        intent.putExtra("is_reg_user", isRegUser);
        intent.putExtra("event_oid", eventOid);
        LocalBroadcastManager.getInstance( ApplicationDelegate.getContext())
                .sendBroadcast(intent);

    }
    
    public static void broadcastUserChanged() {
        broadcastUserChanged( false, null );
    }

    /**
     * Wraps the token JSON and allows a null token, for which the getters return null, false or 0.
     * A missing "limited_to" reads as "", so such a token is not a registration-code token.
     */
    public static class AccessTokenInfo {
        private JSONObject token;

        public AccessTokenInfo( String accessToken ) throws JSONException {
            // A null string yields a null token rather than an exception. Malformed text throws a
            // JSONException to the caller.
            this(accessToken != null ? new JSONObject( accessToken ) : null );
        }

        public AccessTokenInfo( JSONObject token ) {
            this.token = token;
        }

        public String getAccessToken() {
            return token == null ? null : token.optString( "access_token" );
        }

        public String getLimitedTo() {
            return token == null ? null : token.optString( "limited_to" );
        }

        public boolean isRegCodeUser() {
            return token != null && !TextUtils.isEmpty( getLimitedTo() );
        }

        /**
         * Returns the JSON text that setAccessToken stores and that the String constructor parses
         * back.
         */
        public String toString() {
            return token == null ? null : token.toString();
        }

        public boolean equals(Object object) {
            boolean isEqual = false;
            if ( object != null ) {
                if ( object == this ) {
                    isEqual = true;
                }
                else if (object instanceof AccessTokenInfo) {
                    AccessTokenInfo tokenInfo = (AccessTokenInfo) object;

                    // equality is decided by the hash codes of the wrapped tokens
                    if ( hashCode() == tokenInfo.hashCode() ) {
                        isEqual = true;
                    }
                }
            }

            return isEqual;
        }

        public int hashCode() {
            return token == null ? 0 : token.hashCode();
        }
    }

}

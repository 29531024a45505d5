package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in of a user who is limited to one event (a registration-code user): the access token
 * and the user JSON fetched for that event. Kept in the app database, one row per event.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "user_profiles")
public class UserProfile extends SyncObject {

    private static final String TAG = UserProfile.class.getSimpleName();

    /**
     * Column names of the user_profiles table, also used in the query criteria below.
     */
    private static final String EVENT_OID = "event_oid";
    private static final String ASSOCIATED_EVENTS = "associated_events";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String IDENT = "ident";
    private static final String USER_JSON = "user_json";
    private static final String LAST_USER_JSON = "last_user_json";

    public UserProfile() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The base properties first, then these six columns in this order.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(EVENT_OID, String.class);
        toReturn.put(ASSOCIATED_EVENTS, String.class);
        toReturn.put(ACCESS_TOKEN, String.class);
        toReturn.put(IDENT, String.class);
        toReturn.put(USER_JSON, String.class);
        toReturn.put(LAST_USER_JSON, String.class);
        return toReturn;
    }

    /**
     * Returns the profile of the selected event, or null when no event is selected or it has no
     * profile.
     */
    public static UserProfile getSelectedEventProfile() {
        // The selected event oid may be null; getEventProfile answers null for it without a query.
        return getEventProfile(Event.getSelectedEventOid());
    }

    /**
     * Returns the profile of the given event, or null.
     */
    public static UserProfile getEventProfile(String eventOid) {
        // A null or empty oid matches no profile, so no query runs.
        if (TextUtils.isEmpty(eventOid)) {
            return null;
        }
        // One row per event, so the first match is the event's profile.
        return findFirstByCriteria(UserProfile.class, EVENT_OID + " = ?", eventOid);
    }

    /**
     * Deletes the profile of the given event, if there is one.
     */
    public static void deleteEventProfile(String eventOid) {
        // A null or empty oid deletes nothing, so no criteria are built from it.
        if (!TextUtils.isEmpty(eventOid)) {
            deleteByCriteria(UserProfile.class, null, EVENT_OID + " = ?", new String[]{eventOid});
        }
    }

    /**
     * Returns true when the given event has a profile.
     */
    public static boolean hasProfileForEvent(String eventOid) {
        // Short-circuits: a null or empty oid is false without a count query.
        return !TextUtils.isEmpty(eventOid) && getCount(UserProfile.class, EVENT_OID + " = ?", eventOid) > 0;
    }

    /**
     * Returns the access token JSON text, as the login gave it.
     */
    public String getAccessToken() {
        // Returned as stored; it is not parsed here.
        return getAsString(ACCESS_TOKEN);
    }

    public void setAccessToken(String token) {
        put(ACCESS_TOKEN, token);
    }

    public void setEventOid(String eventOid) {
        put(EVENT_OID, eventOid);
    }

    public void setAssociatedEvents(String events) {
        put(ASSOCIATED_EVENTS, events);
    }

    public void setIdent(String ident) {
        put(IDENT, ident);
    }

    public void setUserJson(String json) {
        put(USER_JSON, json);
    }

    public void setLastUserJson(String json) {
        put(LAST_USER_JSON, json);
    }

    /**
     * Returns the stored user JSON, or null when there is none or it cannot be read.
     */
    public JSONObject getUserInfoJson() {
        String json = getAsString(USER_JSON);
        // An empty value counts as no user JSON, not as a parse error.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // An unparseable value is logged with its event oid and answered as null instead of
            // throwing.
            CCLogger.error(TAG, "getUserInfoJson", String.format("Error reading user json of event %s. Error message = %s",
                    getAsString(EVENT_OID), e.getLocalizedMessage()), e);
            return null;
        }
    }
}

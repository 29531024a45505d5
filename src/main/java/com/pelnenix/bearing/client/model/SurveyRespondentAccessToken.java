package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The token under which the signed-in user answers an event's surveys (the survey respondent).
 * The Hub hands it out at {@code <hub>/client/v3/events/<eventOid>/respondents} (POST, answering
 * {"respondent": {"access_token": ...}}); it is kept in the app database, one row per event. An
 * event without a token answers as an anonymous respondent.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "survey_respondent_access_tokens")
public class SurveyRespondentAccessToken extends SyncObject {

    private static final String TAG = SurveyRespondentAccessToken.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;

    private static final String EVENT_OID = "event_oid";
    private static final String ACCESS_TOKEN = "access_token";

    public SurveyRespondentAccessToken() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(EVENT_OID, String.class);
        toReturn.put(ACCESS_TOKEN, String.class);
        return toReturn;
    }

    /**
     * Requests a new respondent token for every downloaded event, in the background.
     */
    public static void requestNewRespondentAccessTokenForDownloadedEvents() {
        for (Event event : Event.getDownloadedEvents()) {
            // Each event gets its own background request, so one failing does not stop the others.
            requestNewRepondentAccessTokenForEvent(event.getOid());
        }
    }

    /**
     * Requests a new respondent token for the event from the Hub, as the signed-in user, and
     * stores it. Runs in the background; a failed request keeps the stored token.
     */
    public static void requestNewRepondentAccessTokenForEvent(final String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        // The user's token is read now, while the caller's event is still the selected one.
        final String url = new CompassUriBuilder(CompassUriBuilder.getSurveyRespondentUrl(eventOid)).appendAccessToken().toString();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The request body is an empty JSON object. The respondent is decided by the URL
                // built above.
                CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, new JSONObject());
                // On an HTTP or Hub error the token already stored for the event, if any, stays in
                // place.
                if (result.getError() != null) {
                    CCLogger.error(TAG, "requestNewRepondentAccessTokenForEvent", String.format(
                            "Error requesting a respondent token for event %s. statusCode = %s, hubError = %s", eventOid,
                            result.getError().getStatusCode(), result.getError().getHubErrorMessage()));
                    return;
                }
                // Each level of the answer may be missing or of another type. Any gap leaves the
                // token null, and it is handled as no token.
                Object body = result.getResult() == null ? null : result.getResult().getObject();
                JSONObject respondent = body instanceof JSONObject ? ((JSONObject) body).optJSONObject("respondent") : null;
                String token = respondent == null ? null : respondent.optString(ACCESS_TOKEN, null);
                // An empty token is not stored, so a token already held for the event is kept.
                if (TextUtils.isEmpty(token)) {
                    CCLogger.warn(TAG, "requestNewRepondentAccessTokenForEvent", String.format("no respondent token for event %s in %s", eventOid, body));
                    return;
                }
                storeAccessToken(eventOid, token);
            }
        });
    }

    /**
     * Drops the user's respondent token of the event, so its surveys are answered anonymously.
     */
    public static void resetRespondentAsAnonymousUserForEvent(String eventOid) {
        // The row and its event_oid stay and only the token is cleared. clearRespondentForEvent
        // deletes the row instead.
        SurveyRespondentAccessToken respondent = respondentForEvent(eventOid);
        if (respondent != null) {
            respondent.put(ACCESS_TOKEN, null);
            respondent.save();
        }
    }

    /**
     * Removes everything kept about the event's respondent.
     */
    public static void clearRespondentForEvent(String eventOid) {
        if (!TextUtils.isEmpty(eventOid)) {
            // A null table name makes deleteByCriteria use this class's table. An empty event oid
            // deletes nothing.
            deleteByCriteria(SurveyRespondentAccessToken.class, null, EVENT_OID + " = ?", new String[]{eventOid});
        }
    }

    private static SurveyRespondentAccessToken respondentForEvent(String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return null;
        }
        // When several rows match, only the first is returned.
        return findFirstByCriteria(SurveyRespondentAccessToken.class, EVENT_OID + " = ?", eventOid);
    }

    private static void storeAccessToken(String eventOid, String token) {
        SurveyRespondentAccessToken respondent = respondentForEvent(eventOid);
        // Reusing the event's row keeps one row per event. A new row is made only when none
        // exists.
        if (respondent == null) {
            respondent = new SurveyRespondentAccessToken();
            respondent.put(EVENT_OID, eventOid);
        }
        respondent.put(ACCESS_TOKEN, token);
        respondent.save();
        if (DEBUG) {
            CCLogger.log(TAG, "storeAccessToken", String.format("stored a respondent token for event %s", eventOid));
        }
    }
}

/*
 * Runs as an Android Service that collects usage metrics and hands them to a Mixpanel-backed
 * SharedTracker. Static entry points call the running instance held in a static field; when that
 * field is still null, some of them instead pack the request into an Intent with an integer task
 * code, which onStartCommand passes through parseIntent to the matching on* method, and the rest
 * drop the request. Tracked actions end in onLogAction, which adds shared parameters and calls
 * track, and track also bumps per-session counters. Page views are held back until the next page
 * arrives so each carries a duration. App-session and event-session end metrics report the
 * counters, sync statistics and notification counts gathered between start and end.
 */
package com.pelnenix.bearing.analytics;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.Environment;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.MixpanelSharedTracker;
import com.pelnenix.util.analytics.SharedTracker;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service intended to collect and record metrics
 */
public class AnalyticsEngine extends Service {

    /**
     * Gates every verbose CCLogger call in this class; messaging counters use their own
     * DebugConstants flag instead.
     */
    public static final boolean DEBUG = DebugConstants.DEBUG_METRICS;
    public static final String TAG = AnalyticsEngine.class.getSimpleName();

    /**
     * Static cache filled on first use by getReleaseVersion from a string resource; onLogAction
     * attaches it to every action, so all instances share it.
     */
    private static String releaseVersion;

    /**
     * Identity passed to the tracker's identify calls. It is static so getMetricId can read it
     * without an instance; null means not yet resolved, which makes onStartCommand run
     * onResetMetricId and makes getMetricId send a reset intent.
     */
    private static String metricId;
    /**
     * Assigned only in onStartCommand and never reset in this class; static helpers test it for
     * null to choose between a direct call and an intent, or to drop the metric.
     */
    private static AnalyticsEngine instance;

    /**
     * Created lazily by getSharedTracker on first request; every tracking and super-property call
     * goes through that getter, not this field.
     */
    private SharedTracker sharedTracker = null;

    /**
     * appStartDate is set by onStartAnalytics, or lazily by track if no start ran, and gives the
     * DURATION of APP_SESSION_ENDED; eventStartDate is set when an event session opens and cleared
     * once its duration has been logged.
     */
    private Date appStartDate = null;
    private Date eventStartDate = null;

    /**
     * true when an event is open and logging will happen related to that event
     */
    private boolean eventStarted;

    /**
     * true when an error was encountered while initializing the metrics tracker
     */
    private boolean errorOnStartup = false;

    /**
     * A map of the various metrics that are being tracked and their current counts.  These counts are reset and included
     * in the app session ended metric
     */
    private final Map<TrackedParameterType, Integer> trackedParamCount = new Hashtable<>();

    /**
     * Reset to zero each time an event session starts, raised through the static increment
     * helpers, and reported with EVENT_SESSION_ENDED.
     */
    private int totalUnreadNotifications;
    private int tappedUnreadNotifications;

    /**
     * The event that is currently active
     */
    private Event activeEvent;

    /**
     * Holds the VIEW_TITLE of the page view still waiting in the buffer. The next page view uses
     * it as its ACTION_CONTEXT, logAuthMetrics uses it as AUTH_SOURCE, and while it is null or
     * equal to event_extras logBufferedPageViewed logs nothing.
     */
    private String currentPageTitle = null;

    /**
     * Action type of the buffered page view; also the key under which eventPageDuration stores
     * that page's start time.
     */
    private TrackedActionType currentPageViewMetricAction = null;

    /**
     * cached map connecting page view events to their start dates so that the page view event can have a duration when
     * it is logged
     */
    private HashMap<TrackedActionType, Date> eventPageDuration = new HashMap<>();

    /**
     * Recorded banner oids that get reset each page viewed event
     */
    private ArrayList<String> bannersForCurrentPage;

    /**
     * Parameters of the page view waiting to be logged. setTrackedParameterMapForPageViewed builds
     * it, logBufferedPageViewed sends it, and clearAllPageViewedVariables sets it back to null;
     * other code reaches it through the lazy getter so it is never read as null.
     */
    private TrackedParameterMap bufferedPageViewParameterMap;

    /**
     * The arguments of the buffered page view event, used to skip repeated page view calls for the same page.
     * The page view itself is logged when the user goes to the next page, so that e.g. the time a user spent
     * on a page can be included.
     */
    private HashMap<String, Object> bufferedPageViewParams = new HashMap<>();

    /**
     * Boolean indicating if the next page view event will be triggered by a selection from the slide out menu or not.
     */
    public AtomicBoolean nextPageViewFromMenu = new AtomicBoolean(false);

    /**
     * Set once onStartAnalytics has logged APP_SESSION_STARTED and cleared by onStopAnalytics. It
     * prevents a second start event, and the log-action and event-session intent tasks check it to
     * start analytics before they handle their payload.
     */
    private boolean hasStarted;

    /**
     * Per-event-session sync statistics: the static helpers add to them, onLogEventSessionEnded
     * summarises them and resetDownSyncLogs zeroes them once the summary is logged.
     */
    private ArrayList<Long> downSyncDurations = new ArrayList<>();
    private int downSyncRowChangesCount = 0;
    private int downSyncFailureCount = 0;
    private int downSyncCount = 0;
    private int bigSyncCount = 0;

    /**
     * Local broadcast listener that re-resolves the metric id when the user is updated;
     * onStartCommand registers it once and stopService unregisters it and clears the field.
     */
    private BroadcastReceiver receiver;


    /**
     * Returns null until the service has handled its first start command, which is why nearly
     * every static helper checks the result first.
     */
    public static AnalyticsEngine getInstance() {
        return instance;
    }

    /**
     * Runs for every startService call. The first getSharedTracker call creates the tracker and
     * registers super properties; if it returns null, errorOnStartup makes track drop all later
     * actions. START_STICKY means the system may restart the service with a null intent, which is
     * why parsing is skipped when intent is null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we just got started we have to make sure we don't have errors during
        // our startup
        if (getSharedTracker() == null) {
            CCLogger.error(TAG, "onStartCommand: ", "error initializing metrics");
            ErrorTracker.logSilentException(AnalyticsEngine.class,
                    new IllegalStateException("metrics not initialized"));
            errorOnStartup = true;
        }

        // Resolved before the intent is parsed because onStartAnalytics does nothing while
        // metricId is null, so a start task arriving first still begins a session.
        if (metricId == null) {
            onResetMetricId();
        }

        // Set before parseIntent so that static helpers called while the intent is handled, such
        // as logAction from logAppSessionStartedFirstTime, go straight to this instance instead of
        // sending another intent back to the service.
        instance = this;

        if (intent != null) parseIntent(intent);

        // The null check keeps repeated start commands from registering the receiver more than
        // once.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onResetMetricId();
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.pelnenix.userUpdated"));
        }

        // Asks the system to recreate the service after it is killed; a recreated service gets a
        // null intent, which is handled above.
        return START_STICKY;
    }

    /**
     * Routes a task code to its handler: 1 start, 2 stop, 3 orientation, 5 metric id reset, 6 log
     * action, 7 event session start. A missing task extra reads as 0 and, like any other unknown
     * code, falls to the default branch and is ignored.
     */
    private void parseIntent(Intent intent) {
        int task = intent.getIntExtra("com.crowdcopmass.analytics.task", 0);
        if (DEBUG) CCLogger.verbose(TAG, "parseIntent: ", "intent launched with task=" + task);
        switch (task) {
            case 1: // start
                onStartAnalytics();
                break;
            case 2: // stop
                onStopAnalytics();
                break;
            case 6: // log action with parameters
                TrackedActionType actionType;
                TrackedParameterMap params;
                // Starting here ensures APP_SESSION_STARTED goes out before the first action that
                // arrives by intent; onStartAnalytics sets hasStarted only when a metric id and
                // tracker exist, so otherwise it is retried on the next such intent.
                if (!hasStarted) {
                    onStartAnalytics();
                }
                actionType = (TrackedActionType) intent.getSerializableExtra("com.pelnenix.analytics.actionType");
                params = new TrackedParameterMap();
                // The parameter map travels as a Serializable extra and is cast back to a HashMap.
                // Its entries are copied into a new TrackedParameterMap; when the extra is absent
                // the action is logged with an empty map, which onLogAction then fills with
                // defaults.
                @SuppressWarnings("unchecked")
                HashMap<TrackedParameterType, Object> paramsFromExtra =
                        (HashMap<TrackedParameterType, Object>) intent.getSerializableExtra("com.pelnenix.trackedParameterMap");
                if (paramsFromExtra != null) {
                    params.putAll(paramsFromExtra);
                }
                onLogAction(actionType, params);
                break;
            case 7: // log event session started
                Event activeEvent;
                if (!hasStarted) {
                    onStartAnalytics();
                }
                // The Event travels as a Parcelable under the message extra; if it is absent the
                // value is null and onLogEventSessionStarted does nothing.
                activeEvent = intent.getParcelableExtra("com.crowdcopmass.analytics.msg");
                onLogEventSessionStarted(activeEvent);
                break;
            case 5: // reset metric id
                onResetMetricId();
                break;
            case 3: // update orientation
                // Falls back to portrait when the orientation extra is missing.
                int orientation = intent.getIntExtra("properties", Configuration.ORIENTATION_PORTRAIT);
                onUpdateOrientation(orientation);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the app session if one was started, then unregisters the user-update receiver and nulls
     * the field so a later onStartCommand registers a new one, before delegating to the
     * superclass.
     */
    @Override
    public boolean stopService(Intent name) {
        if (DEBUG) CCLogger.verbose(TAG, "stopService: ", "");
        if (hasStarted) onStopAnalytics();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        return super.stopService(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: the engine is driven only through start intents, and any bind
        // attempt throws.
        throw new NotImplementedException("not implemented!");
    }

    /**
     * Always goes through an intent (task 5), even when an instance exists, so the id is resolved
     * in onStartCommand on the service side rather than in the caller.
     */
    public static void resetMetricId() {
        sendIntent(5);
    }

    /**
     * Builds an explicit intent to this service carrying only the task code; startService creates
     * the service if needed, and each call produces one onStartCommand.
     */
    protected static void sendIntent(int task) {

        if (DEBUG) CCLogger.verbose(TAG, "resetMetricId: ", "task="+task);

        Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
        intent.putExtra("com.crowdcopmass.analytics.task", task);
        ApplicationDelegate.getContext().startService(intent);
    }

    /**
     * Variant carrying a Parcelable message, used by task 7 where parseIntent reads the Event back
     * with getParcelableExtra; a null message is left out of the intent.
     */
    public static void sendIntent(int task, Parcelable msg) {
        if (DEBUG) CCLogger.verbose(TAG, "resetMetricId: ", "task="+task);

        Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
        intent.putExtra("com.crowdcopmass.analytics.task", task);

        // add any wrapped parcelable msg to the intent
        if (msg != null) {
            intent.putExtra("com.crowdcopmass.analytics.msg", msg);
        }
        ApplicationDelegate.getContext().startService(intent);
    }

    /**
     * Carries the action and parameter map as Serializable extras for task 6; used by logAction
     * when no instance exists yet.
     */
    private static void sendIntent(int task, TrackedActionType actionType, TrackedParameterMap params) {
        Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
        intent.putExtra("com.crowdcopmass.analytics.task", task);
        intent.putExtra("com.pelnenix.analytics.actionType", actionType);
        intent.putExtra("com.pelnenix.trackedParameterMap", params);
        ApplicationDelegate.getContext().startService(intent);
    }

    /**
     * When an event is given, its oid and short name are written into the caller's map, which is
     * created if null, so the caller's map is changed; with no event a null map may be sent and
     * parseIntent then logs an empty one.
     */
    public static void sendIntent(int task, TrackedActionType actionType, TrackedParameterMap params, Event event) {
        if (event != null) {
            if (params == null) {
                params = new TrackedParameterMap();
            }
            // include event information with the metric
            params.put(TrackedParameterType.EVENT_OID, event.getOid());
            params.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName());
        }
        Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
        intent.putExtra("com.crowdcopmass.analytics.task", task);
        intent.putExtra("com.pelnenix.analytics.actionType", actionType);
        intent.putExtra("com.pelnenix.trackedParameterMap", params);
        ApplicationDelegate.getContext().startService(intent);
    }


    /**
     * Creates an empty map on demand so callers never see null; logEventDrawerOpened reads the
     * field itself to tell whether any page view is buffered.
     */
    public TrackedParameterMap getBufferedPageViewParameterMap() {
        if (bufferedPageViewParameterMap == null) {
            bufferedPageViewParameterMap = new TrackedParameterMap();
        }
        return bufferedPageViewParameterMap;
    }

    /**
     * Cached after the first non-empty read; an empty resource value would be read again on every
     * call.
     */
    private static String getReleaseVersion () {
        if (TextUtils.isEmpty(releaseVersion)) {
            releaseVersion = ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        }
        return releaseVersion;
    }

    /**
     * Clears the cache and reads the resource again right away so the next action carries the
     * current value.
     */
    public static void resetReleaseVersion() {
        releaseVersion = null;
        getReleaseVersion();
    }

    /**
     * The user's metric id is used unless a database recopy is pending; if that yields nothing,
     * the device id is used. Only the device-id fallback calls identify and identifyPeople on the
     * tracker. For example, with a recopy pending the user is not consulted and the tracker is
     * identified by device id.
     */
    protected void onResetMetricId() {
        metricId = null;
        if (!DataMigrationManager.getInstance().databaseRecopyNeeded()) {
            metricId = User.getInstance().getMetricId();
        }
        if (TextUtils.isEmpty(metricId)) {
            metricId = PreferencesHelper.getDeviceId();
            if (getSharedTracker() != null) {
                getSharedTracker().identify(metricId);
                getSharedTracker().identifyPeople(metricId);
            }
        }
    }

    /**
     * Logs the given action with only FIRST_TIME set; onLogAction adds the shared fields.
     */
    protected void logAppSessionStartedFirstTime(TrackedActionType action, boolean firstTime) {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.FIRST_TIME, firstTime);
        logAction(action, params);
    }

    /**
     * Shorthand with no event and no authentication method; AUTH_PROVIDER is then null for a
     * sign-in.
     */
    public static void logAuthMetrics(TrackedParameterValue action) {
        logAuthMetrics(null, action, null);
    }

    /**
     * Used to log events related to login/sign-out
     * @param authMethod how the user authenticated, logged on sign-in
     */
    public static void logAuthMetrics(Event event, TrackedParameterValue action, String authMethod) {
        // The map starts with the event's oid and short name when an event is given. AUTH_SOURCE
        // is the current page title, added only when an instance exists and the action is not
        // logout. AUTH_PROVIDER is added only for sign-in. Missing event fields are filled later
        // by onLogAction.
        TrackedActionType metric = TrackedActionType.ACCOUNT_AUTH;
        TrackedParameterMap params = buildBaseTrackedEventParameters(event);
        params.put(TrackedParameterType.AUTH_ACTION, action);
        if (getInstance() != null && action != TrackedParameterValue.AUTH_ACTION_LOGOUT) {
            params.put(TrackedParameterType.AUTH_SOURCE, getInstance().currentPageTitle);
        }
        if (action == TrackedParameterValue.AUTH_ACTION_SIGN_IN) {
            params.put(TrackedParameterType.AUTH_PROVIDER, authMethod);
        }
        logAction(metric, params);
    }

    /**
     * Used to log event metrics when the context of the event is known, but the actual event information must be looked up.
     * @param eventOid the OID of the event being opened
     */
    public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType actionType, String eventOid) {
        // Dropped silently when no instance exists; there is no intent fallback for this path.
        if (getInstance() != null) {
            getInstance().onLogEventDirectoryMetrics(context, actionType, eventOid);
        }
    }

    /**
     * Used to log event metrics when the {@link LightWeightEvent} is known ahead of time and a database lookup is not necessary
     */
    public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType metricName,
                                                LightWeightEvent event, TrackedParameterValue actionValue) {
        if (getInstance() != null) {
            getInstance().onLogEventDirectoryMetrics(context, metricName, event, actionValue);
        }
    }

    /**
     * Looks the event up by oid and logs nothing when no stored event matches; ACTION_CONTEXT is
     * left out when context is null.
     */
    protected void onLogEventDirectoryMetrics (TrackedParameterContext context, TrackedActionType actionType, String eventOid) {
        Event selectedEvent = Event.findFirstByOid(Event.class, eventOid);
        if (selectedEvent != null) {
            TrackedParameterMap params = new TrackedParameterMap();
            params.put(TrackedParameterType.EVENT_OID, selectedEvent.getOid());
            params.put(TrackedParameterType.EVENT_SHORTNAME, selectedEvent.getShortName());
            if (context != null) params.put(TrackedParameterType.ACTION_CONTEXT, context);
            onLogAction(actionType, params);
        }
    }

    /**
     * Logs even when event is null, and onLogAction then supplies the event fields. PREVIEW is
     * stored as the TRUE or FALSE parameter value rather than a boolean, and ACTION is added only
     * when actionValue is given.
     */
    protected void onLogEventDirectoryMetrics (TrackedParameterContext context, TrackedActionType actionType, LightWeightEvent event, TrackedParameterValue actionValue) {
        TrackedParameterMap params = new TrackedParameterMap();
        if (event != null) {
            params.put(TrackedParameterType.EVENT_OID, event.getOid());
            params.put(TrackedParameterType.PRIVACY_LEVEL, event.getPrivacyLevelForMetric());
            params.put(TrackedParameterType.PREVIEW, event.getIsPreview() ? TrackedParameterValue.TRUE : TrackedParameterValue.FALSE);
        }
        if (context != null) params.put(TrackedParameterType.ACTION_CONTEXT, context);
        if (actionValue != null) params.put(TrackedParameterType.ACTION, actionValue);
        onLogAction(actionType, params);
    }

    /**
     * Uses the active event; when none is active the map is empty, and onLogAction later tags the
     * action with the opened event's fields.
     */
    protected TrackedParameterMap buildBaseTrackedEventParameters() {
        TrackedParameterMap params = new TrackedParameterMap();
        if (activeEvent != null) {
            // add the required oid and shortName metrics
            params.put(TrackedParameterType.EVENT_OID, activeEvent.getOid());
            params.put(TrackedParameterType.EVENT_SHORTNAME, activeEvent.getShortName());
        }
        return params;
    }

    /**
     * Static counterpart that takes the event explicitly, so it works without a running instance;
     * null gives an empty map.
     */
    private static TrackedParameterMap buildBaseTrackedEventParameters(Event event) {
        TrackedParameterMap params = new TrackedParameterMap();
        if (event != null) {
            params.put(TrackedParameterType.EVENT_OID, event.getOid());
            params.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName());
        }
        return params;
    }

    /**
     * ACTION_CONTEXT is written even when context is null.
     */
    protected static TrackedParameterMap buildBaseTrackedParameters(TrackedParameterContext context) {
        TrackedParameterMap params = new TrackedParameterMap();
        // add the required action_context metric
        params.put(TrackedParameterType.ACTION_CONTEXT, context);
        return params;
    }

    /**
     * Without an instance the event goes out as task 7, and parseIntent starts analytics first if
     * needed before opening the session.
     */
    public static void logEventSessionStarted(Event selectedEvent) {
        if (getInstance() != null) {
            getInstance().onLogEventSessionStarted(selectedEvent);
        } else {
            sendIntent(7, selectedEvent);
        }
    }

    /**
     * Choosing an event with a different oid first closes the previous session, which clears
     * eventStarted, so the new one starts. Choosing the same oid again only replaces activeEvent
     * and logs nothing. The start event is sent with an empty map, so onLogAction supplies its
     * event fields; a null event is ignored.
     */
    protected void onLogEventSessionStarted(Event selectedEvent) {
        if (selectedEvent != null) {
            if (activeEvent != null && !TextUtils.isEmpty(activeEvent.getOid())
                    && !activeEvent.getOid().equals(selectedEvent.getOid())) {
                // Goes through the static helper, which reaches this same instance because it was
                // stored in onStartCommand.
                logEventSessionEnded();
            }
            activeEvent = selectedEvent;
            if (!eventStarted) {
                eventStarted = true;
                TrackedParameterMap params = new TrackedParameterMap();
                eventStartDate = new Date();
                totalUnreadNotifications = 0;
                tappedUnreadNotifications = 0;
                onLogAction(TrackedActionType.EVENT_SESSION_STARTED, params);
            }
        }
    }

    public static void logEventSessionEnded() {
        if (getInstance() != null) {
            getInstance().onLogEventSessionEnded();
        }
    }

    /**
     * Logs only while a session is open, but always clears eventStarted. Sync durations are sorted
     * ascending so the first and last give min and max; for example, 300, 120, 450 sort to 120,
     * 300, 450, giving a total of 870, min 120 and max 450. Min and max are left out when no
     * durations were recorded. Notification counters are not reset here but when the next session
     * starts.
     */
    protected void onLogEventSessionEnded() {
        if (eventStarted) {
            TrackedParameterMap params = buildBaseTrackedEventParameters();
            if (eventStartDate != null) {
                // The duration is measured from the start date stored when the session opened;
                // clearing the date afterwards keeps it from being reused.
                long eventDuration = DateUtility.getElapsedTimeInSecondsSinceCreation(eventStartDate, true);
                params.put(TrackedParameterType.DURATION, eventDuration);
                eventStartDate = null;
            }
            params.put(TrackedParameterType.TOTAL_UNREAD_NOTIFICATIONS, totalUnreadNotifications);
            params.put(TrackedParameterType.TAPPED_UNREAD_NOTIFICATIONS, tappedUnreadNotifications);
            Collections.sort(downSyncDurations);
            int numDurations = downSyncDurations.size();
            long totalDuration = 0;
            Iterator<Long> downSyncDurationIterator = downSyncDurations.iterator();
            while (downSyncDurationIterator.hasNext()) {
                totalDuration += downSyncDurationIterator.next();
            }
            params.put(TrackedParameterType.SYNC_TOTAL_TIME, totalDuration);
            params.put(TrackedParameterType.SYNC_COUNT, downSyncCount);
            params.put(TrackedParameterType.SYNC_TOTAL_RECORDS, downSyncRowChangesCount);
            params.put(TrackedParameterType.SYNC_TOTAL_FAILURES, downSyncFailureCount);
            if (numDurations > 0) {
                params.put(TrackedParameterType.SYNC_MIN_TIME, downSyncDurations.get(0));
                params.put(TrackedParameterType.SYNC_MAX_TIME, downSyncDurations.get(numDurations - 1));
            }
            params.put(TrackedParameterType.SYNC_TOTAL_BIG_SYNCS, bigSyncCount);
            // The summary is logged before resetDownSyncLogs and before activeEvent is cleared,
            // because both supply values to it.
            logAction(TrackedActionType.EVENT_SESSION_ENDED, params);
            resetDownSyncLogs();
            activeEvent = null;
        }
        eventStarted = false;
    }

    /**
     * Empties the sync statistics so the next event session starts from zero.
     */
    private void resetDownSyncLogs() {
        downSyncDurations.clear();
        downSyncRowChangesCount = 0;
        downSyncFailureCount = 0;
        downSyncCount = 0;
        bigSyncCount = 0;
    }

    /**
     * Log the page viewed event
     */
    private void logBufferedPageViewed() {
        // Nothing happens unless a page view is pending. Its DURATION comes from the start time
        // stored when it was buffered, and removing that entry keeps the time from being reused.
        if (!getBufferedPageViewParameterMap().isEmpty()) {

            /**
             * In order to get an accurate time a user spent on a given page, the logging event
             * is halted until the user comes onto the next page.  When this occurs, the elapsed time on the page is logged
             * with the {@link com.pelnenix.util.analytics.TrackedParameterType#DURATION} metric and added to the map
             */
            Date timeOfPageViewEnteredForAction = eventPageDuration.remove(currentPageViewMetricAction);
            if (timeOfPageViewEnteredForAction != null) {
                getBufferedPageViewParameterMap().put(TrackedParameterType.DURATION,
                        DateUtility.getElapsedTimeInSecondsSinceCreation(timeOfPageViewEnteredForAction, true));
            }

            // Pages whose title is null, or equal to event_extras, are not logged. Since the
            // banner list is cleared only inside this branch, banners recorded for such a page
            // stay in the list for the next page.
            if (currentPageTitle != null && !currentPageTitle.equals("event_extras")) {
                // since log page viewed events are delayed until the page viewed event is called by the next page,
                // we must differentiate on the event that the action context metric has not been set (which will
                // set it to the title of the current page being logged)
                if (DEBUG) CCLogger.verbose(TAG, "logpageviewed", String.format("Logging page viewed for action = %s, parameters = %s", currentPageViewMetricAction, getBufferedPageViewParameterMap()));

                String bannerOidsWithoutSquareBrackets = null;
                if (!getBannersForCurrentPage().isEmpty()) {
                    // ArrayList.toString gives a bracketed, comma-separated form, and the
                    // substring strips the brackets: b1 and b2 become "[b1, b2]" and then "b1,
                    // b2". With no banners the parameter is stored as null.
                    String bannerOids = getBannersForCurrentPage().toString();
                    bannerOidsWithoutSquareBrackets = bannerOids.substring(1, bannerOids.length() - 1);
                }

                getBufferedPageViewParameterMap().put(TrackedParameterType.BANNER_OIDS_VIEWED,
                        bannerOidsWithoutSquareBrackets);

                // Adds the number of banners on this page to the session-wide impression counter
                // reported with APP_SESSION_ENDED.
                incrementTrackedParameterCount(TrackedParameterType.BANNER_IMPRESSION_COUNT, getBannersForCurrentPage().size());

                // The page-view counter is raised inside track when this action is APP_PAGE_VIEWED
                // or EVENT_PAGE_VIEWED.
                onLogAction(currentPageViewMetricAction, getBufferedPageViewParameterMap());
                // The field is safe to use directly because getBannersForCurrentPage has just
                // created it if needed.
                bannersForCurrentPage.clear();
            }
        }
    }

    /**
     * Dropped when no instance exists; otherwise onPageViewed runs on an AsyncTask, and
     * getInstance is read again when the background task runs.
     */
    public static void pageViewed(final TrackedActionType action, final TrackedParameterType type, final String tableName, final Bundle arguments, final TrackedParameterMap values) {
        if (getInstance() != null) {
            // The page view work runs off the calling thread; onPageViewed, onStopAnalytics and
            // addBannerOid hold this engine's lock while they touch the page view state.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    getInstance().onPageViewed(action, type, tableName, arguments, values);

                    return null;
                }
            }.execute();
        }
    }
    /**
     * Logs that a page was viewed with given action and parameters.  The page view is buffered and logged when the
     * next page is viewed.
     *
     * @param type        the type of page view
     * @param tableName   name of the table that corresponds to this page view event
     * @param arguments   bundle of arguments used to initialize this page
     * @param stringValues a list of explicit values to be passed to the metrics
     */
    protected synchronized void onPageViewed(TrackedActionType metricName, TrackedParameterType type, String tableName, Bundle arguments, TrackedParameterMap stringValues) {
        // Packs the raw call arguments into one map and compares it with the previous call's map
        // using HashMap.equals, which compares each value with its own equals; a call equal to the
        // previous one is ignored, so repeated reports of the same page are not logged twice.
        HashMap<String, Object> tmpBufferedPageViewParameterMap = new HashMap<>();
        tmpBufferedPageViewParameterMap.put("actionType", metricName);
        tmpBufferedPageViewParameterMap.put("type", type);
        tmpBufferedPageViewParameterMap.put("tableName", tableName);
        tmpBufferedPageViewParameterMap.put("arguments", arguments);
        tmpBufferedPageViewParameterMap.put("stringValues", stringValues);
        if ((bufferedPageViewParams == null || bufferedPageViewParams.isEmpty()
                || !bufferedPageViewParams.equals(tmpBufferedPageViewParameterMap))) {

            // The previous page is logged before any page state is replaced, so it still uses its
            // own title, action and start time.
            logBufferedPageViewed();
            bufferedPageViewParameterMap = setTrackedParameterMapForPageViewed(type, tableName, arguments, stringValues);


            // The menu flag is used up by one page view. On tablets the new page gets FROM_MENU;
            // on phones the title is set to event_extras, so this page gets event_extras as its
            // ACTION_CONTEXT instead of the previous page's title.
            if (nextPageViewFromMenu.get()) {
                if(ApplicationDelegate.isTablet()) {
                    bufferedPageViewParameterMap.put(TrackedParameterType.FROM_MENU, true);
                } else {
                    /**
                     *  context of the page view is only known when the page view event is logged by the next page.
                     *  the {@link TrackedParameterType#ACTION_CONTEXT} parameter is then set by the following page
                     */
                    currentPageTitle = "event_extras";
                }
                nextPageViewFromMenu.set(false);
            }

            // Stored so the next call can recognise a repeat of this page view.
            bufferedPageViewParams = tmpBufferedPageViewParameterMap;

            // The previous page's title becomes this page's ACTION_CONTEXT; for example, going
            // from a page titled Agenda to one titled Speakers gives the Speakers view
            // ACTION_CONTEXT Agenda.
            if (currentPageTitle != null)
                bufferedPageViewParameterMap.put(TrackedParameterType.ACTION_CONTEXT, currentPageTitle);

            // VIEW_TITLE is cast to String, so a non-String title would throw here; if the title
            // is missing, this page will not be logged when the next one arrives.
            currentPageTitle = (String) bufferedPageViewParameterMap.get(TrackedParameterType.VIEW_TITLE);
            currentPageViewMetricAction = metricName;
            // Records when this page was entered, keyed by action type, so logBufferedPageViewed
            // can compute its DURATION.
            eventPageDuration.put(currentPageViewMetricAction, new Date());
        }
    }

    /**
     * Table name comes from buildTableNameValue, or failing that from the bundle's tableName
     * entry, and the record oid from the bundle's oid entry. Explicit values are copied next and
     * replace earlier keys, and TYPE is written last, so it overrides any TYPE among them. The
     * selected event appears only in the debug log.
     */
    private TrackedParameterMap setTrackedParameterMapForPageViewed(TrackedParameterType type, String tableName, Bundle arguments, TrackedParameterMap stringValues) {
        Event selectedEvent = activeEvent;
        if (DEBUG) CCLogger.verbose(TAG, "setTrackedParamterMapForPageViewed", String.format("Logging page end for type = %s, tableName = %s, arguments = %s, stringValues = %s, selectedEvent = %s", type, tableName, arguments, stringValues, selectedEvent));

        TrackedParameterMap params = new TrackedParameterMap();
        // if the base table name is found, then put it in
        String tableNameValue = buildTableNameValue(tableName, arguments);
        if (tableNameValue != null) {
            params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableNameValue);
        } else {
            /**
             * Tableview adapters do not directly know the tablename, so a tablename fragment is passed
             * with each call and then added to the bundle so that it can be readily accessed.
             */
            putParam(TrackedParameterType.ENTITY_TABLE_NAME, "tableName", params, arguments);
        }
        putParam(TrackedParameterType.ENTITY_RECORD_OID, "oid", params, arguments);


        if (stringValues != null) {
            for (TrackedParameterType currentKey : stringValues.keySet()) {
                params.put(currentKey, stringValues.get(currentKey));
            }
        }

        // and add a 'type'
        if (type != null) {
            params.put(TrackedParameterType.TYPE, type);
        }
        return params;
    }

    /**
     * A non-empty tableName wins and is reduced to its base name. Otherwise a bundle with both
     * listName and listLevel gives name-level, for example sessions and detail give
     * sessions-detail. Any other combination returns null.
     */
    private String buildTableNameValue(String tableName, Bundle arguments) {
        String tableNameValue = null;
        // base table name needs to remove data source names
        if (!TextUtils.isEmpty(tableName)) {
            tableNameValue = EntityMetadata.baseTableNameFor(tableName);
        }
        // otherwise construct a unique tablename based on the type of tableview event (i.e. a saved search)
        // and the level within the tableview (ie. top level, detail level)
        else if (arguments != null) {
            String name = arguments.getString("listName");
            String level = arguments.getString("listLevel");
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(level)) {
                tableNameValue = String.format("%s-%s", name, level);
            }
        }
        return tableNameValue;
    }

    /**
     * A missing bundle or key leaves the parameter out rather than storing null.
     */
    private void putParam(TrackedParameterType paramType, String param, TrackedParameterMap params, Bundle arguments) {
        if (arguments != null) {
            String value = arguments.getString(param);
            if (value != null) params.put(paramType, value);
        }
    }

    /**
     * Runs only when a page view is buffered, and uses that page's TYPE as the ACTION_CONTEXT; the
     * field is null again after an app session ends.
     */
    public static void logEventDrawerOpened() {
        if (getInstance() != null && getInstance().bufferedPageViewParameterMap != null) {
            TrackedParameterMap params = new TrackedParameterMap();
            Object currentAction = getInstance().getBufferedPageViewParameterMap().get(TrackedParameterType.TYPE);
            params.put(TrackedParameterType.ACTION_CONTEXT, currentAction);
            logAction(TrackedActionType.EVENT_EXTRAS_OPENED, params);
        }
    }

    /**
     * Dropped when no instance exists.
     */
    public static void logExternalWebPageMetrics(TrackedParameterContext context, String url) {
        if (getInstance() != null) {
            getInstance().onLogExternalWebPageMetrics(context, url);
        }
    }

    /**
     * A native URL is preferred; the HTML URL is logged only when it is http or https, and
     * otherwise nothing is logged.
     */
    public static void logExternalLinkViewed(TrackedParameterContext context, String nativeURL, String htmlUrl) {
        if (!TextUtils.isEmpty(nativeURL)) {
            logExternalWebPageMetrics(context, nativeURL);
        } else if (URLUtil.isHttpUrl(htmlUrl) || URLUtil.isHttpsUrl(htmlUrl)) {
            logExternalWebPageMetrics(context, htmlUrl);
        }
    }

    /**
     * Context plus LINK_URL; onLogAction adds the shared fields.
     */
    protected void onLogExternalWebPageMetrics(TrackedParameterContext context, String url) {
        TrackedParameterMap params = buildBaseTrackedParameters(context);
        params.put(TrackedParameterType.LINK_URL, url);
        logAction(TrackedActionType.EVENT_EXTERNAL_LINK_VIEWED, params);
    }


    /**
     * Invoked for a contact "ACTION" where the oids of the people associated with the action need to be recorded
     */
    public static void logContactShare(TrackedActionType action, String person1, String person2) {
        if (getInstance() != null) {
            getInstance().onLogContactShare(action, person1, person2);
        }
    }

    /**
     * Logs an action that took place with sharing contacts
     *
     * @param action the action taken with the share
     * @param person1 the oid associated with person1, depending on the action type, this may be the oid
     *                of the "sharer" or the user taking the action
     * @param person2 the oid associated with person2, depending on the action type, this may be the oid
     *                of the "shared-to" person or the user taking the action
     */
    protected void onLogContactShare(TrackedActionType action, String person1, String person2) {
        // Each of the three share actions maps person1 and person2 to its own parameter pair; any
        // other action is logged with an empty map. All of them raise the contact counter in
        // track.
        TrackedParameterMap params = new TrackedParameterMap();
        switch (action) {
            case EVENT_CONTACT_SHARED:
                // person1 = the person sharing their contact, person2 = the person shared to
                params.put(TrackedParameterType.SHARER_OID, person1);
                params.put(TrackedParameterType.CONTACT_OID, person2);
                break;
            case EVENT_CONTACT_ACCEPTED:
                // person1 = the person who shared the contact, person2 = the person accepting
                params.put(TrackedParameterType.SHARER_OID, person1);
                params.put(TrackedParameterType.ACCEPTER_OID, person2);
                break;
            case EVENT_CONTACT_IGNORED:
                // person1 = the person who shared the contact, person2 = the person ignoring
                params.put(TrackedParameterType.SHARER_OID, person1);
                params.put(TrackedParameterType.IGNORER_OID, person2);
                break;
            default:
                break;
        }
        logAction(action, params);
    }

    /**
     * Dropped when no instance exists.
     */
    public static void logContactExport(TrackedParameterContext context, int contactCount) {
        if (getInstance() != null) getInstance().onLogContactExport(context, contactCount);
    }

    protected void onLogContactExport(TrackedParameterContext whereThisOccurredMetricValue, int contactCount) {
        logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CONTACTS, whereThisOccurredMetricValue, contactCount);
    }

    /**
     * Note and calendar exports use fixed contexts: my notes and my schedule.
     */
    public static void logNoteExport(int noteCount) {
        logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_NOTES, TrackedParameterContext.ACTION_CONTEXT_MY_NOTES, noteCount);
    }

    public static void logCalendarExport(int eventCount) {
        logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CALENDAR, TrackedParameterContext.ACTION_CONTEXT_MY_SCHEDULE, eventCount);
    }

    private static void logDataExport(TrackedParameterValue type, TrackedParameterContext whereThisOccurredMetricValue, int count) {
        if (getInstance() != null)
            getInstance().onLogDataExport(type, whereThisOccurredMetricValue, count);
    }

    /**
     * METRIC_ID comes from getMetricId, which returns null and sends a reset intent if the id is
     * not yet resolved.
     */
    private void onLogDataExport(TrackedParameterValue type, TrackedParameterContext context, int count) {
        TrackedActionType action = TrackedActionType.EVENT_DATA_EXPORT;
        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.TYPE, type);
        parameterMap.put(TrackedParameterType.ACTION_CONTEXT, context);
        parameterMap.put(TrackedParameterType.EXPORT_COUNT, count);
        parameterMap.put(TrackedParameterType.METRIC_ID, getMetricId());
        logAction(action, parameterMap);
    }

    /**
     * log selection of a launch item
     */
    public static void logEventLaunchItemSelectedMetrics(LaunchItem item) {
        // A null item logs nothing.
        if (item != null) {
            TrackedParameterMap parameterMap = new TrackedParameterMap();
            parameterMap.put(TrackedParameterType.ENTITY_TITLE, item.getDisplayName());
            logAction(TrackedActionType.EVENT_ITEM_SELECTED, parameterMap);
        }
    }

    /**
     * logging detail page events required the table name and oid of the entity being viewed
     */
    protected static TrackedParameterMap buildBaseTrackedParametersDetailPage(String tableName, String oid) {
        // Table name and oid are always present as keys, holding the given values even when they
        // are empty or null.
        TrackedParameterMap params = buildBaseTrackedParameters(TrackedParameterContext.ACTION_CONTEXT_DETAIL);
        params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        if (!TextUtils.isEmpty(tableName)) {
            params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        }
        if (!TextUtils.isEmpty(oid)) {
            params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        }
        return params;
    }

    /**
     * Log detail page events that are value-less, such as dial phone, send email, opening map
     */
    public static TrackedParameterMap logDetailPageMetrics(TrackedActionType action, String tableName, String oid) {
        return logDetailPageMetrics(action, tableName, oid, null);
    }

    /**
     * Log any detail page event that has a value, such as rating a session
     */
    public static TrackedParameterMap logDetailPageMetrics(TrackedActionType action, String tableName, String oid, String value) {
        // EVENT_RATING_TAPPED stores the value as RATING_VALUE, and every other action as
        // ENTITY_VALUE, which is null for the value-less overload. The returned map is the one
        // passed to logAction, so when an instance handled it directly it also holds the fields
        // added by onLogAction.
        TrackedParameterMap params = buildBaseTrackedParametersDetailPage(tableName, oid);
        switch (action) {
            case EVENT_RATING_TAPPED:
                params.put(TrackedParameterType.RATING_VALUE, value);
                break;
            default:
                params.put(TrackedParameterType.ENTITY_VALUE, value);
                break;
        }
        logAction(action, params);
        return params;
    }

    /**
     * Logs an attachment viewed on a detail page
     */
    public static TrackedParameterMap logDetailPageAttachmentViewedMetrics(String tableName, String oid, Asset asset) {
        // ASSET_OID is added only when an asset is given.
        TrackedParameterMap params = buildBaseTrackedParametersDetailPage(tableName, oid);
        TrackedActionType action = TrackedActionType.EVENT_ATTACHMENT_VIEWED;
        if (asset != null) {
            params.put(TrackedParameterType.ASSET_OID, asset.getOid());
        }

        logAction(action, params);
        return params;
    }

    /**
     * Logs the note taking metrics for notes taken for both the details page and non detail pages
     */
    public static void logNoteTakingMetrics(TrackedParameterContext context, String tableName, String oid, String notes) {
        // Records the number of words in the note, not its text.
        TrackedParameterMap params = buildBaseTrackedParameters(context);
        params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        int wordcount = StringUtility.getWordCount(notes);
        params.put(TrackedParameterType.WORD_COUNT, wordcount);
        logAction(TrackedActionType.EVENT_NOTE_TAKEN, params);
    }

    /**
     * Logs the bookmark toggle metrics associated with a given entity
     *
     * @param action    the user action that took place (bookmark on/off)
     * @param context   the context of the action (my schedule, detail page, etc)
     * @param tableName the tablename that corresponds to the entity being bookmarked
     * @param oid       the OID of the entity being bookmarked
     */
    public static void logBookmarkMetrics(TrackedActionType action, TrackedParameterContext context, String tableName, String oid) {
        // The base table name is taken before the instance check; the whole call is dropped if no
        // instance exists.
        if (tableName != null) {
            tableName = EntityMetadata.baseTableNameFor(tableName); // strip the source id and colon
        }
        if (getInstance() != null) {
            getInstance().onLogBookmarkMetrics(action, context, tableName, oid);
        }
    }

    /**
     * Returns onLogAction's JSON, or null when track did not record it; the static wrapper
     * discards the result.
     */
    protected JSONObject onLogBookmarkMetrics(TrackedActionType action, TrackedParameterContext context, String tableName, String oid) {
        TrackedParameterMap params = buildBaseTrackedParameters(context);
        params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        return onLogAction(action, params);
    }

    /**
     * Invoked when a banner is tapped
     */
    public static void logBannerTap(TrackedActionType action, String bannerOid) {
        // Goes through logAction, so it is sent by intent when no instance exists.
        TrackedParameterMap paramMap = new TrackedParameterMap();
        paramMap.put(TrackedParameterType.BANNER_OID, bannerOid);
        logAction(action, paramMap);
    }

    /**
     * Raises the reminder counter in track through EVENT_REMINDER_SET.
     */
    public static void logEventReminderSet(TrackedParameterContext metricContext, TrackedParameterValue action, String reminderTimeOffset, String tableName, String oid) {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.ACTION_CONTEXT, metricContext);
        params.put(TrackedParameterType.ACTION, action);
        params.put(TrackedParameterType.REMINDER_TIME_OFFSET, reminderTimeOffset);
        params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        logAction(TrackedActionType.EVENT_REMINDER_SET, params);
    }

    public static void logPushEvent(String pushUrl, String eventOid, String eventShortName) {
        // PUSH_NOTIFICATION_HAS_URL is always set, and the URL itself only when it is non-empty.
        // The event fields are set explicitly, so onLogAction keeps them instead of filling in the
        // opened event.
        boolean pushHasURL = !TextUtils.isEmpty(pushUrl);
        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.PUSH_NOTIFICATION_HAS_URL, pushHasURL ? TrackedParameterValue.TRUE : TrackedParameterValue.FALSE);
        if (pushHasURL) {
            parameterMap.put(TrackedParameterType.PUSH_NOTIFICATION_URL, pushUrl);
        }

        parameterMap.put(TrackedParameterType.EVENT_OID, eventOid);
        parameterMap.put(TrackedParameterType.EVENT_SHORTNAME, eventShortName);
        logAction(TrackedActionType.EVENT_PUSH_NOTIFICATION_VIEWED, parameterMap);
    }

    public static void logEventLocationNavigated(String locationType, String locationOid, String locationName) {
        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.MAP_TYPE, locationType);
        parameterMap.put(TrackedParameterType.LOCATION_OID, locationOid);
        parameterMap.put(TrackedParameterType.LOCATION_NAME, locationName);
        logAction(TrackedActionType.EVENT_LOCATION_NAVIGATED, parameterMap);
    }

    /**
     * Invoked with the schedule view as the action context
     */
    public static void logAppointment(ScheduleItem scheduleItem) {
        // Passes the schedule view as the context, with no invitee and no callback.
        logAppointment(scheduleItem, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
    }

    public static void logAppointment(ScheduleItem scheduleItem, TrackedParameterContext actionMetricContext) {
        logAppointment(scheduleItem, null, null, actionMetricContext);
    }

    /**
     * Same as the callback overload, but with no callback.
     */
    public static void logAppointment(ScheduleItemInvitee invitee, TrackedParameterContext actionMetricContext) {
        logAppointment(invitee, null, actionMetricContext);
    }

    /**
     * Looks up the schedule item of the invitee and logs the invitee's response to it
     */
    public static void logAppointment(final ScheduleItemInvitee invitee, final LogActionCallback callback, TrackedParameterContext actionMetricContext) {
        // Lookup runs in two asynchronous steps: invitee to schedule item, then schedule item to
        // invitee count. At each step a missing link ends the chain, and the callback, if any,
        // gets null.
        if (invitee == null) {
            if (callback != null) callback.onCallback(null);
        } else {
            invitee.getAssociatedScheduleItem(new ScheduleItemInvitee.AssociatedScheduleItemCallback() {
                @Override
                public void onCallback(ScheduleItem scheduleItem) {
                    logAppointment(scheduleItem, invitee, callback, actionMetricContext);
                }
            });

        }
    }

    /**
     * Logs the schedule item action once the number of invitees is known
     */
    private static void logAppointment(final ScheduleItem scheduleItem, final ScheduleItemInvitee invitee, final LogActionCallback callback, final TrackedParameterContext actionMetricContext) {
        // Type is appointment when there are invitees and personal otherwise. Action is canceled
        // for a deleted item; when there are invitees and an invitee is given, accepted or
        // declined follows the invitee's state and any other state logs nothing and passes null;
        // in all other cases it is created. For example, 3 invitees and an accepted invitee give
        // appointment and accepted; 0 invitees give personal and created.
        if (scheduleItem == null) {
            if (callback != null) callback.onCallback(null);
        } else {
            scheduleItem.getInviteeCount(new ScheduleItem.InviteeCountCallback() {
                @Override
                public void onCallback(int numberOfInvitees) {
                    TrackedParameterMap params = null;
                    TrackedParameterValue type = TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT;
                    if (numberOfInvitees <= 0) {
                        type = TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_PERSONAL;
                    }
                    if (ScheduleItem.Status.deleted.name().equals(scheduleItem.getStatus())) {
                        params = logEventScheduleItem(actionMetricContext, type, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, numberOfInvitees, scheduleItem);
                    } else {
                        if (numberOfInvitees > 0 && invitee != null) {
                            switch (invitee.getState()) {
                                case ACCEPTED:
                                    params = logEventScheduleItem(actionMetricContext, type, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_ACCEPTED, numberOfInvitees, scheduleItem);
                                    break;
                                case DECLINED:
                                    params = logEventScheduleItem(actionMetricContext, type, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_DECLINED, numberOfInvitees, scheduleItem);
                                    break;
                            }
                        } else {
                            params = logEventScheduleItem(actionMetricContext, type, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, numberOfInvitees, scheduleItem);
                        }
                    }
                    if (callback != null) {
                        callback.onCallback(params);
                    }
                }
            });

        }
    }

    /**
     * Logs an action taken on a schedule item.
     *
     * @param action              the action taken on the schedule item
     * @param numberOfInvitees    number of invitees in the meeting
     */
    public static TrackedParameterMap logEventScheduleItem(TrackedParameterContext actionMetricContext, TrackedParameterValue type, TrackedParameterValue action, int numberOfInvitees, ScheduleItem scheduleItem) {
        // Entity table and oid are added only for the entity type with a non-empty table name, and
        // scheduleItem is dereferenced only then. The logAppointment paths pass only the
        // appointment or personal type.
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.ACTION_CONTEXT, actionMetricContext);
        params.put(TrackedParameterType.TYPE, type);
        params.put(TrackedParameterType.ACTION, action);
        params.put(TrackedParameterType.INVITEES, numberOfInvitees);

        if (type == TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY && !TextUtils.isEmpty(scheduleItem.getEntityTableName())) {
            params.put(TrackedParameterType.ENTITY_TABLE_NAME, scheduleItem.getEntityTableName());
            params.put(TrackedParameterType.ENTITY_RECORD_OID, scheduleItem.getEntityRecordOid());
        }
        logAction(TrackedActionType.EVENT_SCHEDULE_ITEM, params);
        return params;
    }

    /**
     * Counts and the bookmark flag are stored as given. APPLIED_FILTERS lists only the active
     * filters, in the order bookmarked, speaker, track, tag; for example, not bookmarked with 2
     * speakers, 0 tracks and 1 tag gives speaker then tag.
     */
    public static void logEventFilterApplied(String tableName, boolean isBookmarked, int speakerCount, int trackCount, int tagCount) {
        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        parameterMap.put(TrackedParameterType.BOOKMARKED, isBookmarked);
        parameterMap.put(TrackedParameterType.SPEAKER_COUNT, speakerCount);
        parameterMap.put(TrackedParameterType.TRACK_COUNT, trackCount);
        parameterMap.put(TrackedParameterType.TAG_COUNT, tagCount);

        JSONArray appliedFilters = new JSONArray();

        if (isBookmarked) {
            appliedFilters.put(TrackedParameterValue.EVENT_FILTER_APPLIED_BOOKMARKED);
        }

        if (speakerCount > 0) {
            appliedFilters.put(TrackedParameterValue.EVENT_FILTER_APPLIED_SPEAKER);
        }

        if (trackCount > 0) {
            appliedFilters.put(TrackedParameterValue.EVENT_FILTER_APPLIED_TRACK);
        }

        if (tagCount > 0) {
            appliedFilters.put(TrackedParameterValue.EVENT_FILTER_APPLIED_TAG);
        }

        parameterMap.put(TrackedParameterType.APPLIED_FILTERS, appliedFilters);

        logAction(TrackedActionType.EVENT_FILTER_APPLIED, parameterMap);
    }

    public static void logEventPhotoViewed(String tableName, String oid, String photoOid) {
        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        parameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        parameterMap.put(TrackedParameterType.ASSET_OID, photoOid);
        logAction(TrackedActionType.EVENT_PHOTO_VIEWED, parameterMap);
    }

    /**
     * Logged as EVENT_MESSAGE_END with the number of messages sent.
     */
    public static void logEventMessageSent(int messagesSent) {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.MESSAGES_SENT, messagesSent);
        logAction(TrackedActionType.EVENT_MESSAGE_END, params);
    }

    /**
     * Surveys don't have a corresponding entity record so in order to have a relationship to an organization, speaker, or schedule item,
     * the entity for which the survey was tapped on must be provided
     */
    public static void logEventSurveyAction(Event activeEvent, Survey survey, String entityRecordOid, String entityTableName) {
        // survey must not be null; the event fields come from the event passed in, not from the
        // engine's active event.
        TrackedParameterMap parameterMap = buildBaseTrackedEventParameters(activeEvent);
        parameterMap.put(TrackedParameterType.TYPE, survey.getSurveyType());
        parameterMap.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SURVEY_ACTION_OPEN);
        parameterMap.put(TrackedParameterType.CORE_SURVEY_ID, survey.getCventSurveyId());
        parameterMap.put(TrackedParameterType.SURVEY_OID, survey.getOid());
        parameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
        parameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
        logAction(TrackedActionType.EVENT_SURVEY_ACTION, parameterMap);
    }

    public static void logEventLeadAction(Event activeEvent, String organizationOid, String leadOid, String barcodeFormat, String userOid) {
        // The table name is fixed to organizations, matching the organization oid used as the
        // record.
        TrackedParameterMap parameterMap = buildBaseTrackedEventParameters(activeEvent);
        parameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, organizationOid); // always scanned by organizations
        parameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, "organizations");
        parameterMap.put(TrackedParameterType.ACTION, TrackedParameterValue.LEAD_ACTION_SCANNED);
        parameterMap.put(TrackedParameterType.LEAD_OID, leadOid);
        parameterMap.put(TrackedParameterType.LEAD_SCAN_CODE_TYPE, barcodeFormat);
        parameterMap.put(TrackedParameterType.USER_OID, userOid);
        logAction(TrackedActionType.EVENT_LEAD_ACTION, parameterMap);
    }

    /**
     * Context, tag name and tagged entity go in one map.
     */
    public static void logEventTagTappedAction(TrackedParameterContext context, String tagTitle, String entityTableName, String oid) {
        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.ACTION_CONTEXT, context);
        parameterMap.put(TrackedParameterType.TAG_NAME, tagTitle);
        parameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
        parameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        logAction(TrackedActionType.EVENT_TAG_TAPPED, parameterMap);
    }

    /**
     * Alert type and action are stored as parameter values together with the entity they refer to.
     */
    public static void logEventAlertAction(TrackedParameterValue alertType, TrackedParameterValue alertAction, String entityRecordOid, String entityTableName) {
        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.ALERT_TYPE, alertType);
        parameterMap.put(TrackedParameterType.ACTION, alertAction);
        parameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
        parameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
        logAction(TrackedActionType.EVENT_ALERT_ACTION, parameterMap);
    }

    /**
     * Returns the tracked JSON only when the instance handled the action directly. It returns null
     * when the action was sent by intent, because that result is produced later and not returned,
     * and also when track did not record it.
     */
    public static JSONObject logAction(TrackedActionType action, TrackedParameterMap params) {
        if (getInstance() != null) {
            return getInstance().onLogAction(action, params);
        } else {
            sendIntent(6, action, params);
        }
        return null;
    }

    /**
     * Fills in defaults and writes them into the given map: event oid and short name come from a
     * new OpenedEvent only when absent, so explicit values win. Authentication status, layout and
     * release version are always overwritten. The map is then turned into JSON for track.
     */
    protected JSONObject onLogAction(TrackedActionType action, TrackedParameterMap params) {
        if (DEBUG) CCLogger.verbose(TAG, "logAction", String.format("action = %s, params = %s, errorOnStartup = %s", action, params, errorOnStartup));

        if (params == null) {
            params = new TrackedParameterMap();
        }
        if (!params.containsKey(TrackedParameterType.EVENT_OID)) {
            // actions not tagged with an event are tagged with the opened event
            params.put(TrackedParameterType.EVENT_OID, new OpenedEvent().getOid());
        }
        if (!params.containsKey(TrackedParameterType.EVENT_SHORTNAME)) {
            params.put(TrackedParameterType.EVENT_SHORTNAME, new OpenedEvent().getShortName());
        }

        params.put(TrackedParameterType.AUTHENTICATION_STATUS, AuthenticationHelper.isAuthenticated());

        if (ApplicationDelegate.isTablet()) {
            params.put(TrackedParameterType.LAYOUT, TrackedParameterValue.LAYOUT_TABLET);
        } else {
            params.put(TrackedParameterType.LAYOUT, TrackedParameterValue.LAYOUT_MOBILE);
        }

        params.put(TrackedParameterType.RELEASE_VERSION, getReleaseVersion());
        JSONObject newParams = params.toJSON();
        return track(action, newParams);

    }

    /**
     * Tracks an action in MixPanel
     * @param action the name of the event to track
     * @param params params, if any, to be logged with the action
     * @return a JSONObject if the action was tracked, null if not
     */
    protected JSONObject track(TrackedActionType action, JSONObject params) {
        // When startup failed, nothing is tracked and the counters are not raised. Otherwise
        // appStartDate is set if still missing, so the session duration counts from the first
        // action when no start ran. The counter is raised before the action is handed to the
        // tracker.
        JSONObject logParams;
        if (errorOnStartup) {
            logParams = null;
        } else {
            if (appStartDate == null) {
                setAppStartDate(new Date());
            }
            if (getSharedTracker() != null) {
                incrementTrackedParameterCount(action);
                getSharedTracker().track(action.toString(), params);
                logParams = params;
            } else {
                logParams = null;
            }
        }
        return logParams;
    }

    /**
     * Sent as task 1, so the session begins only when the service handles the intent.
     */
    public static void startAnalytics() {
        sendIntent(1);
    }

    /**
     * Resets appStartDate on every call, even when a session is already running.
     * APP_SESSION_STARTED is logged only with a resolved metric id, a tracker, and no running
     * session; its FIRST_TIME comes from the first-load preference, which only logAppUpTime
     * clears.
     */
    protected synchronized void onStartAnalytics () {
        setAppStartDate(new Date());

        if (metricId != null) {

            if (DEBUG)
                CCLogger.verbose(TAG, "startAnalytics", String.format("errorOnStartup = %s, ", errorOnStartup));

            if (getSharedTracker() != null && !hasStarted) {
                hasStarted = true;

                if (PreferencesHelper.getIsFirstLoad()) {
                    logAppSessionStartedFirstTime(TrackedActionType.APP_SESSION_STARTED, true);
                } else {
                    logAppSessionStartedFirstTime(TrackedActionType.APP_SESSION_STARTED, false);
                }
            }
        }
    }

    /**
     * Sent as task 2; the session ends when the service handles it.
     */
    public static void stopAnalytics() {
        sendIntent(2);
    }

    /**
     * hasStarted is cleared first so the next start logs a new session. Unless startup failed, the
     * app session is ended first, which also logs any pending page view, then any open event
     * session, and the tracker is flushed last so both end events are included.
     */
    protected synchronized void onStopAnalytics() {
        if (DEBUG)
            CCLogger.verbose(TAG, "stopAnalytics", String.format("errorOnStartup = %s, ", errorOnStartup));

        hasStarted = false;

        if (!errorOnStartup) {
            logAppUpTime();
            // log the event session being ended if it is still active
            if (activeEvent != null) onLogEventSessionEnded();
            if (getSharedTracker() != null) getSharedTracker().flush();
        }
    }

    /**
     * The token comes from a string resource; the environment is read only for the debug log and
     * does not change the token.
     */
    protected String tokenForCurrentEnvironment() {

        String token = ApplicationDelegate.getContext().getString(R.string.metrics_token);
        Environment environment = ApplicationDelegate.getEnvironment();

        if (DEBUG) {
            CCLogger.verbose(TAG, "tokenForCurrentEnvironment", String.format("environment = %s", environment));
        }
        return token;
    }

    protected void setAppStartDate(Date appStartDate) {
        this.appStartDate = appStartDate;
    }

    /**
     * The pending page view is logged first, so its page-view and banner counts are already in
     * trackedParamCount when the counters are read; the page state is then cleared. FIRST_TIME is
     * read before the preference is cleared, and missing counters default to 0.
     * setTrackedParameterCounts removes every counter, so the next session starts at zero, and
     * APP_SESSION_ENDED itself raises none.
     */
    void logAppUpTime() {

        logBufferedPageViewed();
        clearAllPageViewedVariables();

        Integer pageViewsCount = trackedParamCount.get(TrackedParameterType.PAGE_VIEWS_COUNT);
        Integer contactSharedOccurence = trackedParamCount.get(TrackedParameterType.CONTACT_SHARED_COUNT);
        Integer notesTakenOccurence = trackedParamCount.get(TrackedParameterType.NOTES_TAKEN_COUNT);
        Integer scheduledItemOccurence = trackedParamCount.get(TrackedParameterType.SCHEDULED_ITEM_COUNT);
        Integer bookmarksCreatedOccurence = trackedParamCount.get(TrackedParameterType.BOOKMARK_COUNT);
        Integer reminderCount = trackedParamCount.get(TrackedParameterType.REMINDER_COUNT);
        Integer bannerImpressionCount = trackedParamCount.get(TrackedParameterType.BANNER_IMPRESSION_COUNT);

        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.FIRST_TIME, PreferencesHelper.getIsFirstLoad());
        if (appStartDate != null) {
            long duration = DateUtility.getElapsedTimeInSecondsSinceCreation(appStartDate, true);
            params.put(TrackedParameterType.DURATION, duration);
        }
        params.put(TrackedParameterType.PAGE_VIEWS_COUNT, pageViewsCount == null ? 0 : pageViewsCount);
        params.put(TrackedParameterType.CONTACT_SHARED_COUNT, contactSharedOccurence == null ? 0 : contactSharedOccurence);
        params.put(TrackedParameterType.NOTES_TAKEN_COUNT, notesTakenOccurence == null ? 0 : notesTakenOccurence);
        params.put(TrackedParameterType.SCHEDULED_ITEM_COUNT, scheduledItemOccurence == null ? 0 : scheduledItemOccurence);
        params.put(TrackedParameterType.BOOKMARK_COUNT, bookmarksCreatedOccurence == null ? 0 : bookmarksCreatedOccurence);
        params.put(TrackedParameterType.REMINDER_COUNT, reminderCount == null ? 0 : reminderCount);
        params.put(TrackedParameterType.BANNER_IMPRESSION_COUNT, bannerImpressionCount == null ? 0 : bannerImpressionCount);

        PreferencesHelper.setIsFirstLoad(false);
        setTrackedParameterCounts(params);
        logAction(TrackedActionType.APP_SESSION_ENDED, params);
    }

    /**
     * Leaves no page view pending, so a new session's first page view is not compared with or
     * logged after the old one.
     */
    private void clearAllPageViewedVariables() {
        bufferedPageViewParameterMap = null;
        bufferedPageViewParams.clear();
        currentPageTitle = null;
        currentPageViewMetricAction = null;
        eventPageDuration.clear();
    }


    /**
     * Maps an action to the session counter it raises; for example, all four contact actions,
     * including removal, count toward CONTACT_SHARED_COUNT. Any other action, or null, returns
     * null and is not counted.
     */
    protected TrackedParameterType getTrackedParam(TrackedActionType metricType) {
        TrackedParameterType trackedParam = null;
        if (metricType != null) {
            switch (metricType) {
                case EVENT_CONTACT_SHARED:
                case EVENT_CONTACT_ACCEPTED:
                case EVENT_CONTACT_IGNORED:
                case EVENT_CONTACT_REMOVED:
                    trackedParam = TrackedParameterType.CONTACT_SHARED_COUNT;
                    break;
                case EVENT_NOTE_TAKEN:
                    trackedParam = TrackedParameterType.NOTES_TAKEN_COUNT;
                    break;
                case APP_PAGE_VIEWED:
                case EVENT_PAGE_VIEWED:
                    trackedParam = TrackedParameterType.PAGE_VIEWS_COUNT;
                    break;
                case EVENT_SCHEDULE_ITEM:
                    trackedParam = TrackedParameterType.SCHEDULED_ITEM_COUNT;
                    break;
                case EVENT_BOOKMARK_CREATED:
                    trackedParam = TrackedParameterType.BOOKMARK_COUNT;
                    break;
                case EVENT_REMINDER_SET:
                    trackedParam = TrackedParameterType.REMINDER_COUNT;
                    break;
                default:
                    break;
            }
        }
        return trackedParam;
    }

    private void incrementTrackedParameterCount(TrackedActionType action) {
        TrackedParameterType type = getTrackedParam(action);
        if (type != null) {
            incrementTrackedParameterCount(type, 1);
        }
    }

    /**
     * Adds value to the stored count, or stores value when none exists; for example, a stored 4
     * plus 2 becomes 6.
     */
    private void incrementTrackedParameterCount(TrackedParameterType param, int value) {
        Integer occurrence = value;
        if (trackedParamCount.get(param) != null) {
            occurrence += trackedParamCount.get(param);
        }
        trackedParamCount.put(param, occurrence);
    }

    /**
     * Iterates over a copy of the keys because each entry is removed from the Hashtable while it
     * is read; every counter is moved into params, including any that is not among the fixed keys
     * read in logAppUpTime.
     */
    private void setTrackedParameterCounts(TrackedParameterMap params) {
        if (DEBUG) CCLogger.verbose(TAG, "setTrackedParameterCounts", String.format("params = %s", params));
        Set<TrackedParameterType> keys = new HashSet<>(trackedParamCount.keySet());
        for (TrackedParameterType type : keys) {
            params.put(type, trackedParamCount.remove(type));
        }
    }

    /**
     * Synchronized lazy creation. registerSuperProperties calls this getter again from the same
     * thread; the lock is reentrant and the field is already set by then, so it returns the new
     * tracker instead of creating another.
     */
    protected synchronized SharedTracker getSharedTracker() {
        if (sharedTracker == null) {
            String token = tokenForCurrentEnvironment();
            sharedTracker = new MixpanelSharedTracker(MixpanelAPI.getInstance(this, token));
            registerSuperProperties();
        }
        return sharedTracker;
    }

    // Super properties are included in all tracked events
    protected void registerSuperProperties() {
        // Registers the app oid, display name, smallest screen width and language with every
        // event. A JSONException sets errorOnStartup, after which track drops every action.
        String appOid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        try {
            JSONObject superProperties = new JSONObject();
            superProperties.put("app_oid", appOid);
            superProperties.put("app_short_name", appName);
            Context context = ApplicationDelegate.getContext();
            superProperties.put("Smallest Screen Width DP",
                    context.getResources().getConfiguration().smallestScreenWidthDp);
            superProperties.put("Language", getLanguageProperty());
            getSharedTracker().registerSuperProperties(superProperties);
            if (DEBUG) {
                CCLogger.verbose(TAG, "registerSuperProperties", String.format("Initialized MixPanel Metrics with super properties = %s, ", superProperties));
            }
        } catch (JSONException e) {
            errorOnStartup = true;
            CCLogger.error(TAG, "registerSuperProperties", String.format("Error registering super properties. appOid = %s, appShortName = %s. Error message = %s", appOid, appName, e.getLocalizedMessage()), e);
            ErrorTracker.logSilentException(getClass(), new Exception("MixPanel Metrics could not be initialized. Exception while registering super properties.", e));
        }
    }

    /**
     * Builds language-region in lowercase using Locale.US so casing does not depend on the device
     * locale: en and US give en-us, fr with no country gives fr, and an empty language gives
     * unknown.
     */
    protected String getLanguageProperty() {
        String languageProperty = "unknown";
        String language = Locale.getDefault().getLanguage();
        String region = Locale.getDefault().getCountry();

        if (!TextUtils.isEmpty(language)) {
            languageProperty = language;
            if (!TextUtils.isEmpty(region)) {
                languageProperty += "-" + region;
            }
            languageProperty = languageProperty.toLowerCase(Locale.US);
        }

        return languageProperty;
    }


    /**
     * Logs the updated application orientation. Indicate the orientation with the newConfig's orientation property.
     *
     * @param newConfig with orientation property set
     */
    public static void updateOrientation(Configuration newConfig) {
        // Always sent as task 3, even when an instance exists; only the orientation value is
        // passed along.
        int orientation = newConfig.orientation;

        Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
        intent.putExtra("com.crowdcopmass.analytics.task", 3);
        intent.putExtra("properties", orientation);
        ApplicationDelegate.getContext().startService(intent);
    }

    /**
     * Portrait and landscape map to a name; any other value leaves null, which removes the
     * Orientation super property.
     */
    protected void onUpdateOrientation(int orientation) {
        String orientationValue = null;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientationValue = "Portrait";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientationValue = "Landscape";
                break;
        }
        registerOrientationSuperProperty(orientationValue);
    }

    private void registerOrientationSuperProperty(String orientation) {
        if (getSharedTracker() != null) {
            if (TextUtils.isEmpty(orientation)) {
                getSharedTracker().unregisterSuperProperty("Orientation");
            } else {
                // Registration runs after the try block, so it still happens if put throws, with
                // whatever the object then holds.
                JSONObject params = new JSONObject();
                try {
                    params.put("Orientation", orientation);
                } catch (JSONException e) {
                    CCLogger.error(TAG, "registerOrientationSuperProperty: ", "failed to register variable properties", e);
                    ErrorTracker.logSilentException(AnalyticsEngine.class, e);
                }
                getSharedTracker().registerSuperProperties(params);
            }
        }
    }

    /**
     * When the id is null this sends a reset intent and returns null immediately; the resolved id
     * is available only after the service has handled that intent.
     */
    public static String getMetricId() {
        if (metricId == null) {
            resetMetricId();
        }
        return metricId;
    }

    public static void logBannerOid(String bannerOid) {
        if (getInstance() != null) {
            getInstance().addBannerOid(bannerOid);
        }
    }

    /**
     * Created on first use, so callers never get null.
     */
    protected ArrayList<String> getBannersForCurrentPage() {
        if (bannersForCurrentPage == null) {
            bannersForCurrentPage = new ArrayList<>();
        }
        return bannersForCurrentPage;
    }

    /**
     * The oid is added only while fewer than 20 are stored, so later oids are ignored until the
     * list is cleared after a page is logged. Duplicate oids are kept.
     */
    protected synchronized void addBannerOid (String bannerOid) {
        // at most 20 banners are recorded per page
        if (getBannersForCurrentPage().size() < 20) {
            getBannersForCurrentPage().add(bannerOid);
        }
    }

    /*
        Per-Session Messaging Metrics
     */
    public static void incrementTotalUnreadNotifications() {
        if (getInstance() != null) {
            getInstance().onIncrementTotalUnreadNotifications();
        }
    }

    /**
     * Counted into the current event session and reset to zero when the next session starts.
     */
    protected void onIncrementTotalUnreadNotifications() {
        totalUnreadNotifications++;
        if (DebugConstants.DEBUG_MESSAGING_METRICS) {
            CCLogger.verbose(TAG, "incrementTotalUnreadNotifications", "totalUnreadNotifications = " + totalUnreadNotifications);
        }
    }

    public static void incrementTappedUnreadNotifications() {
        if (getInstance() != null) {
            getInstance().onIncrementTappedUnreadNotifications();
        }
    }

    /**
     * Counted into the current event session in the same way as the total.
     */
    public void onIncrementTappedUnreadNotifications() {
        tappedUnreadNotifications++;
        if (DebugConstants.DEBUG_MESSAGING_METRICS) {
            CCLogger.verbose(TAG, "incrementTappedUnreadNotifications", "totalTappedNotifications = " + tappedUnreadNotifications);
        }
    }

    /*
    Per-Session Sync Metrics
     */
    public static void incrementBigSyncCount() {
        // The sync helpers change the instance's fields directly and do nothing when no instance
        // exists; the values are summarised and zeroed at event session end.
        if (getInstance() != null) {
            getInstance().bigSyncCount++;
        }
    }

    public static void incrementDownSyncCount() {
        if (getInstance() != null) {
            getInstance().downSyncCount++;
        }
    }

    public static void incrementDownSyncFailureCount() {
        if (getInstance() != null) {
            getInstance().downSyncFailureCount++;
        }
    }

    public static void logSyncRowChanges(int numRowChanges) {
        if (getInstance() != null) {
            getInstance().downSyncRowChangesCount += numRowChanges;
        }
    }

    /**
     * Stored in the unit the caller uses; the session-end summary sums them and takes their min
     * and max.
     */
    public static void logDownSyncDuration(long time) {
        if (getInstance() != null) {
            getInstance().downSyncDurations.add(time);
        }
    }

    /**
     * Invoked in multiple paths to logging page views to detect differences between those invoked directly
     * and those invoked from the left menu
     */
    public static void setNextPageViewFromMenu(boolean nextIsMenu) {
        // Read and cleared by the next onPageViewed that is not a repeat; ignored when no instance
        // exists.
        if (getInstance() != null) {
            getInstance().nextPageViewFromMenu.set(nextIsMenu);
        }
    }

    /**
     * Without an instance this returns a new flag set to false, so setting it has no effect on the
     * engine.
     */
    public static AtomicBoolean getNextPageViewFromMenu() {
        return getInstance() != null ? getInstance().nextPageViewFromMenu : new AtomicBoolean(false);
    }


    /**
     * Receives the parameters that logAppointment logged, or null when nothing was logged.
     */
    public interface LogActionCallback {
        public void onCallback(TrackedParameterMap paramMap);
    }

}

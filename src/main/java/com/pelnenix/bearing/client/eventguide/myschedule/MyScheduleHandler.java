/*
 * Keeps the user's schedule in step between the local database and the server: each add, update or
 * removal first writes a ScheduleItem or ScheduleItemInvitee row with a new status or state, then
 * hands it to the MyScheduleSyncHelper singleton, which sends the matching server request. Static
 * methods add and remove schedule items for sessions, which are stored under the "activities"
 * table name. They return an int code where 0 is success, 3 a refused add and 4 a missing item or
 * disabled scheduling; a refused user-initiated removal passes through EntityPolicyHelper's own
 * code. Instance methods read the schedule for display, build nx detail URIs and choose which
 * check-in or scheduling action the UI should offer, gated by settings of the selected Event.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.List;

public class MyScheduleHandler
{
    private static final String TAG = MyScheduleHandler.class.getSimpleName();
    /**
     * DEBUG only gates extra log lines; it changes no behaviour.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     *
     * @param item
     * @return response code, 0 on success
     */
    public static int removeFromSchedule(ScheduleItem item)
    {
        // Treats the removal as user-initiated, so the entity policy check, analytics and offline
        // toast all apply.
        return removeFromSchedule(item, true);
    }


//TODO SCHEDULE Decide what to do re: the problem of schedule items without entity table names
    public static int removeFromSchedule(ScheduleItem item, boolean userInitiated)
    {
        // Returns 0 after a removal, 4 for a null item, or the nonzero policy code when a
        // user-initiated removal of an "activities" item is refused; items under any other table
        // name skip the policy check.
        int messageId = 0;

        EntityPolicyHelper helper = new EntityPolicyHelper();
        if (null == item)
        {
            // Can't remove a non-existent schedule item
            messageId = 4;
        }
        else
        {
            if("activities".equals(item.getEntityTableName()))
            {
                messageId = helper.isRemovingFromScheduleAllowed(item.getEntityRecordOid());
            }

            // A non-user removal ignores the policy result: with a policy code of 3 and
            // userInitiated false the item is still deleted and 0 is returned, while with
            // userInitiated true the method returns 3 and changes nothing.
            if (!userInitiated || 0 == messageId)
            {
                try
                {
                    // The row is marked deleted locally first; a failure here is logged and
                    // swallowed, and the analytics and server delete below still run.
                    item.saveWithStatus(ScheduleItem.Status.deleted);

                }
                catch (Exception e)
                {
                    CCLogger.error(TAG, "removeFromSchedule", String.format("Error - Could not delete scheduled item. scheduleItem = %s. Error message = %s", item, e.getLocalizedMessage()), e);
                }

                // Items with an entity table name are logged as cancelled schedule entries; items
                // without one are logged as appointments.
                if (userInitiated)
                {
                    // log metric
                    if (!TextUtils.isEmpty(item.getEntityTableName()))
                    {
                        AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                                TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY,
                                TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED,
                                0,
                                item);
                    } else
                    {
                        AnalyticsEngine.logAppointment(item);
                    }
                }

                // queue up a delete
                if (!MyScheduleSyncHelper.getInstance().deleteFromSchedule(item))
                {
                    // deleteFromSchedule returns false only when the user is authenticated and the
                    // handler's delete call reports failure; it removes the local row in either
                    // case.
                    if (userInitiated)
                    {
                        //TODO TOAST Do we need a flag for if removing from schedule is allowed?
                        //If it's not allowed, it will get deleted locally and then recreated when we sync

                        final Handler handler = new Handler(ApplicationDelegate.getContext().getMainLooper());
                        // Posting to a Handler bound to the main looper lets the toast be shown
                        // even when this method is called from a thread without a looper.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //A "public" record was canceled.
                                // Let the user know it will be re-added when they're back online.
                                Toast toast = Toast.makeText(ApplicationDelegate.getContext(),
                                                             R.string.appointment_offline_cancellation_toast,
                                                             Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                    }
                }

                // Reset so a completed removal reports 0, including when a non-user call overrode
                // a refusing policy code.
                messageId = 0;
            }
        }

        return messageId;
    }

    /**
     * Only the "activities" table name, in any letter case, maps to a Session; any other name or a
     * null argument yields null.
     */
    public Session findSession(String tableName, String oid)
    {
        if (DEBUG)
        {
            CCLogger.log(String.format("%s.findSession : tablename %s oid : %s", TAG, tableName, oid));
        }

        Session session = null;

        if (tableName != null && oid != null)
        {
            if (tableName.equalsIgnoreCase("activities"))
            {
                session = SyncObject.findFirstByOid(Session.class, oid);
            }
        }
        return session;

    }

    public static int addToSchedule(String tableName, String oid)
    {
        return addToSchedule(tableName, oid, true);
    }


    /**
     * tableName must not be null, since equalsIgnoreCase is called on it. Returns 4 when the name
     * is not "activities" or no Session has that oid; otherwise the result of the Session
     * overload.
     */
    public static int addToSchedule(String tableName, String oid, boolean gatherExtraData)
    {
        if (DEBUG)
        {
            CCLogger.log(String.format("%s.addToSchedule : tablename %s oid : %s", TAG, tableName, oid));
        }

        if (tableName.equalsIgnoreCase("activities"))
        {
            Session session = SyncObject.findFirstByOid(Session.class, oid);
            if (session != null)
            {
                return addToSchedule(session, gatherExtraData);
            }
        }

        return 4;
    }

    public static int addToSchedule(final Session session)
    {
        // Defaults to logging the add to analytics.
        return addToSchedule(session, true);
    }

    /*
     * Adds an instance of scheduleItem to the associated table and adds it to the queue
     */

    public static int addToSchedule(final Session session, boolean gatherExtraData)
    {

        // Returns 4 when no event is selected or session scheduling is off, 3 when the policy
        // refuses the session, else 0 after saving and queuing the item; session must be non-null
        // once scheduling is enabled.
        int response = 0;
        Event selectedEvent = Event.getSelectedEvent();
        EntityPolicyHelper helper = new EntityPolicyHelper();
        if (selectedEvent != null && selectedEvent.isSessionSchedulingEnabled())
        {
            response = helper.isAddingSessionAllowed(session.getOid());
            // Any nonzero policy code is collapsed to 3, unlike user-initiated removal, which
            // returns the policy code unchanged.
            if (response != 0)
            {
                // adding the session is not allowed
                response = 3;
            }
            else
            {
                // Add it to the local database
                ScheduleItem item = new ScheduleItem();
                item.setEntityRecordOid(session.getOid());
                item.setEntityTableName("activities");
                item.setName(session.getName());
                item.setLocation(session.getLocationName());

                // Pull the location information
                Location location = SyncObject.findFirstByOid(Location.class, session.getLocationOid());
                // Coordinates are stored as strings and each is set only when present, so a
                // location with only a latitude leaves the longitude unset.
                if (location != null)
                {
                    if (location.getLongitude() != null)
                    {
                        item.setLongitude(Double.toString(location.getLongitude()));
                    }
                    if (location.getLatitude() != null)
                    {
                        item.setLatitude(Double.toString(location.getLatitude()));
                    }
                }

                // Start and end are copied under the same column names; getMySchedule filters on
                // start_datetime and sorts on both.
                item.copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
                item.copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");

                // Save it to the table
                item.setStatus(ScheduleItem.Status.added);
                // Matches on table name and session oid with no status filter, so an existing row
                // marked deleted is found too and is overwritten with status added.
                ScheduleItem scheduleItem = SyncObject.findFirstByCriteria(ScheduleItem.class, String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"), item.getEntityTableName(), item.getEntityRecordOid());
                if (scheduleItem != null)
                {
                    // Set the records identifiers so we dont create duplicate
                    // rows
                    item.setId(scheduleItem.getId());
                    item.setOid(scheduleItem.getOid());
                }
                item.save();

                // Send a message to the server
                MyScheduleSyncHelper.getInstance().addToSchedule(item);

                // gatherExtraData only controls the analytics event; the save and server request
                // happen regardless.
                if (gatherExtraData)
                {
                    // Log metric
                    AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                            TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY,
                            TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED,
                            0,
                            item);
                }

            }
        }
        else
        {
            response = 4;
        }
        return response;
    }


    /**
     * Unlike the static overloads, this runs no scheduling or policy check; the callback is passed
     * through to the server create request.
     */
    public void addToSchedule(ScheduleItem scheduleItem, HttpClientResultCallback callbackListener){
        scheduleItem.saveWithStatus(ScheduleItem.Status.added);

        MyScheduleSyncHelper.getInstance().addToSchedule(scheduleItem, callbackListener);
    }

    public void addInvitee(ScheduleItemInvitee invitee)
    {
        try
        {
            // If saving throws, the invitee is not queued for the server; the exception is logged
            // and not rethrown.
            invitee.saveWithState(ScheduleItemInvitee.State.PENDING);
            MyScheduleSyncHelper.getInstance().addToInvitees(invitee);
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "addInvitee", "Error - Could not add invitee. invitee = " + invitee, e);
        }
    }

    public void addInvitees(List<ScheduleItemInvitee> invitees)
    {
        // A null list is ignored; each invitee is saved and queued on its own, so one failure does
        // not stop the rest.
        if (null != invitees)
        {
            for (ScheduleItemInvitee invitee : invitees)
            {
                addInvitee(invitee);
            }
        }
    }

    public void updateScheduleItem(ScheduleItem scheduleItem)
    {
        try
        {
            // Local status becomes updated before the server update is requested; errors in either
            // step are logged and swallowed.
            scheduleItem.saveWithStatus(ScheduleItem.Status.updated);
            MyScheduleSyncHelper.getInstance().updateScheduleItem(scheduleItem);
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "updateScheduleItem", String.format("Error - Could not update scheduled item. scheduleItem = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
        }
    }

    boolean updateInvitee(ScheduleItemInvitee invitee,
                          ScheduleItemInvitee.State state,
                          TrackedParameterContext actionMetricContext)
    {
        // Returns the sync helper's result, which is true when the user is not authenticated and
        // no request is made.
        boolean success = true;

        try
        {
            // Order is local save, then analytics, then the server update.
            invitee.saveWithState(state);

            AnalyticsEngine.logAppointment(invitee, actionMetricContext);

            success = MyScheduleSyncHelper.getInstance().updateInvitee(invitee);
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "updateInvitee", String.format("Error - Could not update invitee. invitee = %s. Error message = %s", invitee, e.getLocalizedMessage()), e);
        }
        return success;
    }

    public void updateInviteeAsync(final String scheduleItemOid,
                                   final String inviteeIdent,
                                   final ScheduleItemInvitee.State state,
                                   final TrackedParameterContext actionMetricContext)
    {
        // Runs the lookup and update off the main thread; no onPostExecute is defined, so the
        // Boolean result is not used by any caller.
        AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... params)
            {
                boolean returnVal = false;
                // params are read by position and must follow the order passed at execution:
                // schedule item oid, invitee ident, state, metric context.
                String scheduleItemOid = (String) params[0];
                String inviteeIdent = (String) params[1];
                ScheduleItemInvitee.State state = (ScheduleItemInvitee.State) params[2];
                TrackedParameterContext actionMetricContext = (TrackedParameterContext) params[3];


                // The invitee ident is matched against the attendee oid column of that schedule
                // item's invitee rows; with no match the task returns false and nothing is saved.
                ScheduleItemInvitee invitee = ScheduleItemInvitee.findFirstByCriteria(ScheduleItemInvitee.class,
                        String.format("%s = ? and %s = ?", ScheduleItemInvitee.SCHEDULE_ITEM_OID, ScheduleItemInvitee.ATTENDEE_OID),
                        scheduleItemOid,
                        inviteeIdent);


                if (invitee != null)
                {
                    returnVal = updateInvitee(invitee, state, actionMetricContext);
                }
                return returnVal;
            }
        };

        if (!(task instanceof AsyncTask))
        {
            task.execute(scheduleItemOid, inviteeIdent, state, actionMetricContext);
        }
        else
        {
            // Started through New Relic's AsyncTaskInstrumentation with the same four arguments,
            // in the order doInBackground reads them.
            AsyncTaskInstrumentation.execute(task, scheduleItemOid, inviteeIdent, state, actionMetricContext);
        }
    }

    public List<ScheduleItem> getMySchedule(String dateString)
    {


        // Builds the where clause as rows not marked deleted, including rows with a null status,
        // optionally limited to one day.
        StringBuilder criteria = new StringBuilder();

        criteria.append("( ");
            String nullStatusCriteria = String.format(" %s != '%s' ", "status", ScheduleItem.Status.deleted);
            criteria.append(nullStatusCriteria);
            criteria.append(" OR ");
            // The IS NULL branch is needed because in SQL a != comparison against NULL is not
            // true, so rows without a status would otherwise be dropped.
            nullStatusCriteria = String.format(" %s IS NULL ", "status");
            criteria.append(nullStatusCriteria);
        criteria.append(") ");


        // dateString is compared with SQLite's strftime('%Y-%m-%d') of start_datetime, so it must
        // use that zero-padded year-month-day form; a null or empty string returns every day.
        if(!TextUtils.isEmpty(dateString)){
//            TODO LOC SCHEDULE OWNERS Make sure this SQL works for othe time zones and stuff

            criteria.append(" and (")
                    .append(" strftime('%Y-%m-%d', ")
                        .append("start_datetime")
                    .append(")")
                    .append(" = '").append(dateString).append("' ")
            .append(") ");
        }

        // Ordered by start time, ties broken by end time.
        String sortOrder = String.format("%s ASC, %s ASC", "start_datetime", "end_datetime");
        List<ScheduleItem> schedule = ScheduleItem.findByCriteria(ScheduleItem.class, criteria.toString(), sortOrder);

        List<ScheduleItem> scheduleList = new ArrayList<ScheduleItem>();
        // Rows hidden by the user's group restrictions are dropped and kept rows are refreshed
        // from their backing activity, so the list can be shorter than the query result.
        for (ScheduleItem item : schedule)
        {
            // Filter out the session based on the group restriction
            if (GroupRestriction.isUserAllowedToViewEntity(item.getEntityTableName(), item.getEntityRecordOid()))
            {
                item.updateWithBackingActivity();
                scheduleList.add(item);
            }
        }

        return scheduleList;
    }

    /**
     * Returns the nx uri for the given scheduleItem
     *
     * @param scheduleItem - The scheduleItem being used to build the nx url.
     * @return An nx url from the details of the scheduleItem
     */
    public String getNxUrlForScheduleItem(ScheduleItem scheduleItem)
    {
        // Returns null when the item or its oid is missing; otherwise a detail URI with tableName
        // schedule_items and the item's own oid.
        String nx = null;
        if (scheduleItem != null && scheduleItem.getOid() != null)
        {
            CompassUriBuilder cub = new CompassUriBuilder();
            cub.encodedPath("nx://detail");
            cub.appendQueryParameter("tableName", "schedule_items");
            cub.appendQueryParameter("oid", scheduleItem.getOid());
            nx = cub.toString();
        }

        if (DEBUG)
        {
            CCLogger.log(String.format("%s.getNxUrlForScheduleItem : nx url : %s", TAG, nx));
        }

        return nx;
    }

    /**
     * Returns the nx uri for the given scheduleItem's corresponding entity_record_oid
     *
     * @param scheduleItem - The scheduleItem being used to build the nx url.
     * @return An nx url from the details of the scheduleItem
     */
    public String getNxUrlForActivity(ScheduleItem scheduleItem)
    {
        // Same shape as the schedule item URI but with the activities table and the item's entity
        // record oid, so it targets the session rather than the schedule entry.
        String nx = null;
        if (scheduleItem != null && scheduleItem.getEntityRecordOid() != null)
        {
            CompassUriBuilder cub = new CompassUriBuilder();
            cub.encodedPath("nx://detail");
            cub.appendQueryParameter("tableName", "activities");
            cub.appendQueryParameter("oid", scheduleItem.getEntityRecordOid());
            nx = cub.toString();
        }

        if (DEBUG)
        {
            CCLogger.log(String.format("%s.getNxUrlForActivity : nx url : %s", TAG, nx));
        }

        return nx;
    }



    public static int removeFromSchedule(String tableName, String oid)
    {
        // Defaults to 4, returned when the table name is neither "activities" in any case nor
        // exactly "schedule_items", or when no matching item exists.
        int messageId = 4;

        ScheduleItem item = null;

        if (DEBUG)
        {
            CCLogger.log(String.format("%s.removeFromSchedule : tablename %s oid : %s", TAG, tableName, oid));
        }

        if("activities".equalsIgnoreCase(tableName))
        {
            // Session oids resolve through entity_record_oid alone, and the removal below is
            // treated as user-initiated.
            item = findScheduleItemBySessionOid(oid);
        }
        else if("schedule_items".equals(tableName))
        {
            item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        }

        if(null != item)
        {
            messageId = removeFromSchedule(item);
        }
        else
        {
            if(DEBUG)
            {
                CCLogger.log(
                        String.format("%s.removeFromSchedule : tablename %s oid : %s. No schedule item was found",
                                TAG, tableName, oid));
            }
        }
        return messageId;
    }

    public static int updateFromSchedule(Session session)
    {
        int messageId;
        // session must be non-null. Returns 0 once the found item is refreshed from the session,
        // or 4 when no item references that session oid.
        ScheduleItem item = findScheduleItemBySessionOid(session.getOid());
        if(item != null)
        {
            item.updateWithBackingSession(session);
            messageId = 0;
        }
        else
        {
            // We cant find the schedule item
            messageId = 4;
        }
        return messageId;
    }


    public static ScheduleItem findScheduleItemBySessionOid(String sessionOid)
    {
        // Returns the first row whose entity_record_oid matches, with no check of table name or
        // status, so a row marked deleted can be returned.
        return ScheduleItem.findFirstByCriteria(ScheduleItem.class, String.format("%s = ?", "entity_record_oid"), sessionOid);
    }


    // -------------------------------------------------------------------------------------------
    // Availabe action methods
    // -------------------------------------------------------------------------------------------
    // Returns the next action that the user can make based on the status of the given
    // schedule and session. Useful if there is a need to get the next available action for the user
    // and also useful for disabling actions in the UX if one is not available.
    public AvailableAction getNextAvailableCheckinUserAction(String tableName, String oid){
        // tableName must be non-null whenever no schedule item is found, since equals is then
        // called on it.
        if(DEBUG){
            Log.d(TAG, String.format("getNextAvailableCheckinUserAction : tablename : %s, oid : %s", tableName, oid));
        }

        // No action as our default case
        AvailableAction action = AvailableAction.NO_AVAILABLE_ACTION;

        // See if check-in is enabled
        Event event = Event.getSelectedEvent();
        if(event != null && event.isCheckinEnabled()){

            // Find the scheduleItem for the given oid
            ScheduleItem scheduleItem = getScheduleItem(tableName, oid);
            // The session is found through the schedule item's own entity fields when one exists,
            // otherwise by treating oid as a session oid when tableName is "activities"; any other
            // case leaves sessionOid null and findSession returns null.
            String sessionOid = null;
            if(scheduleItem != null){
                sessionOid = scheduleItem.getEntityRecordOid();
            } else if (tableName.equals("activities")){
                sessionOid = oid;
            }

            Session session = findSession((scheduleItem != null) ? scheduleItem.getEntityTableName() : tableName, sessionOid);
            // CHECKIN or CHECKED_IN is returned only when check-in is enabled for the selected
            // event and a session resolves; otherwise NO_AVAILABLE_ACTION.
            if(session != null){
                if(!session.userHasCheckedIn()){
                    // Check in
                    action = AvailableAction.CHECKIN;
                } else {
                    action = AvailableAction.CHECKED_IN;
                }
            }

        }

        return action;
    }

    // Returns the next action that the user can make based on the status of the given
    // schedule and session. Useful if there is a need to get the next available action for the user
    // and also useful for disabling actions in the UX if one is not available.
    public AvailableAction getNextAvailableScheduleUserAction(String tableName, String oid){
        if(DEBUG){
            Log.d(TAG, String.format("getNextAvailableScheduleUserAction : tablename : %s, oid : %s", tableName, oid));
        }

        // No action as our default case
        AvailableAction action = AvailableAction.NO_AVAILABLE_ACTION;

        // See if scheduling is enabled
        Event event = Event.getSelectedEvent();
        if(event != null && event.isSessionSchedulingEnabled()){
            // Find the scheduleItem for the given oid
            ScheduleItem scheduleItem = getScheduleItem(tableName, oid);
            String sessionOid = null;
            if(scheduleItem != null){
                sessionOid = scheduleItem.getEntityRecordOid();
            } else if (tableName.equals("activities")){
                sessionOid = oid;
            }

            Session session = findSession((scheduleItem != null) ? scheduleItem.getEntityTableName() : tableName, sessionOid);
            // Branch order matters: a session with capacity status 1 yields no action even when a
            // schedule item exists. With an item and session found, capacity status 1 gives
            // NO_AVAILABLE_ACTION and 0 gives REMOVE_FROM_SCHEDULE; no item but a session with
            // capacity status 0 gives ADD_TO_SCHEDULE.
            if(session != null && session.getCapacityStatus() == 1){
                // There are no actions if the session is full
            } else if(scheduleItem == null && session == null){
                // There is no action if we don't have either a session or schedule item
            } else if(scheduleItem != null && session == null){
                // Only editable schedule items can be removed
                if(scheduleItem.isEditable()){
                 // A schedule item with no resolvable session, such as one whose entity table is
                 // not "activities", can be removed only when it is editable.
                 action = AvailableAction.REMOVE_FROM_SCHEDULE;
                }
            } else if(scheduleItem != null){
                // Remove action
                action = AvailableAction.REMOVE_FROM_SCHEDULE;
            } else {
                // Add action
                action = AvailableAction.ADD_TO_SCHEDULE;
            }
        }

        return action;
    }

    private ScheduleItem getScheduleItem(String tableName, String oid){
        ScheduleItem scheduleItem = null;
        // Table names match case-sensitively here, unlike findSession; null arguments or any other
        // table name yield null.
        if(tableName != null && oid != null){
            if(tableName.equals("schedule_items")){
                // In this case the oid is the scheduleItem oid
                scheduleItem = getScheduleItemByOid(oid);
            } else if(tableName.equals("activities")){
                // In this case the oid is the session oid
                scheduleItem = getScheduleItemFromSessionOid(oid);
            }
        }
        return  scheduleItem;
    }

    private ScheduleItem getScheduleItemFromSessionOid(String sessionOid){
        // IS NOT also keeps rows whose status is NULL, which a != comparison would drop.
        String criteria = String.format("%s = '%s'", "entity_table_name", "activities") +
                " and " + String.format("%s = ?", "entity_record_oid") +
                " and " + String.format("%s IS NOT '%s'", "status", ScheduleItem.Status.deleted);
        return SyncObject.findFirstByCriteria(ScheduleItem.class, criteria, sessionOid);
    }

    private ScheduleItem getScheduleItemByOid(String oid){
        // Same status filter as the session lookup, keyed by the schedule item's own oid.
        String criteria = String.format("%s = ?", "oid") +
                " and " + String.format("%s IS NOT '%s'", "status", ScheduleItem.Status.deleted);
        return SyncObject.findFirstByCriteria(ScheduleItem.class, criteria, oid);
    }

}

/*
 * Turns local schedule changes into server requests through one CompassHubHandler held by a lazily
 * created singleton. Each method builds a URL from a CompassUriBuilder URL type plus path segments
 * and passes the model object to the handler's create, update or delete call; every method except
 * the schedule item create is skipped when the user is not authenticated.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class MyScheduleSyncHelper
{
    /**
     * Created on the first getInstance call; the synchronized getter makes concurrent first calls
     * share one instance and so one handler.
     */
    private static MyScheduleSyncHelper _instance;
    private static final String TAG = MyScheduleSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private CompassHubHandler handler = new CompassHubHandler();

    public static synchronized MyScheduleSyncHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new MyScheduleSyncHelper();
        }

        return _instance;
    }

    public void updateScheduleItem(ScheduleItem item)
    {
        // When not authenticated no request is made, and the caller's local status change stays as
        // it is.
        if (AuthenticationHelper.isAuthenticated())
        {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL);
            builder.appendEncodedPath(item.getOid());

            handler.doUpdate(builder.toString(), item);
        }
    }

    public void addToSchedule(ScheduleItem scheduleItem){
        addToSchedule(scheduleItem, null);
    }

    public void addToSchedule(ScheduleItem item, HttpClientResultCallback callbackListener)
    {
        // Not gated on authentication, unlike the other requests; callbackListener may be null, as
        // the one-argument overload passes.
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL);
        String url = builder.toString();

        handler.doCreate(url, item, callbackListener);
    }

    public boolean updateInvitee(ScheduleItemInvitee invitee){
        boolean success = true;

        // success stays true when not authenticated, so callers see no failure; otherwise the
        // handler's update result is returned.
        if (AuthenticationHelper.isAuthenticated())
        {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL);
            // The path is the invitee base URL, then the schedule item oid,
            // schedule_item_invitees, and the invitee's oid.
            builder.appendEncodedPath(invitee.getScheduleItemOID());
            builder.appendEncodedPath("schedule_item_invitees");
            builder.appendEncodedPath(invitee.getOid());

            success = handler.doUpdate(builder.toString(), invitee);
        }

        return success;

    }
    public void addToInvitees(ScheduleItemInvitee invitee)
    {

        if (AuthenticationHelper.isAuthenticated())
        {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL);
            builder.appendEncodedPath(invitee.getScheduleItemOID());
            builder.appendEncodedPath("schedule_item_invitees");
            String url = builder.toString();

            handler.doCreate(url, invitee);
        }
    }

    public boolean deleteFromSchedule(ScheduleItem item)
    {
        // Returns true without any request when the user is not authenticated.
        boolean success = true;

        if (AuthenticationHelper.isAuthenticated())
        {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL);
            builder.appendEncodedPath(item.getOid());
            String url = builder.toString();
            if(DEBUG){
                CCLogger.log(String.format("%s.deleteFromSchedule url : %s", TAG, builder.toString()));
            }

            success = handler.doDelete(url, item);
        }

        // The local row is deleted whether the server delete succeeded, failed or was never sent.
        item.delete();
        return success;

    }

}

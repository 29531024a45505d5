package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;

import java.util.Calendar;
import java.util.Date;

/**
 * Sets and cancels the reminders of sessions and schedule items: each reminder is a Reminder row
 * and an alarm that shows a notification (ReminderReceiver) the chosen minutes before the start.
 */
public class ReminderManager {

    private static final String TAG = ReminderManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private static final String EXTRA_TITLE = "reminderTitle";
    private static final String EXTRA_TEXT = "reminderText";
    private static final String CHANNEL_ID = "reminders";

    private final Context context;

    public ReminderManager(Context context) {
        this.context = context;
    }

    /**
     * Applies the option the user picked in the reminder list: the remindable's reminder is
     * replaced by one firing that option's minutes before its start, or only removed for option
     * 0 (none).
     *
     * @param index         the option, 0 (none) to 4 (see Reminder.reminderIntervalMinutesForIndex)
     * @param remindable    a saved session or schedule item
     * @param metricContext where the reminder was set, for analytics
     */
    public void dialogSelectedOptionAtIndexWithRemindable(int index, IRemindable remindable, TrackedParameterContext metricContext) {
        // The remindable has to be a SyncObject too, or this cast throws ClassCastException.
        SyncObject entity = (SyncObject) remindable;
        Reminder existing = Reminder.reminderForRemindable(remindable);
        // The old reminder's alarm and row are removed before anything else, so picking a new
        // option replaces it rather than adding a second one.
        if (existing != null) {
            cancelAlarm(existing.getEntityTableName(), existing.getEntityRecordOid());
            existing.delete();
        }

        if (index == 0) {
            if (existing != null) {
                // A cancel is logged only when a reminder existed. The value is the minutes
                // between the removed reminder's start and fire date.
                AnalyticsEngine.logEventReminderSet(metricContext, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED,
                        String.valueOf(DateUtility.differenceInMinutes(existing.getStartDatetime(), existing.getFireDate())),
                        entity.getTableName(), entity.getOid());
            }
            return;
        }

        Date start = entity.getAsEventDate("start_datetime");
        // Without a start nothing is set, and the old reminder is already gone at this point.
        if (start == null) {
            CCLogger.warn(TAG, "dialogSelectedOptionAtIndexWithRemindable", "no start, no reminder for " + entity);
            return;
        }
        int minutes = Reminder.reminderIntervalMinutesForIndex(index);
        Calendar fire = Calendar.getInstance();
        fire.setTime(start);
        // Example: a 10:00 start with the 15-minute option fires at 9:45. The fire time can lie in
        // the past if the session is about to start.
        fire.add(Calendar.MINUTE, -minutes);

        Reminder reminder = new Reminder(entity.getTableName(), entity.getOid(), start, fire.getTime());
        // The row is saved before the alarm is set, so removeAllAlarmsForLogOut can find this
        // alarm later.
        reminder.save();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes a wall-clock time and wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, fire.getTimeInMillis(),
                alarmIntent(entity.getTableName(), entity.getOid(), remindable));
        if (DEBUG) {
            CCLogger.log(TAG, "dialogSelectedOptionAtIndexWithRemindable", "reminder at " + fire.getTime() + " for " + entity);
        }

        AnalyticsEngine.logEventReminderSet(metricContext, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED,
                String.valueOf(minutes), entity.getTableName(), entity.getOid());
    }

    /**
     * Cancels the alarms of every reminder of the selected event's database; the rows themselves
     * are deleted with the user's data.
     */
    public void removeAllAlarmsForLogOut() {
        // Only the alarms are cancelled here. The Reminder rows stay.
        for (Reminder reminder : SyncObject.allObjectsOfClass(Reminder.class)) {
            cancelAlarm(reminder.getEntityTableName(), reminder.getEntityRecordOid());
        }
    }

    private void cancelAlarm(String tableName, String oid) {
        // A PendingIntent matches on the intent's data and class, not on its extras, so an intent
        // built without the texts still finds the alarm that was set with them.
        PendingIntent pendingIntent = alarmIntent(tableName, oid, null);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        // This also drops the PendingIntent itself, so the next getBroadcast for this entity makes
        // a new one.
        pendingIntent.cancel();
    }

    /**
     * The alarm of one entity: its data URI (reminder://table/oid) tells the alarms apart. The
     * remindable gives the notification's texts; null when the alarm is only cancelled.
     */
    private PendingIntent alarmIntent(String tableName, String oid, IRemindable remindable) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        // Every alarm uses request code 0, so the data URI alone keeps them apart. Without it, all
        // reminders would share one PendingIntent and each new one would replace the last.
        intent.setData(new Uri.Builder().scheme("reminder").authority(tableName).appendPath(oid).build());
        if (remindable != null) {
            intent.putExtra(EXTRA_TITLE, remindable.getReminderTitle());
            intent.putExtra(EXTRA_TEXT, remindable.getReminderText());
        }
        // FLAG_UPDATE_CURRENT writes the current title and text into an existing PendingIntent for
        // the same entity.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows the notification of a reminder when its alarm goes off.
     */
    public static class ReminderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating the channel on every alarm is harmless: an existing channel with this
                // id is kept.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.reminders_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(intent.getStringExtra(EXTRA_TEXT))
                    .setAutoCancel(true);
            // The id comes from the entity's URI, so a later reminder for the same entity replaces
            // its earlier notification.
            manager.notify(intent.getDataString().hashCode(), builder.build());
        }
    }
}

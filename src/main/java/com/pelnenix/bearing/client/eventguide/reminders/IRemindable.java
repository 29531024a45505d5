package com.pelnenix.bearing.client.eventguide.reminders;

/**
 * Something a reminder can be set for, such as a session or a schedule item. The reminder shows
 * the title and text given here.
 */
public interface IRemindable {

    /**
     * @return the title shown on the reminder, e.g. the session name
     */
    String getReminderTitle();

    /**
     * @return the body shown on the reminder, e.g. "9:00 AM - 10:00 AM, Hall B"
     */
    String getReminderText();
}

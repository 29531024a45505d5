/*
 * Names each tracked action with the text it is recorded under. Every constant stores its name
 * string in a field, and toString returns that string instead of the constant's identifier. The
 * enum holds no other state and does nothing beyond that lookup.
 */
package com.pelnenix.util.analytics;

/**
 * The actions the app tracks. {@link #toString()} gives the name the action is recorded under.
 */
public enum TrackedActionType {
    APP_SESSION_STARTED("App Session Started"),
    APP_SESSION_ENDED("App Session Ended"),
    APP_PAGE_VIEWED("App Page Viewed"),
    ACCOUNT_AUTH("Account Auth"),
    EVENT_DIRECTORY_ACTION("Event Directory Action"),
    EVENT_SESSION_STARTED("Event Session Started"),
    EVENT_SESSION_ENDED("Event Session Ended"),
    EVENT_PAGE_VIEWED("Event Page Viewed"),
    EVENT_EXTRAS_OPENED("Event Extras Opened"),
    EVENT_EXTERNAL_LINK_VIEWED("Event External Link Viewed"),
    EVENT_DATA_EXPORT("Event Data Export"),
    EVENT_ITEM_SELECTED("Event Item Selected"),
    EVENT_ATTACHMENT_VIEWED("Event Attachment Viewed"),
    EVENT_NOTE_TAKEN("Event Note Taken"),
    EVENT_REMINDER_SET("Event Reminder Set"),
    EVENT_PUSH_NOTIFICATION_VIEWED("Event Push Notification Viewed"),
    EVENT_LOCATION_NAVIGATED("Event Location Navigated"),
    EVENT_SCHEDULE_ITEM("Event Schedule Item"),
    EVENT_FILTER_APPLIED("Event Filter Applied"),
    EVENT_PHOTO_VIEWED("Event Photo Viewed"),
    EVENT_MESSAGE_END("Event Message End"),
    EVENT_SURVEY_ACTION("Event Survey Action"),
    EVENT_LEAD_ACTION("Event Lead Action"),
    EVENT_TAG_TAPPED("Event Tag Tapped"),
    EVENT_ALERT_ACTION("Event Alert Action"),
    EVENT_CONTACT_SHARED("Event Contact Shared"),
    EVENT_CONTACT_ACCEPTED("Event Contact Accepted"),
    EVENT_CONTACT_IGNORED("Event Contact Ignored"),
    EVENT_CONTACT_REMOVED("Event Contact Removed"),
    EVENT_BOOKMARK_CREATED("Event Bookmark Created"),
    EVENT_RATING_TAPPED("Event Rating Tapped");

    /**
     * Changing one of these strings changes the name later actions are recorded under. valueOf and
     * name() still use the identifiers, so valueOf("Event Page Viewed") throws while
     * valueOf("EVENT_PAGE_VIEWED") works.
     */
    private final String eventName;

    TrackedActionType(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Returns the name the action is recorded under, e.g. "Event Page Viewed".
     */
    @Override
    public String toString() {
        return eventName;
    }
}

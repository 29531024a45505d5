/*
 * Fixed parameter values, each paired with the lowercase string that TrackedParameterMap.toJSON
 * writes when the constant is a parameter's value or an item in a JSONArray value.
 */
package com.pelnenix.util.analytics;

/**
 * Fixed values of tracked parameters. {@link #toString()} gives the recorded value.
 */
public enum TrackedParameterValue {
    /**
     * These are written as the strings "true" and "false", not as JSON booleans, because toJSON
     * turns every enum value into its toString.
     */
    TRUE("true"),
    FALSE("false"),
    LAYOUT_MOBILE("mobile"),
    LAYOUT_TABLET("tablet"),
    AUTH_ACTION_SIGN_IN("sign_in"),
    AUTH_ACTION_LOGOUT("logout"),
    EVENT_ACTION_OPEN("open"),
    EVENT_ACTION_DOWNLOAD("download"),
    EVENT_ACTION_DELETE("delete"),
    EVENT_DATA_EXPORT_TYPE_CONTACTS("contacts"),
    EVENT_DATA_EXPORT_TYPE_NOTES("notes"),
    EVENT_DATA_EXPORT_TYPE_CALENDAR("calendar"),
    EVENT_SCHEDULE_ITEM_TYPE_ENTITY("entity"),
    EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT("appointment"),
    EVENT_SCHEDULE_ITEM_TYPE_PERSONAL("personal"),
    EVENT_SCHEDULE_ITEM_ACTION_CREATED("created"),
    EVENT_SCHEDULE_ITEM_ACTION_CANCELED("canceled"),
    EVENT_SCHEDULE_ITEM_ACTION_ACCEPTED("accepted"),
    EVENT_SCHEDULE_ITEM_ACTION_DECLINED("declined"),
    EVENT_FILTER_APPLIED_BOOKMARKED("bookmarked"),
    EVENT_FILTER_APPLIED_SPEAKER("speaker"),
    EVENT_FILTER_APPLIED_TRACK("track"),
    EVENT_FILTER_APPLIED_TAG("tag"),
    /**
     * Shares "open" with EVENT_ACTION_OPEN, so the written value alone does not tell the two
     * apart.
     */
    EVENT_SURVEY_ACTION_OPEN("open"),
    LEAD_ACTION_SCANNED("scanned");

    private final String value;

    TrackedParameterValue(String value) {
        this.value = value;
    }

    /**
     * Returns the recorded value, e.g. "tablet".
     */
    @Override
    public String toString() {
        return value;
    }
}

/*
 * Keys of the parameters a tracked action carries, each paired with the snake_case property name
 * it is written under. TrackedParameterMap.toJSON calls toString on each key to get the JSON
 * property name, so these strings are the names that leave the app. When a VIEW_TYPE_* constant is
 * stored as the value of TYPE, TrackedParameterMap turns it into its string like any enum value,
 * so TYPE=VIEW_TYPE_FILTERED_LIST is written as "type": "filtered_list".
 */
package com.pelnenix.util.analytics;

/**
 * The parameters a tracked action can carry. {@link #toString()} gives the property name the
 * parameter is recorded under. The VIEW_TYPE_* constants are used as values of {@link #TYPE}.
 */
public enum TrackedParameterType {
    RELEASE_VERSION("release_version"),
    LAYOUT("layout"),
    AUTHENTICATION_STATUS("authentication_status"),
    EVENT_OID("event_oid"),
    EVENT_SHORTNAME("event_shortname"),
    USER_OID("user_oid"),
    METRIC_ID("metric_id"),
    FIRST_TIME("first_time"),
    DURATION("duration"),
    TYPE("type"),
    ACTION("action"),
    ACTION_CONTEXT("action_context"),
    PREVIEW("preview"),
    PRIVACY_LEVEL("privacy_level"),
    FROM_MENU("from_menu"),
    AUTH_PROVIDER("auth_provider"),
    AUTH_SOURCE("auth_source"),
    AUTH_ACTION("auth_action"),
    VIEW_TITLE("view_title"),
    /**
     * These three are values, not keys. Nothing in the enum stops them being used as keys, and
     * then they would be written as properties named "detail", "list" or "filtered_list".
     */
    VIEW_TYPE_DETAIL("detail"),
    VIEW_TYPE_LIST("list"),
    VIEW_TYPE_FILTERED_LIST("filtered_list"),
    ENTITY_TABLE_NAME("entity_table_name"),
    ENTITY_RECORD_OID("entity_record_oid"),
    ENTITY_TITLE("entity_title"),
    ENTITY_VALUE("entity_value"),
    RATING_VALUE("rating_value"),
    ASSET_OID("asset_oid"),
    WORD_COUNT("word_count"),
    BANNER_OID("banner_oid"),
    BANNER_OIDS_VIEWED("banner_oids_viewed"),
    BANNER_IMPRESSION_COUNT("banner_impression_count"),
    LINK_URL("link_url"),
    ALERT_TYPE("alert_type"),
    TAG_NAME("tag_name"),
    LEAD_SCAN_CODE_TYPE("lead_scan_code_type"),
    LEAD_OID("lead_oid"),
    SURVEY_OID("survey_oid"),
    CORE_SURVEY_ID("core_survey_id"),
    MESSAGES_SENT("messages_sent"),
    APPLIED_FILTERS("applied_filters"),
    TAG_COUNT("tag_count"),
    TRACK_COUNT("track_count"),
    SPEAKER_COUNT("speaker_count"),
    BOOKMARKED("bookmarked"),
    INVITEES("invitees"),
    LOCATION_NAME("location_name"),
    LOCATION_OID("location_oid"),
    MAP_TYPE("map_type"),
    PUSH_NOTIFICATION_URL("push_notification_url"),
    PUSH_NOTIFICATION_HAS_URL("push_notification_has_url"),
    REMINDER_TIME_OFFSET("reminder_time_offset"),
    EXPORT_COUNT("export_count"),
    SHARER_OID("sharer_oid"),
    CONTACT_OID("contact_oid"),
    ACCEPTER_OID("accepter_oid"),
    IGNORER_OID("ignorer_oid"),
    TOTAL_UNREAD_NOTIFICATIONS("total_unread_notifications"),
    TAPPED_UNREAD_NOTIFICATIONS("tapped_unread_notifications"),
    SYNC_COUNT("sync_count"),
    SYNC_TOTAL_TIME("sync_total_time"),
    SYNC_MIN_TIME("sync_min_time"),
    SYNC_MAX_TIME("sync_max_time"),
    SYNC_TOTAL_RECORDS("sync_total_records"),
    SYNC_TOTAL_FAILURES("sync_total_failures"),
    SYNC_TOTAL_BIG_SYNCS("sync_total_big_syncs"),
    PAGE_VIEWS_COUNT("page_views_count"),
    CONTACT_SHARED_COUNT("contact_shared_count"),
    NOTES_TAKEN_COUNT("notes_taken_count"),
    SCHEDULED_ITEM_COUNT("scheduled_item_count"),
    BOOKMARK_COUNT("bookmark_count"),
    REMINDER_COUNT("reminder_count");

    /**
     * This private field is also called name, but it does not touch Enum.name(), which still
     * returns the identifier, such as EVENT_OID; only toString gives "event_oid". Two constants
     * with the same string would write to the same JSON property, and JSONObject.put would keep
     * whichever entry the HashMap visits last.
     */
    private final String name;

    TrackedParameterType(String name) {
        this.name = name;
    }

    /**
     * Returns the recorded property name, e.g. "event_oid".
     */
    @Override
    public String toString() {
        return name;
    }
}

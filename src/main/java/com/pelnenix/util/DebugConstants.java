/*
 * Holds one constant boolean per area that switches its debug logging. A class copies one into its
 * own DEBUG field and wraps its log calls in an if on that field, so these calls are skipped while
 * the value is false.
 */
package com.pelnenix.util;

/**
 * Switches for each area's debug logging. All off in a release build.
 */
public class DebugConstants {

    /**
     * GuideActivity reads the general switch.
     */
    public static final boolean DEBUG = false;
    /**
     * LargeFileDownloader reads this switch.
     */
    public static final boolean DEBUG_NETWORK = false;
    public static final boolean DEBUG_MY_EVENTS = false;
    public static final boolean DEBUG_USER_SYNC = false;
    public static final boolean DEBUG_JSON = false;
    public static final boolean DEBUG_MODEL = false;
    public static final boolean DEBUG_PROVIDER = false;
    public static final boolean DEBUG_SQL = false;
    public static final boolean DEBUG_APP_SPLASH = false;
    public static final boolean DEBUG_SCHEDULE = false;
    public static final boolean DEBUG_MESSAGING = false;
    public static final boolean DEBUG_LIST = false;
    public static final boolean DEBUG_PERFORMANCE = false;
    public static final boolean DEBUG_DETAIL = false;
    public static final boolean DEBUG_SYNC = false;
    public static final boolean DEBUG_PAGINATION = false;
    public static final boolean DEBUG_METRICS = false;
    public static final boolean DEBUG_MESSAGING_METRICS = false;
    public static final boolean DEBUG_SURVEYS = false;
    public static final boolean DEBUG_DB_ON_MAIN_THREAD = false;
}

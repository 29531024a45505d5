/*
 * Holds debug overrides for feature flags, persisted in a per-app SharedPreferences file. The
 * static block loads each name in debugFeatureNames from that file, defaulting to the configured
 * value, so loading this class needs ApplicationDelegate's context and app oid to be ready.
 * Changes made through the setters stay in memory until save writes them back.
 */
package com.pelnenix.bearing.client;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DebugApplicationSettings {
    private static HashMap<String, Boolean> debugFlags = new HashMap<>();
    public static List<String> debugFeatureNames = new ArrayList<>();
    public static final SharedPreferences SHARED_PREFERENCES;
    /**
     * Master switch: while false, isOverridable reports no name as overridable, and
     * ApplicationSettings uses the configured values.
     */
    private static Boolean overrideFlags;

    static {
        // add new features here to allow feature flag overriding
        debugFeatureNames.add("updated_schedule_format");
        debugFeatureNames.add("custom_attendee_fields");
        debugFeatureNames.add("login_update");
        debugFeatureNames.add("lead_retrieval_updates");
        debugFeatureNames.add("game");
        debugFeatureNames.add("diagnostic_tool");
        debugFeatureNames.add("login_inactivity_timeout");
        debugFeatureNames.add("live_qa");
        debugFeatureNames.add("version_checker");
        debugFeatureNames.add("schedule_icons");
        debugFeatureNames.add("event_directory_optimization");
        debugFeatureNames.add("activity_feed_comments");
        debugFeatureNames.add("activity_feed_flagging");
        debugFeatureNames.add("session_rules");
        debugFeatureNames.add("sponsorship");
        debugFeatureNames.add("android_new_sync");
        debugFeatureNames.add("limited_content_client_apps");
        debugFeatureNames.add("travel_data");
        debugFeatureNames.add("session_capacity");
        debugFeatureNames.add("enhanced_dir_app");
        debugFeatureNames.add("attendee_set_up");
        debugFeatureNames.add("appt_integ_accept_decline");


        // Must be assigned before the loop below, which reads every stored flag from it.
        SHARED_PREFERENCES = getSharedPrefs();
        for (String featureName : debugFeatureNames) {
            debugFlags.put(featureName, SHARED_PREFERENCES.getBoolean(featureName, ApplicationSettings
                    .isConfiguredFeatureEnabled(featureName)));
        }
        overrideFlags = SHARED_PREFERENCES.getBoolean("overrideFlags", false);
    }

    public static void setOverrideFlags(boolean override) {
        overrideFlags = override;
    }

    public static boolean getOverrideFlags() {
        return overrideFlags;
    }

    public static boolean isOverridable(String featureName) {
        return overrideFlags && debugFeatureNames.contains(featureName);
    }

    public static void overrideFeatureFlag(String featureName, boolean isOn) {
        debugFlags.put(featureName, isOn);
    }

    public static boolean isOverriddenFeatureEnabled(String featureName) {
        Boolean isOn = debugFlags.get(featureName);
        // A name that was never loaded or set, such as one missing from debugFeatureNames, reads
        // as off.
        return (isOn != null ? isOn.booleanValue() : false);
    }

    private static SharedPreferences getSharedPrefs() {
        String appOid = ApplicationDelegate.getAppOid();
        // Mode 0 is Context.MODE_PRIVATE; the file name embeds the app oid so each app keeps its
        // own overrides.
        return ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_preferences_%s", appOid), 0);
    }

    public static void save() {
        SharedPreferences.Editor editor = SHARED_PREFERENCES.edit();
        editor.putBoolean("overrideFlags", overrideFlags);
        for (String featureName : debugFeatureNames) {
            editor.putBoolean(featureName, isOverriddenFeatureEnabled(featureName));
        }
        // apply writes asynchronously, and every listed name is written, including those still
        // holding their configured default, so later changes to the configured array no longer
        // show through for them.
        editor.apply();
    }
}

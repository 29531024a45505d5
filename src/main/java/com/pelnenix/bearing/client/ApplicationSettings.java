/*
 * Decides whether a named feature is on by checking test overrides first, then screenshot-mode
 * suppression, then debug overrides, and finally the enabled_features string array in resources.
 */
package com.pelnenix.bearing.client;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import java.util.HashMap;
import java.util.Map;

public class ApplicationSettings {
    public static boolean inTest = false;
    private static Map<String, Boolean> testingFeatures = new HashMap<String, Boolean>();

    /**
     * Matching trims each configured entry and ignores case, so " Game " matches "game"; the
     * requested name itself is not trimmed, and a null array means no feature is on.
     */
    static boolean isFeatureEnabled(String featureName, String[] features) {
        if (features != null) {
            for (String feature : features) {
                if (feature.trim().equalsIgnoreCase(featureName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isConfiguredFeatureEnabled(String featureName) {
        String[] features = ApplicationDelegate.getContext().getResources().getStringArray(R.array.enabled_features);
        return isFeatureEnabled(featureName, features);
    }

    public static boolean isFeatureEnabled(String featureName) {
        if (inTest) {
            // While inTest is set, only testingFeatures counts, and a name absent from it is off.
            if (testingFeatures.containsKey(featureName))
                return testingFeatures.get(featureName).booleanValue();
            return false;
        }
        // Screenshot mode forces game and version_checker off before any debug override can turn
        // them on.
        if ("game".equals(featureName) && PreferencesHelper.getIsScreenshotMode()) {
            return false;
        }
        if ("version_checker".equals(featureName) && PreferencesHelper.getIsScreenshotMode()) {
            return false;
        }
        return DebugApplicationSettings.isOverridable(featureName) ? DebugApplicationSettings.isOverriddenFeatureEnabled(featureName) : isConfiguredFeatureEnabled(featureName);
    }

}

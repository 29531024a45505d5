/*
 * Checks the order in which ApplicationSettings.isFeatureEnabled decides a flag: the configured
 * list, then debug overrides, then the screenshot-mode preference, then the static inTest switch,
 * each beating the ones before it. The teardown turns the test switch and the override switch off,
 * so the next test starts with both off.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {

    @After
    public void tearDown() {
        ApplicationSettings.inTest = false;
        DebugApplicationSettings.setOverrideFlags(false);
    }

    @Test
    public void configuredFeaturesComeFromTheEnabledFeaturesArray() {
        assertTrue(ApplicationSettings.isFeatureEnabled("polling"));
        assertFalse(ApplicationSettings.isFeatureEnabled("game"));
    }

    @Test
    public void flagsAreCheckedInOrderTestThenScreenshotThenOverrideThenConfigured() {
        // Overrides count only while override flags are on, and polling is expected to ignore
        // them.
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("schedule_icons", false);
        DebugApplicationSettings.overrideFeatureFlag("game", true);
        assertFalse("override beats configured", ApplicationSettings.isFeatureEnabled("schedule_icons"));
        assertTrue(ApplicationSettings.isFeatureEnabled("game"));
        assertTrue("not overridable: configured", ApplicationSettings.isFeatureEnabled("polling"));

        // The screenshot mode is read from the default shared preferences, and commit writes it at
        // once so the next check sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("screenshot_mode", true).commit();
        assertFalse("screenshot mode beats override", ApplicationSettings.isFeatureEnabled("game"));

        ApplicationSettings.inTest = true;
        assertFalse("test flags beat everything", ApplicationSettings.isFeatureEnabled("polling"));
    }
}

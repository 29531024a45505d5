package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.util.Environment;

import java.util.Locale;

/**
 * The application: holds the app context for the code that has none at hand, and answers the
 * app-wide questions (environment, app oid, tablet, foreground).
 */
public class ApplicationDelegate extends Application {

    /**
     * Set in onCreate. Until then getContext returns null and the getters that use the context
     * fail.
     */
    private static Context context;
    /**
     * Started minus stopped activities. Lifecycle callbacks run on the main thread, so a plain int
     * is enough.
     */
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Counting started rather than resumed activities keeps the count above zero while
                // one activity hands over to the next.
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    /**
     * @return the environment named by the cc_environment resource
     */
    public static Environment getEnvironment() {
        // The value is upper-cased in the English locale, so its case doesn't matter and the
        // device locale cannot change the letters. A value naming no Environment constant throws
        // IllegalArgumentException.
        return Environment.valueOf(context.getString(R.string.cc_environment).toUpperCase(Locale.ENGLISH));
    }

    /**
     * @return true when this app shows the enhanced event directory (feature enhanced_dir_app)
     */
    public static boolean isEnhancedDirectoryApplication() {
        return ApplicationSettings.isFeatureEnabled("enhanced_dir_app");
    }

    /**
     * @return true while one of the app's activities is started
     */
    public static boolean isForegrounded() {
        return startedActivities > 0;
    }

    public static boolean isTablet() {
        // 600 dp is the smallest-width tablet threshold; smallestScreenWidthDp does not change
        // when the device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static String getAppOid() {
        return context.getString(R.string.cc_application_oid);
    }
}

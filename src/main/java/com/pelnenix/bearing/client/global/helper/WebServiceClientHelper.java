package com.pelnenix.bearing.client.global.helper;

import android.os.Build;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * What the app tells the web services about itself: its user agent and this device's id.
 */
public class WebServiceClientHelper {

    private static WebServiceClientHelper instance;

    /**
     * Made on first use; synchronized so calls that race on the first use get the same object.
     */
    public static synchronized WebServiceClientHelper getInstance() {
        if (instance == null) {
            instance = new WebServiceClientHelper();
        }
        return instance;
    }

    /**
     * @return the User-Agent header value: the app's name and release, the platform release and
     * the device model, e.g. "Event Guide/1.0.0 (Android 15; Pixel)"
     */
    public String userAgent() {
        // Build.VERSION.RELEASE is the platform's release text, e.g. "15", and Build.MODEL the
        // device model.
        return String.format("%s/%s (Android %s; %s)",
                ApplicationDelegate.getContext().getString(R.string.app_display_name),
                ApplicationDelegate.getContext().getString(R.string.cc_release_version),
                Build.VERSION.RELEASE,
                Build.MODEL);
    }

    /**
     * @return this install's device id, sent as the Udid header
     */
    public String getDeviceUdid() {
        // Read from preferences, so it stays the same across launches.
        return PreferencesHelper.getDeviceId();
    }
}

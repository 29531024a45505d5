package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;

/**
 * What to do once a permission is granted, and the activity that asks for it.
 */
public abstract class PermissionDelegate {

    /**
     * PermissionManager reads this only to log a denial. The request itself uses the permission
     * passed to requestPermission.
     */
    private final Activity activity;
    private final String permission;

    /**
     * @param activity   the activity that asks for the permission
     * @param permission the permission, such as Manifest.permission.ACCESS_COARSE_LOCATION
     */
    public PermissionDelegate(Activity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
    }

    /**
     * @return the activity that asks for the permission
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * @return the permission asked for
     */
    public String getPermission() {
        return permission;
    }

    /**
     * Called once the permission is granted, at once when it already was.
     */
    public abstract void onPermissionGranted();
}

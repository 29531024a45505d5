package com.pelnenix.bearing.client.util.permissions;

/**
 * An activity that asks for runtime permissions through a {@link PermissionManager}. It hands the
 * results of its permission requests (onRequestPermissionsResult) to that manager.
 */
public interface ManagedPermissionActivity {

    /**
     * @return the activity's permission manager
     */
    PermissionManager getPermissionManager();
}

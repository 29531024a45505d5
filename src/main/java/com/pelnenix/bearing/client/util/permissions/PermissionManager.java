package com.pelnenix.bearing.client.util.permissions;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.pelnenix.util.CCLogger;

/**
 * Asks for runtime permissions for its activity and calls each request's delegate once the
 * permission is granted. The activity hands its onRequestPermissionsResult to
 * {@link #onRequestPermissionsResult(int, String[], int[])}.
 */
public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();

    private final SparseArray<PermissionDelegate> pendingRequests = new SparseArray<PermissionDelegate>();

    /**
     * Asks for the permission in the delegate's activity. When it is granted already the delegate
     * is called at once; otherwise the user is asked, and a later request with the same code
     * replaces this one.
     */
    public void requestPermission(int requestCode, String permission, PermissionDelegate delegate) {
        // When the permission is already granted, no dialog is shown. The delegate runs before
        // this method returns and nothing is stored.
        if (ContextCompat.checkSelfPermission(delegate.getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            delegate.onPermissionGranted();
            return;
        }
        // Stored before asking so the result can find it. An earlier pending delegate with the
        // same code is overwritten and never called.
        pendingRequests.put(requestCode, delegate);
        // Exactly one permission is asked for, which is why the result only checks
        // grantResults[0].
        ActivityCompat.requestPermissions(delegate.getActivity(), new String[]{permission}, requestCode);
    }

    /**
     * Calls the delegate of the request when the user granted the permission; a denied request is
     * dropped.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionDelegate delegate = pendingRequests.get(requestCode);
        // An unknown code, or one already answered, is ignored.
        if (delegate == null) {
            return;
        }
        // Removed before the delegate runs, so each request is answered at most once, even if the
        // delegate asks again with the same code.
        pendingRequests.remove(requestCode);
        // An empty grantResults, as Android gives when the request was cancelled, counts as
        // denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            delegate.onPermissionGranted();
        } else {
            CCLogger.log(TAG, "onRequestPermissionsResult", "denied: " + delegate.getPermission());
        }
    }
}

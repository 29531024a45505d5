/*
 * Shows a dialog explaining Bluetooth use for the custom event experience and, once the user
 * accepts, asks for coarse location permission and starts beacon monitoring for the active event.
 * When an adapter exists but is off, the positive button turns Bluetooth on before the permission
 * request; otherwise a single acknowledge button goes straight to the request. onStart and onStop
 * report the dialog's visibility to the New Relic application state monitor.
 */
package com.pelnenix.bearing.beacons;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class EnableBluetoothDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.bluetooth_custom_event_experience_title));
        b.setMessage(getString(R.string.bluetooth_custom_event_experience));

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, so the else branch covers
        // both that case and an adapter that is already on.
        if(bt != null && !bt.isEnabled()){
            b.setPositiveButton(getString(R.string.enable_bluetooth), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                    bt.enable();
                    getPermission();
                }
            });

            // Declining closes the dialog with no listener, so neither the Bluetooth change nor
            // the permission request happens.
            b.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.no_thanks), null);
        } else{
            b.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.got_it), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    getPermission();
                }
            });
        }

        return b.create();
    }

    private void getPermission(){
        PermissionDelegate delegate = new PermissionDelegate(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) {
            @Override
            public void onPermissionGranted() {
                // Runs only once the permission is granted, passing "dialog prompted" and the
                // active event looked up for this fragment to
                // BeaconMonitoringService.startService.
                BeaconMonitoringService.startService(ApplicationDelegate.getContext(), "dialog prompted", ActiveEventHelper.getActiveEvent(EnableBluetoothDialog.this));

            }
        };

        // The request is made only when the host activity is a ManagedPermissionActivity; with any
        // other host nothing is requested and the service never starts.
        if (this.getActivity() instanceof ManagedPermissionActivity) {
            ((ManagedPermissionActivity) this.getActivity()).getPermissionManager().requestPermission(0x21, Manifest.permission.ACCESS_COARSE_LOCATION, delegate);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}

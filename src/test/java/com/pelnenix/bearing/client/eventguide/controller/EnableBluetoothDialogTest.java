/*
 * Robolectric tests of the Bluetooth prompt that the guide home shows when beacon triggers are on
 * and the adapter is off. Each test opens the event through openWithBluetoothOff, and then answer
 * finds the prompt fragment by its class's simple name and clicks one of its buttons. The positive
 * path expects three things: the adapter on, a coarse-location request with code 0x21, and the
 * monitoring service started only after onRequestPermissionsResult reports a grant. The negative
 * and denied paths expect no such service.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.beacons.EnableBluetoothDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EnableBluetoothDialogTest {

    /**
     * This one array is both compared with the recorded permission request and passed as the
     * permissions argument of onRequestPermissionsResult, so the two always match.
     */
    private static final String[] COARSE_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void acceptingTurnsBluetoothOnAsksForCoarseLocationAndOnceGrantedStartsBeaconMonitoring() throws Exception {
        EventGuideController home = openWithBluetoothOff();

        answer(home, AlertDialog.BUTTON_POSITIVE);

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(0x21, request.requestCode);
        assertArrayEquals(COARSE_LOCATION, request.requestedPermissions);
        // startedService drains Robolectric's started-service queue, so the lookup after the grant
        // below sees only services started after this point.
        assertNull("not before the grant", GuideKit.startedService(BeaconMonitoringService.class));

        home.onRequestPermissionsResult(0x21, COARSE_LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = GuideKit.startedService(BeaconMonitoringService.class);
        // Running onCreate and onStartCommand with the intent the home sent checks that the
        // service accepts that intent and does not stop itself straight away.
        BeaconMonitoringService service = Robolectric.buildService(BeaconMonitoringService.class, started).create().startCommand(0, 1).get();
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void decliningOrDenyingTheLocationLeavesBeaconMonitoringOff() throws Exception {
        EventGuideController home = openWithBluetoothOff();
        answer(home, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(shadowOf(home).getLastRequestedPermission());

        // A second home is built directly, without downloading again, so it opens with the event
        // and features left in place by the first half; answer then expects it to show the prompt
        // too.
        EventGuideController again = Robolectric.buildActivity(EventGuideController.class).setup().get();
        answer(again, AlertDialog.BUTTON_POSITIVE);
        // Denial uses the same request code as a grant, so only the result value decides whether
        // the service starts.
        again.onRequestPermissionsResult(0x21, COARSE_LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(GuideKit.startedService(BeaconMonitoringService.class));
    }

    private static EventGuideController openWithBluetoothOff() throws Exception {
        GuideHome.download();
        GuideKit.features("beacon_triggers");
        // The shadow adapter is turned off before the home opens so that the home has a reason to
        // show the prompt; features comes after download because it edits the selected event that
        // download sets.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        return GuideHome.open();
    }

    /** Taps the button of the Bluetooth prompt the guide shows. */
    private static void answer(EventGuideController home, int button) {
        // Idling first lets pending fragment transactions commit so findFragmentByTag can see the
        // prompt; idling after the click lets work posted by its handler run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(EnableBluetoothDialog.class.getSimpleName());
        ((AlertDialog) prompt.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

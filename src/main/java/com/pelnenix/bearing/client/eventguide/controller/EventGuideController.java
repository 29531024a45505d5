package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.cvent.pollingsdk.PollingSDK;
import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.beacons.EnableBluetoothDialog;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.view.DashboardLayout;
import com.pelnenix.bearing.client.view.LaunchAreaPageIndicator;
import com.pelnenix.bearing.client.view.LaunchAreaPaginationView;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.StyledLaunchButton;

/**
 * The home of the selected event's guide: the event's launch items as buttons, in pages of a
 * screen's width with the page indicator below. A tap opens the item's screen.
 */
public class EventGuideController extends GuideActivity implements View.OnClickListener, ManagedPermissionActivity {

    private static final String TAG = EventGuideController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    private LaunchButtonDataSource launchButtonDataSource;

    /**
     * Keeps the icons' handler alive: the data source and the image views hold it only weakly or
     * softly.
     */
    private ILoadableHandler bitmapHandler;

    private DashboardLayout dashboard;

    private final PermissionManager permissionManager = new PermissionManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Event event = Event.getSelectedEvent();
        // Returns right after finish, so nothing below runs without an event: no views, no
        // service, no polling setup.
        if (event == null) {
            CCLogger.warn(TAG, "onCreate", "no event is selected; nothing to show");
            finish();
            return;
        }
        setTitle(event.getName());

        getLayoutInflater().inflate(R.layout.view_event_guide_home, (ViewGroup) findViewById(R.id.container), true);
        // The dashboard must be found before showLaunchItems, which empties it and fills it again.
        dashboard = (DashboardLayout) findViewById(R.id.dashboard);
        LaunchAreaPaginationView launchArea = (LaunchAreaPaginationView) findViewById(R.id.launch_area);
        // The indicator is the pagination's layout delegate, so it follows the launch area's
        // pages.
        launchArea.setPaginationLayoutDelegate((LaunchAreaPageIndicator) findViewById(R.id.page_indicator));

        bitmapHandler = new BitmapHandlerFactory(this).getBitmapHandler();
        launchButtonDataSource = new LaunchButtonDataSource(bitmapHandler);
        // Runs only after the handler is held in its field and handed to the data source.
        showLaunchItems();

        // The event's messaging (the service stops itself where the event has none) and surveys
        // are ready from its home on; its beacons want Bluetooth.
        startService(new Intent(this, MessagingService.class));
        // Given the application context, so the SDK holds no reference to this activity.
        PollingSDK.init(getApplicationContext());
        // Asks only on the first creation, not again when the activity is recreated with saved
        // state.
        if (savedInstanceState == null && event.featureEnabled(Event.Feature.BEACON_TRIGGERS)) {
            new EnableBluetoothDialog().show(getSupportFragmentManager(), EnableBluetoothDialog.class.getSimpleName());
        }
    }

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The superclass gets the result first, then the permission manager.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A launch item nx://surveys?oid=<survey oid> launches that survey or poll over the home (a
     * locked one asks for the sign-in first, as any item); other items open their screens.
     */
    @Override
    protected void open(LaunchItem item) {
        // A null URL parses as "", which has no host, so the item goes to super.open.
        Uri uri = Uri.parse(item.getUrl() == null ? "" : item.getUrl());
        if (!"surveys".equals(uri.getHost())) {
            super.open(item);
            return;
        }
        Survey survey = SyncObject.findFirstByOid(Survey.class, uri.getQueryParameter("oid"));
        new SurveyHelper(survey, null, this).launchSurvey();
    }

    /**
     * Back from another screen (or from signing in), the items are read again: signing in or out
     * and syncing change which items the user may see.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Cleared before showLaunchItems, which shows what the data source gives afterwards.
        launchButtonDataSource.clear();
        showLaunchItems();
    }

    private void showLaunchItems() {
        // Emptied first, so calling it again from onRestart does not add the buttons twice.
        dashboard.removeAllViews();
        for (Object item : launchButtonDataSource.getLaunchItems()) {
            View button = launchButtonDataSource.inflateItem((LaunchItem) item, dashboard);
            // An item that inflates to null gets no button and is not counted in the log.
            if (button != null) {
                dashboard.addView(button);
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "showLaunchItems", dashboard.getChildCount() + " launch items");
        }
    }

    /**
     * A tap on a launch button opens its launch item.
     */
    @Override
    public void onClick(View view) {
        // Only taps on launch buttons are handled; other views, and a button with no item, do
        // nothing.
        if (view instanceof StyledLaunchButton) {
            LaunchItem item = ((StyledLaunchButton) view).getLaunchItem();
            if (item != null) {
                launch(item);
            }
        }
    }
}

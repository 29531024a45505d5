package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.view.DashboardLayout;
import com.pelnenix.bearing.client.view.LaunchAreaPageIndicator;
import com.pelnenix.bearing.client.view.LaunchAreaPaginationView;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.StyledLaunchButton;

/**
 * The home of the selected event's guide: the event's launch items as buttons, in pages of a
 * screen's width with the page indicator below. A tap opens the item's screen.
 */
public class EventGuideController extends GuideActivity implements View.OnClickListener {

    private static final String TAG = EventGuideController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    private LaunchButtonDataSource launchButtonDataSource;

    /**
     * Keeps the icons' handler alive: the data source and the image views hold it only weakly or
     * softly.
     */
    private ILoadableHandler bitmapHandler;

    private DashboardLayout dashboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Event event = Event.getSelectedEvent();
        if (event == null) {
            CCLogger.warn(TAG, "onCreate", "no event is selected; nothing to show");
            finish();
            return;
        }
        setTitle(event.getName());

        getLayoutInflater().inflate(R.layout.view_event_guide_home, (ViewGroup) findViewById(R.id.container), true);
        dashboard = (DashboardLayout) findViewById(R.id.dashboard);
        LaunchAreaPaginationView launchArea = (LaunchAreaPaginationView) findViewById(R.id.launch_area);
        launchArea.setPaginationLayoutDelegate((LaunchAreaPageIndicator) findViewById(R.id.page_indicator));

        bitmapHandler = new BitmapHandlerFactory(this).getBitmapHandler();
        launchButtonDataSource = new LaunchButtonDataSource(bitmapHandler);
        showLaunchItems();
    }

    /**
     * Back from another screen (or from signing in), the items are read again: signing in or out
     * and syncing change which items the user may see.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        launchButtonDataSource.clear();
        showLaunchItems();
    }

    private void showLaunchItems() {
        dashboard.removeAllViews();
        for (Object item : launchButtonDataSource.getLaunchItems()) {
            View button = launchButtonDataSource.inflateItem((LaunchItem) item, dashboard);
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
        if (view instanceof StyledLaunchButton) {
            LaunchItem item = ((StyledLaunchButton) view).getLaunchItem();
            if (item != null) {
                launch(item);
            }
        }
    }
}

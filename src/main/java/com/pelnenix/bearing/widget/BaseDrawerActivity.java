package com.pelnenix.bearing.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * A toolbar screen with a navigation drawer that lists the event's launch items. The drawer stays
 * closed and out of reach until the screen shows its button ({@link #showDrawerButton()}).
 */
public class BaseDrawerActivity extends BaseToolbarActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = BaseDrawerActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    /**
     * The extra that gives the opened screen the display name of the launch item it came from.
     */
    private static final String EXTRA_LAUNCH_ITEM_DISPLAY_NAME = "launch_item_display_name";

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Empty until showDrawerButton; list positions index this list.
     */
    private List<LaunchItem> drawerItems = new ArrayList<LaunchItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout from specifyContentViewId was set in super.onCreate, so it must hold
        // drawer_layout and drawer_list.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener(this);
        // The drawer cannot be opened, even by swiping, until showDrawerButton unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * @return the layout of the screen: the toolbar and the container inside a DrawerLayout
     */
    @Override
    protected int specifyContentViewId() {
        return R.layout.view_drawer_toolbar;
    }

    /**
     * Shows the drawer button in the toolbar and fills the drawer with the launch items the user
     * may see.
     */
    public void showDrawerButton() {
        // The toggle is made once; later calls only refresh the list.
        if (drawerToggle == null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(),
                    com.pelnenix.bearing.R.string.drawer_open, com.pelnenix.bearing.R.string.drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    AnalyticsEngine.logEventDrawerOpened();
                }
            };
            drawerLayout.addDrawerListener(drawerToggle);
        }

        // Names and drawerItems come from one list, so a clicked position picks the launch item
        // shown there.
        drawerItems = LaunchItem.getAllViewableItems();
        List<String> names = new ArrayList<String>();
        for (LaunchItem item : drawerItems) {
            names.add(item.getDisplayName());
        }
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));

        // Unlocked only once the list is filled.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);
        // Makes the toolbar icon match the drawer's current open state.
        drawerToggle.syncState();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        drawerLayout.closeDrawers();
        // position indexes drawerItems, as the adapter was built from the same list.
        launch(drawerItems.get(position));
    }

    /**
     * Opens a launch item: logs the metric, then {@link #open(LaunchItem)}s it. An item that needs
     * a sign-in the user has not done shows the login prompt instead on the guide's home (its button
     * starts the sign-in), elsewhere starts the sign-in.
     */
    protected void launch(LaunchItem item) {
        if (DEBUG) {
            CCLogger.log(TAG, "launch", String.valueOf(item));
        }
        AnalyticsEngine.logEventLaunchItemSelectedMetrics(item);

        // A locked item needs a signed-in user; an unlocked item opens for anyone.
        if (item.isLocked() && !AuthenticationHelper.isAuthenticated()) {
            if (this instanceof EventGuideController) {
                new LoginPromptFragment().show(getSupportFragmentManager(), LoginPromptFragment.TAG);
            } else {
                logIn();
            }
            return;
        }
        open(item);
    }

    /**
     * Starts the screen of the launch item's url with the extra launch_item_display_name.
     */
    protected void open(LaunchItem item) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, item.getUrl());
        intent.putExtra(EXTRA_LAUNCH_ITEM_DISPLAY_NAME, item.getDisplayName());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "open", "nothing opens " + item.getUrl());
            Toast.makeText(this, com.pelnenix.bearing.R.string.launch_item_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts signing in to the selected event: the event's login page opens.
     */
    public void logIn() {
        AuthenticationHelper.redirectToLoginPage(this, false, false);
    }
}

/*
 * The launcher screen, which either shows a splash fed by startup broadcasts or goes straight to
 * the directory. When StartupService.startupTaskNeeded() says startup work is needed, a local
 * receiver is registered and the service started. A started broadcast shows the splash, a progress
 * broadcast moves the bar, and a finished broadcast calls showDirectory. showDirectory adds the
 * two tagged list fragments once, builds the tabs and re-creates the menu so search appears.
 * showLists alone decides which of the three tagged fragments is visible; the searching flag it
 * records is reused when a tab changes.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventdirectory.event.CurrentAndFutureEventsListFragment;
import com.pelnenix.bearing.client.eventdirectory.event.PastEventsListFragment;
import com.pelnenix.bearing.client.eventdirectory.event.SearchEventsListFragment;
import com.pelnenix.bearing.client.eventdirectory.view.SearchableView;
import com.pelnenix.bearing.client.startup.StartupService;

/**
 * The launcher: runs the startup work when it is needed, showing its progress, then shows the
 * event directory: the "Current & upcoming" and "Past" lists under two tabs, and the search
 * list while the action bar's search is open (the first query adds it, later ones search again).
 */
public class EventDirectoryActivity extends AppCompatActivity implements SearchableView {

    /**
     * The three actions the splash receiver hears; onCreate registers all of them in one filter.
     */
    private static final String SPLASH_TASK_STARTED = "com.pelnenix.SPLASH_TASK_STARTED";
    private static final String SPLASH_TASK_PROGRESS = "com.pelnenix.SPLASH_TASK_PROGRESS";
    private static final String SPLASH_TASK_FINISHED = "com.pelnenix.SPLASH_TASK_FINISHED";

    /**
     * Tags under which the list fragments are added to directory_lists; showOrHide and search find
     * them again by these tags.
     */
    private static final String CURRENT_TAG = "current";
    private static final String PAST_TAG = "past";
    private static final String SEARCH_TAG = "search";

    /**
     * Stays false while the splash shows, so onCreateOptionsMenu keeps the search item hidden
     * until showDirectory runs.
     */
    private boolean directoryShown;
    /**
     * Last value given to showLists, so selecting a tab during a search keeps the search list in
     * front.
     */
    private boolean searching;
    private MenuItem searchItem;

    private final BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SPLASH_TASK_STARTED.equals(action)) {
                findViewById(R.id.splash).setVisibility(View.VISIBLE);
            } else if (SPLASH_TASK_PROGRESS.equals(action)) {
                ((ProgressBar) findViewById(R.id.splash_progress)).setProgress(intent.getIntExtra("progress", 0));
                // A progress broadcast without a message leaves the previous message text in
                // place; a missing progress extra resets the bar to 0.
                if (intent.hasExtra("message")) {
                    ((TextView) findViewById(R.id.splash_message)).setText(intent.getStringExtra("message"));
                }
            } else if (SPLASH_TASK_FINISHED.equals(action)) {
                // The receiver stays registered after this until onDestroy.
                showDirectory();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_directory);
        // The receiver is registered before the service starts, so broadcasts sent as soon as it
        // runs are not lost.
        if (StartupService.startupTaskNeeded()) {
            IntentFilter filter = new IntentFilter(SPLASH_TASK_STARTED);
            filter.addAction(SPLASH_TASK_PROGRESS);
            filter.addAction(SPLASH_TASK_FINISHED);
            LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, filter);
            startService(new Intent(this, StartupService.class));
        } else {
            showDirectory();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_directory, menu);
        searchItem = menu.findItem(R.id.action_search);
        // showDirectory calls invalidateOptionsMenu, which re-runs this method with directoryShown
        // true and reveals the item.
        searchItem.setVisible(directoryShown);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Searching happens only on submit; clearing focus takes the cursor out of the
                // field after a query.
                search(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's own handling.
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding hides the tabs and shows the search list if a query has already added
                // it; collapsing goes back to the selected tab's list.
                showLists(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                showLists(false);
                return true;
            }
        });
        return true;
    }

    @Override
    public void expandSearchView() {
        // searchItem is null until the menu has been created, so an earlier call does nothing.
        if (searchItem != null) {
            searchItem.expandActionView();
        }
    }

    private void showDirectory() {
        findViewById(R.id.splash).setVisibility(View.GONE);
        findViewById(R.id.directory).setVisibility(View.VISIBLE);
        directoryShown = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a restart of the activity the fragment manager has brought the lists back.
        if (fragmentManager.findFragmentByTag(CURRENT_TAG) == null) {
            // Committed at once so showLists below can already find both fragments by tag.
            fragmentManager.beginTransaction()
                    .add(R.id.directory_lists, new CurrentAndFutureEventsListFragment(), CURRENT_TAG)
                    .add(R.id.directory_lists, new PastEventsListFragment(), PAST_TAG)
                    .commitNowAllowingStateLoss();
        }
        TabLayout tabs = (TabLayout) findViewById(R.id.directory_tabs);
        // Tab position 0 is the current list and 1 the past list, matching the positions showLists
        // checks.
        tabs.addTab(tabs.newTab().setText(R.string.directory_tab_current_upcoming));
        tabs.addTab(tabs.newTab().setText(R.string.directory_tab_past));
        // TabLayout selects the first tab added; this listener is attached after that, so the
        // showLists call below applies the initial selection.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showLists(searching);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showLists(false);
        invalidateOptionsMenu();
    }

    /**
     * Shows the search list while searching, otherwise the list of the selected tab.
     */
    private void showLists(boolean searching) {
        this.searching = searching;
        TabLayout tabs = (TabLayout) findViewById(R.id.directory_tabs);
        tabs.setVisibility(searching ? View.GONE : View.VISIBLE);
        // Example: with the past tab selected and no search, current and search are hidden and
        // past is shown.
        int selected = tabs.getSelectedTabPosition();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        showOrHide(transaction, CURRENT_TAG, !searching && selected == 0);
        showOrHide(transaction, PAST_TAG, !searching && selected == 1);
        showOrHide(transaction, SEARCH_TAG, searching);
        transaction.commitNowAllowingStateLoss();
    }

    private void showOrHide(FragmentTransaction transaction, String tag, boolean show) {
        // A fragment not yet added, such as the search list before the first query, is skipped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            if (show) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
    }

    private void search(String query) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SearchEventsListFragment fragment = (SearchEventsListFragment) fragmentManager.findFragmentByTag(SEARCH_TAG);
        // The first query becomes the new fragment's "query" argument; a later query is passed to
        // the existing fragment through onSearch.
        if (fragment == null) {
            fragment = new SearchEventsListFragment();
            Bundle args = new Bundle();
            args.putString("query", query);
            fragment.setArguments(args);
            fragmentManager.beginTransaction().add(R.id.directory_lists, fragment, SEARCH_TAG).commitNowAllowingStateLoss();
        } else {
            fragment.onSearch(query);
        }
    }
}

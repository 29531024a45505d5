package com.pelnenix.bearing.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen whose layout holds a Toolbar (id toolbar) that serves as its action bar, and the
 * content's place (id container). When the options menu holds a search view, its opening and
 * closing are passed on to the {@link ExpandSearchDelegate}s.
 */
public class BaseToolbarActivity extends AViewController {

    private static final String TAG = BaseToolbarActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    /**
     * Told when the toolbar's search view opens and closes.
     */
    public interface ExpandSearchDelegate {

        void onExpandSearchView(MenuItem item);

        void onCollapseSearchView(MenuItem item);
    }

    /**
     * Holds delegates strongly. A fragment is dropped only when it has left the screen and the
     * search view next opens or closes; other delegates stay for the activity's life.
     */
    private final List<ExpandSearchDelegate> expandSearchDelegates = new ArrayList<ExpandSearchDelegate>();

    /**
     * The menu item whose action view is the search view, or null when the menu has none.
     */
    private MenuItem searchItem;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's toolbar takes the place of the window's action bar, whatever the theme.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // A subclass may give another layout, but it must still hold a Toolbar with id toolbar.
        setContentView(specifyContentViewId());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * @return the layout of the screen; it holds a Toolbar with id toolbar and the container
     */
    protected int specifyContentViewId() {
        return R.layout.view_simple_toolbar;
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Shows the up button in the toolbar; it goes back.
     */
    public void showUpButton() {
        // Only after onCreate, as the action bar is the toolbar set there.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button acts as back, returning to the previous screen rather than a parent
        // screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds a delegate told when the search view opens and closes; adding it again changes nothing.
     */
    public void addExpandSearchDelegate(ExpandSearchDelegate delegate) {
        // contains uses equals, so an equal delegate counts as already added.
        if (delegate != null && !expandSearchDelegates.contains(delegate)) {
            expandSearchDelegates.add(delegate);
        }
    }

    @Override
    public boolean isSearchViewExpanded() {
        return searchItem != null && searchItem.isActionViewExpanded();
    }

    /**
     * Once the menu is made, with the items of the fragments, its search view is watched.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // super builds the menu, fragments' items included, before the search view is looked for.
        boolean show = super.onCreatePanelMenu(featureId, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            watchSearchItem(menu);
        }
        return show;
    }

    private void watchSearchItem(Menu menu) {
        // Reset first, so a rebuilt menu without a search view leaves none watched.
        searchItem = null;
        // Only the first search view found is watched.
        for (int i = 0; i < menu.size() && searchItem == null; i++) {
            MenuItem item = menu.getItem(i);
            if (item.getActionView() instanceof SearchView) {
                searchItem = item;
            }
        }
        if (searchItem != null) {
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "onMenuItemActionExpand", "search view opened");
                    }
                    for (ExpandSearchDelegate delegate : activeDelegates()) {
                        delegate.onExpandSearchView(item);
                    }
                    // Returning true lets the search view open; returning false would keep it
                    // closed.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (DEBUG) {
                        CCLogger.log(TAG, "onMenuItemActionCollapse", "search view closed");
                    }
                    for (ExpandSearchDelegate delegate : activeDelegates()) {
                        delegate.onCollapseSearchView(item);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The delegates to tell, in the order they were added: a fragment that has left the screen
     * is dropped.
     */
    private List<ExpandSearchDelegate> activeDelegates() {
        List<ExpandSearchDelegate> active = new ArrayList<ExpandSearchDelegate>();
        // Iterates over a copy, so removing a delegate mid-loop does not break the iteration.
        for (ExpandSearchDelegate delegate : new ArrayList<ExpandSearchDelegate>(expandSearchDelegates)) {
            // Only fragments are ever dropped; any other delegate stays.
            if (delegate instanceof Fragment && !((Fragment) delegate).isAdded()) {
                expandSearchDelegates.remove(delegate);
            } else {
                active.add(delegate);
            }
        }
        return active;
    }
}

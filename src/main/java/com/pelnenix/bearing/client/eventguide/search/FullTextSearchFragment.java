/*
 * Shows full-text search results as a list split into sections by table name, and keeps a toolbar
 * SearchView in step with the query. onCreate builds the adapter, restores or creates the loader
 * handler and the SearchParcel, then restarts loader 100 when a query exists; submitting in the
 * SearchView restarts the same loader, and onLoaderResult swaps the returned cursor into the
 * adapter. The SearchParcel carries the typed text and the expanded state across menu rebuilds and
 * saved instance state. Tapping a row opens the screen named by that row's navigation URL.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.contacts.ContactCardInfoViewController;
import com.pelnenix.bearing.client.eventguide.controller.SectionCursorAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;

public class FullTextSearchFragment extends ABaseListViewFragment implements FTSCallback, BaseToolbarActivity.ExpandSearchDelegate {

    public static final String TAG = FullTextSearchFragment.class.getSimpleName();

    /**
     * Holds the typed text and whether the search view is expanded; it is created lazily by
     * getSearchParcel, so read it through that method rather than the field.
     */
    private SearchParcel searchParcel;
    /**
     * Serves both as the loader callbacks passed to restartLoader and as the holder of the current
     * query; it is parcelled into the saved state under "full_text_search_utility".
     */
    private FullTextSearchLoaderHandler util;

    /**
     * Its cursor is replaced on every loader result and cleared on loader reset.
     */
    SectionCursorAdapter adapter;

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_list;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Results are grouped by the table name column.
        adapter = new SectionCursorAdapter(getActivity(), null, R.layout.list_header_global_search, 1) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Each row uses a title and subtitle layout, inflated through the fragment's
                // inflater with the saved state captured from onCreate.
                return getLayoutInflater(savedInstanceState).inflate(R.layout.list_item_simple, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {

                TextView labelTV = (TextView) view.findViewById(R.id.list_item_title);
                final TextView subtitleTV = (TextView) view.findViewById(R.id.list_item_subtitle);
                // Kept final so the background task and the tag check in onPostExecute both refer
                // to this row's oid.
                final String oid = cursor.getString(2);

                labelTV.setText(cursor.getString(3));
                // Only people results have subtitles in searches.
                subtitleTV.setVisibility(View.GONE);

                // Parse card info with asynctask and sets the view when done, unless the row has
                // been bound to another item meanwhile
                subtitleTV.setTag(oid);
                // Only rows whose table column is "people" start a task; every other row keeps its
                // subtitle hidden. The task builds a contact-card intent off the main thread and
                // reads the job title from the card info in its extras.
                if ("people".equals(cursor.getString(1))) {
                    // Run on the thread pool executor so several rows can load their subtitles at
                    // once instead of waiting in a single queue.
                    new AsyncTask<Void, Void, Intent>() {
                        @Override
                        protected Intent doInBackground(Void... params) {
                            return new IntentBuilder().buildContactCardIntent(getContext(), oid);
                        }

                        @Override
                        protected void onPostExecute(Intent intent) {
                            // A reference comparison: each bind sets its own oid String as the
                            // tag, so when the recycled view has been bound again the tag is no
                            // longer this same object and the stale result is dropped.
                            if (subtitleTV.getTag() != oid) {
                                return;
                            }
                            Bundle extras = intent.getExtras();
                            if (extras != null) {
                                ContactCardInfoViewController.ContactCardInfo cardInfo = extras.getParcelable("contact_card_info");
                                String jobTitle = cardInfo.formattedJobTitle();

                                // A null or empty job title hides the subtitle, so such people
                                // rows look like the other rows.
                                if (TextUtils.isEmpty(jobTitle)) {
                                    subtitleTV.setVisibility(View.GONE);
                                } else {
                                    subtitleTV.setVisibility(View.VISIBLE);
                                    subtitleTV.setText(jobTitle);
                                }
                            } else {
                                subtitleTV.setVisibility(View.GONE);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }

            @Override
            public String formatGroup(String group) {
                // Section headers show the plural display name for the table name from column 1.
                return EntityMetadata.pluralDisplayNameForTableName(group);
            }
        };
        setListAdapter(adapter);

        // After recreation both the handler and the parcel come back from the saved state, so the
        // fragment arguments are not read again.
        if (savedInstanceState != null) {
            util = savedInstanceState.getParcelable("full_text_search_utility");
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        } else {
            // util is already set here only if setSearchQuery ran before onCreate; that handler
            // and its query are then kept and the arguments are skipped.
            if (util == null) {
                util = new FullTextSearchLoaderHandler(this);
                if (getArguments() != null) {
                    String query = getArguments().getString("query");
                    if (!TextUtils.isEmpty(query)) {
                        util.setQuery(query);
                    }

                    // "search" is applied after "query", so when both are non-empty the "search"
                    // value wins.
                    String searchString = getArguments().getString("search");
                    if (!TextUtils.isEmpty(searchString)) {
                        util.setQuery(searchString);
                    }
                }
            }
            // A fresh search starts with the search view marked expanded and the ongoing text set
            // to the handler's query.
            getSearchParcel().setOngoingSearch(util.getQuery());
            getSearchParcel().setSearchExpanded(true);
            getSearchParcel().setOngoingSearch(util.getQuery());
        }

        // Set on every create, restored or not, so the handler works with this fragment's activity
        // and reports results to this instance.
        util.setContext(getActivity());
        util.setCallback(this);

        // With a query, timing starts and loader 100 is restarted so results load at once; with
        // none, the list stays empty until a query is submitted.
        if (!TextUtils.isEmpty(util.getQuery())) {
            ftsStartTime = System.currentTimeMillis();
            getLoaderManager().restartLoader(100, null, util);
        }

        setHasOptionsMenu(true);
    }

    /**
     * Creates the parcel on first use so callers never get null, whether they run on the restore
     * path or on the first menu build.
     */
    private SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }

        return searchParcel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(specifyContentViewId(), container, false);
    }

    /**
     * Replaces the handler with a new one holding only this query; its context and callback are
     * set in onCreate, and no load starts here.
     */
    public void setSearchQuery(CharSequence query) {
        util = new FullTextSearchLoaderHandler(this);
        util.setQuery(query.toString());
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registers for expand and collapse notices from a BaseToolbarActivity host; other hosts
        // get a menu-item listener in onCreateOptionsMenu instead.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // no underlying data source/cursor to load. The FTS callback onLoaderResult function to the contrary does
        // load the fts results into the list
    }

    /**
     * Start time in milliseconds of the pending search; 0 means nothing is being timed, and
     * onLoaderResult logs it once and resets it.
     */
    private long ftsStartTime;

    /**
     * Called on submit; restarting the same id 100 replaces the previous search's loader, so only
     * the newest query's results arrive.
     */
    private void onSearch(String query) {
        ftsStartTime = System.currentTimeMillis();
        util.setQuery(query);
        getLoaderManager().restartLoader(100, null, util);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (l != null) {
            // Only an item that is a Cursor is turned into a navigation URL and opened through an
            // intent; any other item is ignored.
            Object theObject = l.getItemAtPosition(position);
            if (theObject instanceof Cursor) {
                String navigateUrl = FullTextSearchLoaderHandler.navigationUrlForCursor((Cursor) theObject);
                IntentBuilder intentBuilder = new IntentBuilder();
                Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getContext(), navigateUrl);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onLoaderResult(Object result, int loaderID) {
        // A null result is swapped in as is and empties the list; for a cursor with no rows the
        // adapter is first cleared and then given that empty cursor.
        Cursor c = (Cursor) result;
        if (c != null) {
            if (c.getCount() == 0) {
                adapter.swapCursor(null);
            }
        }
        adapter.swapCursor(c);

        // Example: a search started at 1,000 ms and finishing at 1,250 ms logs a duration of 250;
        // the start time then goes back to 0, so a later result without a new search is not
        // logged.
        if (ftsStartTime != 0) {
            long ftsDuration = System.currentTimeMillis() - ftsStartTime;
            CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = " + ftsDuration);
            ftsStartTime = 0;
        }
    }

    @Override
    public void onLoaderReset() {
        // Drops the cursor so the adapter no longer holds the loader's data after the reset.
        adapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.full_text_search_fragment, menu);
        final MenuItem item = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // The text and expanded flag are captured now, before the listeners below can change the
        // parcel, and are applied in the posted runnable.
        final String queryText = getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();

        // Posted so it runs after the menu's action view is shown; setQuery with false only fills
        // in the text without submitting it.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                // Search View has to be reset every time after it's inflated and before it's shown again, otherwise
                // it will show an empty query.
                searchView.setQuery(queryText, false);
                // If we have an actual query in text, then we should clear focus, otherwise it will
                // continue to be focused
                if (!TextUtils.isEmpty(queryText)) {
                    searchView.clearFocus();
                }

                // Collapse the action view again if the search was not expanded before
                if (!isExpanded) {
                    // Collapses only when the host is an AViewController that reports its search
                    // view as expanded, so a search that was collapsed before stays collapsed.
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof AViewController) {
                        AViewController viewController = (AViewController) activity;
                        if (viewController.isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(item);
                        }
                    }
                }
            }
        });

        // If search view was expanded before, then make it expanded
        if (getSearchParcel().isSearchExpanded()) {
            // This expand runs at once, before the posted runnable, so the runnable then puts the
            // saved text into an already open view.
            item.expandActionView();
            searchView.setIconified(false);
        }

        searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.universal_search));

        // Submitting runs the search and clears focus; typing only records the text in the parcel
        // so it survives a menu rebuild, and both return true to mark the event handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                onSearch(s);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                getSearchParcel().setOngoingSearch(s);
                return true;
            }
        });

        // BaseToolbarActivity notifies this fragment through ExpandSearchDelegate instead
        if (!(getActivity() instanceof BaseToolbarActivity)) {
            // The listener sends expand and collapse to the same methods a BaseToolbarActivity
            // calls through ExpandSearchDelegate, so both kinds of host share one path.
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    onCollapseSearchView(item);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    onExpandSearchView(item);
                    return true;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The handler and its query are saved as a Parcelable; onCreate reads it back under the
        // same key.
        outState.putParcelable("full_text_search_utility", util);

        searchParcel = getSearchParcel();
        // Requires the host to be an AViewController; the expanded flag is taken from the host at
        // save time, not from the parcel.
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());

        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onExpandSearchView(MenuItem item) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView(MenuItem item) {
        // Collapsing the search view leaves the screen: back is pressed on the host unless it is
        // already finishing.
        getSearchParcel().setSearchExpanded(false);

        // Avoid calling onBackPressed on an activity that is going away
        if(getActivity() != null && !getActivity().isFinishing()) {
            getActivity().onBackPressed();
        }
    }
}

/*
 * Shows the selected event's "activity-tracks" schedule list, narrowed by the day spinner, a
 * submitted search text and a ScheduleFilter, and loads it through a cursor loader that
 * ScheduleCriteriaHelper builds. The filter comes from saved state, then fragment arguments, then
 * the activity intent. It is edited in ScheduleFilterActivity, comes back through handleResult,
 * and is summed up in a banner whose text is built on a background thread. SearchParcel keeps the
 * search view's expanded flag and its ongoing and submitted text across configuration changes.
 * Only submitting or collapsing a search calls loadList, and changes to the list are also
 * announced to the "my-schedule" list.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedParameterType;

public class ScheduleListFragment extends BaseScheduleFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    /**
     * Never null once onCreate has run, because onCreate falls back to a filter built from the
     * activity intent; the banner, the loader criteria and the empty-view mode all read it.
     */
    private ScheduleFilter scheduleFilter;
    /**
     * May be null after a restore or before first use, so it is read through getSearchParcel,
     * which creates it lazily.
     */
    private SearchParcel searchParcel;
    /**
     * Mirrors the latest setUserVisibleHint value; onStart registers the VIEW_SCHEDULE action only
     * when it is true.
     */
    boolean showAchievement;

    public ScheduleListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle startingArgs = getArguments();

        // The sources are checked in order. When saved state exists but holds no filter string,
        // the arguments are not consulted, and the filter falls through to the intent below.
        if (savedInstanceState != null) {
            // Bundle from ConfigChange
            if (!TextUtils.isEmpty(savedInstanceState.getString("filterQueryString"))) {
                scheduleFilter = new ScheduleFilter(savedInstanceState.getString("filterQueryString"));
            }
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        } else if (startingArgs != null && !TextUtils.isEmpty(startingArgs.getString("filterQueryString"))) {
            scheduleFilter = new ScheduleFilter(startingArgs.getString("filterQueryString"));
        }

        // A blank intent data string gives a filter that names nothing. Code that reads it without
        // a check, such as the filter button and getAnalyticsType, needs a filter to have been set
        // by this point.
        if(scheduleFilter == null) {
            scheduleFilter = new ScheduleFilter(getActivity().getIntent().getDataString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Refreshes the banner now that a view exists; updateFilterBanner does nothing while
        // getView is null.
        updateFilterBanner();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (showAchievement && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        }

        // This fragment registers itself so the activity can report search expand and collapse
        // events to onExpandSearchView and onCollapseSearchView.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(scheduleFilter != null) {
            outState.putString("filterQueryString", scheduleFilter.getFilterQueryString());
        }
        // A null parcel is stored as is; on restore, getSearchParcel then creates a fresh empty
        // one.
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.schedule_list_fragment, menu);

        // Find the search action and get the attached actionView
        MenuItem item = menu.findItem(R.id.action_search);

        // Text that is still being typed wins over the submitted text. For example, ongoing "" and
        // submitted "wifi" restore "wifi" into the view.
        String currentQuery = getSearchParcel().getOngoingSearch().toString();
        if (TextUtils.isEmpty(currentQuery)) {
            currentQuery = getSearchParcel().getSubmittedSearch().toString();
        }

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        if (searchView != null) {

            // Expand the item or reset to a normal action view
            if (getSearchParcel().isSearchExpanded()) {
                item.expandActionView();
                searchView.setIconified(false);
                searchView.setQuery(currentQuery, false);
                searchView.clearFocus();
            } else {
                item.collapseActionView();
            }

            // Set hint
            searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.universal_search));

            // Set listener
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Only a submit reloads the list and scrolls to the top; typing just records
                    // the text in onQueryTextChange.
                    getSearchParcel().setSubmittedSearch(query);
                    shouldScrollTop = true;
                    loadList();
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    getSearchParcel().setOngoingSearch(newText);
                    return true;
                }
            });
        }

        MenuItem filterItem = menu.findItem(R.id.action_filter);
        int textColor = getResources().getColor(R.color.nav_bar_text);

        TextView v = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), textColor, android.R.color.holo_blue_light, android.R.color.transparent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScheduleFilterActivity.class);
                intent.putExtra("filterQueryString", scheduleFilter.getFilterQueryString());

                // The request goes through the parent fragment with code 99, and handleResult
                // matches that same code, so the two values must stay equal.
                getParentFragment().startActivityForResult(intent, 99);
            }
        });

        v.setText(com.pelnenix.bearing.R.string.schedule_schedule_filter_button);
        filterItem.setActionView(v);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        setLoading(true);
        updateFilterBanner();
        String dateValue = null;
        // With no day selected, the position is INVALID_POSITION and dateValue stays null, so the
        // criteria carry no date.
        int selectedPos = daySpinner.getSelectedItemPosition();

        if (selectedPos != Spinner.INVALID_POSITION) {
            dateValue = dateSpinnerAdapter.getFormattedItem(selectedPos);
        }

        ScheduleCriteriaHelper.Builder builder = new ScheduleCriteriaHelper.Builder();

        // "activity-tracks" is the same list name that triggerAdditionalUpdates observes, so
        // changes to that list reach this loader's observer.
        ScheduleCriteriaHelper criteriaHelper = builder.selectedEvent(Event.getSelectedEvent()).
                listName("activity-tracks").
                dateValue(dateValue).
                searchTerm(getSearchParcel().getSubmittedSearch().toString()).
                scheduleFilter(scheduleFilter).
                build();
        return criteriaHelper.getCursorLoader(getActivity());

    }

    @Override
    int getLoaderId() {
        return R.id.cc_schedule_list_loader;
    }

    @Override
    protected boolean doObserveChanges(Event event, Uri changedUri) {
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The value is only stored here; it takes effect on the next onStart.
        this.showAchievement = isVisibleToUser;
    }

    @Override
    protected void triggerAdditionalUpdates(Event event) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri uri = EventContentProvider.buildListUri(event, "activity-tracks").build();
        // With notifyForDescendants set to true, changes to any path below the list uri also reach
        // the observer.
        contentResolver.registerContentObserver(uri, true, getContentObserver());
    }

    @Override
    public int getListEmptyViewMode() {
        // A submitted search wins over the filter. For example, the search "keynote" together with
        // an active track filter gives 2, a filter alone gives 1, and neither gives 0.
        return !TextUtils.isEmpty(getSearchParcel().getSubmittedSearch().toString())
                    ? 2
                    : scheduleFilter != null && scheduleFilter.hasFilter()
                        ? 1
                        : 0;
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(com.pelnenix.bearing.R.string.analytics_schedule_page_view_title);
    }

    @Override
    protected TrackedParameterType getAnalyticsType() {
        return scheduleFilter.hasFilter() ? TrackedParameterType.VIEW_TYPE_FILTERED_LIST : TrackedParameterType.VIEW_TYPE_LIST;
    }

    @Override
    protected boolean handleResult(int requestCode, Intent data) {
        boolean handled = true;
        // A result that super handled counts as handled too.
        if (!super.handleResult(requestCode, data)) {
            switch (requestCode) {
                case 99:
                    // The filter is replaced by the one returned from ScheduleFilterActivity.
                    scheduleFilter = new ScheduleFilter(data.getStringExtra("filterQueryString"));
                    // Dropping the saved section state makes updateAdapter take the super path, so
                    // the old scroll and section state is not restored onto the newly filtered
                    // list.
                    savedSectionParcelable = null;
                    shouldScrollTop = true;
                    // The analytics are sent again so the view type reflects the new filter
                    // through getAnalyticsType.
                    sendAnalytics();
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    @Override
    protected void updateAdapter(Cursor data) {
        // The saved section state is restored once, onto the first cursor after a restore, and
        // then cleared so later loads use the normal super path.
        if (savedSectionParcelable != null) {
            adapter.setCursor(data);
            sectionedAdapter.onRestoreInstanceState(savedSectionParcelable);
            savedSectionParcelable = null;
        } else {
            super.updateAdapter(data);
        }
    }

    @Override
    protected void notifyOtherPage(Event event) {
        // Notifying the "my-schedule" list uri lets any observer on that list reload after a
        // change made here.
        Uri uri = EventContentProvider.buildListUri(event, "my-schedule").build();
        getActivity().getContentResolver().notifyChange(uri, null);
    }

    protected void updateFilterBanner() {

        // Loop through the content resolver to get all the selected items for the chosen filter
        if (getView() != null) {

            // default to invisible
            getView().findViewById(R.id.filter_banner_container).setVisibility(View.GONE);

            if (scheduleFilter != null && scheduleFilter.hasFilter()) {
                new AsyncTask<ScheduleFilter, String, Void>() {
                    @Override
                    protected Void doInBackground(ScheduleFilter... results) {
                        ScheduleFilter filter = results[0];
                        // get the selected group id for the appropriate filter
                        String groupId = null;
                        String groupName = null;
                        Cursor groupCursor;
                        StringBuilder tracks = new StringBuilder();
                        // Each part is resolved to a group id, and the name is read from column 1
                        // of the row for that id. Parts are joined in the order day, track,
                        // content, member. For example, day "Monday" plus track "Design" gives
                        // "Monday, Design".
                        if (filter.getDayFilter() != null) {
                            groupId = EventContentProvider.getGroupMain_ID(filter.getDayFilter(), getActivity().getContentResolver());
                            groupCursor = getActivity().getContentResolver().query(EventContentProvider.buildListUri(Event.getSelectedEvent(), EventContentProvider.GROUP_MAIN_TABLE_NAME).appendPath(groupId).build(), PicGroupMainContract.SUMMARY_PROJECTION, null, null, null);
                            if (groupCursor != null) {
                                if (groupCursor.moveToFirst()) {
                                    groupName = groupCursor.getString(1);
                                    tracks.append(groupName);
                                }
                                groupCursor.close();
                            }
                        }
                        if (filter.getTrackFilter() != null) {
                            groupId = EventContentProvider.getGroupMain_ID(filter.getTrackFilter(), getActivity().getContentResolver());
                            groupCursor = getActivity().getContentResolver().query(EventContentProvider.buildListUri(Event.getSelectedEvent(), EventContentProvider.GROUP_MAIN_TABLE_NAME).appendPath(groupId).build(), PicGroupMainContract.SUMMARY_PROJECTION, null, null, null);
                            if (groupCursor != null) {
                                if (groupCursor.moveToFirst()) {
                                    groupName = groupCursor.getString(1);
                                    if (tracks.length() > 0) {
                                        tracks.append(", ");
                                    }
                                    tracks.append(groupName);
                                }
                                groupCursor.close();
                            }
                        }
                        if (filter.getContentFilter() != null) {
                            groupId = EventContentProvider.getGroupMain_ID(filter.getContentFilter(), getActivity().getContentResolver());
                            groupCursor = getActivity().getContentResolver().query(EventContentProvider.buildListUri(Event.getSelectedEvent(), EventContentProvider.GROUP_MAIN_TABLE_NAME).appendPath(groupId).build(), PicGroupMainContract.SUMMARY_PROJECTION, null, null, null);
                            if (groupCursor != null) {
                                if (groupCursor.moveToFirst()) {
                                    groupName = groupCursor.getString(1);
                                    if (tracks.length() > 0) {
                                        tracks.append(", ");
                                    }
                                    tracks.append(groupName);
                                }
                                groupCursor.close();
                            }
                        }
                        if (filter.getMemberFilter() != null) {
                            groupId = EventContentProvider.getGroupMain_ID(filter.getMemberFilter(), getActivity().getContentResolver());
                            groupCursor = getActivity().getContentResolver().query(EventContentProvider.buildListUri(Event.getSelectedEvent(), EventContentProvider.GROUP_MAIN_TABLE_NAME).appendPath(groupId).build(), PicGroupMainContract.SUMMARY_PROJECTION, null, null, null);
                            if (groupCursor != null) {
                                if (groupCursor.moveToFirst()) {
                                    groupName = groupCursor.getString(1);
                                    if (tracks.length() > 0) {
                                        tracks.append(", ");
                                    }
                                    tracks.append(groupName);
                                }
                                groupCursor.close();
                            }
                        }
                        if (filter.getOtherFilter() != null) {
                            if (tracks.length() > 0) {
                                tracks.append(", ");
                            }
                            // The other filter is appended as its raw text, with no group lookup.
                            tracks.append(filter.getOtherFilter());
                        }
                        // The text is published even when it is empty (no group found), so the
                        // banner is shown with blank names whenever the filter names anything.
                        publishProgress(tracks.toString());
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(String ... results) {
                        // onProgressUpdate runs on the main thread, so the banner views can be
                        // changed here.
                        setFilterBannerText(results[0]);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scheduleFilter);
            }
        }
    }

    final void setFilterBannerText(String trackNames) {
        // The view may be gone by the time the background task publishes, so the banner is set
        // only while it still exists.
        if (getView() != null) {
            View filterBannerContainer = getView().findViewById(R.id.filter_banner_container);
            filterBannerContainer.setVisibility(View.VISIBLE);
            TextView filterBannerTextView = (TextView) filterBannerContainer.findViewById(R.id.filter_banner_text);
            filterBannerTextView.setText(getString(com.pelnenix.bearing.R.string.schedule_filter_banner, trackNames));

            View filterBannerButton = filterBannerContainer.findViewById(R.id.filter_banner_clear_button);
            filterBannerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getView() != null) {
                        getView().findViewById(R.id.filter_banner_container).setVisibility(View.GONE);
                        if (scheduleFilter != null) {
                            // The filter is cleared in place on the same object that the loader
                            // criteria read, and then the list is reloaded.
                            scheduleFilter.clearAllFilter();
                            loadList();
                        }
                    }
                }
            });
        }
    }

    @Override
    int getDateSpinnerLoaderId() {
        return R.id.cc_schedule_date_spinner_loader;
    }

    @Override
    Uri getDateSpinnerUri(Event event) {
        return EventContentProvider.buildListUri(event, "schedule_dates").build();
    }

    @Override
    public void onExpandSearchView(MenuItem item) {
        // Only the flag is set; the list is not reloaded until a query is submitted.
        getSearchParcel().setSearchExpanded(true);

    }

    @Override
    public void onCollapseSearchView(MenuItem item) {
        // Both texts are cleared and the list reloaded, so collapsing the search removes the
        // search term from the criteria.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSubmittedSearch(null);
        getSearchParcel().setSearchExpanded(false);
        loadList();
    }

    SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

}

/*
 * Shows a paged list of events in a RecyclerView, with swipe-to-reveal row actions,
 * pull-to-refresh and an offline header, while subclasses supply the list loader, its id, the
 * empty view and the analytics context. Two loaders feed one adapter: the subclass loader delivers
 * rows plus a hasMore flag, and a cursor loader over the local events table delivers the oids of
 * downloaded events. Refresh goes through a local broadcast: a swipe sends the refresh action, and
 * the receiver, live only between onStart and onStop, calls doRefresh to restart the list loader.
 * Scrolling near the end asks the live loader for its next page, and row actions open, download,
 * gate or delete events. onCreateView must build the adapter before onActivityCreated starts the
 * loaders, and onViewCreated must set swipeRefreshLayout before any loader result arrives.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDeletionConfirmDialog;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventdirectory.view.SearchableView;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.Environment;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.EmptyListViewHolder;
import com.pelnenix.view.HeaderDecoration;
import com.pelnenix.view.util.ItemTouchCallback;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseEventListFragment extends RecyclerFragment implements
        EventDeletionConfirmDialog.OnDeletedListener,
        EventDeletionConfirmDialog.OnDismissedListener {
    /**
     * Set by the subclass in setupEmptyView and read by onSaveInstanceState, so it must be
     * non-null before the state is saved.
     */
    protected EmptyListViewHolder emptyListViewHolder;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Created in onCreateView; both loader callbacks write into it.
     */
    EventsListRecyclerAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null means the current RecyclerView has no scroll listener yet; onStart adds one and stores
     * it here.
     */
    private EndlessOnScrollListener loadMoreListener;
    private IEventAction eventActionListener;
    private ItemTouchHelperExtension.Callback itemTouchHelperCallback;
    private ItemTouchHelperExtension helper;
    private HeaderDecoration headerDecoration;
    /**
     * Handle to the live list loader, set by initLoader or restartLoader and cleared in
     * onLoaderReset, so onLoadMore checks it for null before paging.
     */
    private EventsListAsyncTaskLoader loader;

    @Override
    protected int getContentId() {
        return R.layout.events_list_layout;
    }

    protected Uri getListUri() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        adapter = new EventsListRecyclerAdapter();
        // The adapter starts out assuming more pages exist, until the first result reports the
        // loader's own hasMore.
        adapter.setEventActionListener(getEventActionListener());
        adapter.setHasMore(true);
        getRecyclerView().setAdapter(adapter);
        // A new view gets its own scroll listener in onStart.
        loadMoreListener = null;
        // setup swipe action
        helper = new ItemTouchHelperExtension(getItemTouchHelperCallback());
        helper.attachToRecyclerView(getRecyclerView());
        // The header is inflated without a parent because it is drawn by HeaderDecoration, not
        // added as a list row.
        View header = inflater.inflate(R.layout.offline_state_list_view, null);
        if (ApplicationDelegate.isEnhancedDirectoryApplication()) {
            ((TextView) header.findViewById(R.id.offline_state_list_view)).setText(com.pelnenix.bearing.R.string.directory_cc_app_offline_event_list_message);
        }
        // The decoration is built here but not attached; updateOfflineHeader adds or removes it to
        // match connectivity.
        headerDecoration = new HeaderDecoration(header);

        // In case of rotation when an dialog is displaying need setup the listener for the dialog
        EventDeletionConfirmDialog dialog = (EventDeletionConfirmDialog) getFragmentManager().findFragmentByTag(EventDeletionConfirmDialog.TAG);
        if (dialog != null) {
            dialog.setOnDeletedListener(this);
            dialog.setOnDismissedListener(this);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save empty state
        outState.putParcelable("emptyStateParcelable", emptyListViewHolder.getEmptyListItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EmptyListViewHolder.EmptyListItem emptyListItem;
        // A restored item is handed to setupEmptyView so the subclass can rebuild the saved state;
        // null asks it to build a fresh one.
        if (savedInstanceState != null) {
            // restore empty state
            emptyListItem = savedInstanceState.getParcelable("emptyStateParcelable");
        } else {
            emptyListItem = null;
        }
        setupEmptyView(view, emptyListItem);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_swipe_refresh);
        // The swipe does not reload directly; it broadcasts the refresh action, which this
        // fragment's own receiver turns into doRefresh, as does any other receiver registered for
        // the action.
        final SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Intent intent = new Intent("com.pelnenix.eventDirectory.needsRefresh");
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                        .sendBroadcast(intent);
            }
        };

        swipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * Turns the spinner on, resets the paging state, restarts the list loader with null args so
     * earlier pages are dropped, then updates the empty view and offline header; the spinner goes
     * off in onLoadFinished or onLoaderReset.
     */
    protected void doRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        if (loadMoreListener != null) {
            loadMoreListener.resetLoadingState();
        }
        if (getActivity() != null) {
            // The cast assumes every subclass createLoader returns an EventsListAsyncTaskLoader.
            loader = (EventsListAsyncTaskLoader) getLoaderManager().restartLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());
        }
        updateEmptyView();
        updateOfflineHeader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that survived a configuration change, so the callback
        // receives its existing data instead of a fresh load.
        loader = (EventsListAsyncTaskLoader) getLoaderManager().initLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());
        // Fixed id 306 must differ from every subclass list loader id, such as 304 in
        // CurrentAndFutureEventsListFragment.
        getLoaderManager().initLoader(DownloadedEventsLoaderCallback.DOWNLOADED_EVENTS_LOADER_ID, null, new DownloadedEventsLoaderCallback());
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView nulls the field, so each new view gets one listener, and a stop and start
        // on the same view adds no duplicate.
        if (loadMoreListener == null) {
            loadMoreListener = getEndlessOnScrollListener();
            getRecyclerView().addOnScrollListener(loadMoreListener);
        }
        // Broadcasts sent while stopped are missed, so connectivity is checked again here to set
        // the header.
        registerBroadcastReceiver();
        updateOfflineHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Collapses any row left swiped open.
        if (helper != null) {
            helper.closeOpenedPreItem();
        }
    }

    /**
     * Called by the deletion dialog on dismissal, so a row swiped open to reach Delete closes
     * again.
     */
    public void onDialogDismissed() {
        if (helper != null) {
            helper.closeOpenedPreItem();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    public void registerBroadcastReceiver() {
        // The null check stops double registration; unregisterBroadcastReceiver resets the field
        // so the next onStart registers afresh.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.pelnenix.userUpdated".equals(intent.getAction()) || "com.pelnenix.eventDirectory.needsRefresh".equals(intent.getAction())) {
                        doRefresh();
                    } else if ("com.pelnenix.event.HiddenEventDeleted".equals(intent.getAction())) {
                        // The extra names the list whose loader id sent the deletion; a missing
                        // extra (-1) and this list's own id are skipped. Example: a deletion
                        // broadcast carrying 304 is ignored by the list with id 304 and removed
                        // from every other listening list.
                        int loaderId = intent.getIntExtra("ParamLoaderId", -1);
                        if (loaderId != BaseEventListFragment.this.getLoaderId() && loaderId != -1) {
                            LightWeightEvent lightWeightEvent = intent.getParcelableExtra("ParamDeleteHiddenEvent");
                            BaseEventListFragment.this.onEventDeleted(lightWeightEvent);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            addIntentFilters(filter);
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, filter);
        }
    }

    private void addIntentFilters(IntentFilter filter) {
        filter.addAction("com.pelnenix.eventDirectory.needsRefresh");
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.event.HiddenEventDeleted");
    }

    public void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void showOfflineHeader() {
        // Removing first keeps at most one copy of the header attached when this runs again while
        // still offline.
        getRecyclerView().removeItemDecoration(headerDecoration);
        getRecyclerView().addItemDecoration(headerDecoration);
    }

    private void hideOfflineHeader() {
        getRecyclerView().removeItemDecoration(headerDecoration);
    }

    private void updateOfflineHeader() {
        if (NetworkAvailabilityCheck.isOnline()) {
            hideOfflineHeader();
        } else {
            showOfflineHeader();
        }
    }

    private EndlessOnScrollListener getEndlessOnScrollListener() {
        // The cast requires the RecyclerView to use a LinearLayoutManager.
        return new EndlessOnScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager()) {
            boolean updateHeader = false;

            @Override
            public void onLoadMore(int current_page) {
                // Pages only while the adapter reports more, holds more than one item, the
                // fragment is attached and a loader is live; the header check is deferred to the
                // next scroll callback through updateHeader.
                if (adapter.hasMore() && adapter.getItemCount() > 1 && getActivity() != null && loader != null) {
                    loader.loadNextPage();
                }
                updateHeader = true;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (updateHeader) {
                    updateOfflineHeader();
                    updateHeader = false;
                }
            }
        };
    }

    /**
     * Routes list loader results to the adapter and the swipe spinner.
     */
    class LightWeightEventsLoaderCallback implements LoaderManager.LoaderCallbacks<List<Object>> {

        @Override
        public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
            return createLoader(id, args);
        }

        @Override
        public void onLoadFinished(Loader<List<Object>> loader, List<Object> data) {
            swipeRefreshLayout.setRefreshing(false);
            // Only an EventsListAsyncTaskLoader reports hasMore; with any other loader the adapter
            // keeps its previous flag.
            if (loader instanceof EventsListAsyncTaskLoader) {
                adapter.setHasMore(((EventsListAsyncTaskLoader) loader).hasMore());
            }
            // The loader's list replaces the adapter's rows as a whole.
            adapter.swapData(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Object>> loader) {
            swipeRefreshLayout.setRefreshing(false);
            // Dropping the reference stops onLoadMore from paging a reset loader.
            BaseEventListFragment.this.loader = null;
        }
    }

    class DownloadedEventsLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        public static final int DOWNLOADED_EVENTS_LOADER_ID = 306;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Selects only the oid column of rows whose is_downloaded column equals 1.
            return new CursorLoader(getContext(), AppContentProvider.getEventsUri(), new String[]{"oid"}, "is_downloaded = ?", new String[]{"1"}, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Set<String> downloadedEventOids = new HashSet<>();
            // A null or empty cursor yields an empty set, so the adapter is handed no downloaded
            // oids.
            if (data != null && data.moveToFirst()) {
                do {
                    downloadedEventOids.add(data.getString(data.getColumnIndex("oid")));
                } while (data.moveToNext());
            }
            adapter.swapDownloadedEvent(downloadedEventOids);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    }

    protected abstract void setupEmptyView(View view, EmptyListViewHolder.EmptyListItem emptyListItem);

    protected abstract Loader<List<Object>> createLoader(int id, Bundle args);

    protected abstract int getLoaderId();

    /**
     * Production leaves the host unchanged; any other environment inserts "." plus the
     * cc_environment string after the first host label. The application oid from resources goes in
     * the path, and agent=android is appended; subclasses add further parameters to the returned
     * builder.
     */
    protected Uri.Builder getBaseEventDirectoryUrl() {
        Environment environment = ApplicationDelegate.getEnvironment();
        String environmentPrefix;
        switch (environment) {
            case PRODUCTION:
                environmentPrefix = "";
                break;
            default:
                environmentPrefix = "." + ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_environment);
        }
        String applicationOid = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_application_oid);
        String urlString = "https://events" + environmentPrefix + ".pelnenix.com/api/client/event_directory/" + applicationOid + "/directory";
        Uri.Builder urlBuilder = Uri.parse(urlString).buildUpon();
        urlBuilder.appendQueryParameter("agent", "android");
        return urlBuilder;
    }

    /**
     * Null by default; the value is sent as short_code when an event download starts.
     */
    protected String getQuery() {
        return null;
    }

    private IEventAction getEventActionListener() {
        // Created once and reused, so every adapter built by onCreateView gets the same listener.
        if (eventActionListener == null) {
            eventActionListener = new EventActionListener();
        }
        return eventActionListener;
    }

    private ItemTouchHelperExtension.Callback getItemTouchHelperCallback() {
        if (itemTouchHelperCallback == null) {
            // Rows swipe toward the start to uncover their actions; 0 allows no drag.
            itemTouchHelperCallback = new ItemTouchCallback(0, ItemTouchHelper.START);
        }
        return itemTouchHelperCallback;
    }

    public abstract TrackedParameterContext getMetricContext();

    protected abstract void updateEmptyView();

    @Override
    public void onEventDeleted(LightWeightEvent lightWeightEvent) {
        // shouldRemove decides whether the row leaves this list; with no adapter yet, nothing
        // happens.
        if (shouldRemove(lightWeightEvent)) {
            if (adapter != null) {
                adapter.removeAnEvent(lightWeightEvent);
            }
        }
    }

    /**
     * Hidden events are always removed; in the enhanced directory application every deleted event
     * is removed.
     */
    protected boolean shouldRemove(LightWeightEvent lightWeightEvent) {
        return "hidden".equals(lightWeightEvent.getType())
                || ApplicationDelegate.isEnhancedDirectoryApplication();
    }

    protected View.OnClickListener getCallToActionExpandSearchListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandSearchView();
            }
        };
    }

    public void expandSearchView() {
        if (getActivity() instanceof SearchableView) {
            ((SearchableView) getActivity()).expandSearchView();
        }
    }

    class EventActionListener implements IEventAction {
        @Override
        public void openEvent(LightWeightEvent lightWeightEvent, boolean isDownloaded) {
            String query = getQuery();
            // Logged as open when downloaded and as download otherwise, including locked events
            // that only show the access dialog.
            logMetricForEventAction(isDownloaded ? TrackedParameterValue.EVENT_ACTION_OPEN : TrackedParameterValue.EVENT_ACTION_DOWNLOAD, lightWeightEvent);
            if (isDownloaded) { // if event has been downloaded then open it
                startOpenEventIntent(lightWeightEvent);
            } else {
                // A locked event that is not yet downloaded goes through the access check dialog
                // instead of a download.
                if ("locked".equals(lightWeightEvent.getType())) { // check if locked
                    CheckEventAccessDialog frag = CheckEventAccessDialog.newInstance(lightWeightEvent, getMetricContext());
                    frag.show(getFragmentManager(), null);
                } else {
                    // start event download otherwise
                    startDownloadEventIntent(lightWeightEvent, query);
                }
            }
        }

        private void startDownloadEventIntent(LightWeightEvent lightWeightEvent, String query) {
            // The event's directory info URL gains the current query as short_code before being
            // passed to the downloading activity.
            Uri.Builder builder = Uri.parse(lightWeightEvent.getDirectoryInfoUrl()).buildUpon();
            builder.appendQueryParameter("short_code", query);
            Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(getContext(),
                    lightWeightEvent.getOid(), lightWeightEvent.getName(), builder.toString(), null, lightWeightEvent, getMetricContext());
            startActivity(intent);
        }

        private void startOpenEventIntent(LightWeightEvent lightWeightEvent) {
            Intent intent = EventOpeningActivity.buildEventOpeningIntent(getContext(), lightWeightEvent.getOid(), lightWeightEvent.getName());
            startActivity(intent);
        }

        @Override
        public void deleteEvent(LightWeightEvent lightWeightEvent) {
            logMetricForEventAction(TrackedParameterValue.EVENT_ACTION_DELETE, lightWeightEvent);
            // The dialog is tagged TAG so that onCreateView can find it after a rotation and
            // attach this fragment's listeners again.
            EventDeletionConfirmDialog dialog = EventDeletionConfirmDialog.newInstance(lightWeightEvent);
            dialog.setOnDeletedListener(BaseEventListFragment.this);
            dialog.setOnDismissedListener(BaseEventListFragment.this);
            dialog.show(getFragmentManager(), EventDeletionConfirmDialog.TAG);
        }

        private void logMetricForEventAction(TrackedParameterValue eventAction, LightWeightEvent lightWeightEvent) {
            AnalyticsEngine.logEventDirectoryMetrics(BaseEventListFragment.this.getMetricContext(), TrackedActionType.EVENT_DIRECTORY_ACTION, lightWeightEvent, eventAction);
        }
    }
}

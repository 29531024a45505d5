/*
 * Runs the event search screen. A query taken from the fragment arguments or from onSearch becomes
 * the search parameter of the first-page URL. A SearchEventsListAsyncTaskLoader under loader id
 * 307 reads that parameter back to combine server results with matching hidden downloaded events.
 * Deleting an event here is also announced by local broadcast, and shouldRemove reports events
 * whose type is hidden.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

/**
 * This class is responsible for managing the search specific UI and network call for the Search Fragment
 */
public class SearchEventsListFragment extends BaseEventListFragment {

    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a query argument, query keeps its current value, which is null on a newly
        // created fragment.
        if((getArguments() != null)) {
            query= getArguments().getString("query");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupEmptyView(View layoutView, EmptyListViewHolder.EmptyListItem _emptyListItem) {
        // A supplied item is used unchanged; only the default holder is filled by updateEmptyView.
        if(_emptyListItem != null) {
            emptyListViewHolder = new EmptyListViewHolder(layoutView, _emptyListItem);
        }
        else {
            emptyListViewHolder = new EmptyListViewHolder(layoutView);
            updateEmptyView();
        }
    }

    @Override
    public void updateEmptyView() {
        emptyListViewHolder.hideAllElements();

        // Offline, only a title is set; the icon and description are set only in the online
        // branch.
        if(NetworkAvailabilityCheck.isOnline()) {
            emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty);
            emptyListViewHolder.setTitleText(getString(R.string.directory_event_search_empty_set_title));
            emptyListViewHolder.setDescriptionText(getString(R.string.directory_event_search_empty_set_body));
        }
        else {
            emptyListViewHolder.setTitleText(getString(R.string.directory_offline_search_message));
        }
    }

    protected String getFirstPageUrl() {
        String uri;
        // With no query the URL is null, so the loader gets no search term and runs no database
        // search.
        if(query == null) {
            uri = null;
        }
        else {
            Uri.Builder builder = getBaseEventDirectoryUrl();
            // The loader's constructor parses the search value back out of this URL, so the
            // parameter name must match on both sides.
            builder.appendQueryParameter("hidden", "true");
            builder.appendQueryParameter("window", "ordered");
            builder.appendQueryParameter("search", query);
            uri = builder.toString();
        }
        return uri;
    }

    @Override
    protected int getLoaderId() {
        return 307;
    }

    @Override
    protected Loader<List<Object>> createLoader(int id, Bundle args) {
        return new SearchEventsListAsyncTaskLoader(getContext(), getFirstPageUrl());
    }

    public void onSearch(String _query) {
        // The new query takes effect through getFirstPageUrl the next time createLoader runs.
        query = _query;
        doRefresh();
    }

    @Override
    public String getQuery() {
        return query;
    }

    // broadcasts the deleted hidden event so other lists can update
    @Override
    public void onEventDeleted(LightWeightEvent deletedEvent)
    {
        // The superclass handles the deletion first. The broadcast then carries this loader's id,
        // 307, together with the deleted event, and LocalBroadcastManager keeps it inside the app
        // process.
        super.onEventDeleted(deletedEvent);
        Intent intent = new Intent("com.pelnenix.event.HiddenEventDeleted");
        intent.putExtra("ParamLoaderId", getLoaderId());
        intent.putExtra("ParamDeleteHiddenEvent", deletedEvent);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        manager.sendBroadcast(intent);
    }

    @Override
    protected boolean shouldRemove(LightWeightEvent lwEvent) {
        // Calling equals on the literal makes a null type return false instead of throwing.
        return "hidden".equals(lwEvent.getType());
    }

    @Override
    public TrackedParameterContext getMetricContext(){
        return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH;
    }
}

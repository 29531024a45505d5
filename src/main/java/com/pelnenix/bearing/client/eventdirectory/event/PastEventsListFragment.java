/*
 * Drives the past-events list. It builds the first-page URL with window=past and hands it to a
 * PastEventsListAsyncTaskLoader under loader id 305. It also fills the empty-list view according
 * to whether the device is online. updateEmptyView writes into emptyListViewHolder, so
 * setupEmptyView must have created that holder before updateEmptyView is called.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

public class PastEventsListFragment extends BaseEventListFragment {
    @Override
    protected void setupEmptyView(View layoutView, EmptyListViewHolder.EmptyListItem _emptyListItem) {
        // With no supplied item, the holder starts bare and updateEmptyView supplies its title,
        // icon and button. A supplied item is kept as given and only gets the expand-search
        // listener, and only when its action button is already showing.
        if(_emptyListItem == null) {
            emptyListViewHolder = new EmptyListViewHolder(layoutView);
            updateEmptyView();
        }
        else {
            emptyListViewHolder = new EmptyListViewHolder(layoutView, _emptyListItem);
            if(emptyListViewHolder.actionButton.getVisibility() == View.VISIBLE) {
                emptyListViewHolder.setActionButtonOnClickListener(getCallToActionExpandSearchListener());
            }
        }
    }

    protected String getFirstPageUrl() {
        Uri.Builder builder = getBaseEventDirectoryUrl();
        builder.appendQueryParameter("window", "past");
        return builder.toString();
    }

    @Override
    protected int getLoaderId() {
        return 305;
    }

    @Override
    protected Loader<List<Object>> createLoader(int id, Bundle args) {
        return new PastEventsListAsyncTaskLoader(getContext(), getFirstPageUrl());
    }

    @Override
    public void updateEmptyView() {
        // Everything is hidden first so that only what the chosen branch sets is configured.
        // Offline, no action button text or listener is set, and 0 is passed as the icon resource
        // instead of a drawable.
        emptyListViewHolder.hideAllElements();

        if(NetworkAvailabilityCheck.isOnline()) {
            emptyListViewHolder.setTitleText(getString(R.string.directory_past_events_empty_set));
            emptyListViewHolder.setIconDrawableRes(R.drawable.past_events_empty);

            emptyListViewHolder.setActionButtonText(getString(R.string.directory_actions_empty_set_search));
            emptyListViewHolder.setActionButtonOnClickListener(getCallToActionExpandSearchListener());
        }
        else {
            int messageIdOfflineMessageBody = R.string.directory_offline_event_list_message;
            // Only the enhanced directory application swaps in its own offline message; every
            // other app keeps the default string.
            if (ApplicationDelegate.isEnhancedDirectoryApplication()) {
                messageIdOfflineMessageBody = R.string.directory_cc_app_offline_event_list_message;
            }
            emptyListViewHolder.setTitleText(getString(messageIdOfflineMessageBody));
            emptyListViewHolder.setIconDrawableRes(0);
        }
    }



    @Override
    public TrackedParameterContext getMetricContext(){
        return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_PAST;
    }

}

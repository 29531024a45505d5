/*
 * Lists current and upcoming events: the first page URL adds window=current to the base directory
 * URL, and the list uses loader id 304 with CurrentAndFutureEventsListAsyncTaskLoader. The empty
 * view invites a search when online and shows an offline message otherwise.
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

public class CurrentAndFutureEventsListFragment extends BaseEventListFragment {

    protected void setupEmptyView(View view, EmptyListViewHolder.EmptyListItem emptyListItem) {
        // Fresh state is computed from connectivity; restored state keeps its saved content and
        // only gets its click listener again, and only while the action button is visible.
        if (emptyListItem == null) {
            this.emptyListViewHolder = new EmptyListViewHolder(view);
            this.updateEmptyView();
        } else {
            this.emptyListViewHolder = new EmptyListViewHolder(view, emptyListItem);
            if (this.emptyListViewHolder.actionButton.getVisibility() == View.VISIBLE) {
                emptyListViewHolder.setActionButtonOnClickListener(getCallToActionExpandSearchListener());
            }
        }
    }

    protected String getFirstPageUrl() {
        Uri.Builder urlBuilder = getBaseEventDirectoryUrl();
        // Asks the directory for the current window of events.
        urlBuilder.appendQueryParameter("window", "current");
        return urlBuilder.toString();
    }

    @Override
    protected Loader<List<Object>> createLoader(int id, Bundle args) {
        String urlString = getFirstPageUrl();
        return new CurrentAndFutureEventsListAsyncTaskLoader(getContext(), urlString);
    }

    @Override
    protected int getLoaderId() {
        // Must differ from the downloaded-events loader id 306 used in BaseEventListFragment.
        return 304;
    }

    @Override
    public void updateEmptyView() {
        // Everything is hidden first; online sets the welcome title, description, icon and a
        // search button, offline sets only the message.
        emptyListViewHolder.hideAllElements();
        if (NetworkAvailabilityCheck.isOnline()) {
            emptyListViewHolder.setTitleText(getString(R.string.directory_current_upcoming_events_welcome_title));
            emptyListViewHolder.setDescriptionText(getString(R.string.directory_current_upcoming_events_empty_set));
            emptyListViewHolder.setIconDrawableRes(R.drawable.current_upcoming_events_empty);
            emptyListViewHolder.setActionButtonText(getString(R.string.directory_actions_empty_set_search));
            emptyListViewHolder.setActionButtonOnClickListener(getCallToActionExpandSearchListener());
        } else {
            int stringResId = R.string.directory_offline_event_list_message;
            // The enhanced directory application uses its own offline message, matching the list
            // header text.
            if (ApplicationDelegate.isEnhancedDirectoryApplication()) {
                stringResId = R.string.directory_cc_app_offline_event_list_message;
            }
            emptyListViewHolder.setTitleText(getString(stringResId));
            // 0 passes no drawable resource, so the offline state sets no icon.
            emptyListViewHolder.setIconDrawableRes(0);
        }
    }

    @Override
    public TrackedParameterContext getMetricContext() {
        return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE;
    }

}

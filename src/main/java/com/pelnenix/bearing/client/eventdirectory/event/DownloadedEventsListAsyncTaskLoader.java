/*
 * Extends the event-list loader so that, in the enhanced directory application, the list is built
 * from events already stored on the device and not fetched from the server. While the loader is
 * started, a local broadcast receiver listens for the event download-complete action and marks the
 * content changed, so the base loader resets and reloads. cachedEvents asks the subclass for the
 * downloaded events after the last delivered event and turns them into the same header-and-event
 * list that server pages produce.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

abstract class DownloadedEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {
    private BroadcastReceiver broadcastReceiver;

    DownloadedEventsListAsyncTaskLoader(Context context, String url) {
        super(context, url);
    }

    @Override
    protected void registerContentObserver() {
        // The null check stops a repeated onStartLoading from registering a second receiver;
        // unregisterContentObserver clears the field, so a later start registers again.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the enhanced directory lists downloaded events, so other builds ignore
                    // download completions.
                    if (ApplicationDelegate.isEnhancedDirectoryApplication()) {
                        onContentChanged();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadReceiver.getCompleteAction("event"));

            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    protected void unregisterContentObserver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    protected boolean shouldQueryServer() {
        // In the enhanced build this returns false even when online, so loadInBackground takes the
        // cached-events branch.
        return super.shouldQueryServer() && !ApplicationDelegate.isEnhancedDirectoryApplication();
    }

    @Override
    protected List<Object> cachedEvents() {
        List<Object> list = new ArrayList<>();

        List<Event> downloadedEvents;

        Calendar prevHeader = null;

        // The last delivered event is null after resetCachedResult, so the first load asks for the
        // first page.
        downloadedEvents = this.getDownloadedEventsForPage(this.getLastEvent(), null, null);

        for (int i = 0; i < downloadedEvents.size(); i ++) {
            LightWeightEvent event = LightWeightEvent.fromEvent(downloadedEvents.get(i));
            // prevHeader holds the previous event's start date, and a header is added only when
            // the month or year changes; events starting on 3 March, 20 March and 1 April give
            // [March, e1, e2, April, e3].
            prevHeader = this.addEventToList(list, event, prevHeader);
        }

        return list;
    }

    /**
     * Retrieve a list of downloaded events in a page
     *
     * @param lastEvent the last event of the previously loaded page, null for the first page
     * @param anchorEvent anchor event
     * @param statement an extra where clause the events must meet, or null
     *
     * @return a list of downloaded {@code Event}s
     */
    protected abstract List<Event> getDownloadedEventsForPage(
            @Nullable LightWeightEvent lastEvent, @Nullable LightWeightEvent anchorEvent, @Nullable String statement);
}

/*
 * Runs a day-filtered schedule list. A day spinner has its own loader and callbacks, and this
 * fragment's callbacks load a RecyclerView list. That list is wrapped by a date-sectioned adapter
 * that inserts day headers. loadSpinner is the usual entry point: it is called from onStart, from
 * a local schedule-updated broadcast and from a content observer on the active event's URI. A
 * spinner load selects a day, and the selection listener force-loads the list, whose completion
 * restores or chooses the scroll position. Toggling an item or adding one can first show an
 * optional login dialog, whose negative button replays the action stored in its arguments.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.DateSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.view.SectionParcelable;
import com.pelnenix.bearing.client.view.SimpleSectionedRecyclerViewAdapter;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.EmptyScheduleRecyclerView;
import com.pelnenix.view.ScheduleToggleButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Base class for the schedule screens, with a day spinner and support for adding schedule items.
 */
public abstract class BaseScheduleFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = BaseScheduleFragment.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * Wraps adapter and inserts date headers, so RecyclerView positions are sectioned positions
     * while adapter works in data indexes. getPositionOfDataIndex converts between the two. It is
     * set as the RecyclerView adapter in onStart and again on each list load.
     */
    protected DateSectionedRecyclerViewAdapter sectionedAdapter;
    protected ScheduleRecyclerAdapter adapter;
    /**
     * Section state captured in onDestroyView and onSaveInstanceState, and restored from the
     * bundle in onCreate. It is set back to null whenever fresh data is applied, a new day is
     * picked or an activity result arrives, so stale sections are not carried forward.
     */
    protected SectionParcelable savedSectionParcelable;
    /**
     * Layout manager state to re-apply after the next list load. It comes from the saved bundle in
     * onViewCreated or from the layout manager in onStop, and is set back to null once
     * onLoadFinished applies it.
     */
    private Parcelable listState;
    /**
     * Created once and reused, so onDetach unregisters the same instance that onAttach registered.
     */
    private BroadcastReceiver _receiver;
    /**
     * When true, the next list load scrolls to the top and resets the flag. This takes priority
     * over scrolling to an added item or to the current time.
     */
    protected boolean shouldScrollTop;
    protected Spinner daySpinner;
    protected DateSpinnerAdapter dateSpinnerAdapter;
    /**
     * Boxed so "no choice yet" (null) differs from position 0. It is null until the spinner
     * reports a selection or onCreate restores it from the bundle.
     */
    private Integer selectedDaySpinnerPosition;
    /**
     * Built once in initDateFormat with the event's time zone and handed to the base adapter at
     * construction.
     */
    private DateFormat eventTimeFormat;
    /**
     * Item returned by the add screen. The spinner load uses it to pick its day, and the list load
     * uses it to pick the row and then clears it, so it only steers the first load after the
     * result.
     */
    private ScheduleItem addedScheduleItem;
    /**
     * Added in onStart and removed in onStop, so repeated start and stop cycles do not stack
     * dividers on the RecyclerView.
     */
    private DividerItemDecoration dividerItemDecoration;
    EntityPolicyHelper entityPolicyHelper;
    /**
     * Created lazily by getContentObserver and set to null in onStop, so each start registers a
     * fresh observer.
     */
    private ContentObserver observer;

    /**
     * Returns no list URI; this class loads the list itself.
     * @return null
     */
    @Override
    protected Uri getListUri() {
        return null;
    }

    /**
     * The observer is built with no Handler, so onChange is not posted to the main thread. This is
     * why loadSpinner hands its work to runOnUiThread.
     */
    protected ContentObserver getContentObserver() {
        if (observer == null) {
            observer = new ContentObserver(null) {

                @Override
                public void onChange(final boolean selfChange, final Uri uri) {
                    super.onChange(selfChange, uri);

                    final Event event = Event.getSelectedEvent();

                    // The registration covers descendants of the event URI, so child URIs reach
                    // this check as well. The event URI itself always reloads, and other URIs
                    // reload only when the subclass's doObserveChanges accepts them.
                    if (event != null && (AppContentProvider.getEventUri(event).equals(uri) || doObserveChanges(event, uri))) {
                        // Forced, so the spinner loader restarts and re-queries instead of reusing
                        // its last cursor.
                        loadSpinner(true);
                    }
                }
            };
        }
        return observer;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // getInt returns 0 for a missing key, so a bundle saved without a day selection
            // restores position 0 rather than leaving this null.
            selectedDaySpinnerPosition = savedInstanceState.getInt("CURRENT_DATE_SELECTION");
            savedSectionParcelable = savedInstanceState.getParcelable("sectionParcelable");

            if(getFragmentManager() != null) {
                // Set the delegate for an alert dialog (if shown) after screen rotation
                Fragment alertDialogFragment = getFragmentManager().findFragmentByTag(String.valueOf(getLoaderId()));
                if (alertDialogFragment instanceof AlertDialogFragment) {
                    ((AlertDialogFragment) alertDialogFragment).setDelegate(getOptionalLoginDialogOnClickListener());
                }
            }
        }

        entityPolicyHelper = new EntityPolicyHelper();
    }

    /**
     * Each local schedule-updated broadcast forces a spinner reload, which in turn reloads the
     * list through the day selection.
     */
    private void registerScheduleUpdateReceiver() {
        if (_receiver == null) {
            _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    loadSpinner(true);
                }
            };
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_receiver, new IntentFilter("com.pelnenix.schedule.updated"));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_receiver);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Registered on attach rather than on start, so broadcasts still arrive while the fragment
        // is stopped but attached.
        registerScheduleUpdateReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterReceiver();
    }

    /**
     * Opens the editor for a new item of the active event. The start time comes from DateUtility
     * for the current moment in the event's time zone, falling back to now when that yields null.
     * intentData passes through as the item, and performOptionalLoginAction passes null. The
     * parent fragment starts the screen with request code 1234, the code handleResult treats as an
     * add-item result. With no active event nothing happens.
     */
    protected void showAddEventDialog(String intentData) {
        final Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            Date initDate = new Date();
            Date date = DateUtility.getCustomActivityStartDateTime(initDate, TimeZone.getTimeZone(event.getTimeZone()));
            if (date == null) {
                date = new Date();
            }

            Intent addEventIntent = EditScheduleItemIntentBuilder.newInstance().event(event)
                .scheduleItem(intentData)
                .startDate(date)
                .build(getActivity());
            getParentFragment().startActivityForResult(addEventIntent, 1234);
        }
    }

    @Override
    protected int getContentId() {
        return R.layout.view_schedule_with_dropdown;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            listState = getListPositionFromBundle(savedInstanceState);
        }

        daySpinner = (Spinner) view.findViewById(R.id.cc_event_guide_schedule_spinner);

        final Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
        if (activeEvent != null) {
            // Must run before initAdapter, because the base adapter receives eventTimeFormat when
            // it is constructed.
            initDateFormat(activeEvent);
            initAdapter();
            // Not forced, so an existing spinner loader hands back its last cursor through
            // initLoader instead of querying again.
            loadSpinner(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Use the hamburger icon when this activity is started
        if(getActivity() instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity)getActivity()).showDrawerButton();
        }

        getRecyclerView().setAdapter(sectionedAdapter);
        // A new decoration per start, paired with removal in onStop.
        dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        getRecyclerView().addItemDecoration(dividerItemDecoration);

        // Runs after onViewCreated has had the chance to create adapter, since the listener is
        // attached to it.
        initAddEventListener();

        final Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            Uri uri = AppContentProvider.getEventUri(event);
            // notifyForDescendants is true, so changes to any URI under the event's URI call the
            // observer.
            getActivity().getContentResolver().registerContentObserver(uri, true, getContentObserver());

            // Subclass hook for extra refreshes of the active event each time the fragment starts.
            triggerAdditionalUpdates(event);
        }
        loadSpinner(true); //note - using this over regular load, b/c load list is called after this finishes
    }

    /**
     * Sets the listener that opens an item's screen from its nx URL.
     */
    private void initAddEventListener() {
        // Builds the target screen's intent from the row's nx URL and starts it in a new task.
        // When the fragment is detached (getActivity is null) the click does nothing.
        ScheduleListClickListener addEventScreenListener = new ScheduleListClickListener() {
            @Override
            public void launchSessionDetail(String nxUrl, String myScheduleOid) {

                if (getActivity() != null) {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    Intent launchIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            }
        };

        // adapter is null when no active event existed in onViewCreated, and then no listener is
        // set.
        if (adapter != null) {
            adapter.setShowAddEventScreenListener(addEventScreenListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Captured so that the first list load after restarting puts the list back where it was.
        listState = getSavedListPositionfromLayoutManager();

        final Event event = ActiveEventHelper.getActiveEvent(this);
        // Unregistration is tied to an active event, mirroring the registration in onStart. The
        // field is set to null so the next start builds a new observer.
        if (event != null) {
            getActivity().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        if (dividerItemDecoration != null) {
            getRecyclerView().removeItemDecoration(dividerItemDecoration);
        }
    }

    /*
    Handles results from the schedule detail (200) and add schedule item (1234) screens
     */
    protected boolean handleResult(int requestCode, Intent data) {

        // Returns true only for codes 200 and 1234, whatever the Intent holds, so a subclass can
        // call this and then handle its own codes.
        boolean handled = false;
        if ((requestCode == 200
            || requestCode == 1234)) {

            // clear the pending My Schedule update flag
            if(MyScheduleUpdateStatus.getInstance().isUpdated()) {
                MyScheduleUpdateStatus.getInstance().setUpdated(false);
            }

            // Forces the next load to rebuild headers from the new data.
            savedSectionParcelable = null;
            // Rebuilds the options menu so its items reflect the changed schedule.
            ActivityCompat.invalidateOptionsMenu(getActivity());

            if (requestCode == 1234 && data != null) {
                // Only the add screen returns an item. Keeping it makes the next spinner load
                // select its day and the next list load scroll to it.
                addedScheduleItem = data.getParcelableExtra("addedScheduleItem");
            }

            handled = true;
        }

        return handled;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled or failed results leave all state untouched.
        if (resultCode == Activity.RESULT_OK) {
            handleResult(requestCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sectionedAdapter != null) {
            // The view, and with it the RecyclerView, goes away here while the fragment and its
            // adapters remain, so section state is captured for when the view is recreated.
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // When no adapter exists, the last captured section state is written instead, and it may
        // be null.
        if (sectionedAdapter != null) {
            sectionedAdapter.cancel();
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }
        outState.putParcelable("sectionParcelable", savedSectionParcelable);

        if (selectedDaySpinnerPosition != null) {
            // Written only once a day has been selected or restored, so the key can be absent from
            // the bundle.
            outState.putInt("CURRENT_DATE_SELECTION", selectedDaySpinnerPosition);
        }
    }

    /**
     * Rebuilds sections from the cursor, grouped by the START column alias. A null cursor leaves
     * the adapter as it is.
     */
    protected void updateAdapter(final Cursor data) {

        if (data != null) {
            sectionedAdapter.initWithCursor(data, ScheduleSchemaColumns.START.getAlias());

            savedSectionParcelable = null;
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {

        // Cleared before the checks below, so the loading indicator stops even when there is no
        // event or view.
        setLoading(false);

        final Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null && getRecyclerView() != null) {
            int listEmptyViewState = getListEmptyViewMode();
            if (adapter != null) {
                adapter.resetScheduleAddButtonsState();
            }

            // True when nothing was restored. The layout manager's current state is then used
            // instead, and the nearest-to-now scroll at the end becomes possible.
            boolean createListState = false;
            if (listState == null) {
                createListState = true;
                listState = getSavedListPositionfromLayoutManager();
            }

            // Only the list loader is handled here, since the spinner loader uses
            // DateSpinnerLoaderCallbacks.
            if (loader.getId() == getLoaderId()) {
                Cursor oldCursor = null;
                if (adapter != null) {
                    oldCursor = adapter.getCursor();
                }
                ((EmptyScheduleRecyclerView) getRecyclerView()).setEmptyViewMode(listEmptyViewState);
                getRecyclerView().setAdapter(sectionedAdapter);
                // When the loader delivers the cursor the adapter already holds, sections are
                // rebuilt only if the adapter's state needs a reload and it has no rows yet. That
                // path returns before any scroll handling, so listState and addedScheduleItem wait
                // for the next load.
                if (oldCursor == data) {

                    if (LoaderStates.needsReload(sectionedAdapter.getState())) {                       // if a reload is required and there is infact a non null cursor,
                        if (data != null) {

                            if (sectionedAdapter.getItemCount() == 0) {                                 // we have yet to generate a sectionAdapter
                                sectionedAdapter.initWithCursor(data, "start_datetime");
                                return;
                            }
                        }
                    }

                    savedSectionParcelable = null;
                } else {
                    updateAdapter(data);
                }

                if (listState != null && getRecyclerView() != null) {
                    // Applied once and then set to null, so later reloads do not keep jumping back
                    // to this position.
                    getRecyclerView().getLayoutManager().onRestoreInstanceState(listState);
                    listState = null;
                }

                if (shouldScrollTop) {
                    getRecyclerView().scrollToPosition(0);
                    shouldScrollTop = false;
                } else if (addedScheduleItem != null) {
                    // The start time is placed in the event's time zone before matching. A
                    // position of -1 (item not found) falls back to the top.
                    Calendar addedEventStartDate = Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone()));
                    addedEventStartDate.setTime(addedScheduleItem.getStartDatetime());
                    int position = sectionedAdapter.getPositionByOidAndStartDate(addedScheduleItem.getOid(),
                        addedEventStartDate);
                    getRecyclerView().scrollToPosition(position == -1 ? 0 : position);
                    addedScheduleItem = null;
                } else if (createListState) {
                    // Runs only on a first layout with nothing restored. It scrolls near the
                    // current time, and only when the day shown is the one closest to now. Without
                    // a spinner adapter, the scroll always applies and the exact position is kept.
                    boolean timeRangeApplies = false;
                    boolean beforeEventApplies = true;
                    if (dateSpinnerAdapter != null) {
                        int closestPosition = dateSpinnerAdapter.getClosestPositionToDate(event,
                            Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone())));
                        // Viewing any other day keeps the list at its top instead of jumping to
                        // the current time.
                        if (closestPosition != -1 && selectedDaySpinnerPosition == closestPosition) {
                            timeRangeApplies = true;

                            final String firstItemDate = dateSpinnerAdapter.getFormattedItem(selectedDaySpinnerPosition);
                            // Only the "before event" and "after event" buckets keep the exact
                            // closest position. On normal days the position is moved back one row,
                            // presumably to show the header above it. A result of 0 becomes -1 (and
                            // none found, -1, becomes -2); both are clamped to 0 below.
                            beforeEventApplies =  firstItemDate.equals(
                                getString(com.pelnenix.bearing.R.string.schedule_schedule_before_event))
                                || firstItemDate.equals(
                                getString(com.pelnenix.bearing.R.string.schedule_schedule_after_event));
                        }
                    } else {
                        timeRangeApplies = true;
                    }
                    if (timeRangeApplies) {
                        // Sectioned position of the row nearest to the current time in the event's
                        // zone. For example, 5 on a normal day scrolls to 4.
                        int position = sectionedAdapter.getClosestPositionToDate(
                            Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone())));
                        if (!beforeEventApplies) {
                            position -= 1;
                        }

                        getRecyclerView().scrollToPosition(position < 0 ? 0 : position);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Destroys the list loader and detaches the adapter, so the RecyclerView stops drawing
        // from the cursor being reset.
        getLoaderManager().destroyLoader(getLoaderId());
        if (getRecyclerView() != null) {
            getRecyclerView().setAdapter(null);
        }
    }

    /**
     * Makes the base adapter once, with a null cursor, the event time zone and eventTimeFormat.
     * The add buttons are re-evaluated on every call: on only when the event allows session
     * scheduling and My Schedule is enabled. The sectioned wrapper is also made once. Its filtered
     * flag is true when the launching intent's data host equals the filtered-schedule host string,
     * and that flag makes every header a full day title.
     */
    private void initAdapter() {
        final Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
        if (activeEvent != null) {
            if (adapter == null) {
                adapter = new ScheduleRecyclerAdapter(null,
                    TimeZone.getTimeZone(activeEvent.getTimeZone()), eventTimeFormat);

                // set the item toggle listener
                ScheduleRecyclerAdapter.OnToggleListener listener = new ScheduleOnToggleListener();
                adapter.setOnToggleListener(listener);
            }
            adapter.enableScheduleAdd(activeEvent.isSessionSchedulingEnabled()
                && (new OpenedEvent().isMyScheduleEnabled()));

            if (sectionedAdapter == null) {
                boolean isFilteredNxUrl = false;
                if (getActivity() != null && getActivity().getIntent().getData() != null) {
                    isFilteredNxUrl = getActivity().getIntent().getData().getHost().equals(
                        getString(com.pelnenix.bearing.R.string.cc_data_host_filtered_schedule_activities));
                }
                sectionedAdapter = new DateSectionedRecyclerViewAdapter(adapter,
                    ActiveEventHelper.getActiveEvent(this),
                    isFilteredNxUrl);
            }
        }
    }

    public void onPageSelected() {
        // Sends the page view, and records a view-schedule player action when hosted by
        // GuideActivity.
        sendAnalytics();

        if(getActivity() instanceof GuideActivity) {
            ((GuideActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        }
    }

    /**
     * Subclasses can override the title and view type sent with the page view.
     */
    protected String getAnalyticsTitle() {
        return getActivity().getTitle().toString();
    }

    protected TrackedParameterType getAnalyticsType() {
        return TrackedParameterType.VIEW_TYPE_LIST;
    }

    protected void sendAnalytics() {
        TrackedParameterMap analytics = new TrackedParameterMap();
        analytics.put(TrackedParameterType.VIEW_TITLE, getAnalyticsTitle());
        // The fragment arguments are forwarded together with the title map.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, getAnalyticsType(), "activities",
            getArguments(), analytics);
    }

    /**
     * Picks "HH:mm" or "h:mm a" from the device's 24-hour setting, so 14:05 shows as "14:05" or
     * "2:05 PM", in the event's time zone. It is built once, so later changes to the setting or
     * the event do not reach it.
     */
    private void initDateFormat(final Event activeEvent) {
        if (eventTimeFormat == null) {
            if (android.text.format.DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
                eventTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                eventTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
            }
            eventTimeFormat.setTimeZone(TimeZone.getTimeZone(activeEvent.getTimeZone()));
        }
    }

    protected abstract void notifyOtherPage(Event event);
    public abstract int getListEmptyViewMode();
    protected abstract void triggerAdditionalUpdates(Event event);
    /**
     * Lets a subclass choose which changed URIs, besides the event URI, reload the spinner.
     */
    protected abstract boolean doObserveChanges(Event event, Uri uri);
    /**
     * Also used as the tag of the optional login dialog, so it must be stable across recreation.
     */
    abstract int getLoaderId();

    abstract int getDateSpinnerLoaderId();
    abstract Uri getDateSpinnerUri(Event event);

    /**
     * Each selection, including the one made by setSelection after a spinner load, scrolls to the
     * top, clears section state, remembers the day and force-loads the list.
     */
    private class ScheduleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
            getRecyclerView().scrollToPosition(0);
            savedSectionParcelable = null;
            selectedDaySpinnerPosition = pos;
            loadList();
        }

        @Override
        public void onNothingSelected(final AdapterView<?> adapterView) {
        }
    }

    class DateSpinnerLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            // Returns null when there is no selected event.
            CursorLoader cl = null;
            final Event activeEvent = Event.getSelectedEvent();
            if (activeEvent != null) {
                Uri uri = getDateSpinnerUri(activeEvent);

                // the range end is one day past the event's end date
                Calendar c = Calendar.getInstance();
                c.setTimeZone(activeEvent.timeZone());
                c.setTime(activeEvent.getEndDate());
                // The query range is inclusive of the whole last day. An event ending on day 12
                // gives a range end of day 13. Both ends are formatted with the event's own date
                // formatter and passed as the two selection arguments.
                c.add(Calendar.DAY_OF_MONTH, 1);
                cl = new CursorLoader(getActivity(), uri, null, null,
                    new String[] { activeEvent.getDateFormatter().format(activeEvent.getStartDate()),
                        activeEvent.getDateFormatter().format(c.getTime()) },
                    null);
            }
            return cl;
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, Cursor data) {
            //get the cursor to pull in extra days. (Before the event, start of the event, end of the event, after the
            // event)
            if (getActivity() != null && daySpinner != null) {
                // Created once and reused. Each load swaps in a new cursor and sets the adapter on
                // the spinner again.
                if (dateSpinnerAdapter == null) {
                    dateSpinnerAdapter = new DateSpinnerAdapter(getActivity(), null);
                }

                final Event activeEvent = Event.getSelectedEvent();

                if (activeEvent != null) {
                    // The provider's cursor is replaced by the expanded day list that the spinner
                    // actually shows.
                    data = setupCursorWithEventRange(data, activeEvent);

                    dateSpinnerAdapter.changeCursor(data);

                    daySpinner.clearFocus();
                    daySpinner.setAdapter(dateSpinnerAdapter);

                    // Attached once, so repeated loads do not replace the listener.
                    if (daySpinner.getOnItemSelectedListener() == null) {
                        daySpinner.setOnItemSelectedListener(new ScheduleOnItemSelectedListener());
                    }

                    Calendar calTime = Calendar.getInstance(TimeZone.getTimeZone(activeEvent.getTimeZone()));
                    int position;
                    // Day priority: the added item's day, then the previous choice if it is still
                    // in range, otherwise the day closest to now. A saved position of 5 with only
                    // 4 entries falls through to the closest day, and -1 becomes the first entry.
                    if (addedScheduleItem != null) {
                        calTime.setTime(addedScheduleItem.getStartDatetime());
                        position = dateSpinnerAdapter.getClosestPositionToDate(activeEvent,
                            calTime);
                    } else if (selectedDaySpinnerPosition != null
                        && selectedDaySpinnerPosition < dateSpinnerAdapter.getCount()) {
                        position = selectedDaySpinnerPosition;
                    } else {
                        position = dateSpinnerAdapter.getClosestPositionToDate(activeEvent, calTime);
                    }
                    daySpinner.setSelection(position == -1 ? 0 : position);
                }
            }
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
        }

        /**
         * For events of at most a week, lists every event day, plus "before event" and "after event" if the
         * given cursor has them. For longer events, a single start day is used when the cursor is empty.
         */
        public Cursor setupCursorWithEventRange(Cursor cursor, Event event) {
            LocalDate startDate = new LocalDate(event.getStartDate());
            LocalDate endDate = new LocalDate(event.getEndDate());
            // Inclusive day count. A start on day 10 and an end on day 12 give 2 + 1 = 3. Joda
            // builds each LocalDate from the Date in the default time zone.
            int days = Days.daysBetween(startDate, endDate).getDays() + 1;
            if (days <= 7) {
                String beforeEventString = ApplicationDelegate.getContext().getString(
                    com.pelnenix.bearing.R.string.schedule_schedule_before_event);
                String afterEventString = ApplicationDelegate.getContext().getString(
                    com.pelnenix.bearing.R.string.schedule_schedule_after_event);

                boolean fetchedWithBeforeEvents = false;
                boolean fetchedWithAfterEvents = false;
                // Only the provider's first and last rows matter: they reveal whether "before
                // event" and "after event" entries exist. All other provider rows are replaced by
                // generated days.
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        if (beforeEventString.equals(
                            cursor.getString(cursor.getColumnIndex("display_text")))) {
                            fetchedWithBeforeEvents = true;
                        }
                    }
                }
                if (cursor.getCount() > 0) {
                    if (cursor.moveToLast()) {

                        if (afterEventString.equals(
                            cursor.getString(cursor.getColumnIndex("display_text")))) {
                            fetchedWithAfterEvents = true;
                        }
                    }
                }
                // Row ids run from 0 in display order, so an id matches its spinner position.
                MatrixCursor expandedCursor = new MatrixCursor(new String[] { "_id",
                    "display_text" });
                int position = 0;
                if (fetchedWithBeforeEvents) {
                    expandedCursor.addRow(new Object[]{ position++, beforeEventString });
                }
                Calendar cal = event.getStartCalendar();
                for (int i = 0; i < days; i++) {
                    // Row text is the year, the month 1–12 and the day zero-padded, then the
                    // weekday 0–6 with Sunday as 0, because Calendar.SUNDAY is 1.
                    String date = String.format(Locale.getDefault(), "%d %02d %02d %d", cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK) - 1);
                    expandedCursor.addRow(new Object[] { position++, date });
                    cal.add(Calendar.DATE, 1);
                }
                if (fetchedWithAfterEvents) {
                    expandedCursor.addRow(new Object[] { position++, afterEventString });
                }
                cursor = expandedCursor;
            } else if (cursor != null && cursor.getCount() <= 0) {
                MatrixCursor expandedCursor = new MatrixCursor(new String[] { "_id",
                    "display_text" });

                // Format the event start date as 'year month day weekday'
                Calendar startDateCalendar = event.getStartCalendar();
                String date = String.format(Locale.getDefault(), "%d %02d %02d %d",
                    startDateCalendar.get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH) + 1,
                    startDateCalendar.get(Calendar.DAY_OF_MONTH), startDateCalendar.get(Calendar.DAY_OF_WEEK) - 1);

                expandedCursor.addRow(new Object[] { 1, date });

                cursor = expandedCursor;
            }
            return cursor;
        }
    }

    /**
     * Acts only when the row at this sectioned position is currently bound to a schedule view
     * holder, so a row not laid out gets no toggle. The target state is the opposite of the
     * button's selected state, and the item oid comes from the Bundle tag. Tasks run on the serial
     * executor, so toggles are applied one at a time in tap order.
     */
    private void toggleAddToSchedule(int position) {
        if (getRecyclerView().findViewHolderForAdapterPosition(position) instanceof ScheduleRecyclerAdapter.ViewHolder) {
            ScheduleRecyclerAdapter.ViewHolder viewHolder = (ScheduleRecyclerAdapter.ViewHolder) getRecyclerView()
                .findViewHolderForAdapterPosition(position);
            ScheduleToggleButton toggleButton = viewHolder.getScheduleToggleButton();
            Bundle bundle = (Bundle) toggleButton.getTag();
            String myScheduleOid = bundle.getString("entity_oid");

            final boolean shouldSetToggleOn = !toggleButton.isSelected();
            ToggleScheduleTask toggleScheduleTask = new ToggleScheduleTask(this, shouldSetToggleOn, myScheduleOid,
                viewHolder);
            toggleScheduleTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Always forced, so the list re-queries for the newly chosen day.
     */
    protected void loadList() {
        loadList(true);
    }

    private void loadList(final boolean forceLoad) {

        load(forceLoad, getLoaderId(), this);
    }

    /**
     * Does nothing while detached. restartLoader drops earlier data and queries again, while
     * initLoader reuses an existing loader and its last result. A reset loader is restarted even
     * without force, since it has no result left to reuse.
     */
    private void load(final boolean forceLoad, final int loaderId, final LoaderManager.LoaderCallbacks loaderCallback) {
        if (getActivity() == null || getLoaderManager() == null) {
            return;
        }
        Loader<Object> loader = getLoaderManager().getLoader(loaderId);
        if (forceLoad || (loader != null && loader.isReset())) {
            getLoaderManager().restartLoader(loaderId, null, loaderCallback);
        } else {
            getLoaderManager().initLoader(loaderId, null, loaderCallback);
        }
    }

    public void loadSpinner(final boolean forceLoad) {
        // The spinner is skipped when its section is hidden, and while the view is destroyed (a
        // page off screen or on the back stack): onViewCreated loads it again.
        if (getView() != null && getView().findViewById(R.id.schedule_date_spinner_section).getVisibility() != View.GONE) {

            // The content observer calls this off the main thread, and LoaderManager calls belong
            // on the main thread, so the load is posted there.
            Runnable loadSpinner = new Runnable() {

                @Override
                public void run() {
                    // New callbacks each time. restartLoader takes them over, and initLoader on an
                    // existing loader keeps its callbacks.
                    load(forceLoad, getDateSpinnerLoaderId(), new DateSpinnerLoaderCallbacks());
                }
            };

            if (getActivity() != null) {
                getActivity().runOnUiThread(loadSpinner);
            }
        }
    }

    /**
     * @return true when the user has a schedule item that is not deleted
     */
    static boolean hasSavedSchedule(Context context) {
        // Counts rows whose status is null or differs from the deleted status name.
        return ScheduleItem.getCount(ScheduleItem.class, "status IS NULL OR status != ?", ScheduleItem.Status.deleted.name()) > 0;
    }

    /**
     * Wraps the schedule adapter and turns each row's sort-column value into a section header,
     * carrying the event and the filtered flag for the header rules.
     */
    static class DateSectionedRecyclerViewAdapter extends SimpleSectionedRecyclerViewAdapter {

        private Event event;
        private boolean isFilteredNxUrl;

        public DateSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter,
            Event event,
            boolean isFilteredNxUrl) {
            super(baseAdapter, null);
            this.event = event;
            this.isFilteredNxUrl = isFilteredNxUrl;
        }

        @Override
        public SectionParcelable.SectionHeader generateSectionHeader(final Cursor data, final String dataColumn) {

            SectionParcelable.SectionHeader sectionHeader = null;
            if (baseAdapter instanceof ScheduleRecyclerAdapter) {

                ScheduleRecyclerAdapter adapter = (ScheduleRecyclerAdapter) baseAdapter;

                // grab the current data(Date) to display to the sectioned list header
                String start = data.getString(data.getColumnIndex(dataColumn));
                Calendar cursorDate = adapter.parseDate(start);
                if (cursorDate == null) {
                    sectionHeader = new SectionParcelable.SectionHeader(start, start);
                } else {
                    String key;

                    boolean isBeforeEvent = cursorDate.before(event.getStartCalendar());

                    // Get the bucket day to create a date(EEEE, MMMM dd) to display to the
                    // sectioned list header
                    SimpleDateFormat bucketDayFormat = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());
                    bucketDayFormat.setTimeZone(event.timeZone());
                    // Days are compared as formatted strings in the event's time zone. A row at
                    // 18:00 on the end day is after() an end calendar at 00:00, yet isOnLastDay
                    // keeps it inside the event.
                    boolean isOnLastDay = bucketDayFormat.format(cursorDate.getTime())
                        .equals(bucketDayFormat.format(event.getEndCalendar().getTime()));
                    boolean isAfterEvent = (cursorDate.after(event.getEndCalendar()) && !isOnLastDay);

                    if (event != null
                        && (isBeforeEvent || isAfterEvent || isFilteredNxUrl)) {

                        key = bucketDayFormat.format(cursorDate.getTime());
                        sectionHeader = new SectionParcelable.SectionHeader(key, key);
                    } else {
                        // format the date with the adapter for items within the event and not filtered
                        String title = adapter.formatDate(cursorDate);
                        sectionHeader = new SectionParcelable.SectionHeader(title, "");
                    }
                }
            }
            return sectionHeader;
        }

        @Override
        public RecyclerView.ViewHolder onCreateSectionViewHolder(final ViewGroup viewGroup, final int typeView) {
            // inflate your layout and pass it to view holder
            View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_header_nue,
                    viewGroup,
                    false);
            return new SimpleSectionedRecyclerViewAdapter.SectionViewHolder(itemView);
        }

        @Override
        public void onBindSectionViewHolder(final RecyclerView.ViewHolder sectionViewHolder, final int location) {
            // cast the generic view holder to our specific one
            SimpleSectionedRecyclerViewAdapter.SectionViewHolder holder = (SimpleSectionedRecyclerViewAdapter.SectionViewHolder) sectionViewHolder;

            // retrieve the cached section header title in the location position
            SectionParcelable.SectionHeader sectionHeader = sectionHeaderForPosition(location);

            // bind the section header title in the appropriate TextView
            holder.title.setText(sectionHeader.title);

            if (location == 0 && TextUtils.isEmpty(sectionHeader.title)) {
                // hide if need be
                holder.itemView.setMinimumHeight(0);
                holder.itemView.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
            } else {
                int minHeight = holder.itemView.getResources()
                    .getDimensionPixelSize(R.dimen.sectioned_list_header_height);

                holder.itemView.setMinimumHeight(minHeight);
                holder.itemView.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(sectionHeader.title)) {
                    holder.title.setVisibility(View.VISIBLE);
                } else {
                    holder.title.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Converts the base adapter's data index nearest to the date into a sectioned position.
         * Returns -1 when no row matches or the base adapter is of another type.
         */
        public int getClosestPositionToDate(final Calendar calendar) {
            int sectionIndex = -1;
            if (baseAdapter instanceof ScheduleRecyclerAdapter) {
                ScheduleRecyclerAdapter scheduleRecyclerAdapter = (ScheduleRecyclerAdapter) baseAdapter;
                int index = scheduleRecyclerAdapter.getClosestPositionToDate(calendar);
                if (index != -1) {
                    sectionIndex = getPositionOfDataIndex(index);
                }
            }
            return sectionIndex;
        }

        /**
         * Same conversion for the row matching the oid and start date, with -1 when none is found.
         */
        public int getPositionByOidAndStartDate(final String oid, final Calendar startDate) {
            int sectionIndex = -1;
            if (baseAdapter instanceof ScheduleRecyclerAdapter) {
                ScheduleRecyclerAdapter scheduleRecyclerAdapter = (ScheduleRecyclerAdapter) baseAdapter;
                int index = scheduleRecyclerAdapter.getPositionByOidAndStartDate(oid, startDate);
                if (index != -1) {
                    sectionIndex = getPositionOfDataIndex(index);
                }
            }
            return sectionIndex;
        }
    }

    /**
     * Converts the data index to a sectioned position, because toggleAddToSchedule finds view
     * holders by RecyclerView adapter position.
     */
    private class ScheduleOnToggleListener implements ScheduleRecyclerAdapter.OnToggleListener {
        @Override
        public void onChange(final int pos) {
            int position = sectionedAdapter.getPositionOfDataIndex(pos);
            handleAddToScheduleAction(position);
        }
    }

    public interface ScheduleListClickListener {
        void launchSessionDetail(String nxUrl, String myScheduleOid);
    }

    protected void handleAddToScheduleAction(final int position) {
        // action 0: add to schedule
        handleOptionalLoginAction(0, position);
    }

    protected void handleAddScheduleItemAction() {
        // action 1: add schedule item
        handleOptionalLoginAction(1);
    }

    /**
     * Prompts only when the user is not logged in and the loginToSyncSchedule setting is not
     * enabled. Otherwise the action runs at once, with the position carried in extras for action
     * 0.
     */
    private void handleOptionalLoginAction(int action, Object...extras) {
        if(!AuthenticationHelper.isAuthenticated()
            && !AppSetting.settingEnabledForKey("loginToSyncSchedule")) {
            showOptionalLoginDialog(action, extras);
        } else {
            performOptionalLoginAction(action, extras);
        }
    }

    /**
     * Unknown codes are ignored. Action 0 needs an Integer as its first extra, otherwise nothing
     * is toggled.
     */
    private void performOptionalLoginAction(int optionalLoginDialogAction, Object... extras) {
        switch(optionalLoginDialogAction) {
            case 0:
                if(extras.length > 0 && extras[0] instanceof Integer) {
                    toggleAddToSchedule((Integer)extras[0]);
                }
                break;

            case 1:
                showAddEventDialog(null);
                break;

            default:
                break;
        }
    }

    private void showOptionalLoginDialog(final int optionalLoginDialogAction, final Object... extras) {
        // prevent future prompts
        AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "loginToSyncSchedule");

        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setArguments(getString(com.pelnenix.bearing.R.string.optionally_login_dialog_title),
            getString(com.pelnenix.bearing.R.string.optionally_login_dialog_message),
            getString(com.pelnenix.bearing.R.string.optionally_login_dialog_positive_button),
            getString(com.pelnenix.bearing.R.string.universal_continue));

        // setup dismissal callback action
        Bundle args = new Bundle();
        // The action and position travel in the dialog's arguments, so the negative button can
        // replay them even after the dialog is re-created.
        args.putInt("optionalLoginDialogAction", optionalLoginDialogAction);
        if(optionalLoginDialogAction == 0
            && extras.length > 0 && extras[0] instanceof Integer) {
            args.putInt("optionalLoginDialogPosition", (Integer)extras[0]);
        }
        alertDialogFragment.setArguments(args);

        alertDialogFragment.setDelegate(getOptionalLoginDialogOnClickListener());
        // Tagged with the loader id, the same tag onCreate uses to find the dialog and give it its
        // delegate again.
        alertDialogFragment.show(getFragmentManager(), String.valueOf(getLoaderId()));
    }

    /**
     * Positive opens the login page without running the pending action. Negative replays the
     * action stored in the dialog's arguments.
     */
    private AlertDialogFragment.DialogOnClickListener getOptionalLoginDialogOnClickListener() {
        return new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                super.doNegativeClick(dialog);

                // perform action
                Bundle arguments = dialog.getArguments();
                if (arguments != null) {
                    int optionalLoginDialogAction = arguments.getInt("optionalLoginDialogAction");
                    // getInt returns 0 for a missing key, so action 1 is passed position 0, which
                    // action 1 ignores.
                    int optionalLoginDialogPosition = arguments.getInt("optionalLoginDialogPosition");

                    performOptionalLoginAction(optionalLoginDialogAction, optionalLoginDialogPosition);
                }
            }
        };
    }
}

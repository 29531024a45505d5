/*
 * Shows the event's "my-schedule" list through BaseScheduleFragment. The list loads through a
 * ScheduleCriteriaHelper cursor loader that uses the day chosen in the date spinner and leaves out
 * declined invitations. The fragment watches the "my-schedule" list URI for changes, and it
 * notifies the "activity-tracks" list when its own data changes. An export menu item is shown or
 * hidden after each load and each menu preparation. A background task decides whether there is a
 * saved schedule to export, and selecting the item opens the export calendar dialog.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.ExportCalendarDialogFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

public class MyScheduleListFragment extends BaseScheduleFragment {
    /**
     * Set in onPrepareOptionsMenu so showExportButton can change the export item later. While it
     * is null, showExportButton does nothing.
     */
    Menu menu;

    private AccessHandler accessHandler;

    @Override
    public void onStart() {
        super.onStart();

        // The fragment is looked up once, by the tag "access_handler", in the activity's fragment
        // manager. It stays null if no fragment has that tag.
        if (accessHandler == null) {
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            accessHandler = (AccessHandler) fm.findFragmentByTag("access_handler");
        }

    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.analytics_my_schedule_page_view_title);
    }

    @Override
    int getLoaderId() {
        return com.pelnenix.appSr1E4rJug1.R.id.cc_my_schedule_list_loader;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(com.pelnenix.appSr1E4rJug1.R.menu.myschedule_fragment_tabs, menu);
    }

    @Override
    protected boolean doObserveChanges(Event event, Uri uri) {
        // A change counts only when the URI equals this event's exact "my-schedule" list URI.
        return EventContentProvider.buildListUri(event, "my-schedule").build().equals(uri);
    }

    @Override
    protected void triggerAdditionalUpdates(Event event) {
        // Trigger a force-update whenever our list changes
        getActivity().getContentResolver().registerContentObserver(
                EventContentProvider.buildListUri(event, "my-schedule").build(), true, getContentObserver());
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        super.onLoadFinished(loader, data);
        // The saved schedule may have changed with this load, so the export item's visibility is
        // worked out again.
        showExportButton();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The menu is kept here because the export check finishes later, on another thread.
        this.menu = menu;
        showExportButton();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        setLoading(true);
        // With no spinner selection, dateValue is null, so the helper adds no date clause and no
        // date path.
        final int position = daySpinner.getSelectedItemPosition();
        final String dateValue = position != AdapterView.INVALID_POSITION ? dateSpinnerAdapter.getFormattedItem(position) : null;

        ScheduleCriteriaHelper.Builder scheduleCriteriaAccessor = new ScheduleCriteriaHelper.Builder();
        // Passing DECLINED as the ignore state keeps only items with no invitation ident, or whose
        // invitation state is not DECLINED.
        ScheduleCriteriaHelper scheduleCriteriaHelper = scheduleCriteriaAccessor.selectedEvent(Event.getSelectedEvent()).listName("my-schedule").dateValue(dateValue).
                ignoreState(ScheduleItemInvitee.State.DECLINED).build();
        return scheduleCriteriaHelper.getCursorLoader(getActivity());
    }

    @Override
    public int getListEmptyViewMode() {
        Event event = ActiveEventHelper.getActiveEvent(this);
        // Mode 3 is used only when an active event exists and has session scheduling enabled.
        // Otherwise, including when there is no active event, mode 4 is used.
        return event != null && event.isSessionSchedulingEnabled() ? 3 : 4;
    }

    @Override
    protected void notifyOtherPage(Event event) {
        // Notify the "Activities" page that the database was updated.
        Uri listUri = EventContentProvider.buildListUri(
                event, "activity-tracks").build();

        // The null observer means every observer registered on the "activity-tracks" URI is told,
        // so that list reloads.
        getActivity().getContentResolver().notifyChange(listUri, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {

            // Export is handled here and consumed. Every other item goes to the superclass.
            case com.pelnenix.appSr1E4rJug1.R.id.action_export:
                exportSchedule();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void exportSchedule() {
        ExportCalendarDialogFragment exportFragment = new ExportCalendarDialogFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // The dialog fragment is added with no container view, under the tag
        // "export_calendar_dialog".
        fm.beginTransaction().add(exportFragment, "export_calendar_dialog").commit();
    }

    private void showExportButton() {
        if (menu != null) {
            // The saved-schedule check runs in doInBackground, off the main thread. Only the menu
            // change runs in onPostExecute.
            AsyncTask<Void, Void, Boolean> eventAvailabilityTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // Export needs a saved schedule. Below Gingerbread that alone is enough; on
                    // later versions the user must also be authenticated.
                    boolean savedSchedule = BaseScheduleFragment.hasSavedSchedule(getActivity());

                    // Only show the export button if there is something that can be exported
                    return savedSchedule && (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || AccessHandler.isAuthenticated(MyScheduleListFragment.this));
                }

                @Override
                protected void onPostExecute(Boolean exportAvailable) {
                    // Reads the menu field as it is when the task finishes, not when it started.
                    menu.findItem(com.pelnenix.appSr1E4rJug1.R.id.action_export).setVisible(exportAvailable);
                }
            };
            
            eventAvailabilityTask.execute();
        }
    }

    @Override
    int getDateSpinnerLoaderId() {
        return com.pelnenix.appSr1E4rJug1.R.id.cc_my_schedule_date_spinner_loader;
    }

    @Override
    Uri getDateSpinnerUri(Event event) {
        // The date spinner fills from the event's my-schedule dates URI instead of the full
        // schedule's.
        return EventContentProvider.buildMyScheduleDatesUri(event);
    }
}

/*
 * Lists the user's invitations through a CursorLoader on the active event's invitations URI, with
 * the filter and sort set in onCreateLoader. In onLoadFinished each load's cursor becomes a fresh
 * list of InvitationsListItemViewModel rows, which is handed to the private adapter; the adapter
 * binds one row per RowHolder through data binding. An empty result shows the empty view instead.
 * The loader starts in onActivityCreated, after onCreateView has set up the list and the empty
 * view that onLoadFinished uses, and onLoaderReset clears the rows.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.databinding.InvitationsListItemBinding;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The invitations page of the schedule: the appointments the user is invited to (not those the
 * user organizes), newest invitation first, each row with accept and decline (see
 * InvitationsListItemViewModel).
 */
public class InvitationsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = InvitationsListFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * Columns requested from the provider. onLoadFinished also reads the appointment oid by name,
     * so removing it from this list makes getColumnIndex return -1 there.
     */
    private static final String[] PROJECTION = {
            Invitation.COL_APPOINTMENT_OID, "start_datetime", "end_datetime", "name", "location",
            "requester_first_name", "requester_last_name", "requester_suffix", "invitee_state", "invitation_created_at"};

    /**
     * Created with the fragment, not with its view, so a recreated list gets the same adapter with
     * its current rows.
     */
    private final InvitationsAdapter adapter = new InvitationsAdapter();
    /**
     * Set in onCreateView. onLoadFinished toggles it, which works because the loader is started
     * only after the view exists.
     */
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invitations_list, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.invitations_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        emptyView = view.findViewById(R.id.invitations_empty);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a running loader with this id, so after a configuration change the
        // last cursor is delivered again instead of running a new query.
        getLoaderManager().initLoader(R.id.cc_invitations_list_loader, null, this);
    }

    /**
     * The user's invitations to schedule items that are not deleted; external appointments only
     * when the app answers them (feature appt_integ_accept_decline).
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The IS NULL branches are needed because != against a NULL column is not true in SQL;
        // without them, items with no status would be dropped.
        StringBuilder selection = new StringBuilder("invitee.ident = ? AND (schedule_items.status IS NULL OR schedule_items.status != ?)");
        List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(User.getInstance().getIdent());
        selectionArgs.add(ScheduleItem.Status.deleted.name());
        // Arguments are appended in placeholder order (ident, deleted, then "external" only when
        // its clause is added), so the two lists line up whether or not the feature is on.
        if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
            selection.append(" AND (schedule_items.appointment_type IS NULL OR schedule_items.appointment_type != ?)");
            selectionArgs.add("external");
        }
        // Sorted newest invitation first by creation time. The event comes from ActiveEventHelper,
        // so a screen that carries its own event queries that event's data.
        return new CursorLoader(getActivity(),
                EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "invitations").build(),
                PROJECTION, selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]),
                "invitation_created_at DESC");
    }

    /**
     * Each row's view model is made once per load, so a row keeps what the user answered while
     * the answer is being saved.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<InvitationsListItemViewModel> rows = new ArrayList<InvitationsListItemViewModel>();
        // moveToFirst is false for an empty cursor, which leaves rows empty and makes the empty
        // view visible.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String scheduleItemOid = cursor.getString(cursor.getColumnIndex(Invitation.COL_APPOINTMENT_OID));
                rows.add(new InvitationsListItemViewModel(Invitation.bindInvitation(cursor), scheduleItemOid));
            } while (cursor.moveToNext());
        }
        if (DEBUG) {
            CCLogger.log(TAG, "onLoadFinished", rows.size() + " invitations");
        }
        adapter.setRows(rows);
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called when the loader's data goes away; the rows are cleared and the empty view is left
        // as it was.
        adapter.setRows(new ArrayList<InvitationsListItemViewModel>());
    }

    private static class InvitationsAdapter extends RecyclerView.Adapter<RowHolder> {

        private List<InvitationsListItemViewModel> rows = new ArrayList<InvitationsListItemViewModel>();

        void setRows(List<InvitationsListItemViewModel> rows) {
            // Keeps the caller's list itself, not a copy, and rebinds every row, since a new load
            // can change any of them.
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(InvitationsListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // executePendingBindings applies the view model at once, so a recycled row does not
            // show the previous invitation for a frame.
            holder.binding.setViewModel(rows.get(position));
            holder.binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    private static class RowHolder extends RecyclerView.ViewHolder {

        /**
         * The row's binding, kept so onBindViewHolder can swap view models without inflating
         * again.
         */
        final InvitationsListItemBinding binding;

        RowHolder(InvitationsListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}

/*
 * Builds the CursorLoader for a schedule list. A Builder gathers the optional criteria, then
 * getCursorLoader chooses a schema view from the list name and projects each column as "expression
 * as alias". It joins the date, search, filter and ignore-state clauses with AND, adding selection
 * arguments in the same order as their placeholders. The URI is the list URI plus an optional date
 * path, and rows are sorted by start time, then by name.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.schedule.schema.IGeneratedScheduleView;
import com.pelnenix.bearing.client.eventguide.schedule.schema.ScheduleSchemaColumns;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesSchema;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VMyScheduleSchema;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.ArrayList;
import java.util.List;

public class ScheduleCriteriaHelper {
    /**
     * listName is the only value that must be set, since getCursorLoader calls a method on it.
     * Null or empty values for the others drop their clause.
     */
    private String listName;
    private String dateValue;
    private String searchTerm;
    private Event selectedEvent;
    private ScheduleFilter scheduleFilter;
    private ScheduleItemInvitee.State ignoreState;

    private ScheduleCriteriaHelper(final Builder builder) {
        listName = builder.listName;
        dateValue = builder.dateValue;
        searchTerm = builder.searchTerm;
        selectedEvent = builder.selectedEvent;
        scheduleFilter = builder.scheduleFilter;
        ignoreState = builder.ignoreState;
    }

    /**
     * The first clause is appended as it is, and each later clause is wrapped as " AND (...)". A
     * date clause followed by a search clause gives "strftime('%Y-%m-%d', start_datetime) = ? AND
     * ((name LIKE ? OR description LIKE ?))".
     */
    private void addSelection(final StringBuilder selectionBuilder, final StringBuilder newSelection) {
        final boolean hasSelection = selectionBuilder.length() > 0;

        if (hasSelection) {
            selectionBuilder.append(" AND (");
        }
        selectionBuilder.append(newSelection);
        if (hasSelection) {
            selectionBuilder.append(")");
        }
        // The same temporary builder is reused for every clause. Without this reset, each clause
        // would also carry the text of the ones before it.
        newSelection.setLength(0);
    }

    /**
     * Get the list associated with the list name and return a CursorLoader that will contain the list items.
     */
    CursorLoader getCursorLoader(final Context context) {
        final StringBuilder selectionBuilder = new StringBuilder();
        final List<String> selectionArgsList = new ArrayList<>();
        final StringBuilder tempBuilder = new StringBuilder();

        IGeneratedScheduleView view;
        final List<String> projectionList = new ArrayList<>();

        // The name is matched without regard to case. Any name other than "activity-tracks",
        // including "my-schedule", uses the my-schedule schema.
        if (listName.equalsIgnoreCase("activity-tracks")) {
            view = new VActivitiesSchema();
        } else {
            view = new VMyScheduleSchema();
        }

        for(ScheduleSchemaColumns column : view.getColumns()){
            projectionList.add(column.getColumnExpression() + " as " + column.getAlias());
        }

        final String[] projection = projectionList.toArray(new String[0]);

        // The date clause also needs selectedEvent, because the before-event and after-event
        // options read its start and end dates. getListUri still appends the date path without it.
        if (!TextUtils.isEmpty(dateValue) && selectedEvent != null) {
            buildDateValueQuery(tempBuilder, selectionArgsList);
            addSelection(selectionBuilder, tempBuilder);
        }

        if (!TextUtils.isEmpty(searchTerm)) {
            buildSearchTermQuery(tempBuilder, selectionArgsList);
            addSelection(selectionBuilder, tempBuilder);
        }

        if (scheduleFilter != null && scheduleFilter.hasFilter()) {
            scheduleFilter.buildFilterQuery(tempBuilder, selectionArgsList);
            addSelection(selectionBuilder, tempBuilder);
        }

        if (ignoreState != null) {
            buildIgnoreStateQuery(tempBuilder, selectionArgsList);
            addSelection(selectionBuilder, tempBuilder);
        }

        // With no clauses, the selection and its arguments are passed as null.
        return selectionBuilder.length() > 0
            ? new CursorLoader(context, getListUri(), projection, selectionBuilder.toString(),
                    selectionArgsList.toArray(new String[selectionArgsList.size()]), getSortOrder())
            : new CursorLoader(context, getListUri(), projection, null, null, getSortOrder()) ;
    }

    private void buildDateValueQuery(StringBuilder selectionBuilder, List<String> selectionArgsList) {
        final String selection;
        final String selectionArg;
        // The date value is compared with the before-event and after-event strings from resources.
        // Both compare against the event's start or end date, formatted with the event's
        // formatter. Any other value is matched as a day in strftime '%Y-%m-%d' form.
        if (ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_before_event).equals(dateValue)) {
            selection = "date(start_datetime) < date(?)";
            selectionArg = selectedEvent.getDateFormatter().format(selectedEvent.getStartDate());
        } else if (ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_after_event).equals(dateValue)) {
            selection = "date(start_datetime) > date(?)";
            selectionArg = selectedEvent.getDateFormatter().format(selectedEvent.getEndDate());
        } else {
            selection = "strftime('%Y-%m-%d', start_datetime) = ?";
            selectionArg = dateValue;
        }

        selectionBuilder.append(selection);
        selectionArgsList.add(selectionArg);
    }

    private void buildSearchTermQuery(StringBuilder selectionBuilder, List<String> selectionArgsList) {
        // The term is bound twice, once for each placeholder, wrapped in % for a substring match.
        // For example, "keynote" adds "%keynote%" two times.
        selectionBuilder.append("(name LIKE ? OR description LIKE ?)");
        selectionArgsList.add("%" + searchTerm + "%");
        selectionArgsList.add("%" + searchTerm + "%");
    }

    private void buildIgnoreStateQuery(StringBuilder selectionBuilder, List<String> selectionArgsList) {
        // The query should match only records for which the current user is not invited, or for which his state is not the passed in ignore state.
        final String additionalSelection = "(" + ScheduleSchemaColumns.INVITATION_IDENT.getColumnExpression() +
                " IS NULL OR (" + ScheduleSchemaColumns.INVITATION_IDENT.getColumnExpression() + " = ? AND " +
                ScheduleSchemaColumns.MY_INVITATION_STATE.getColumnExpression() + " != ?))";

        // The arguments go in placeholder order: the current user's ident first, then the ignored
        // state's value.
        selectionBuilder.append(additionalSelection);
        selectionArgsList.add(User.getInstance().getIdent());
        selectionArgsList.add(ignoreState.value());
    }

    private Uri getListUri() {
        // The URI uses the static selected event, not the builder's selectedEvent.
        final Uri.Builder builder = EventContentProvider.buildListUri(Event.getSelectedEvent(), listName);

        if (!TextUtils.isEmpty(dateValue)) {
            // The date becomes an extra path segment, so each day has its own URI under the list
            // URI.
            builder.appendPath(dateValue);
        }
        return builder.build();
    }

    /**
     * Each setter returns the builder so calls can be chained, and unset values stay null. build
     * copies the current values, so later setter calls do not change a helper that has already
     * been built.
     */
    public static class Builder {
        private String listName;
        private String dateValue;
        private String searchTerm;
        private Event selectedEvent;
        private ScheduleFilter scheduleFilter;
        private ScheduleItemInvitee.State ignoreState;

        public ScheduleCriteriaHelper build() {
            return new ScheduleCriteriaHelper(this);
        }

        public Builder listName(final String val) {
            listName = val;
            return this;
        }

        public Builder dateValue(final String val) {
            dateValue = val;
            return this;
        }

        public Builder searchTerm(final String val) {
            searchTerm = val;
            return this;
        }

        public Builder selectedEvent(final Event val) {
            selectedEvent = val;
            return this;
        }

        public Builder scheduleFilter(final ScheduleFilter val) {
            scheduleFilter = val;
            return this;
        }

        public Builder ignoreState(final ScheduleItemInvitee.State val) {
            ignoreState = val;
            return this;
        }
    }

    private String getSortOrder() {
        // start_datetime sorts ascending by default, and ties are ordered by name, ignoring case.
        return "start_datetime, name COLLATE NOCASE ASC";
    }
}

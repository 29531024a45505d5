package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.ScheduleToggleButton;

/**
 * Adds a session to My Schedule or takes it off, for the toggle of a schedule row. On success the
 * row shows the new state at once and the other schedule page is told; a refusal shows its
 * message and leaves the row as it was. Either way the row's toggle takes taps again.
 */
class ToggleScheduleTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = ToggleScheduleTask.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * MyScheduleHandler's answer when the session or the schedule item does not exist (or the
     * event takes no sessions).
     */
    private static final int RESULT_NOTHING = 4;

    /**
     * MyScheduleHandler's answer when adding was refused.
     */
    private static final int RESULT_REFUSED = 3;

    private final BaseScheduleFragment fragment;
    private final boolean add;
    private final String activityOid;
    private final ScheduleRecyclerAdapter.ViewHolder viewHolder;
    private final Event event;

    /**
     * @param fragment    the schedule page whose row was tapped
     * @param add         true to add the session, false to take it off
     * @param activityOid the session's oid
     * @param viewHolder  the row
     */
    ToggleScheduleTask(BaseScheduleFragment fragment, boolean add, String activityOid,
            ScheduleRecyclerAdapter.ViewHolder viewHolder) {
        this.fragment = fragment;
        this.add = add;
        this.activityOid = activityOid;
        this.viewHolder = viewHolder;
        // Read here on the main thread, while the fragment is still attached.
        this.event = ActiveEventHelper.getActiveEvent(fragment);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (activityOid == null) {
            // A missing oid is answered as a session that does not exist, without asking
            // MyScheduleHandler.
            return RESULT_NOTHING;
        }
        return add
                ? MyScheduleHandler.addToSchedule("activities", activityOid)
                : MyScheduleHandler.removeFromSchedule("activities", activityOid);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (DEBUG) {
            CCLogger.log(TAG, "onPostExecute", (add ? "add " : "remove ") + activityOid + " -> " + result);
        }
        // If the page is gone, nothing is shown, and the toggles are not re-enabled either.
        if (!fragment.isAdded() || fragment.adapter == null) {
            return;
        }
        ScheduleRecyclerAdapter adapter = fragment.adapter;
        // 0 is success. Any other value is a refusal with a message.
        if (result == 0) {
            // Kept in the adapter so rows bound later show the new state too.
            adapter.addChangedToggleState(activityOid, add);
            showNewState(adapter);
            if (event != null) {
                fragment.notifyOtherPage(event);
            }
        } else {
            Toast.makeText(fragment.getActivity(), messageFor(result), Toast.LENGTH_SHORT).show();
        }
        // Runs after success and refusal alike, so the toggles take taps again.
        adapter.resetScheduleAddButtonsState();
    }

    /**
     * Shows the new state on the row, unless the row has meanwhile been reused for another session.
     */
    private void showNewState(ScheduleRecyclerAdapter adapter) {
        ScheduleToggleButton toggle = viewHolder.getScheduleToggleButton();
        Bundle tag = toggle.getTag() instanceof Bundle ? (Bundle) toggle.getTag() : null;
        // The tag's entity_oid shows whether the holder still shows this session. A reused row is
        // left alone.
        if (tag != null && activityOid.equals(tag.getString("entity_oid"))) {
            toggle.setState(add, true);
            Cursor row = adapter.getItem(tag.getInt("pos_in_adapter"));
            if (row != null) {
                viewHolder.updatePillState(row);
            }
        }
    }

    private int messageFor(int result) {
        switch (result) {
            case RESULT_NOTHING:
                return R.string.schedule_toggle_session_unavailable;
            case RESULT_REFUSED:
                return R.string.schedule_toggle_add_refused;
            default:
                // A refused removal answers with the policy's message.
                return result;
        }
    }
}

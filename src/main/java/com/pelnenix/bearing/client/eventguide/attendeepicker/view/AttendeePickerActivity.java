package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding;
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding;
import com.pelnenix.bearing.databinding.AttendeesListItemBinding;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks the invitees of an appointment from the event's attendees. The people invited before are
 * shown checked and stay; the others are checked and unchecked by tapping them, up to the most
 * invitees an appointment takes. The picked attendees come back as the result's
 * "selectedAttendees" (RESULT_OK); going back leaves them as they were.
 */
public class AttendeePickerActivity extends BaseToolbarActivity {

    private static final String TAG = AttendeePickerActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * These keys name the intent extras, and SELECTED_ATTENDEES also names the saved state and the
     * result; all of them must stay the same.
     */
    private static final String IMMUTABLE_ATTENDEES = "immutableAttendees";
    private static final String SELECTED_ATTENDEES = "selectedAttendees";

    /**
     * The most invitees an appointment takes, those invited before included; the edit form checks
     * the same number before it opens the picker.
     */
    public static final int MAX_INVITEES = 9;

    private AttendeePickerLayoutBinding binding;
    private final List<AttendeeItem> items = new ArrayList<>();
    private final List<Attendee> immutableAttendees = new ArrayList<>();
    private final Set<String> immutableIdents = new HashSet<>();
    private ArrayList<Attendee> selectedAttendees;

    /**
     * @param context    the context that starts the picker
     * @param preselected the people invited before, who stay invited; may be null
     * @param attendees  the people picked so far, who may be taken out again; may be null
     * @return the intent that opens the picker
     */
    public static Intent buildAttendeePickerIntent(Context context, Attendee[] preselected, ArrayList<Attendee> attendees) {
        Intent intent = new Intent(context, AttendeePickerActivity.class);
        intent.putExtra(IMMUTABLE_ATTENDEES, preselected);
        intent.putParcelableArrayListExtra(SELECTED_ATTENDEES, attendees);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        setTitle(com.pelnenix.bearing.R.string.attendee_picker_title);

        // The array comes back as Parcelable[], so each element is cast rather than the whole
        // array.
        Parcelable[] preselected = getIntent().getParcelableArrayExtra(IMMUTABLE_ATTENDEES);
        if (preselected != null) {
            for (Parcelable attendee : preselected) {
                immutableAttendees.add((Attendee) attendee);
                // The idents are kept apart so isLocked can look a person up by ident.
                immutableIdents.add(((Attendee) attendee).getIdent());
            }
        }
        // Saved state wins over the intent, so picks made before the activity was recreated
        // survive; the intent only gives the first picks.
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        ArrayList<Attendee> selected = source == null ? null : source.<Attendee>getParcelableArrayList(SELECTED_ATTENDEES);
        // From here on selectedAttendees is never null.
        selectedAttendees = selected != null ? selected : new ArrayList<Attendee>();

        binding = AttendeePickerLayoutBinding.inflate(getLayoutInflater(), (ViewGroup) findViewById(R.id.container), true);
        binding.setPicker(this);
        binding.attendeePickerList.setLayoutManager(new LinearLayoutManager(this));
        binding.attendeePickerList.setAdapter(new AttendeesAdapter());
        // The chips show the invitees at once, before the list has loaded.
        showChips();
        loadAttendees();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The people invited before are not saved; they come back from the intent.
        outState.putParcelableArrayList(SELECTED_ATTENDEES, selectedAttendees);
    }

    /**
     * Ends the picker with the picked attendees as its result.
     */
    public void onDone() {
        Intent result = new Intent();
        result.putParcelableArrayListExtra(SELECTED_ATTENDEES, selectedAttendees);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Reads, off the main thread, the attendees who show in the event's attendee list, but not the
     * user, sorted by last and first name, and then lists them.
     */
    private void loadAttendees() {
        // Read on the main thread before the task starts; a null ident is passed as "", so the
        // query always gets its one argument.
        final String userIdent = User.getInstance().getIdent();
        // Runs on the pool executor rather than the serial one, so it does not wait behind other
        // tasks.
        new AsyncTask<Void, Void, List<Attendee>>() {
            @Override
            protected List<Attendee> doInBackground(Void... params) {
                return SyncObject.findByCriteria(Attendee.class,
                        "visible_on_attendee_list = 1 AND ident IS NOT NULL AND ident != ?",
                        new String[]{userIdent == null ? "" : userIdent},
                        "last_name COLLATE NOCASE, first_name COLLATE NOCASE");
            }

            @Override
            protected void onPostExecute(List<Attendee> attendees) {
                if (DEBUG) {
                    CCLogger.log(TAG, "loadAttendees", attendees.size() + " attendees");
                }
                // Runs on the main thread and replaces the whole list, so loading again gives no
                // duplicates.
                items.clear();
                for (Attendee attendee : attendees) {
                    items.add(new AttendeeItem(attendee));
                }
                binding.attendeePickerList.getAdapter().notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks an attendee who is not, or unchecks one who is; no one is added past the most
     * invitees an appointment takes, and the people invited before stay.
     */
    private void toggle(AttendeeItem item) {
        // People invited before return here, before any change or toast.
        if (item.isLocked()) {
            return;
        }
        // Matched by ident, not by object: the picked attendees are unparceled copies, not the
        // objects in items.
        int index = indexOfSelected(item.attendee.getIdent());
        if (index >= 0) {
            selectedAttendees.remove(index);
        } else if (immutableAttendees.size() + selectedAttendees.size() >= MAX_INVITEES) {
            Toast.makeText(this, com.pelnenix.bearing.R.string.schedule_add_invitees_errors_max_reached, Toast.LENGTH_SHORT).show();
            return;
        } else {
            selectedAttendees.add(item.attendee);
        }
        // The whole list is redrawn because the row's position is not tracked.
        binding.attendeePickerList.getAdapter().notifyDataSetChanged();
        showChips();
    }

    private int indexOfSelected(String ident) {
        for (int i = 0; i < selectedAttendees.size(); i++) {
            // A null ident matches nothing, so it gives -1.
            if (ident != null && ident.equals(selectedAttendees.get(i).getIdent())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows a chip for everyone invited: first the people invited before, then those picked.
     */
    private void showChips() {
        ViewGroup chips = binding.attendeePickerChips;
        // The chips are rebuilt from scratch on every change.
        chips.removeAllViews();
        List<Attendee> invited = new ArrayList<>(immutableAttendees);
        invited.addAll(selectedAttendees);
        for (Attendee attendee : invited) {
            AttendeeChipLayoutBinding chip = AttendeeChipLayoutBinding.inflate(getLayoutInflater(), chips, true);
            chip.setItemViewModel(new AttendeeItem(attendee));
        }
    }

    /**
     * An attendee as the picker's rows and chips show it.
     */
    public class AttendeeItem {

        private final Attendee attendee;

        AttendeeItem(Attendee attendee) {
            this.attendee = attendee;
        }

        /**
         * @return the attendee's full name, e.g. "Jane Doe, PhD"
         */
        public String getName() {
            return new FullName(attendee.getFirstName(), attendee.getLastName(), null, attendee.getSuffix()).toString();
        }

        /**
         * @return true for someone invited before, who cannot be taken out here
         */
        public boolean isLocked() {
            return immutableIdents.contains(attendee.getIdent());
        }

        /**
         * @return true for someone invited, before or in this picker
         */
        public boolean isSelected() {
            // A locked person counts as selected even though they are not in selectedAttendees.
            return isLocked() || indexOfSelected(attendee.getIdent()) >= 0;
        }

        /**
         * Checks or unchecks the attendee.
         */
        public void onClick(View view) {
            toggle(this);
        }
    }

    private class AttendeesAdapter extends RecyclerView.Adapter<AttendeeViewHolder> {

        @Override
        public AttendeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AttendeeViewHolder(AttendeesListItemBinding.inflate(getLayoutInflater(), parent, false));
        }

        @Override
        public void onBindViewHolder(AttendeeViewHolder holder, int position) {
            holder.binding.setItemViewModel(items.get(position));
            // Binds now rather than on the next frame, so a recycled row does not show its old
            // person for a moment.
            holder.binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class AttendeeViewHolder extends RecyclerView.ViewHolder {

        final AttendeesListItemBinding binding;

        AttendeeViewHolder(AttendeesListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}

package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The form that creates a custom schedule item (an appointment when it has invitees) or edits
 * one: the arguments of EditScheduleItemIntentBuilder say which ("oid" for an existing item,
 * "startDateTime" and "prepopulate_invitee" for a new one). The form is
 * DialogEditCustomScheduleEventBinding over an EditCustomScheduleItemViewModel.
 */
public class EditCustomScheduleItemFragment extends Fragment {

    /**
     * The request code the view model starts the attendee picker with.
     */
    static final int PICK_ATTENDEES = 2017;

    private EditCustomScheduleItemViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments an empty bundle stands in, so the lookups below give null instead of
        // throwing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        // An item kept across a restart wins over the oid, so unsaved edits survive. The saved
        // state is read under the keys schedule_item, immutableAttendees and selectedAttendees.
        ScheduleItem item = savedInstanceState != null ? (ScheduleItem) savedInstanceState.getParcelable("schedule_item") : null;
        if (item == null && !TextUtils.isEmpty(args.getString("oid"))) {
            // An oid with no row leaves item null, and the form then creates a new item.
            item = SyncObject.findFirstByOid(ScheduleItem.class, args.getString("oid"));
        }
        if (item == null) {
            item = new ScheduleItem();
        }

        viewModel = new EditCustomScheduleItemViewModel(this, args, ActiveEventHelper.getActiveEvent(this), item);
        // On a restart both attendee lists come from the saved state, not the database. Picks not
        // yet saved are kept and the prepopulated invitee is not added twice.
        if (savedInstanceState != null) {
            viewModel.setImmutableAttendees(toAttendees(savedInstanceState.getParcelableArray("immutableAttendees")));
            viewModel.setSelectedAttendees(savedInstanceState.<Attendee>getParcelableArrayList("selectedAttendees"));
        } else {
            // The people an existing item already invites are set as immutable.
            if (!viewModel.isNewScheduleItem()) {
                viewModel.setImmutableAttendees(findInvitees(item.getOid()));
            }
            // A prepopulated invitee starts as the only selected attendee.
            Attendee prepopulated = args.getParcelable("prepopulate_invitee");
            if (prepopulated != null) {
                ArrayList<Attendee> selected = new ArrayList<Attendee>();
                selected.add(prepopulated);
                viewModel.setSelectedAttendees(selected);
            }
        }

        DialogEditCustomScheduleEventBinding binding = DialogEditCustomScheduleEventBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view model's state is written after the fragment's own.
        viewModel.saveData(outState);
    }

    /**
     * The attendee picker's answer: the attendees picked become the new invitees.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data leaves the selection as it was.
        if (requestCode == PICK_ATTENDEES && resultCode == Activity.RESULT_OK && data != null) {
            viewModel.setSelectedAttendees(data.<Attendee>getParcelableArrayListExtra("selectedAttendees"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // viewModel is still null if the fragment is detached before onCreateView ran.
        if (viewModel != null) {
            viewModel.onDetach();
        }
    }

    /**
     * The people already invited to the item (the organizer not counted), as attendees; one not
     * in the attendee list is known by its ident only.
     */
    private static Attendee[] findInvitees(String scheduleItemOid) {
        List<Attendee> attendees = new ArrayList<Attendee>();
        for (Map.Entry<ScheduleItemInvitee, Attendee> invitee : ScheduleItem.findInviteeAttendees(scheduleItemOid).entrySet()) {
            Attendee attendee = invitee.getValue();
            if (attendee == null) {
                attendee = new Attendee();
                // An invitee missing from the attendee list gets a stub attendee that holds only
                // its ident.
                attendee.put("ident", invitee.getKey().getIdent());
            }
            attendees.add(attendee);
        }
        // The order is the map's iteration order.
        return attendees.toArray(new Attendee[attendees.size()]);
    }

    /**
     * A Parcelable[] cannot be cast to Attendee[], so the elements are copied one by one.
     * arraycopy throws ArrayStoreException if one is not an Attendee. Null gives null.
     */
    private static Attendee[] toAttendees(Parcelable[] parcelables) {
        if (parcelables == null) {
            return null;
        }
        Attendee[] attendees = new Attendee[parcelables.length];
        System.arraycopy(parcelables, 0, attendees, 0, parcelables.length);
        return attendees;
    }
}

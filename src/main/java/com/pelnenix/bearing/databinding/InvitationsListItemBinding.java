/*
 * Binds one invitation list row to an InvitationsListItemViewModel. Requester label, name, date
 * and location come from the model and its appointment, and the location row hides when the
 * location is empty. The accept and decline buttons change label and enabled state with the
 * appointment's observable state. Only that state field is registered, as local field 0, so a
 * change to it sets bit 0x1 and triggers a pass that refreshes just the buttons. executeBindings
 * copies and clears mDirtyFlags, recomputes values for each mask and applies them. The three click
 * listeners are installed once, on full invalidation, and forward to the model's navigate, accept
 * and decline methods.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.appSr1E4rJug1.R;

/**
 * Implements the click-callback listener so the three OnClickListener objects can route taps back
 * to _internalCallbackOnClick by source id.
 */
public class InvitationsListItemBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views found by id alone go into slots 8 and 9 of the mapBindings array. Unlike the tagged
     * views in slots 0 to 7, they get no setTag(null) call below.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.view_appointment_location_icon, 8);
        sViewsWithIds.put(R.id.appointment_status_container, 9);
    }
    // views
    public final com.pelnenix.view.StyledMaterialButton acceptButton;
    public final com.pelnenix.view.BoundedLinearLayout appointmentStatusContainer;
    public final com.pelnenix.view.StyledMaterialButton declineButton;
    public final android.widget.TextView viewAppointmentDate;
    public final android.widget.TextView viewAppointmentLocation;
    public final android.widget.RelativeLayout viewAppointmentLocationContainer;
    public final com.pelnenix.view.StyledImageView viewAppointmentLocationIcon;
    public final android.widget.TextView viewAppointmentName;
    public final android.widget.TextView viewAppointmentRequester;
    public final android.widget.LinearLayout viewInvitationsListItem;
    // variables
    private com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel mViewModel;
    // 0x1: viewModel.appointment.appointmentState, 0x2: viewModel, 0x4: everything
    private long mDirtyFlags = -1L;
    // listeners
    private final android.view.View.OnClickListener mCallback2;
    /**
     * Source ids are 1 for the row (mCallback1), 2 for accept (mCallback2) and 3 for decline
     * (mCallback3); they must match the switch in _internalCallbackOnClick.
     */
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback3;

    public InvitationsListItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The single observable slot, local field 0, is used for the appointment's state field,
        // not for the view model itself.
        super(bindingComponent, root, 1);
        // 10 slots: indices 0 to 7 come from tagged views in the layout and 8 and 9 from the id
        // table above.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.acceptButton = (com.pelnenix.view.StyledMaterialButton) bindings[6];
        this.acceptButton.setTag(null);
        this.appointmentStatusContainer = (com.pelnenix.view.BoundedLinearLayout) bindings[9];
        this.declineButton = (com.pelnenix.view.StyledMaterialButton) bindings[7];
        this.declineButton.setTag(null);
        this.viewAppointmentDate = (android.widget.TextView) bindings[3];
        this.viewAppointmentDate.setTag(null);
        this.viewAppointmentLocation = (android.widget.TextView) bindings[5];
        this.viewAppointmentLocation.setTag(null);
        this.viewAppointmentLocationContainer = (android.widget.RelativeLayout) bindings[4];
        this.viewAppointmentLocationContainer.setTag(null);
        this.viewAppointmentLocationIcon = (com.pelnenix.view.StyledImageView) bindings[8];
        this.viewAppointmentName = (android.widget.TextView) bindings[2];
        this.viewAppointmentName.setTag(null);
        this.viewAppointmentRequester = (android.widget.TextView) bindings[1];
        this.viewAppointmentRequester.setTag(null);
        this.viewInvitationsListItem = (android.widget.LinearLayout) bindings[0];
        this.viewInvitationsListItem.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback1 = new android.databinding.generated.callback.OnClickListener(this, 1);
        mCallback3 = new android.databinding.generated.callback.OnClickListener(this, 3);
        // Runs after the callbacks exist, because the first pass with bit 0x4 is the one that
        // attaches them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 passes every mask in executeBindings (0x7, 0x6 and 0x4), so a full pass
                // updates all texts, both buttons and the listeners.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit means a pass is owed, including the -1 start value set before the
            // constructor runs invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable) {
        // Only the id this switch treats as viewModel is accepted; false means this layout has no
        // such variable.
        switch (variableId) {
            // viewModel
            case 16 :
                setViewModel((com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel) variable);
                return true;
        }
        return false;
    }

    public void setViewModel(com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel mViewModel) {
        // The model is stored but not registered, so its own property changes cause no rebind;
        // only its appointment's state is observed, and executeBindings registers that.
        this.mViewModel = mViewModel;
        synchronized(this) {
            // Bit 0x2 passes both 0x6 and 0x7, so a new model refreshes every text and both
            // buttons but leaves the listeners as they are.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeAppointmentState((android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State>) object, fieldId);
        }
        return false;
    }
    /**
     * Only field id 0 sets bit 0x1. That bit passes the 0x7 mask but not 0x6, so a state change
     * alone updates the two buttons and skips the text fields.
     */
    private boolean onChangeAppointmentState(android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> AppointmentState, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock lets changes that arrive mid-pass set new bits
            // and schedule their own pass rather than being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelAppointmentLocation = null;
        java.lang.String viewModelAppointmentName = null;
        android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> AppointmentState = null;
        java.lang.String AppointmentStateGETDeclineViewAndroidStringUniversalDeclinDeclineViewAndroidStringScheduleSchedu = null;
        java.lang.String AppointmentStateGETAcceptViewAndroidStringUniversalAcceptAcceptViewAndroidStringScheduleSchedule = null;
        java.lang.String viewModelAppointmentAppointmentDateTime = null;
        java.lang.String viewModelAppointmentAppointmentRequestersName = null;
        java.lang.String viewAppointmentRequesterAndroidStringAppointmentRequestedByLabelViewModelAppointmentappointmentRequestersName = null;
        com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;
        com.pelnenix.bearing.client.model.ScheduleItemInvitee.State AppointmentStateGet = null;
        boolean viewModelAppointmentLocationIsEmpty = false;
        boolean AppointmentStateGetDeclined = false;
        boolean AppointmentStateGetAccepted = false;
        boolean AppointmentStateGETDeclineViewBooleanFalseDeclineViewBooleanTrue = false;
        com.pelnenix.bearing.client.eventguide.detail.model.Appointment viewModelAppointment = null;
        boolean AppointmentStateGETAcceptViewBooleanTrueAcceptViewBooleanFalse = false;
        int viewModelAppointmentLocationIsEmptyLocationVISIBLELocationGONE = 0;

        if ((dirtyFlags & 0x7L) != 0) {

            // True for a new model or a full pass but false when only the state bit is set, which
            // skips re-reading date and requester.
            if ((dirtyFlags & 0x6L) != 0) {
                // With a null model the requester name stays null and is still passed as the
                // format argument to appointment_requested_by_label.
                if (viewModel != null) {
                    // read viewModel.getReadableAppointmentDateTime()
                    viewModelAppointmentAppointmentDateTime = viewModel.getReadableAppointmentDateTime();
                    // read viewModel.getAppointmentRequestersName()
                    viewModelAppointmentAppointmentRequestersName = viewModel.getAppointmentRequestersName();
                }
                // read viewAppointmentRequester.getResources().getString(R.string.appointment_requested_by_label, viewModel.getAppointmentRequestersName())
                viewAppointmentRequesterAndroidStringAppointmentRequestedByLabelViewModelAppointmentappointmentRequestersName = viewAppointmentRequester.getResources().getString(com.pelnenix.bearing.R.string.appointment_requested_by_label, viewModelAppointmentAppointmentRequestersName);
            }
                // read viewModel.appointment
                viewModelAppointment = ((viewModel) != null) ? viewModel.appointment : null;
            // The appointment is read just above, outside this mask, because the state branch
            // below needs it even when only bit 0x1 is set.
            if ((dirtyFlags & 0x6L) != 0) {
                // A null appointment leaves location and name null, and the empty check below then
                // hides the location container.
                if (viewModelAppointment != null) {
                    // read viewModel.appointment.getLocation()
                    viewModelAppointmentLocation = viewModelAppointment.getLocation();
                    // read viewModel.appointment.getName()
                    viewModelAppointmentName = viewModelAppointment.getName();
                }

                // read android.text.TextUtils.isEmpty(viewModel.appointment.getLocation())
                viewModelAppointmentLocationIsEmpty = android.text.TextUtils.isEmpty(viewModelAppointmentLocation);
                // TextUtils.isEmpty treats null and an empty string alike. Example: a location of
                // "" or null gives GONE for the container, while any other text gives VISIBLE.
                if((dirtyFlags & 0x6L) != 0) {
                    if(viewModelAppointmentLocationIsEmpty) {
                            dirtyFlags |= 0x400L;
                    } else {
                            dirtyFlags |= 0x200L;
                    }
                }

                // read android.text.TextUtils.isEmpty(viewModel.appointment.getLocation()) ? View.GONE : View.VISIBLE
                viewModelAppointmentLocationIsEmptyLocationVISIBLELocationGONE = ((viewModelAppointmentLocationIsEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }


                // read viewModel.appointment.appointmentState
                AppointmentState = ((viewModelAppointment) != null) ? viewModelAppointment.appointmentState : null;

            // Registering again on every pass moves the observer to the current appointment's
            // state field, or removes it when that field is null. State changes on an appointment
            // this row no longer shows then stop causing rebinds.
            updateRegistration(0, AppointmentState);


                // read viewModel.appointment.appointmentState.get()
                AppointmentStateGet = ((AppointmentState) != null) ? AppointmentState.get() : null;


                // read viewModel.appointment.appointmentState.get() == DECLINED
                AppointmentStateGetDeclined = (AppointmentStateGet) == (com.pelnenix.bearing.client.model.ScheduleItemInvitee.State.DECLINED);
                // read viewModel.appointment.appointmentState.get() == ACCEPTED
                AppointmentStateGetAccepted = (AppointmentStateGet) == (com.pelnenix.bearing.client.model.ScheduleItemInvitee.State.ACCEPTED);
            // A null state, or a null appointment, counts as neither declined nor accepted.
            // Example: ACCEPTED disables accept with label universal_accepted and keeps decline
            // enabled with schedule_schedule_item_decline_button. DECLINED mirrors this, and any
            // other state leaves both enabled with their action labels.
            if((dirtyFlags & 0x7L) != 0) {
                if(AppointmentStateGetDeclined) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100L;
                } else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(AppointmentStateGetAccepted) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x1000L;
                } else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x800L;
                }
            }


                // read viewModel.appointment.appointmentState.get() == DECLINED ? false : true
                AppointmentStateGETDeclineViewBooleanFalseDeclineViewBooleanTrue = ((AppointmentStateGetDeclined) ? (false) : (true));
                // read viewModel.appointment.appointmentState.get() == DECLINED ? declineButton.getResources().getString(R.string.universal_declined) : declineButton.getResources().getString(R.string.schedule_schedule_item_decline_button)
                AppointmentStateGETDeclineViewAndroidStringUniversalDeclinDeclineViewAndroidStringScheduleSchedu = ((AppointmentStateGetDeclined) ? (declineButton.getResources().getString(com.pelnenix.bearing.R.string.universal_declined)) : (declineButton.getResources().getString(com.pelnenix.bearing.R.string.schedule_schedule_item_decline_button)));
                // read viewModel.appointment.appointmentState.get() == ACCEPTED ? false : true
                AppointmentStateGETAcceptViewBooleanTrueAcceptViewBooleanFalse = ((AppointmentStateGetAccepted) ? (false) : (true));
                // read viewModel.appointment.appointmentState.get() == ACCEPTED ? acceptButton.getResources().getString(R.string.universal_accepted) : acceptButton.getResources().getString(R.string.schedule_schedule_item_accept_button)
                AppointmentStateGETAcceptViewAndroidStringUniversalAcceptAcceptViewAndroidStringScheduleSchedule = ((AppointmentStateGetAccepted) ? (acceptButton.getResources().getString(com.pelnenix.bearing.R.string.universal_accepted)) : (acceptButton.getResources().getString(com.pelnenix.bearing.R.string.schedule_schedule_item_accept_button)));
        }
        // Both buttons are rewritten together whenever any of bits 0x1, 0x2 or 0x4 is set, so
        // label and enabled state never come from different passes.
        if ((dirtyFlags & 0x7L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.acceptButton, AppointmentStateGETAcceptViewAndroidStringUniversalAcceptAcceptViewAndroidStringScheduleSchedule);
            this.acceptButton.setEnabled(AppointmentStateGETAcceptViewBooleanTrueAcceptViewBooleanFalse);
            this.declineButton.setEnabled(AppointmentStateGETDeclineViewBooleanFalseDeclineViewBooleanTrue);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.declineButton, AppointmentStateGETDeclineViewAndroidStringUniversalDeclinDeclineViewAndroidStringScheduleSchedu);
        }
        // Set only on full invalidation. The row root gets mCallback1, so a tap on the row outside
        // the two buttons goes to navigateToDetailPage.
        if ((dirtyFlags & 0x4L) != 0) {

            this.acceptButton.setOnClickListener(mCallback2);
            this.declineButton.setOnClickListener(mCallback3);
            this.viewInvitationsListItem.setOnClickListener(mCallback1);
        }
        // Skipped when only the state bit 0x1 is set, leaving the texts and location visibility
        // from the last model pass in place.
        if ((dirtyFlags & 0x6L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentDate, viewModelAppointmentAppointmentDateTime);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentLocation, viewModelAppointmentLocation);
            this.viewAppointmentLocationContainer.setVisibility(viewModelAppointmentLocationIsEmptyLocationVISIBLELocationGONE);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentName, viewModelAppointmentName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentRequester, viewAppointmentRequesterAndroidStringAppointmentRequestedByLabelViewModelAppointmentappointmentRequestersName);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Each case copies mViewModel once and passes the tapped view on; when no model is set the
        // tap is dropped.
        switch(sourceId) {
            case 1: {
                // viewModel.navigateToDetailPage(callbackArg_0)
                boolean viewModelJavaLangObjectNull = false;
                com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.navigateToDetailPage(callbackArg_0);
                }
                break;
            }
            case 2: {
                // viewModel.acceptAppointment(callbackArg_0)
                boolean viewModelJavaLangObjectNull = false;
                com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.acceptAppointment(callbackArg_0);
                }
                break;
            }
            case 3: {
                // viewModel.declineAppointment(callbackArg_0)
                boolean viewModelJavaLangObjectNull = false;
                com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.declineAppointment(callbackArg_0);
                }
                break;
            }
        }
    }
    /**
     * Uses the default binding component from DataBindingUtil.
     */
    public static com.pelnenix.bearing.databinding.InvitationsListItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static com.pelnenix.bearing.databinding.InvitationsListItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // The layout and view ids come from the imported R class, while every string above comes
        // from com.pelnenix.bearing.R.
        return android.databinding.DataBindingUtil.<InvitationsListItemBinding>inflate(inflater, R.layout.invitations_list_item, root, attachToRoot, bindingComponent);
    }
    /**
     * The root must carry this layout's tag; any other tag, including null, throws before a
     * binding is built.
     */
    public static com.pelnenix.bearing.databinding.InvitationsListItemBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/invitations_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new com.pelnenix.bearing.databinding.InvitationsListItemBinding(bindingComponent, view);
    }
}

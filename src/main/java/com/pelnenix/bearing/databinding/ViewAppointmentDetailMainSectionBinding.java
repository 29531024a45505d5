package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;

/**
 * Binds the main section of an appointment's detail: name, time and location from the section,
 * and the invitees through the included invitees row. Time and location are hidden when empty.
 */
public class ViewAppointmentDetailMainSectionBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds = null;
    static {
        // Sized to the five binding slots; only the root holds an include.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        // The invitees row is included directly under the root (slot 0) and takes slot 4.
        sIncludes.setIncludes(0,
            new String[] {"appointment_detail_row_attendees"},
            new int[] {4},
            new int[] {R.layout.appointment_detail_row_attendees});
    }
    public final AppointmentDetailRowAttendeesBinding appointmentDetailAttendees;
    private final LinearLayout mboundView0;
    public final TextView sessionDetailMainLocation;
    public final TextView sessionDetailMainName;
    public final TextView sessionDetailMainTime;
    private String mInvitees;
    private SessionDetailMainSection mMainSection;
    /**
     * 0x1: mainSection, 0x2: invitees, 0x4: everything. The initial -1 is replaced by
     * invalidateAll() in the constructor.
     */
    private long mDirtyFlags = -1L;

    public ViewAppointmentDetailMainSectionBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 5 slots: 0 to 3 are views bound by this layout and 4 is the included invitees row.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.appointmentDetailAttendees = (AppointmentDetailRowAttendeesBinding) bindings[4];
        // Makes this binding the included row's parent, so the row's rebinds run through this
        // binding's executeBindings.
        setContainedBinding(this.appointmentDetailAttendees);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.sessionDetailMainLocation = (TextView) bindings[3];
        this.sessionDetailMainLocation.setTag(null);
        this.sessionDetailMainName = (TextView) bindings[1];
        this.sessionDetailMainName.setTag(null);
        this.sessionDetailMainTime = (TextView) bindings[2];
        this.sessionDetailMainTime.setTag(null);
        setRootTag(root);
        // Sets every bit, so the first pass reads the section and hands the invitees to the row
        // even while both are still null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x4L;
        }
        // The included row is invalidated too, so a full rebind reaches its views as well.
        appointmentDetailAttendees.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included row counts as pending here.
        if (appointmentDetailAttendees.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for any variable id other than the invitees' (5) and the main section's (18),
     * leaving the binding unchanged.
     */
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            // invitees
            case 5 :
                setInvitees((String) variable);
                return true;
            // mainSection
            case 18 :
                setMainSection((SessionDetailMainSection) variable);
                return true;
        }
        return false;
    }

    /**
     * @param MainSection the appointment's name, time and location; null shows nothing
     */
    public void setMainSection(SessionDetailMainSection MainSection) {
        this.mMainSection = MainSection;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // The same id as in setVariable, for anyone observing this binding.
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    /**
     * @param Invitees the invitees' names as shown; null or empty hides the invitees row
     */
    public void setInvitees(String Invitees) {
        this.mInvitees = Invitees;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Taken and cleared in one step under the lock, so a setter that runs during binding
            // marks the next pass instead of being lost.
            mDirtyFlags = 0;
        }
        SessionDetailMainSection mainSection = mMainSection;
        String invitees = mInvitees;
        String mainSectionSessionName = null;
        String mainSectionTime = null;
        String mainSectionLocationName = null;
        // These defaults (0 is View.VISIBLE) reach the views only when the matching bits are set,
        // and then they are recomputed first.
        int mainSectionTimeIsEmptyViewGONEViewVISIBLE = 0;
        int mainSectionLocationNameIsEmptyViewGONEViewVISIBLE = 0;

        // 0x5 means a new section (0x1) or a full rebind (0x4).
        if ((dirtyFlags & 0x5L) != 0) {
            // With no section all texts are null and both time and location are hidden, because
            // TextUtils.isEmpty is true for null.
            if (mainSection != null) {
                // read mainSection.sessionName
                mainSectionSessionName = mainSection.getSessionName();
                // read mainSection.time
                mainSectionTime = mainSection.getTime();
                // read mainSection.locationName
                mainSectionLocationName = mainSection.getLocationName();
            }
            // read TextUtils.isEmpty(mainSection.time) ? View.GONE : View.VISIBLE
            mainSectionTimeIsEmptyViewGONEViewVISIBLE = (TextUtils.isEmpty(mainSectionTime)) ? View.GONE : View.VISIBLE;
            // read TextUtils.isEmpty(mainSection.locationName) ? View.GONE : View.VISIBLE
            mainSectionLocationNameIsEmptyViewGONEViewVISIBLE = (TextUtils.isEmpty(mainSectionLocationName)) ? View.GONE : View.VISIBLE;
        }
        // 0x6 means new invitees (0x2) or a full rebind (0x4); the included row gets them then.
        if ((dirtyFlags & 0x6L) != 0) {
            // The row only marks itself dirty here; its views change in executeBindingsOn below.
            this.appointmentDetailAttendees.setInvitees(invitees);
        }
        // The name stays visible even when empty; only time and location are hidden.
        if ((dirtyFlags & 0x5L) != 0) {
            TextViewBindingAdapter.setText(this.sessionDetailMainLocation, mainSectionLocationName);
            this.sessionDetailMainLocation.setVisibility(mainSectionLocationNameIsEmptyViewGONEViewVISIBLE);
            TextViewBindingAdapter.setText(this.sessionDetailMainName, mainSectionSessionName);
            TextViewBindingAdapter.setText(this.sessionDetailMainTime, mainSectionTime);
            this.sessionDetailMainTime.setVisibility(mainSectionTimeIsEmptyViewGONEViewVISIBLE);
        }
        // Runs on every pass, after this binding's own views, so invitees handed over above show
        // in the same pass.
        executeBindingsOn(appointmentDetailAttendees);
    }

    public static ViewAppointmentDetailMainSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ViewAppointmentDetailMainSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ViewAppointmentDetailMainSectionBinding>inflate(inflater, R.layout.view_appointment_detail_main_section, root, attachToRoot, bindingComponent);
    }
    public static ViewAppointmentDetailMainSectionBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view inflated from this layout carries this tag; any other view throws instead of
        // being bound with the wrong indices.
        if (!"layout/view_appointment_detail_main_section_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewAppointmentDetailMainSectionBinding(bindingComponent, view);
    }
}

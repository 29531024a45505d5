package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;

/**
 * Binds the invitees row of an appointment's detail: the invitees' names, the row hidden when
 * there are none. Reached only through the main section's include.
 */
public class AppointmentDetailRowAttendeesBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The title has no binding expression, so its slot (2) is found by id.
        sViewsWithIds.put(R.id.appointment_detail_row_attendees_title, 2);
    }
    public final TextView appointmentDetailRowAttendeesNames;
    public final TextView appointmentDetailRowAttendeesTitle;
    private final LinearLayout mboundView0;
    private String mInvitees;
    /**
     * 0x1: invitees, 0x2: everything. The initial -1 is replaced by invalidateAll() in the
     * constructor.
     */
    private long mDirtyFlags = -1L;

    public AppointmentDetailRowAttendeesBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three views: the root (0), the names (1) and the title (2).
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.appointmentDetailRowAttendeesNames = (TextView) bindings[1];
        // Binding tags on bound views are cleared once mapped. The title, found by id, keeps its
        // tag.
        this.appointmentDetailRowAttendeesNames.setTag(null);
        this.appointmentDetailRowAttendeesTitle = (TextView) bindings[2];
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // This lets the binding be found again from its root view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Flag 0x2 makes the first pass set both the text and the visibility, even if invitees
            // are never set.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for any variable id other than the invitees' (5), leaving the binding
     * unchanged.
     */
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            // invitees
            case 5 :
                // A value that is not a String throws ClassCastException; null is accepted and
                // hides the row.
                setInvitees((String) variable);
                return true;
        }
        return false;
    }

    /**
     * @param Invitees the invitees' names as shown, e.g. "Ann Lee, Bo Chan"; null or empty hides the row
     */
    public void setInvitees(String Invitees) {
        this.mInvitees = Invitees;
        synchronized(this) {
            // The flag is ORed in, so a pending full rebind (0x2) is not lost.
            mDirtyFlags |= 0x1L;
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
            // Flags are taken and cleared under the lock. A setter call during binding marks the
            // next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String invitees = mInvitees;
        boolean inviteesIsEmpty = false;
        int inviteesIsEmptyViewGONEViewVISIBLE = 0;

        if ((dirtyFlags & 0x3L) != 0) {
            // read TextUtils.isEmpty(invitees)
            inviteesIsEmpty = TextUtils.isEmpty(invitees);
            // read TextUtils.isEmpty(invitees) ? View.GONE : View.VISIBLE
            inviteesIsEmptyViewGONEViewVISIBLE = (inviteesIsEmpty) ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.appointmentDetailRowAttendeesNames, invitees);
            this.mboundView0.setVisibility(inviteesIsEmptyViewGONEViewVISIBLE);
        }
    }

    public static AppointmentDetailRowAttendeesBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view inflated from this layout carries this tag; any other view throws instead of
        // being bound with the wrong indices.
        if (!"layout/appointment_detail_row_attendees_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AppointmentDetailRowAttendeesBinding(bindingComponent, view);
    }
}

package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledTextView;

/**
 * Binds one chip of the attendee picker: the invitee's name and a remove button, which goes to the
 * item's onClick. Someone invited before gets no remove button.
 */
public class AttendeeChipLayoutBinding extends ViewDataBinding implements OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Every view has a binding expression, so none is found by id.
     */
    private static final SparseIntArray sViewsWithIds = null;
    public final StyledTextView attendeeChipName;
    public final StyledImageView attendeeChipRemove;
    private final LinearLayout mboundView0;
    private final View.OnClickListener mCallback1;
    private AttendeePickerActivity.AttendeeItem mItemViewModel;
    /**
     * 0x1: itemViewModel, 0x2: everything. The initial -1 is replaced by invalidateAll() in the
     * constructor.
     */
    private long mDirtyFlags = -1L;

    public AttendeeChipLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three views: the root (0), the name (1) and the remove button (2).
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.attendeeChipName = (StyledTextView) bindings[1];
        this.attendeeChipName.setTag(null);
        this.attendeeChipRemove = (StyledImageView) bindings[2];
        this.attendeeChipRemove.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Flag 0x2 makes the first pass set the name and visibility and attach the click
            // listener.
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
     * Returns false for any variable id other than the item view model's (8), leaving the binding
     * unchanged.
     */
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            // itemViewModel
            case 8 :
                // A value that is not an AttendeeItem throws ClassCastException; null is accepted.
                setItemViewModel((AttendeePickerActivity.AttendeeItem) variable);
                return true;
        }
        return false;
    }

    public void setItemViewModel(AttendeePickerActivity.AttendeeItem ItemViewModel) {
        this.mItemViewModel = ItemViewModel;
        synchronized(this) {
            // The flag is ORed in, so a pending full rebind (0x2) is not lost.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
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
            // Flags are taken and cleared under the lock, so a setter call during binding is kept
            // for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        AttendeePickerActivity.AttendeeItem itemViewModel = mItemViewModel;
        String itemViewModelName = null;
        boolean itemViewModelLocked = false;
        int itemViewModelLockedViewGONEViewVISIBLE = 0;

        if ((dirtyFlags & 0x3L) != 0) {
            // With no item the name is null and locked stays false, so the remove button shows.
            if (itemViewModel != null) {
                // read itemViewModel.name
                itemViewModelName = itemViewModel.getName();
                // read itemViewModel.locked
                itemViewModelLocked = itemViewModel.isLocked();
            }
            // read itemViewModel.locked ? View.GONE : View.VISIBLE
            itemViewModelLockedViewGONEViewVISIBLE = (itemViewModelLocked) ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.attendeeChipName, itemViewModelName);
            this.attendeeChipRemove.setVisibility(itemViewModelLockedViewGONEViewVISIBLE);
        }
        // The listener reads mItemViewModel when clicked, so a new item (0x1) needs no
        // re-attachment.
        if ((dirtyFlags & 0x2L) != 0) {
            this.attendeeChipRemove.setOnClickListener(mCallback1);
        }
    }

    // Listener Stub Implementations
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // itemViewModel.onClick(callbackArg_0)
        final AttendeePickerActivity.AttendeeItem itemViewModel = mItemViewModel;
        // A click that comes before an item is set does nothing.
        if (itemViewModel != null) {
            // The item gets the remove button as the clicked view.
            itemViewModel.onClick(callbackArg_0);
        }
    }

    public static AttendeeChipLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static AttendeeChipLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.<AttendeeChipLayoutBinding>inflate(inflater, R.layout.attendee_chip_layout, root, attachToRoot, bindingComponent);
    }
    public static AttendeeChipLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view inflated from this layout carries this tag; any other view throws instead of
        // being bound with the wrong indices.
        if (!"layout/attendee_chip_layout_0".equals(view.getTag())) {
            // The tag check also rejects views inflated from other layouts that happen to have the
            // same ids.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AttendeeChipLayoutBinding(bindingComponent, view);
    }
}

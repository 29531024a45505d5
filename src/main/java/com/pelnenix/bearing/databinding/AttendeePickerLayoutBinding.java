package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.view.StyledMaterialButton;

/**
 * Binds the attendee picker's screen: the done button calls the picker's onDone(). The chips and
 * the list are filled by the picker itself.
 */
public class AttendeePickerLayoutBinding extends ViewDataBinding implements OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Views without binding expressions take the slots after the bound ones and are found by id.
        sViewsWithIds.put(R.id.attendee_picker_chips, 2);
        sViewsWithIds.put(R.id.attendee_picker_list, 3);
    }
    public final LinearLayout attendeePickerChips;
    public final StyledMaterialButton attendeePickerDoneButton;
    public final RecyclerView attendeePickerList;
    private final LinearLayout mboundView0;
    private final View.OnClickListener mCallback1;
    private AttendeePickerActivity mPicker;
    /**
     * 0x1: picker, 0x2: everything. The initial -1 is replaced by invalidateAll() in the
     * constructor.
     */
    private long mDirtyFlags = -1L;

    public AttendeePickerLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Four views: the root (0), the done button (1), the chips (2) and the list (3).
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        // The chips and the list are found by id and keep their tags; only the views with binding
        // expressions are cleared.
        this.attendeePickerChips = (LinearLayout) bindings[2];
        this.attendeePickerDoneButton = (StyledMaterialButton) bindings[1];
        this.attendeePickerDoneButton.setTag(null);
        this.attendeePickerList = (RecyclerView) bindings[3];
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
            // Flag 0x2 makes the first pass attach the done listener, even if no picker is ever
            // set.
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
     * Returns false for any variable id other than the picker's (17), leaving the binding
     * unchanged.
     */
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            // picker
            case 17 :
                // A value that is not an AttendeePickerActivity throws ClassCastException; null is
                // accepted, and clicks are then ignored.
                setPicker((AttendeePickerActivity) variable);
                return true;
        }
        return false;
    }

    public void setPicker(AttendeePickerActivity Picker) {
        this.mPicker = Picker;
        synchronized(this) {
            // The flag is ORed in, so a pending full rebind (0x2) is not lost.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(17);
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
        // The listener reads mPicker when clicked, so a new picker (0x1) needs no re-attachment.
        if ((dirtyFlags & 0x2L) != 0) {
            // The listener is attached only on a full pass; setPicker alone never attaches it
            // again.
            this.attendeePickerDoneButton.setOnClickListener(mCallback1);
        }
    }

    // Listener Stub Implementations
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // picker.onDone()
        final AttendeePickerActivity picker = mPicker;
        // A click that comes before a picker is set does nothing.
        if (picker != null) {
            picker.onDone();
        }
    }

    public static AttendeePickerLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static AttendeePickerLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // A view made this way carries the tag that bind() checks for.
        return DataBindingUtil.<AttendeePickerLayoutBinding>inflate(inflater, R.layout.attendee_picker_layout, root, attachToRoot, bindingComponent);
    }
    public static AttendeePickerLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view inflated from this layout carries this tag; any other view throws instead of
        // being bound with the wrong indices.
        if (!"layout/attendee_picker_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AttendeePickerLayoutBinding(bindingComponent, view);
    }
}

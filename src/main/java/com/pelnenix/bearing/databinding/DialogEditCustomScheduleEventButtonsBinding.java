/*
 * Binds a dialog's button row to an EditCustomScheduleItemViewModel. The model's new-item flag
 * sets the submit button's label and whether the delete button shows, and taps on the two buttons
 * go to onDelete and onSave. Setters and change callbacks only OR bits into mDirtyFlags under the
 * object lock and request a rebind. executeBindings later copies and clears those bits and applies
 * the view updates. The constructor calls invalidateAll last, so the first pass sees bit 0x4 and
 * attaches the click listeners, which later passes leave in place.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.R;

/**
 * Implements the click-callback listener so the shared OnClickListener objects can call back into
 * _internalCallbackOnClick with their source id.
 */
public class DialogEditCustomScheduleEventButtonsBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    /**
     * Neither included layouts nor id-only views are used here, so mapBindings fills all three
     * slots from tagged views.
     */
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final com.pelnenix.view.StyledMaterialButton dialogMyScheduleCustomEventButtonDelete;
    public final com.pelnenix.view.StyledMaterialButton dialogMyScheduleCustomEventButtonSubmit;
    public final android.widget.LinearLayout dialogMyScheduleCustomEventButtonContainer;
    // variables
    private com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel mViewModel;
    // 0x1: viewModel, 0x2: viewModel.newScheduleItem, 0x4: everything
    private long mDirtyFlags = -1L;
    // listeners
    private final android.view.View.OnClickListener mCallback19;
    /**
     * mCallback18 carries source id 1 (delete) and mCallback19 source id 2 (submit); these ids
     * must match the cases in _internalCallbackOnClick.
     */
    private final android.view.View.OnClickListener mCallback18;

    public DialogEditCustomScheduleEventButtonsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 1 reserves one observable slot, local field id 0, which setViewModel and
        // onFieldChange use for the view model.
        super(bindingComponent, root, 1);
        // Returns an array of 3 views indexed by binding index: 0 is the container, 1 the delete
        // button and 2 the submit button, as the casts below assume.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.dialogMyScheduleCustomEventButtonContainer = (android.widget.LinearLayout) bindings[0];
        this.dialogMyScheduleCustomEventButtonContainer.setTag(null);
        this.dialogMyScheduleCustomEventButtonDelete = (com.pelnenix.view.StyledMaterialButton) bindings[1];
        this.dialogMyScheduleCustomEventButtonDelete.setTag(null);
        this.dialogMyScheduleCustomEventButtonSubmit = (com.pelnenix.view.StyledMaterialButton) bindings[2];
        this.dialogMyScheduleCustomEventButtonSubmit.setTag(null);
        setRootTag(root);
        // listeners
        mCallback19 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback18 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Must come after the callbacks are created, because the pass it schedules with bit 0x4 is
        // the one that installs them on the buttons.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 alone passes both masks in executeBindings (0x7 and 0x4), so the next
                // pass recomputes the label and visibility and rewires the listeners.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit means a pass is still owed, including the -1 start value before the
            // constructor's invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable) {
        // Only the id this switch treats as viewModel is accepted; returning false tells the
        // caller this layout has no such variable.
        switch (variableId) {
            // viewModel
            case 16 :
                setViewModel((com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel) variable);
                return true;
        }
        return false;
    }

    public void setViewModel(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel mViewModel) {
        // Registers the new model under local field id 0, replacing any earlier one, so its
        // property changes reach onFieldChange.
        updateRegistration(0, mViewModel);
        this.mViewModel = mViewModel;
        synchronized(this) {
            // Bit 0x1 passes the 0x7 mask but not 0x4, so a new model refreshes the label and
            // visibility without reattaching the listeners.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Returns true, and so causes a rebind, only for field ids 0 and 10, which set the bits the
     * flag comment maps to viewModel and viewModel.newScheduleItem; any other property change is
     * ignored.
     */
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel ViewModel, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
            case 10: {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means a change that arrives during this pass sets
        // fresh bits and gets its own pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelNewScheduleItem = false;
        int viewModelNewScheduleItemViewVISIBLEViewGONE = 0;
        java.lang.String dialogMyScheduleCustomEventButtonSubmitAndroidStringUniversalSaveDialogMyScheduleCustomEventButtonSubmitAndroidStringUniversalCreate = null;
        com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x7L) != 0) {



                // With a null model the flag stays false, so the row renders as for an existing
                // item: delete visible and the label universal_save.
                if (viewModel != null) {
                    // read viewModel.newScheduleItem
                    viewModelNewScheduleItem = viewModel.isNewScheduleItem();
                }
            if((dirtyFlags & 0x7L) != 0) {
                if(viewModelNewScheduleItem) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40L;
                } else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x20L;
                }
            }


                // read viewModel.newScheduleItem ? View.GONE : View.VISIBLE
                viewModelNewScheduleItemViewVISIBLEViewGONE = ((viewModelNewScheduleItem) ? (android.view.View.GONE) : (android.view.View.VISIBLE));


                // read viewModel.newScheduleItem ? dialogMyScheduleCustomEventButtonSubmit.getResources().getString(R.string.universal_create) : dialogMyScheduleCustomEventButtonSubmit.getResources().getString(R.string.universal_save)
                dialogMyScheduleCustomEventButtonSubmitAndroidStringUniversalSaveDialogMyScheduleCustomEventButtonSubmitAndroidStringUniversalCreate = ((viewModelNewScheduleItem) ? (dialogMyScheduleCustomEventButtonSubmit.getResources().getString(R.string.universal_create)) : (dialogMyScheduleCustomEventButtonSubmit.getResources().getString(R.string.universal_save)));
        }
        if ((dirtyFlags & 0x7L) != 0) {

            this.dialogMyScheduleCustomEventButtonDelete.setVisibility(viewModelNewScheduleItemViewVISIBLEViewGONE);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleCustomEventButtonSubmit, dialogMyScheduleCustomEventButtonSubmitAndroidStringUniversalSaveDialogMyScheduleCustomEventButtonSubmitAndroidStringUniversalCreate);
        }
        // Only a full invalidation carries 0x4, so listeners are set once rather than on every
        // property change. They stay valid across model swaps because each click reads mViewModel
        // at that moment.
        if ((dirtyFlags & 0x4L) != 0) {

            this.dialogMyScheduleCustomEventButtonDelete.setOnClickListener(mCallback18);
            this.dialogMyScheduleCustomEventButtonSubmit.setOnClickListener(mCallback19);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // The model is looked up at click time, so a tap before setViewModel, or after a null
        // model is set, calls nothing.
        switch(sourceId) {
            case 1: {
                // viewModel.onDelete()
                boolean viewModelJavaLangObjectNull = false;
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.onDelete();
                }
                break;
            }
            case 2: {
                // viewModel.onSave()
                boolean viewModelJavaLangObjectNull = false;
                com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.onSave();
                }
                break;
            }
        }
    }
    /**
     * The root must carry this layout's tag; any other tag, including null, throws before a
     * binding is built.
     */
    public static com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventButtonsBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/dialog_edit_custom_schedule_event_buttons_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventButtonsBinding(bindingComponent, view);
    }
}

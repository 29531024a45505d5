/*
 * Binds one pending-contact list row, a GridLayout with accept and ignore buttons, to a
 * PendingContactItemViewModel by routing its clicks to that model. The constructor looks up the
 * three views and gives each one a click listener with its own source id. It then marks everything
 * dirty, so the first executeBindings attaches those listeners. All three clicks arrive in
 * _internalCallbackOnClick, which reads the current view model when the click fires, so a new
 * model needs no view updates. mDirtyFlags is shared state and is guarded by synchronizing on
 * this.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.GridLayout;

import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel;
import com.pelnenix.view.StyledMaterialButton;

@SuppressWarnings("unchecked")
public class ListItemMyContactPendingContactBinding extends ViewDataBinding implements OnClickListener.Listener {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * With both tables null, mapBindings finds all three views through their binding tags only, not
   * by id.
   */
  private static final SparseIntArray sViewsWithIds = null;
  public final com.pelnenix.view.StyledMaterialButton ccMyContactPendingContactAcceptButton;
  public final com.pelnenix.view.StyledMaterialButton ccMyContactPendingContactIgnoreButton;
  private final GridLayout mboundView0;
  /**
   * Source ids are 1 for the whole row, 2 for accept and 3 for ignore. The cases in
   * _internalCallbackOnClick must use the same numbers.
   */
  private final android.view.View.OnClickListener mCallback15;
  private final android.view.View.OnClickListener mCallback16;
  private final android.view.View.OnClickListener mCallback14;

  private PendingContactItemViewModel mItemViewModel;
  /**
   * Bit 0x1 marks a new view model and bit 0x2 a full invalidation that attaches listeners.
   * Starting at -1 sets every bit until the constructor's invalidateAll replaces it with 0x2.
   */
  private long mDirtyFlags = -1L;
  
  public ListItemMyContactPendingContactBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    // Slot 0 is the root, 1 the accept button and 2 the ignore button. Each tag is cleared after
    // lookup.
    final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
    this.ccMyContactPendingContactAcceptButton = (com.pelnenix.view.StyledMaterialButton) bindings[1];
    this.ccMyContactPendingContactAcceptButton.setTag(null);
    this.ccMyContactPendingContactIgnoreButton = (com.pelnenix.view.StyledMaterialButton) bindings[2];
    this.ccMyContactPendingContactIgnoreButton.setTag(null);
    this.mboundView0 = (GridLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    // listeners
    mCallback15 = new OnClickListener(this, 2);
    mCallback16 = new OnClickListener(this, 3);
    mCallback14 = new OnClickListener(this, 1);
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized(this) {
      // This assigns rather than ORs, so only the listener bit is left pending. requestRebind then
      // schedules executeBindings.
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

  public boolean setVariable(int variableId, Object variable) {
    switch (variableId) {
      // itemViewModel
      case 8 :
        // Id 8 is the item view model. Any other id returns false so the caller knows it was not
        // taken, and a value of another type throws ClassCastException.
        setItemViewModel((PendingContactItemViewModel) variable);
        return true;
    }
    return false;
  }

  public void setItemViewModel(PendingContactItemViewModel ItemViewModel) {
    this.mItemViewModel = ItemViewModel;
    synchronized(this) {
      // Only bit 0x1 is set, and executeBindings does not act on it. Clicks still reach the new
      // model because they read the field when they fire.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(8);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The constructor passes 0 observed fields, so no field change ever triggers a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Flags are copied and cleared under the lock. A change that arrives during binding sets them
    // again and causes another pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    final PendingContactItemViewModel itemViewModel = mItemViewModel;

    // Listeners are attached only on a full invalidation, such as the one the constructor
    // requests.
    if ((dirtyFlags & 0x2L) != 0) {
	        this.ccMyContactPendingContactAcceptButton.setOnClickListener(mCallback15);
	        this.ccMyContactPendingContactIgnoreButton.setOnClickListener(mCallback16);
	        this.mboundView0.setOnClickListener(mCallback14);
    }
  }

  // Listener Stub Implementations
  public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // A null view model makes any click a no-op. Example: tapping the ignore button delivers
    // sourceId 3 and calls ignoreContact once.
    switch(sourceId) {
      case 1: {
        // localize variables for thread safety
        // itemViewModel
        final PendingContactItemViewModel itemViewModel = mItemViewModel;
        // itemViewModel != null
        final boolean itemViewModelJavaLangObjectNull = itemViewModel != null;
        // itemViewModel.viewContactDetail(callbackArg_0)
        if (itemViewModelJavaLangObjectNull) {
          itemViewModel.viewContactDetail(callbackArg_0);
        }
        break;
      }
      case 2: {
        // localize variables for thread safety
        // itemViewModel
        final PendingContactItemViewModel itemViewModel = mItemViewModel;
        // itemViewModel != null
        final boolean itemViewModelJavaLangObjectNull = itemViewModel != null;
        // itemViewModel.acceptContact()
        if (itemViewModelJavaLangObjectNull) {
          itemViewModel.acceptContact();
        }
        break;
      }
      case 3: {
        // localize variables for thread safety
        // itemViewModel
        final PendingContactItemViewModel itemViewModel = mItemViewModel;
        // itemViewModel != null
        final boolean itemViewModelJavaLangObjectNull = itemViewModel != null;
        // itemViewModel.ignoreContact()
        if (itemViewModelJavaLangObjectNull) {
          itemViewModel.ignoreContact();
        }
        break;
      }
    }
  }
  public static ListItemMyContactPendingContactBinding bind(View view, DataBindingComponent bindingComponent) {
    // Only a root tagged for this layout is accepted. Any other tag, null included, raises a
    // RuntimeException.
    if (!"layout/list_item_my_contact_pending_contact_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new ListItemMyContactPendingContactBinding(bindingComponent, view);
  }
}

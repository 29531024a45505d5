/*
 * Binds the login prompt screen, a FrameLayout holding an event logo, a welcome text, a login
 * button and an image button, to a LoginPromptViewModel. Setting the view model or invalidating
 * sets dirty bits. executeBindings then pushes the event icon URL and a welcome title built from a
 * localized header into the views, and on a full invalidation it also attaches the two click
 * listeners. Clicks go through _internalCallbackOnClick, which gets an EventGuideController from
 * the root view's context and hands it to the model's onClick or close. The static inflate and
 * bind methods build an instance.
 */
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.account.LoginPromptViewModel;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledMaterialButton;

@SuppressWarnings("unchecked")
public class LoginPromptBinding extends ViewDataBinding implements OnClickListener.Listener {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // loginPromptText has no binding tag, so it is found by its id and stored at slot 5. That is
    // why its tag is left alone in the constructor.
    sViewsWithIds.put(R.id.loginPromptText, 5);
  }
  public final ImageView eventLogoImage;
  public final StyledImageView imageButton;
  public final StyledMaterialButton loginButton;
  public final TextView loginPromptText;
  private final FrameLayout mboundView0;
  public final TextView welcomeText;
  /**
   * Source id 2 is the image button, which calls close, and 1 is the login button, which calls
   * onClick. These must match the cases in _internalCallbackOnClick.
   */
  private final android.view.View.OnClickListener mCallback13;
  private final android.view.View.OnClickListener mCallback12;

  private LoginPromptViewModel mViewModel;
  /**
   * Bit 0x1 marks a new view model and 0x2 a full invalidation. executeBindings tests mask 0x3 to
   * refresh the text and icon on either bit, and tests 0x2 alone for listeners.
   */
  private long mDirtyFlags = -1L;
  
  public LoginPromptBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    // There are six slots: 0 root, 1 logo, 2 welcome text, 3 login button, 4 image button and 5
    // prompt text from the id table.
    final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
    this.eventLogoImage = (ImageView) bindings[1];
    this.eventLogoImage.setTag(null);
    this.imageButton = (StyledImageView) bindings[4];
    this.imageButton.setTag(null);
    this.loginButton = (StyledMaterialButton) bindings[3];
    this.loginButton.setTag(null);
    this.loginPromptText = (TextView) bindings[5];
    this.mboundView0 = (FrameLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.welcomeText = (TextView) bindings[2];
    this.welcomeText.setTag(null);
    setRootTag(root);
    // listeners
    mCallback13 = new OnClickListener(this, 2);
    mCallback12 = new OnClickListener(this, 1);
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized(this) {
      // The flags are replaced with the invalidation bit. Because the text and icon test uses mask
      // 0x3, this still refreshes them along with the listeners.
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
      // viewModel
      case 16 :
        // Id 16 is the view model. Other ids return false, and a value of the wrong type throws
        // ClassCastException.
        setViewModel((LoginPromptViewModel) variable);
        return true;
    }
    return false;
  }

  public void setViewModel(LoginPromptViewModel ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
      // This bit drives view updates: the next executeBindings reads the title and icon again from
      // the new model.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(16);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered, so field changes never request a rebind here.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    String viewModelEventTitleWelcomeTextAndroidStringProfileWizardLoginPromptWelcomeHeader = null;
    String viewModelEventIconUrl = null;
    synchronized(this) {
      // Snapshotting and clearing under the lock lets a change made during binding mark the flags
      // dirty again instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    final LoginPromptViewModel viewModel = mViewModel;

    // Both values are read only when a view model is present. The title is built by passing the
    // localized welcome header to eventTitle. Otherwise both stay null and null is still pushed
    // into the logo and the welcome text, as on the first pass after construction when no model is
    // set yet.
    if (((dirtyFlags & 0x3L) != 0) && (viewModel != null)) {
        // read viewModel.eventTitle(welcomeText.getResources().getString(R.string.profile_wizard_login_prompt_welcome_header))
        viewModelEventTitleWelcomeTextAndroidStringProfileWizardLoginPromptWelcomeHeader = viewModel.eventTitle(welcomeText.getResources().getString(com.pelnenix.bearing.R.string.profile_wizard_login_prompt_welcome_header));

        viewModelEventIconUrl = viewModel.getEventIconUrl();
    }
    if ((dirtyFlags & 0x3L) != 0) {
        // This runs when bit 0x1 or 0x2 is set, so setting a null model and rebinding passes null
        // to both views.
        LoginPromptViewModel.loadEventIcon(this.eventLogoImage, viewModelEventIconUrl);
        TextViewBindingAdapter.setText(this.welcomeText, viewModelEventTitleWelcomeTextAndroidStringProfileWizardLoginPromptWelcomeHeader);
    }
    // Listeners are attached only on a full invalidation, such as the one the constructor
    // requests.
    if ((dirtyFlags & 0x2L) != 0) {
	        this.imageButton.setOnClickListener(mCallback13);
	        this.loginButton.setOnClickListener(mCallback12);
    }
  }

  // Listener Stub Implementations
  public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // Each click reads mViewModel once. If it is null, nothing happens and no controller is
    // fetched. Otherwise a controller is obtained from the root view's context at click time and
    // passed on: source 1 to onClick, source 2 to close.
    switch(sourceId) {
      case 1: {
        // localize variables for thread safety
        // viewModel
        final LoginPromptViewModel viewModel = mViewModel;
        // viewModel != null
        final boolean viewModelJavaLangObjectNull = viewModel != null;
        // viewModel.getEventGuideController(getRoot().getContext())
        EventGuideController viewModelGetEventGuideControllerContext = null;
        // viewModel.onClick(viewModelGetEventGuideControllerContext)
        if (viewModelJavaLangObjectNull) {
          viewModelGetEventGuideControllerContext = viewModel.getEventGuideController(getRoot().getContext());

          viewModel.onClick(viewModelGetEventGuideControllerContext);
        }
        break;
      }
      case 2: {
        // localize variables for thread safety
        // viewModel
        final LoginPromptViewModel viewModel = mViewModel;
        // viewModel != null
        final boolean viewModelJavaLangObjectNull = viewModel != null;
        // viewModel.getEventGuideController(getRoot().getContext())
        EventGuideController viewModelGetEventGuideControllerContext = null;
        // viewModel.close(viewModelGetEventGuideControllerContext)
        if (viewModelJavaLangObjectNull) {
          viewModelGetEventGuideControllerContext = viewModel.getEventGuideController(getRoot().getContext());

          viewModel.close(viewModelGetEventGuideControllerContext);
        }
        break;
      }
    }
  }
  public static LoginPromptBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    // Delegates with the default binding component from DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  public static LoginPromptBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
    // DataBindingUtil inflates the login_prompt layout and returns its binding, which is cast to
    // this class.
    return (LoginPromptBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, com.pelnenix.appSr1E4rJug1.R.layout.login_prompt, root, attachToRoot, bindingComponent);
  }
  public static LoginPromptBinding bind(View view, DataBindingComponent bindingComponent) {
    // Only a root tagged for this layout is accepted. Any other tag, null included, raises a
    // RuntimeException.
    if (!"layout/login_prompt_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new LoginPromptBinding(bindingComponent, view);
  }
}

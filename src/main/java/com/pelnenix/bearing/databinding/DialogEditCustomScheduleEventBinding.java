/*
 * Binds an EditCustomScheduleItemViewModel to the custom schedule event dialog layout, pushing its
 * title, location, description, dates, times, invitees and reminder settings into the views and
 * wiring its watchers and listeners in. Changes arrive through setViewModel or the observed view
 * model's property notifications; each one sets a bit in mDirtyFlags. executeBindings later takes
 * and clears those bits and updates only the views whose masks they hit. Clicks on the date, time
 * and invitee views all go to _internalCallbackOnClick, which forwards them to the current view
 * model. The included buttons binding gets the same view model and is invalidated and executed
 * together with this one.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.support.design.widget.TextInputEditText;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledTextView;

import java.util.Date;

public class DialogEditCustomScheduleEventBinding extends ViewDataBinding implements OnClickListener.Listener {
    /**
     * Describes the one included layout, the buttons row, which sits inside the root view (index
     * 0) and takes binding slot 16.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to binding slots 17 to 29 for views found by id instead of by binding tag;
     * slots 0 to 15 are the tagged views, which mapBindings locates itself.
     */
    private static final SparseIntArray sViewsWithIds;
    public final ScrollView dialogMyScheduleCustomEventBody;
    public final TextInputEditText dialogMyScheduleEventDescription;
    public final TextInputEditText dialogMyScheduleEventLocation;
    public final TextInputEditText dialogMyScheduleEventName;
    /**
     * Child binding for the included buttons layout; it receives the same view model in
     * executeBindings.
     */
    private final DialogEditCustomScheduleEventButtonsBinding buttonsBinding;
    public final StyledLinearLayout layoutDialogEditCustomScheduleItem;
    /**
     * The five click callbacks share this binding as listener and differ only in the source id,
     * which _internalCallbackOnClick switches on.
     */
    private final View.OnClickListener mAddInviteesCallback;
    private final View.OnClickListener mEndDateCallback;
    private final View.OnClickListener mEndTimeCallback;
    /**
     * Pending-update bits: 0x1 whole view model, 0x2 title, 0x4 location, 0x8 start date, 0x10
     * start time, 0x20 end date, 0x40 end time, 0x80 invitees, 0x100 reminder adapter, 0x200
     * reminder selection, 0x400 full refresh from invalidateAll. The constructor calls
     * invalidateAll, so the -1 set here is overwritten before any binding pass.
     */
    private long mDirtyFlags = -1;
    /**
     * The watchers installed by the last binding pass, kept so the next pass can hand the old and
     * new watcher to setTextChangedListener together.
     */
    private TextWatcher mOldViewModelDescriptionWatcher;
    private TextWatcher mOldViewModelLocationWatcher;
    private TextWatcher mOldViewModelTitleWatcher;
    private EditCustomScheduleItemViewModel mViewModel;
    private final View.OnClickListener mStartDateCallback;
    private final View.OnClickListener mStartTimeCallback;
    public final StyledImageView myScheduleEndDateArrow;
    public final LinearLayout myScheduleEndDateTime;
    public final RelativeLayout myScheduleEndDateTimeAggregate;
    private final RelativeLayout myScheduleEndTime;
    public final StyledImageView myScheduleEndTimeArrow;
    public final StyledImageView myScheduleEventAddInvitees;
    public final RelativeLayout myScheduleEventAddInviteesSection;
    public final LinearLayout myScheduleEventAddInviteesSubcontainer;
    public final StyledTextView myScheduleEventAddInviteesTitle;
    public final StyledImageView myScheduleEventAlertIcon;
    public final StyledImageView myScheduleEventAttendeesIcon;
    public final StyledTextView myScheduleEventEndDate;
    public final StyledTextView myScheduleEventEndTime;
    public final StyledTextView myScheduleEventInvitees;
    public final LinearLayout myScheduleEventInviteesList;
    public final StyledTextView myScheduleEventReminderHeader;
    public final Spinner myScheduleEventReminderTime;
    public final StyledTextView myScheduleEventStartDate;
    public final RelativeLayout myScheduleEventStartDateLayout;
    public final StyledTextView myScheduleEventStartTime;
    public final StyledImageView myScheduleStartDateArrow;
    public final LinearLayout myScheduleStartDateTime;
    private final RelativeLayout myScheduleStartTime;
    public final StyledImageView myScheduleStartTimeArrow;
    static {
        // Thirty binding slots in all: 16 tagged views, the included buttons layout at 16, and 13
        // views located by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(30);
        sIncludes.setIncludes(0, 
            new String[] {"dialog_edit_custom_schedule_event_buttons"},
            new int[] {16},
            new int[] {R.layout.dialog_edit_custom_schedule_event_buttons});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.dialog_my_schedule_custom_event_body, 17);
        sViewsWithIds.put(R.id.my_schedule_start_date_time, 18);
        sViewsWithIds.put(R.id.my_schedule_start_date_arrow, 19);
        sViewsWithIds.put(R.id.my_schedule_start_time_arrow, 20);
        sViewsWithIds.put(R.id.my_schedule_end_date_time, 21);
        sViewsWithIds.put(R.id.my_schedule_end_date_arrow, 22);
        sViewsWithIds.put(R.id.my_schedule_end_time_arrow, 23);
        sViewsWithIds.put(R.id.my_schedule_event_attendees_icon, 24);
        sViewsWithIds.put(R.id.my_schedule_event_add_invitees_subcontainer, 25);
        sViewsWithIds.put(R.id.my_schedule_event_add_invitees_title, 26);
        sViewsWithIds.put(R.id.my_schedule_event_invitees_list, 27);
        sViewsWithIds.put(R.id.my_schedule_event_alert_icon, 28);
        sViewsWithIds.put(R.id.my_schedule_event_reminder_header, 29);
    }

    public DialogEditCustomScheduleEventBinding(DataBindingComponent bindingComponent, View root) {
        // The last argument is the number of observed local fields; only the view model is
        // observed, under local field id 0.
        super(bindingComponent, root, 1);
        // Slot indices used below match the tag and id tables above, e.g. slot 1 is the event name
        // field and slot 15 the reminder spinner.
        final Object[] bindings = mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds);
        this.dialogMyScheduleCustomEventBody = (ScrollView) bindings[17];
        this.dialogMyScheduleEventDescription = (TextInputEditText) bindings[11];
        // Clears the tag that mapBindings used to find this view.
        this.dialogMyScheduleEventDescription.setTag(null);
        this.dialogMyScheduleEventLocation = (TextInputEditText) bindings[2];
        this.dialogMyScheduleEventLocation.setTag(null);
        this.dialogMyScheduleEventName = (TextInputEditText) bindings[1];
        this.dialogMyScheduleEventName.setTag(null);
        this.layoutDialogEditCustomScheduleItem = (StyledLinearLayout) bindings[0];
        this.layoutDialogEditCustomScheduleItem.setTag(null);
        this.buttonsBinding = (DialogEditCustomScheduleEventButtonsBinding) bindings[16];
        // Registers the included binding as a child of this one.
        setContainedBinding(this.buttonsBinding);
        this.myScheduleStartTime = (RelativeLayout) bindings[5];
        this.myScheduleStartTime.setTag(null);
        this.myScheduleEndTime = (RelativeLayout) bindings[9];
        this.myScheduleEndTime.setTag(null);
        this.myScheduleEndDateArrow = (StyledImageView) bindings[22];
        this.myScheduleEndDateTime = (LinearLayout) bindings[21];
        this.myScheduleEndDateTimeAggregate = (RelativeLayout) bindings[7];
        this.myScheduleEndDateTimeAggregate.setTag(null);
        this.myScheduleEndTimeArrow = (StyledImageView) bindings[23];
        this.myScheduleEventAddInvitees = (StyledImageView) bindings[14];
        this.myScheduleEventAddInvitees.setTag(null);
        this.myScheduleEventAddInviteesSection = (RelativeLayout) bindings[12];
        this.myScheduleEventAddInviteesSection.setTag(null);
        this.myScheduleEventAddInviteesSubcontainer = (LinearLayout) bindings[25];
        this.myScheduleEventAddInviteesTitle = (StyledTextView) bindings[26];
        this.myScheduleEventAlertIcon = (StyledImageView) bindings[28];
        this.myScheduleEventAttendeesIcon = (StyledImageView) bindings[24];
        this.myScheduleEventEndDate = (StyledTextView) bindings[8];
        this.myScheduleEventEndDate.setTag(null);
        this.myScheduleEventEndTime = (StyledTextView) bindings[10];
        this.myScheduleEventEndTime.setTag(null);
        this.myScheduleEventInvitees = (StyledTextView) bindings[13];
        this.myScheduleEventInvitees.setTag(null);
        this.myScheduleEventInviteesList = (LinearLayout) bindings[27];
        this.myScheduleEventReminderHeader = (StyledTextView) bindings[29];
        this.myScheduleEventReminderTime = (Spinner) bindings[15];
        this.myScheduleEventReminderTime.setTag(null);
        this.myScheduleEventStartDate = (StyledTextView) bindings[4];
        this.myScheduleEventStartDate.setTag(null);
        this.myScheduleEventStartDateLayout = (RelativeLayout) bindings[3];
        this.myScheduleEventStartDateLayout.setTag(null);
        this.myScheduleEventStartTime = (StyledTextView) bindings[6];
        this.myScheduleEventStartTime.setTag(null);
        this.myScheduleStartDateArrow = (StyledImageView) bindings[19];
        this.myScheduleStartDateTime = (LinearLayout) bindings[18];
        this.myScheduleStartTimeArrow = (StyledImageView) bindings[20];
        setRootTag(root);
        // listeners
        mEndDateCallback = new OnClickListener(this, 3);
        mStartTimeCallback = new OnClickListener(this, 2);
        mStartDateCallback = new OnClickListener(this, 1);
        mAddInviteesCallback = new OnClickListener(this, 5);
        mEndTimeCallback = new OnClickListener(this, 4);
        // Schedules the first full binding pass, which also attaches these click listeners, since
        // they are attached only under the 0x400 bit.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, but nothing is lost: every update mask in
                // executeBindings includes 0x400, so this bit alone makes the next pass refresh
                // every view and attach the click listeners.
                mDirtyFlags = 1024;
        }
        // The included buttons layout is refreshed along with this one so both stay in step.
        buttonsBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included buttons binding counts as pending here too, because
        // executeBindings runs it as well.
        if (buttonsBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for any variable id other than the view model's, so callers can tell the
     * variable did not belong to this layout.
     */
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            // viewModel
            case 16 :
                setViewModel((EditCustomScheduleItemViewModel) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    public void setViewModel(EditCustomScheduleItemViewModel ViewModel) {
        // Starts observing the new view model under local field id 0 and stops observing the
        // previous one, so later property changes come back through onFieldChange.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 is part of every data mask in executeBindings, so a new view model refreshes
            // all bound text, visibility, adapter and selection; only the click listeners, tied to
            // 0x400 alone, are not touched again.
            mDirtyFlags |= 0x1L;
        }
        // Tells observers of this binding that its view model variable changed.
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the view model, is observed; any other id is ignored and causes no
        // rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((EditCustomScheduleItemViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Turns a property-change id into its dirty bit and returns true so a rebind is scheduled;
     * unknown property ids return false and leave the flags alone.
     */
    private boolean onChangeViewModel(EditCustomScheduleItemViewModel ViewModel, int fieldId) {
        // whole view model
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // title
        else if (fieldId == 15) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // location
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // start date
        else if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // start time
        else if (fieldId == 14) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // end date
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // end time
        else if (fieldId == 4) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        // invitees
        else if (fieldId == 5) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        // reminder adapter
        else if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // reminder selection
        else if (fieldId == 12) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes the pending bits and clears them under the lock, so changes that arrive during
            // this pass set fresh bits and are handled by the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // When the view model is null, these defaults are what get bound: empty text, null
        // watchers and listeners, selection 0, and the attendees section GONE.
        String viewModelEndDate = null;
        int viewModelShowAttendeesSectionViewVISIBLEViewGONE = 0;
        String viewModelInvitees = null;
        EditCustomScheduleItemViewModel viewModel = mViewModel;
        String viewModelStartDate = null;
        boolean viewModelShowAttendeesSection = false;
        String viewModelStartTime = null;
        String viewModelDescription = null;
        TextWatcher viewModelTitleWatcher = null;
        TextWatcher viewModelLocationWatcher = null;
        TextWatcher viewModelDescriptionWatcher = null;
        String viewModelEndTime = null;
        String viewModelLocation = null;
        SpinnerAdapter viewModelReminderAdapter = null;
        String viewModelTitle = null;
        AdapterView.OnItemSelectedListener viewModelReminderListener = null;
        int viewModelReminderSelection = 0;

        // 0x7ff covers all eleven dirty bits, from 0x1 to 0x400, so values are read only when some
        // update is due.
        if ((dirtyFlags & 0x7ffL) != 0) {

                // Each mask ORs the property's own bit with 0x1 and 0x400; for example, a title
                // change sets 0x2, which matches 0x403 but not 0x401, so only the title is read
                // and the name field's text reset while its watcher stays as it is.
                if ((dirtyFlags & 0x421L) != 0 && viewModel != null) {
                    // read viewModel.endDate
                    viewModelEndDate = viewModel.getEndDate();
                }
                if ((dirtyFlags & 0x481L) != 0 && viewModel != null) {
                    // read viewModel.invitees
                    viewModelInvitees = viewModel.getInvitees();
                }
                // Description, the three text watchers, the reminder listener and the attendees
                // flag have no bit of their own, so they are read again only when the whole view
                // model changes or everything is invalidated.
                if ((dirtyFlags & 0x401L) != 0) {
                    if (viewModel != null) {
                        viewModelTitleWatcher = viewModel.getTitleWatcher();
                        viewModelReminderListener = viewModel.getReminderListener();
                        viewModelDescriptionWatcher = viewModel.getDescriptionWatcher();
                        viewModelShowAttendeesSection = viewModel.showAttendeesSection();
                        viewModelDescription = viewModel.getDescription();
                        viewModelLocationWatcher = viewModel.getLocationWatcher();
                    }

                    // The flag bits set here are above 0x400, and no check later in this pass
                    // tests them.
                    if (viewModelShowAttendeesSection) {
                        dirtyFlags |= 0x1000L;
                    }
                    else {
                        dirtyFlags |= 0x800L;
                    }

                    // read viewModel.showAttendeesSection ? View.VISIBLE : View.GONE
                    viewModelShowAttendeesSectionViewVISIBLEViewGONE = (viewModelShowAttendeesSection) ? View.VISIBLE : View.GONE;
                }
                if ((dirtyFlags & 0x409L) != 0 && viewModel != null) {
                    // read viewModel.startDate
                    viewModelStartDate = viewModel.getStartDate();
                }
                if ((dirtyFlags & 0x403L) != 0 && viewModel != null) {
                    // read viewModel.title
                    viewModelTitle = viewModel.getTitle();
                }
                if ((dirtyFlags & 0x411L) != 0 && viewModel != null) {
                    // read viewModel.startTime
                    viewModelStartTime = viewModel.getStartTime();
                }
                if ((dirtyFlags & 0x441L) != 0 && viewModel != null) {
                    // read viewModel.endTime
                    viewModelEndTime = viewModel.getEndTime();
                }
                if ((dirtyFlags & 0x501L) != 0 && viewModel != null) {
                    // read viewModel.reminderAdapter
                    viewModelReminderAdapter = viewModel.getReminderAdapter();
                }
                if ((dirtyFlags & 0x601L) != 0 && viewModel != null) {
                    // read viewModel.reminderSelection
                    viewModelReminderSelection = viewModel.getReminderSelection();
                }
                if ((dirtyFlags & 0x405L) != 0 && viewModel != null) {
                    // read viewModel.location
                    viewModelLocation = viewModel.getLocation();
                }
        }

        if ((dirtyFlags & 0x401L) != 0) {
            TextViewBindingAdapter.setText(this.dialogMyScheduleEventDescription, viewModelDescription);
            // The watcher from the previous pass is passed alongside the new one, which is why the
            // saved fields are updated only at the end of this pass.
            EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventDescription, mOldViewModelDescriptionWatcher, viewModelDescriptionWatcher);
            EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventLocation, mOldViewModelLocationWatcher, viewModelLocationWatcher);
            EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventName, mOldViewModelTitleWatcher, viewModelTitleWatcher);
            // The buttons binding is handed the same view model, so it stays in step with this
            // dialog.
            this.buttonsBinding.setViewModel(viewModel);
            this.myScheduleEventAddInviteesSection.setVisibility(viewModelShowAttendeesSectionViewVISIBLEViewGONE);
            this.myScheduleEventReminderTime.setOnItemSelectedListener(viewModelReminderListener);
        }
        if ((dirtyFlags & 0x405L) != 0) {
            TextViewBindingAdapter.setText(this.dialogMyScheduleEventLocation, viewModelLocation);
        }
        if ((dirtyFlags & 0x403L) != 0) {
            TextViewBindingAdapter.setText(this.dialogMyScheduleEventName, viewModelTitle);
        }
        // Click listeners are attached only on a full refresh; since each callback reads
        // mViewModel when clicked, swapping the view model does not require attaching them again.
        if ((dirtyFlags & 0x400L) != 0) {
            this.myScheduleStartTime.setOnClickListener(mStartTimeCallback);
            this.myScheduleEndTime.setOnClickListener(mEndTimeCallback);
            this.myScheduleEndDateTimeAggregate.setOnClickListener(mEndDateCallback);
            this.myScheduleEventAddInvitees.setOnClickListener(mAddInviteesCallback);
            this.myScheduleEventStartDateLayout.setOnClickListener(mStartDateCallback);
        }
        if ((dirtyFlags & 0x421L) != 0) {
            TextViewBindingAdapter.setText(this.myScheduleEventEndDate, viewModelEndDate);
        }
        if ((dirtyFlags & 0x441L) != 0) {
            TextViewBindingAdapter.setText(this.myScheduleEventEndTime, viewModelEndTime);
        }
        if ((dirtyFlags & 0x481L) != 0) {
            TextViewBindingAdapter.setText(this.myScheduleEventInvitees, viewModelInvitees);
        }
        // The adapter is set before the selection below, so when both change in one pass the
        // selected position refers to the new adapter's items.
        if ((dirtyFlags & 0x501L) != 0) {
            this.myScheduleEventReminderTime.setAdapter(viewModelReminderAdapter);
        }
        if ((dirtyFlags & 0x601L) != 0) {
            this.myScheduleEventReminderTime.setSelection(viewModelReminderSelection);
        }
        if ((dirtyFlags & 0x409L) != 0) {
            TextViewBindingAdapter.setText(this.myScheduleEventStartDate, viewModelStartDate);
        }
        if ((dirtyFlags & 0x411L) != 0) {
            TextViewBindingAdapter.setText(this.myScheduleEventStartTime, viewModelStartTime);
        }
        // Remembers the watchers just installed so the next pass can pass them as the old ones.
        if ((dirtyFlags & 0x401L) != 0) {
                mOldViewModelDescriptionWatcher = viewModelDescriptionWatcher;
                mOldViewModelLocationWatcher = viewModelLocationWatcher;
                mOldViewModelTitleWatcher = viewModelTitleWatcher;
        }
        // Runs the included buttons binding's pending updates as part of this pass.
        executeBindingsOn(buttonsBinding);
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // Reads the view model at click time; a click while it is null does nothing.
        EditCustomScheduleItemViewModel viewModel = mViewModel;
        switch (sourceId) {
            case 1:
                if (viewModel != null) {
                    Date startDateTime = viewModel.getStartDateTime();
                    // The date and time cases differ only in the picker shown and in whether the
                    // start or end Date and ScheduleDate value is passed; the clicked view is
                    // passed along as well.
                    viewModel.showDatePickerDialog(EditCustomScheduleItemViewModel.ScheduleDate.DATE_START, startDateTime, callbackArg_0);
                }
                break;
            case 2:
                if (viewModel != null) {
                    Date startDateTime = viewModel.getStartDateTime();
                    viewModel.showTimePickerDialog(EditCustomScheduleItemViewModel.ScheduleDate.DATE_START, startDateTime, callbackArg_0);
                }
                break;
            case 3:
                if (viewModel != null) {
                    Date endDateTime = viewModel.getEndDateTime();
                    viewModel.showDatePickerDialog(EditCustomScheduleItemViewModel.ScheduleDate.DATE_END, endDateTime, callbackArg_0);
                }
                break;
            case 4:
                if (viewModel != null) {
                    Date endDateTime = viewModel.getEndDateTime();
                    viewModel.showTimePickerDialog(EditCustomScheduleItemViewModel.ScheduleDate.DATE_END, endDateTime, callbackArg_0);
                }
                break;
            case 5:
                if (viewModel != null) {
                    // Add invitees takes no date and ignores the clicked view.
                    viewModel.onAddInvitees();
                }
                break;
            default:
                break;
        }
    }

    public static DialogEditCustomScheduleEventBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static DialogEditCustomScheduleEventBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // Inflates the dialog layout and returns the binding attached to it; attachToRoot decides
        // whether the view is added to root.
        return (DialogEditCustomScheduleEventBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.dialog_edit_custom_schedule_event, root, attachToRoot, bindingComponent);
    }
    public static DialogEditCustomScheduleEventBinding bind(View view, DataBindingComponent bindingComponent) {
        // Accepts only a view whose tag matches this layout's root tag, so a view inflated from
        // another layout fails fast instead of being cast wrongly in the constructor.
        if (!"layout/dialog_edit_custom_schedule_event_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogEditCustomScheduleEventBinding(bindingComponent, view);
    }
}

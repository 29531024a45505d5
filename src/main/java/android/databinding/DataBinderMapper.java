/*
 * Resolves data-binding classes for this app's layouts: getLayoutId turns a root view tag such as
 * "layout/login_prompt_0" into a layout resource id, and getDataBinder turns a layout id into the
 * matching binding by calling that binding's static bind with the view and the binding component.
 * Both lookups cover the same ten layouts, so a layout added to one switch needs a matching entry
 * in the other. Unknown input yields 0 or null rather than an exception, and the caller decides
 * what a missing binding means.
 */
package android.databinding;

import android.view.View;

class DataBinderMapper  {
    final static int TARGET_MIN_SDK = 19;
    public DataBinderMapper() {
    }
    /**
     * Each case hands the already inflated view to the binding class for that layout; the layout
     * constants come from the com.pelnenix.appSr1E4rJug1 resource class, while the binding classes
     * are under com.pelnenix.bearing.databinding.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch(layoutId) {
                case com.pelnenix.appSr1E4rJug1.R.layout.appointment_detail_row_attendees:
                    return com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBinding.bind(view, bindingComponent);
                case com.pelnenix.appSr1E4rJug1.R.layout.attendee_chip_layout:
                    return com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding.bind(view, bindingComponent);
                case com.pelnenix.appSr1E4rJug1.R.layout.attendee_picker_layout:
                    return com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding.bind(view, bindingComponent);
                case com.pelnenix.appSr1E4rJug1.R.layout.attendees_list_item:
                    return com.pelnenix.bearing.databinding.AttendeesListItemBinding.bind(view, bindingComponent);
                case com.pelnenix.appSr1E4rJug1.R.layout.dialog_edit_custom_schedule_event:
                    return com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding.bind(view, bindingComponent);
                case com.pelnenix.appSr1E4rJug1.R.layout.dialog_edit_custom_schedule_event_buttons:
                    return com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventButtonsBinding.bind(view, bindingComponent);
                case com.pelnenix.appSr1E4rJug1.R.layout.invitations_list_item:
                    return com.pelnenix.bearing.databinding.InvitationsListItemBinding.bind(view, bindingComponent);
                case com.pelnenix.appSr1E4rJug1.R.layout.list_item_my_contact_pending_contact:
                    return com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBinding.bind(view, bindingComponent);
                case com.pelnenix.appSr1E4rJug1.R.layout.login_prompt:
                    return com.pelnenix.bearing.databinding.LoginPromptBinding.bind(view, bindingComponent);
                case com.pelnenix.appSr1E4rJug1.R.layout.view_appointment_detail_main_section:
                    return com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding.bind(view, bindingComponent);
        }
        // Reached for any layout id outside the ten cases, so callers must handle a null binding.
        return null;
    }
    /**
     * The multi-view form maps no layouts here and returns null for every id, so only single-root
     * layouts can be bound through this mapper.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // Switching on the hash gives a fast integer dispatch, but the equals check inside each
        // case is still needed because different strings can share a hash; a tag that hashes to
        // -1192578640 but is not "layout/login_prompt_0" breaks out of the switch and ends at 0.
        final int code = tag.hashCode();
        switch(code) {
            case -1192578640: {
                if(tag.equals("layout/login_prompt_0")) {
                    return com.pelnenix.appSr1E4rJug1.R.layout.login_prompt;
                }
                break;
            }
            case -176658772: {
                if(tag.equals("layout/attendee_picker_layout_0")) {
                    return com.pelnenix.appSr1E4rJug1.R.layout.attendee_picker_layout;
                }
                break;
            }
            case 797183689: {
                if(tag.equals("layout/view_appointment_detail_main_section_0")) {
                    return com.pelnenix.appSr1E4rJug1.R.layout.view_appointment_detail_main_section;
                }
                break;
            }
            case -564931385: {
                if(tag.equals("layout/list_item_my_contact_pending_contact_0")) {
                    return com.pelnenix.appSr1E4rJug1.R.layout.list_item_my_contact_pending_contact;
                }
                break;
            }
            case -623429136: {
                if(tag.equals("layout/dialog_edit_custom_schedule_event_buttons_0")) {
                    return com.pelnenix.appSr1E4rJug1.R.layout.dialog_edit_custom_schedule_event_buttons;
                }
                break;
            }
            case -491699396: {
                if(tag.equals("layout/appointment_detail_row_attendees_0")) {
                    return com.pelnenix.appSr1E4rJug1.R.layout.appointment_detail_row_attendees;
                }
                break;
            }
            case -658789542: {
                if(tag.equals("layout/attendees_list_item_0")) {
                    return com.pelnenix.appSr1E4rJug1.R.layout.attendees_list_item;
                }
                break;
            }
            case -695689042: {
                if(tag.equals("layout/attendee_chip_layout_0")) {
                    return com.pelnenix.appSr1E4rJug1.R.layout.attendee_chip_layout;
                }
                break;
            }
            case 1961371950: {
                if(tag.equals("layout/dialog_edit_custom_schedule_event_0")) {
                    return com.pelnenix.appSr1E4rJug1.R.layout.dialog_edit_custom_schedule_event;
                }
                break;
            }
            case 2001704987: {
                if(tag.equals("layout/invitations_list_item_0")) {
                    return com.pelnenix.appSr1E4rJug1.R.layout.invitations_list_item;
                }
                break;
            }
        }
        // 0 means no layout matched, which covers a null tag and any tag not listed, including one
        // with a suffix other than _0.
        return 0;
    }
}

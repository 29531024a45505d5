/*
 * Backs the screen that creates or edits the user's own schedule item. It holds the ScheduleItem
 * being edited and exposes its fields, formatted dates, invitee summary and reminder choices as
 * bindable properties, and text watchers and picker callbacks write user input straight into the
 * item. setStartDateTime and setEndDateTime keep the end after the start, and each start change
 * rebuilds the reminder spinner through adjustReminder. Saving runs addOrUpdateScheduleItem on a
 * background thread, which stores the item locally, sends it through MyScheduleHandler, records
 * invitees and a reminder, and then finishes the hosting activity with a status and the item.
 * onDetach clears the fragment reference, and the dialog, navigation and finish methods need it
 * still set.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.databinding.BaseObservable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.NowDbContract;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.navigation.access.FinishAction;
import com.pelnenix.bearing.client.navigation.access.MustRegisterAsAttendeeBuilder;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EditCustomScheduleItemViewModel extends BaseObservable {

    private static final String TAG = EditCustomScheduleItemViewModel.class.getSimpleName();

    /**
     * Attendees the item already has. They are shown and counted first in the invitee summary,
     * passed to the picker alongside the new picks, and are the only ones checked against the
     * invitee limit, but only selectedAttendees are written as invitee rows on save.
     */
    private Attendee[] immutableAttendees;

    /**
     * Attendees picked in this session. It is never null, since setSelectedAttendees replaces a
     * null with an empty list, so the size() calls below need no null check.
     */
    private ArrayList<Attendee> selectedAttendees = new ArrayList<>();

    private ArrayAdapter<CharSequence> reminderAdapter;

    /**
     * Set by the constructor and cleared by onDetach. Dialog, navigation, reminder and finish code
     * dereference it, so those paths must run while it is still set.
     */
    private Fragment frag;

    private ScheduleItem scheduleItem;

    private TrackedParameterContext editContext;

    /**
     * Index into the current reminder adapter. Index 0 is always present, because adjustReminder
     * keeps at least one entry. The index is handed to ReminderManager on save.
     */
    private int reminderSelection;

    final Event event;
    /**
     * Calendar math for the start, end and picker dialogs uses the event's zone, so picked hours
     * are event-local. adjustReminder is the exception: it compares against the device's current
     * instant.
     */
    private final TimeZone eventTimeZone;
    private final MyScheduleHandler scheduleHandler;

    /**
     * Selects which of the two item times a picker edits. setDate switches on it to reach the
     * right setter.
     */
    public enum ScheduleDate {DATE_START, DATE_END}


    EditCustomScheduleItemViewModel(Fragment frag, Bundle arguments, Event event, ScheduleItem scheduleItem) {
        // frag must be assigned before the date setup below, because adjustReminder reads
        // resources and a context through the fragment.
        this.frag = frag;
        this.event = event;
        eventTimeZone = TimeZone.getTimeZone(event.getTimeZone());
        this.scheduleItem = scheduleItem;
        reminderSelection = 0;
        scheduleHandler = new MyScheduleHandler();

        // Setup the edit tracking context. If nothing is provided, default to the schedule view.
        if (arguments.containsKey("editContextKey")) {
            // The stored context is later passed to analytics whenever an appointment is logged.
            editContext = (TrackedParameterContext) arguments.getSerializable("editContextKey");
        } else {
            editContext = TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW;
        }

        // The initial start is the item's own start if it has one, otherwise the startDateTime
        // argument, otherwise now. A fresh start is normalised and stored through
        // setStartDateTime, which also fills in the end and the reminder list.
        Date startDateTime = scheduleItem.getStartDatetime();
        if (startDateTime == null) {

            long dateTime = arguments.getLong("startDateTime");
            if (dateTime >= 0) {
                startDateTime = new Date(dateTime);
            } else {
                // Fallback to some sane date
                CCLogger.warn(TAG, "onCreateView: ", "start datetime null while initializing view");
                startDateTime = new Date();
            }
            // A start that is not today moves to 08:00 on its day. A start today keeps its hour
            // and minute and only loses seconds.
            startDateTime = checkStartDateIsToday(startDateTime);
            // set the start date to the creation date
            setStartDateTime(startDateTime);

        } else {
            // An existing item keeps its stored end here. Only the reminder choices are rebuilt,
            // so the options offered fit the time left before this start.
            adjustReminder(getStartDateTime());
        }
    }


    /**
     * Writes the item and both attendee collections into the instance state under fixed keys. The
     * item already carries every edit, because the watchers write each change into it as it
     * happens.
     */
    public void saveData(Bundle outState) {
        outState.putParcelable("schedule_item", getScheduleItem());
        outState.putParcelableArray("immutableAttendees", immutableAttendees);
        outState.putParcelableArrayList("selectedAttendees", selectedAttendees);
    }

    /**
     * Swaps text watchers on a view. The old watcher is always removed, and the new one is added
     * only when non-null, so passing null just detaches. Each watcher getter returns a fresh
     * object, so removing the previous one keeps watchers from piling up on a view.
     */
    public static void setTextChangedListener(final TextView textView, TextWatcher oldListener, TextWatcher newListener){
        textView.removeTextChangedListener(oldListener);
        if(newListener != null){
            textView.addTextChangedListener(newListener);
        }
    }

    /**
     * Both attendee setters raise the same change notification, so bound views re-read after
     * either collection changes.
     */
    public void setImmutableAttendees(Attendee[] attendees) {
        immutableAttendees = attendees;
        notifyPropertyChanged(5);
    }

    public void setSelectedAttendees(ArrayList<Attendee> attendees) {
        if (attendees != null) {
            // The caller's list object itself is kept rather than copied, so later changes to it
            // by the caller show up here.
            selectedAttendees = attendees;
        } else {
            selectedAttendees = new ArrayList<>();
        }
        notifyPropertyChanged(5);
    }

    /**
     * Normalises a start in the event zone. Example: a date on Thursday at 15:42:10 that is not
     * today becomes Thursday 08:00:00. A date today at 15:42:10 becomes 15:42:00.
     */
    private Date checkStartDateIsToday(Date date) {
        Calendar startCalendarDateType = Calendar.getInstance(eventTimeZone);
        startCalendarDateType.setTime(date);

        // Not today: default to 8:00
        if (!DateUtility.isToday(startCalendarDateType)) {
            startCalendarDateType.set(Calendar.HOUR_OF_DAY, 8);
            startCalendarDateType.set(Calendar.MINUTE, 0);
        }
        // Drop seconds and milliseconds
        startCalendarDateType.set(Calendar.SECOND, 0);
        startCalendarDateType.set(Calendar.MILLISECOND, 0);
        return startCalendarDateType.getTime();
    }

    final Fragment getFragment() {
        return frag;
    }

    //region bindable properties
    public String getTitle() {
        return scheduleItem.getName();
    }

    public void onDetach() {
        frag = null;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    public TextWatcher getTitleWatcher() {
        // Returns a new watcher on each call. Every keystroke writes the whole field text into the
        // item's name, so the item matches the view without a separate read on save.
        return  new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String s) {
                scheduleItem.setName(s);
            }
        };
    }

    public boolean isNewScheduleItem() {
        // An item counts as new while it has no oid. addOrUpdateScheduleItem uses the same test to
        // choose between add and update.
        return TextUtils.isEmpty(scheduleItem.getOid());
    }

    public String getLocation() {
        return scheduleItem.getLocation();
    }

    public TextWatcher getLocationWatcher() {
        return new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String location) {
                scheduleItem.setLocation(location);
            }
        };
    }


    public Date getStartDateTime() {
        return scheduleItem.getStartDatetime();
    }

    /**
     * Stores the start. When there is no end, or the end is not after the start, the end moves to
     * one hour after the start in the event zone. Example: start 10:00 with end 09:30 gives end
     * 11:00, while start 10:00 with end 12:00 keeps 12:00. The nested setEndDateTime call stores
     * that end directly, because it is after the start.
     */
    private void setStartDateTime(Date date) {
        scheduleItem.setStartDatetime(date);
        Date endDateTime = getEndDateTime();
        if (endDateTime == null || date.compareTo(endDateTime) >= 0) {
            Calendar cal = Calendar.getInstance(eventTimeZone);
            cal.setTime(date);
            cal.add(Calendar.HOUR_OF_DAY, 1);
            setEndDateTime(cal.getTime());
        }
        notifyPropertyChanged(14);
        notifyPropertyChanged(13);
        // Reminder offers depend on how far away the start is, so each start change rebuilds them
        // and resets the selection.
        adjustReminder(date);
    }

    private String getDate(Date date) {
        // A null date passes through as null instead of being formatted.
        return date == null ? null : DateUtility.formattedTimestamp("EEE, MMM dd, yyyy", date);
    }

    private String getTime(Date date) {
        return date == null ? null : DateUtility.formattedTimestamp("h:mm a", date);
    }

    public String getStartDate() {
        return getDate(getStartDateTime());
    }

    public String getStartTime() {
        return getTime(getStartDateTime());
    }

    public Date getEndDateTime() {
        return scheduleItem.getEndDatetime();
    }

    /**
     * An end before the start is not stored. Instead the end is cleared and the chosen time
     * becomes the new start, so setStartDateTime puts the end one hour later. Example: with start
     * 14:00, picking an end of 13:00 gives start 13:00 and end 14:00. An end equal to the start is
     * accepted.
     */
    private void setEndDateTime(Date date) {
        Date startDateTime = getStartDateTime();
        if (startDateTime == null || startDateTime.compareTo(date) > 0) {
            // No start, or the end lies before the start: move the start to this date instead,
            // which also sets a new end after it.
            scheduleItem.setEndDatetime(null);
            setStartDateTime(date);
        } else {
            scheduleItem.setEndDatetime(date);
            notifyPropertyChanged(4);
            notifyPropertyChanged(3);
        }
    }

    public String getEndDate() {
        return getDate(getEndDateTime());
    }

    public String getEndTime() {
        return getTime(getEndDateTime());
    }

    public String getDescription() {
        return scheduleItem.getNote();
    }

    public TextWatcher getDescriptionWatcher() {
        return new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String description) {
                scheduleItem.setNote(description);
            }
        };
    }

    /**
     * Builds the summary from the full name of the first attendee, taking fixed attendees first,
     * followed by ", +N" for everyone else. Example: 1 fixed and 2 selected attendees give the
     * first fixed attendee's name followed by ", +2".
     */
    public String getInvitees() {
        String invitees = null;

        Attendee attendee = null;
        if (immutableAttendees != null && immutableAttendees.length > 0) {
            attendee = immutableAttendees[0];
        } else if (selectedAttendees.size() > 0) {
            attendee = selectedAttendees.get(0);
        }

        if (attendee != null) {
            invitees = new FullName(attendee.getFirstName(), attendee.getLastName(),
                    null, attendee.getSuffix(), 200).toString();
        }

        int count = 0;
        if (immutableAttendees != null) {
            count += immutableAttendees.length;
        }
        count += selectedAttendees.size();
        if (count > 1) {
            invitees += ", +" + (count - 1);
        }

        // TextUtils.isEmpty treats both null and empty text as empty, so no attendee, or a name
        // that formats to nothing, shows the no-invitees string.
        if (TextUtils.isEmpty(invitees)) {
            invitees = ApplicationDelegate.getContext().getString(R.string.schedule_item_form_no_invitees);
        }

        return invitees;
    }

    public SpinnerAdapter getReminderAdapter() {
        return reminderAdapter;
    }

    private void setReminderAdapter(ArrayAdapter<CharSequence> reminderAdapter) {
        this.reminderAdapter = reminderAdapter;
        notifyPropertyChanged(11);
    }

    public int getReminderSelection() {
        return reminderSelection;
    }

    public AdapterView.OnItemSelectedListener getReminderListener() {
        // Returns a new listener on each call. It writes the field directly without a change
        // notification, and clearing the spinner's selection falls back to index 0.
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                reminderSelection = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                reminderSelection = 0;
            }
        };
    }

    private void setReminderSelection(int selection) {
        reminderSelection = selection;
        notifyPropertyChanged(12);
    }


    /**
     * Adapts TextWatcher to a single callback that receives the changed text as a String. The
     * before and after hooks do nothing. Being an inner class, its subclasses can write to the
     * enclosing scheduleItem.
     */
    abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onTextChanged(s.toString());
        }

        public abstract void onTextChanged(String s);

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    //endregion

    private void adjustReminder(Date startDateTime) {
        // Uses the device's default zone. Only the instant matters here, because it is compared
        // directly with the start.
        Calendar startDateTimeCal = Calendar.getInstance();
        int maxIndex = 0;

        //	Adjust the num of selected menu items to show only valid
        //	reminders based on current date and event's start date
        //  Find index of first valid reminder, starting from last
        for (int i = 4; i >= 1; i--) {
            // Walks from index 4 down to 1 and keeps the first index whose interval still fits,
            // meaning now plus its minutes is not after the start. Example: if the start is 90
            // minutes away, index 4's interval is longer than that and index 3's is not, then
            // maxIndex is 3. If nothing fits, maxIndex stays 0.
            int minuteIntervalInMinute = Reminder.reminderIntervalMinutesForIndex(i);
            startDateTimeCal.add(Calendar.MINUTE, minuteIntervalInMinute);
            Date date = startDateTimeCal.getTime();

            if (startDateTime.compareTo(date) >= 0) {
                maxIndex = i;
                break;
            }

            // Reset date time back to now
            startDateTimeCal = Calendar.getInstance();
        }
        String[] reminderOptions = getFragment().getResources().getStringArray(com.pelnenix.appSr1E4rJug1.R.array.reminder_intervals);
        // Keeps entries 0 through maxIndex, so entry 0 is always offered. With maxIndex 3 the
        // spinner lists four options. The resource array needs at least maxIndex + 1 entries,
        // since copyOfRange pads any shortfall with nulls.
        reminderOptions = Arrays.copyOfRange(reminderOptions, 0, maxIndex + 1);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getFragment().getContext(), com.pelnenix.appSr1E4rJug1.R.layout.spinner_item, reminderOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setReminderAdapter(adapter);
        // The selection is reset to 0 first. It therefore stays 0 when there is no reminder, or
        // when the reminder's offset is not among the kept options.
        setReminderSelection(0);
        
        Reminder reminder = Reminder.reminderForRemindable(scheduleItem);
        if (reminder != null) {
            // The stored reminder's offset is recovered as the minutes between the start it holds
            // and its fire time. That offset is matched exactly against intervals 1 to maxIndex,
            // and the matching index becomes the selection.
            int selectedMinutes = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());
            for (int i = 1; i <= maxIndex; i++) {
                if (Reminder.reminderIntervalMinutesForIndex(i) == selectedMinutes) {
                    setReminderSelection(i);
                    return;
                }
            }
        }
    }

    //region bindable attendees
    public boolean showAttendeesSection() {
        // Shown only when the feature flag is on and the selected event uses native appointments.
        // With no selected event the mode is "none", which hides the section. This reads the
        // globally selected event, not the event passed to the constructor.
        String appointmentMode;
        if (Event.getSelectedEvent() == null) {
            appointmentMode = "none";
        } else {
            appointmentMode = Event.getSelectedEvent().getAppointmentMode();
        }
        return ApplicationSettings.isFeatureEnabled("attendee_appointments") && "native".equals(appointmentMode);
    }
    //endregion

    //region bindable date picker dialog
    public void showTimePickerDialog(final ScheduleDate timeDatePair, final Date date, View anchor) {
        // The chosen hour and minute replace those of the given date in the event zone, keeping
        // its day and seconds. setDate then routes the result to the start or end setter, so the
        // ordering rules apply. The dialog opens at the date's current time in 12-hour mode.
        TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar cal = Calendar.getInstance(eventTimeZone);
                cal.setTime(date);
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                setDate(timeDatePair, cal);
            }
        };
        Calendar cal = Calendar.getInstance(eventTimeZone);
        cal.setTime(date);
        TimePickerDialog timePicker = new TimePickerDialog(anchor.getContext(),
                callBack,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                false);

        timePicker.show();
    }

    /**
     * Sends a picked value to the setter for the field being edited. A picked end earlier than the
     * start becomes the new start instead.
     */
    private void setDate(ScheduleDate timeDatePair, Calendar cal) {
        switch (timeDatePair) {
            case DATE_START:
                setStartDateTime(cal.getTime());
                break;
            case DATE_END:
                setEndDateTime(cal.getTime());
                break;
        }
    }

    public void showDatePickerDialog(final ScheduleDate timeDatePair, final Date date, View anchor) {
        // Replaces the day, month and year of the given date in the event zone and keeps its time
        // of day. The result goes through setDate, just as the time picker's does.
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance(eventTimeZone);
                cal.setTime(date);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.YEAR, year);

                setDate(timeDatePair, cal);
            }
        };
        Calendar cal = Calendar.getInstance(eventTimeZone);
        cal.setTime(date);
        DatePickerDialog datePickerDialog = new DatePickerDialog(anchor.getContext(),
                callBack,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        // Hides the calendar widget, so only the date spinners are shown.
        datePickerDialog.getDatePicker().setCalendarViewShown(false);

        String startDateStr = event.getAsString("start_date");
        String endDateStr = event.getAsString("end_date");
        if (!TextUtils.isEmpty(startDateStr)) {
            // Event bounds are parsed as yyyy-MM-dd in the device's zone. An empty or unparsable
            // value leaves that side of the picker unbounded.
            Date eventStartDate = DateUtility.stringToDate(startDateStr, TimeZone.getDefault(), "yyyy-MM-dd");
            if (eventStartDate != null) {
                datePickerDialog.getDatePicker().setMinDate(eventStartDate.getTime());
            }
        }
        if (!TextUtils.isEmpty(endDateStr)) {
            Date eventEndDate = DateUtility.stringToDate(endDateStr, TimeZone.getDefault(), "yyyy-MM-dd");
            if (eventEndDate != null) {
                // 24 * 3600 * 1000 is 86,400,000 ms, one day. Subtracting 1000 puts the limit at
                // 23:59:59 of the last event day, so that day stays selectable while the next one
                // does not.
                datePickerDialog.getDatePicker().setMaxDate(eventEndDate.getTime() + 24 * 3600 * 1000 - 1000); // End of the last event day, minus a second
            }
        }

        datePickerDialog.show();
    }
    //endregion


    //region bindable attendee handlers

    /**
     * Shown when the user has been blocked from the event
     */
    private void showRemovedFromEventDialog() {
        DialogFragment removeAlert = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS).build();
        // The builder can return null, in which case no dialog is shown.
        if (removeAlert != null) {
            removeAlert.show(getFragment().getActivity().getSupportFragmentManager(), "alertDialog");
        }
    }

    private void showJoinAttendeeListDialog() {
        // Whether joining the attendee list succeeds or fails, the only outcome is a toast.
        // Neither callback opens the invitee picker.
        FinishAction finishAction = new FinishAction()
        {
            @Override
            public void finishedWithSuccess()
            {
                showToast(R.string.attendee_directory_joined_attendee_list_toast);
            }

            @Override
            public void finishedWithFailure(HubError error)
            {
                showToast(R.string.attendee_directory_join_list_dialog_error_message);
            }
        };

        MustRegisterAsAttendeeBuilder builder = new MustRegisterAsAttendeeBuilder(null, null, getFragment().getContext(), finishAction);
        DialogFragment alert = builder.build();
        if (alert != null)
        {
            alert.show(getFragment().getActivity().getSupportFragmentManager(), "alertDialog");
        }
    }

    public void onAddInvitees() {
        // Checks run in order: signed in, then (only when an event is selected) not blocked,
        // associated with the event, and under the invitee limit. Each failed check shows a toast
        // or dialog and stops. With no selected event oid, the access checks are skipped and the
        // picker opens directly.
        if (!AuthenticationHelper.isAuthenticated()) {
            showToast(R.string.schedule_new_schedule_item_invitee_alert_message);
        }
        else
        {
            // Check the user's access to the event
            String currentEventOid = Event.getSelectedEventOid();
            if (!TextUtils.isEmpty(currentEventOid))
            {
                if (User.getInstance().isBlockedFromEvent(currentEventOid))
                {
                    showRemovedFromEventDialog();
                    return;
                }
                else if (!User.getInstance().isAssociatedWithEvent(currentEventOid))
                {
                    showJoinAttendeeListDialog();
                    return;
                }
                // Enforce max attendees
                else if (immutableAttendees != null && immutableAttendees.length >= AttendeePickerActivity.MAX_INVITEES) {
                    showToast(R.string.schedule_add_invitees_errors_max_reached);
                    return;
                }
            }

            Intent intent = AttendeePickerActivity.buildAttendeePickerIntent(getFragment().getContext(), immutableAttendees, selectedAttendees);
            // The result comes back to the fragment, which handles it under the same request code.
            getFragment().startActivityForResult(intent, EditCustomScheduleItemFragment.PICK_ATTENDEES);
            // The slide transition is set right after starting the picker, so it applies to that
            // launch.
            getFragment().getActivity().overridePendingTransition(com.pelnenix.appSr1E4rJug1.R.anim.enter_from_right, com.pelnenix.appSr1E4rJug1.R.anim.exit_to_left);
        }
    }

    //endregion

    private void removeScheduleItem()
    {
        // Only items with an oid are removed. The reminder is handled first, by passing option 0
        // to ReminderManager, the same index the spinner falls back to. A failure there is only
        // logged and does not stop the removal. The database removal runs on the thread pool, so
        // this returns before the row is gone.
        if (scheduleItem != null && scheduleItem.getOid() != null) {
            try {
                ReminderManager manager = new ReminderManager(ApplicationDelegate.getContext());
                manager.dialogSelectedOptionAtIndexWithRemindable(0, scheduleItem, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
            } catch (Exception e) {
                CCLogger.error(TAG, "removeScheduleItem", String.format("DialogOnClickDelegate.doPositiveClick: Error removing reminder for custom schedule item = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
            }

            new AsyncTask<ScheduleItem, ScheduleItem, Void>() {

                @Override
                protected Void doInBackground(ScheduleItem... scheduleItem) {
                    NowDbContract.ScheduleItem.removeCustomScheduleItem(scheduleItem[0].getOid());
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scheduleItem);
        }
    }

    //region bindable buttons
    public void onDelete() {
        // An item without an oid has never been saved, so there is nothing to delete, and a toast
        // is shown instead of the confirm dialog.
        if (scheduleItem == null || scheduleItem.getOid() == null) {
            showToast(R.string.schedule_new_schedule_item_activity_title_missing_alert_message);
        } else {
            AlertDialogFragment.DialogOnClickListener doConfirmDelete = new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void doPositiveClick(AlertDialogFragment dialog) {
                    removeScheduleItem();
                    // Status 0 reports a deletion to the calling activity, while a save reports 1.
                    finishWithStatus(0);
                }
            };
                    AlertDialogFragment.buildAndShowDialog(R.string.universal_delete, R.string.schedule_new_schedule_item_delete_item_dialog_message, R.string.universal_ok, R.string.universal_cancel, getFragment().getActivity(), doConfirmDelete);
        }
    }

    public void onSave() {
        // The title is the only required field. Location, description and invitees may stay empty.
        if (TextUtils.isEmpty(getTitle())) {
            showToast(R.string.schedule_new_schedule_item_activity_title_missing_alert_message);
        } else {
            save();
        }
    }
    //endregion

    boolean addOrUpdateScheduleItem() {
        // True means the item already had an oid and is being updated. The same value is returned
        // to tell the caller which path ran.
        final boolean result = !TextUtils.isEmpty(scheduleItem.getOid());

        // Save it to the local database as a new item to schedule. Also issue a network call to add it in the backend
        if (!result) {
            // New items are marked native, given edit and delete actions, and saved locally with
            // status added before invitee rows are written, because those rows use the item's oid.
            scheduleItem.setAppointmentType("native");
            // Make anything you add to your own schedule editable
            scheduleItem.setAvailableActions(Arrays.asList("edit", "delete"));
            // Save the item locally to get the id
            scheduleItem.saveWithStatus(ScheduleItem.Status.added);
        } else {
            // This will get sent to the backend in the following call to sync the schedule
            scheduleItem.setIsUserUpdated(true);
        }

        String hostIdent = User.getInstance().getIdent();
        // Only selectedAttendees are written, keyed by the current user's ident as host and by the
        // item's oid. The returned rows are what the handler sends afterwards.
        final List<ScheduleItemInvitee> invitees = ScheduleItemInvitee.addAttendeesToScheduleItemInLocalDb(hostIdent, scheduleItem.getOid(), selectedAttendees);
        if (result) {
            // Updates send the item and invitees right away. New items send their invitees only
            // once the add request answers, whether with success or an error.
            scheduleHandler.updateScheduleItem(scheduleItem);
            scheduleHandler.addInvitees(invitees);
            if ((immutableAttendees == null || immutableAttendees.length == 0) && selectedAttendees.size() > 0) {
                // Log only when invitees are added to an item that had none
                AnalyticsEngine.logAppointment(scheduleItem, editContext);
            }
        } else {
            // Add the item to the backend and notify of success or failure
            scheduleHandler.addToSchedule(scheduleItem, new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {

                }

                @Override
                public void didFinishRequest(int code, HttpHeaders headers, Object result) {
                    scheduleHandler.addInvitees(invitees);
                    showToast(R.string.schedule_new_schedule_item_appointment_created);
                }

                @Override
                public void didFinishWithError(HubError error) {
                    scheduleHandler.addInvitees(invitees);
                    // The offline toast is shown only when invitees were chosen and the device is
                    // offline. Any other error still shows the created message.
                    if (invitees.size() > 0 && error.getStatusCode() == HubError.HubErrorCode.DEVICE_OFFLINE) {
                        showToast(R.string.appointment_offline_creation_toast);
                    } else {
                        showToast(R.string.schedule_new_schedule_item_appointment_created);
                    }
                }
            });
            // Track the new appointment
            AnalyticsEngine.logAppointment(scheduleItem, editContext);
        }

        // Set a reminder for the item
        try {
            // Runs on both paths with the current spinner index. An exception is logged, and the
            // method still goes on to flag the schedule as updated.
            ReminderManager manager = new ReminderManager(ApplicationDelegate.getContext());
            manager.dialogSelectedOptionAtIndexWithRemindable(getReminderSelection(), scheduleItem, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
        } catch (Exception e) {
            CCLogger.error(TAG, "addScheduleItem", String.format("Error creating reminder for custom schedule item = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
        }
        updateSchedule(scheduleItem);
        return result;
    }

    final void updateSchedule(ScheduleItem scheduleItem) {
        // Raises the shared MyScheduleUpdateStatus flag only for items with an oid, so readers of
        // that singleton see that a change happened.
        if (scheduleItem != null && scheduleItem.getOid() != null) {
            MyScheduleUpdateStatus.getInstance().setUpdated(true);
        }
    }

    private void save() {

        // addOrUpdateScheduleItem runs off the main thread. Its boolean result is ignored, and the
        // reported status is 1 for both adds and updates.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return addOrUpdateScheduleItem();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Report the item as being on the schedule, unless the fragment was detached
                // meanwhile (the item is saved all the same)
                if (getFragment() != null) {
                    finishWithStatus(1);
                }
            }
        }.execute();
    }

    /**
     * Returns RESULT_OK with the status and the edited item as extras, then finishes the activity.
     * This needs the fragment still attached in order to reach the activity.
     */
    final void finishWithStatus(int status) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("itemStatusKey", status);
        returnIntent.putExtra("addedScheduleItem", scheduleItem);
        getFragment().getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getFragment().getActivity().finish();
    }

    /**
     * The application context is used so the toast can still be shown after the fragment has been
     * detached. The toast is shown on the main thread, as the Hub's answer to a save may come on
     * the save's background thread.
     */
    final void showToast(final int resourceId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast saveToast = Toast.makeText(ApplicationDelegate.getContext(), resourceId, Toast.LENGTH_SHORT);
                saveToast.show();
            }
        });
    }
}

/*
 * Holds one appointment's details so they can be built in code and passed between Android
 * components as a Parcelable. Callers set fields on the Builder, and build() copies them into the
 * appointment. writeToParcel and the Parcel constructor must handle the fields in exactly the same
 * order, because a Parcel has no field names. The state lives in an ObservableField so data
 * binding can follow it, and it crosses the Parcel as its string value.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.databinding.ObservableField;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Appointment implements Parcelable {

    private String name;
    private String location;
    private String description;
    /**
     * This is the only field that can change after construction, through set(). It holds null when
     * the builder was given no state.
     */
    public ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();
    private String note;
    private boolean isEditable;
    private boolean isMandatory;
    private Date appointmentStartDateTime;
    private Date appointmentEndDateTime;
    /**
     * Both lists start empty and are never null, so the constructor and readTypedList can add to
     * them straight away.
     */
    private List<AppointmentAttendee> requesters = new ArrayList<>();
    private List<AppointmentAttendee> attendees = new ArrayList<>();

    private Appointment(Builder builder) {
        this.name = builder.name;
        this.location = builder.location;
        this.description = builder.description;
        this.note = builder.note;
        this.appointmentStartDateTime = builder.appointmentStartDateTime;
        this.appointmentEndDateTime = builder.appointmentEndDateTime;
        this.isEditable = builder.isEditable;
        this.isMandatory = builder.isMandatory;
        this.appointmentState.set(builder.appointmentState);
        // A null list on the builder leaves this appointment with an empty list. Otherwise the
        // elements are copied, so later changes to the caller's list do not reach this
        // appointment.
        if (builder.requesters != null) {
            this.requesters.addAll(builder.requesters);
        }

        if (builder.attendees != null) {
            this.attendees.addAll(builder.attendees);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.location);
        dest.writeString(this.description);
        dest.writeString(this.note);
        // Booleans are written as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (isMandatory ? 1 : 0));
        dest.writeSerializable(appointmentStartDateTime);
        dest.writeSerializable(appointmentEndDateTime);
        // A missing state is written as an empty string so the slot is still filled. The reader
        // then keeps everything after it aligned and leaves the state unset.
        if (this.appointmentState.get() != null) {
            dest.writeString(this.appointmentState.get().value());
        } else {
            dest.writeString("");
        }
        // Requesters must come before attendees, matching the order the Parcel constructor reads
        // them.
        dest.writeTypedList(this.requesters);
        dest.writeTypedList(attendees);
    }

    public Appointment(Parcel in) {
        this.name = in.readString();
        this.location = in.readString();
        this.description = in.readString();
        this.note = in.readString();
        this.isEditable = in.readByte() != 0;
        this.isMandatory = in.readByte() != 0;
        this.appointmentStartDateTime = (Date) in.readSerializable();
        this.appointmentEndDateTime = (Date) in.readSerializable();
        String stateAsString = in.readString();
        // TextUtils.isEmpty treats null and "" alike, so either one leaves appointmentState
        // holding null. For example, a null state written as "" comes back as null rather than
        // going through State.from.
        if (!TextUtils.isEmpty(stateAsString)) {
            this.appointmentState.set(ScheduleItemInvitee.State.from(stateAsString));
        }
        // The lists are filled in place with AppointmentAttendee.CREATOR, in the same
        // requesters-then-attendees order used by writeToParcel.
        in.readTypedList(this.requesters, AppointmentAttendee.CREATOR);
        in.readTypedList(this.attendees, AppointmentAttendee.CREATOR);
    }

    /**
     * The Android framework uses this to rebuild appointments, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source);
        }

        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public Date getAppointmentStartDateTime() {
        return appointmentStartDateTime;
    }

    public Date getAppointmentEndDateTime() {
        return appointmentEndDateTime;
    }

    /**
     * Returns the internal list itself, so changes made by callers change this appointment.
     */
    public List<AppointmentAttendee> getRequesters() {
        return requesters;
    }

    public List<AppointmentAttendee> getAttendees() {
        return attendees;
    }

    /**
     * Every setter is optional and returns the builder for chaining. Strings, dates, state and
     * lists that are never set stay null, and the two flags stay false.
     */
    public static class Builder {
        private String name;
        private String location;
        private String description;
        private ScheduleItemInvitee.State appointmentState;
        private String note;
        private Date appointmentStartDateTime;
        private Date appointmentEndDateTime;
        boolean isEditable;
        boolean isMandatory;
        private List<AppointmentAttendee> requesters;
        private List<AppointmentAttendee> attendees;

        /**
         * Each call makes a new Appointment from the builder's current values, so one builder can
         * produce several appointments.
         */
        public Appointment build() {
            return new Appointment(this);
        }

        public Builder name(String val) {
            this.name = val;
            return this;
        }

        public Builder location(String val) {
            this.location = val;
            return this;
        }

        public Builder description(String val) {
            this.description = val;
            return this;
        }

        public Builder appointmentStartDateTime(Date val) {
            this.appointmentStartDateTime = val;
            return this;
        }

        public Builder appointmentEndDateTime(Date val) {
            this.appointmentEndDateTime = val;
            return this;
        }

        public Builder editable(boolean val) {
            this.isEditable = val;
            return this;
        }

        public Builder mandatory(boolean val) {
            this.isMandatory = val;
            return this;
        }

        public Builder appointmentState(ScheduleItemInvitee.State val) {
            this.appointmentState = val;
            return this;
        }

        public Builder appointmentRequesters(List<AppointmentAttendee> val) {
            this.requesters = val;
            return this;
        }

        public Builder appointmentAttendees(List<AppointmentAttendee> val) {
            this.attendees = val;
            return this;
        }
    }
}

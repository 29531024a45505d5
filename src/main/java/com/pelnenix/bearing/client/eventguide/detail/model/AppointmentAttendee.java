package com.pelnenix.bearing.client.eventguide.detail.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person taking part in an appointment (a requester or an attendee), built through Builder.
 */
public class AppointmentAttendee implements Parcelable {

    private String name;

    private AppointmentAttendee(Builder builder) {
        this.name = builder.name;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. A new field has to be added to
     * both in the same place.
     */
    protected AppointmentAttendee(Parcel in) {
        this.name = in.readString();
    }

    /**
     * @return the display name of the person, null when none was given
     */
    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null name is written and read back as null.
        dest.writeString(this.name);
    }

    /**
     * Android finds this field by name when it unparcels the object, so it must stay public static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<AppointmentAttendee> CREATOR = new Parcelable.Creator<AppointmentAttendee>() {
        @Override
        public AppointmentAttendee createFromParcel(Parcel source) {
            return new AppointmentAttendee(source);
        }

        @Override
        public AppointmentAttendee[] newArray(int size) {
            return new AppointmentAttendee[size];
        }
    };

    /**
     * Every field is optional; an unset name stays null.
     */
    public static class Builder {
        private String name;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public AppointmentAttendee build() {
            return new AppointmentAttendee(this);
        }
    }
}

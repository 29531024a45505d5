package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

/**
 * A person registered for the event, as listed in the attendee directory.
 */
@DatabaseTable(tableName = "attendees")
public class Attendee extends SyncObject {

    public Attendee() {
    }

    /**
     * Lets SyncObject read the fields back from the parcel.
     */
    public Attendee(Parcel in) {
        super(in);
    }

    /**
     * Android rebuilds a Parcelable through its class's static CREATOR; without it an Attendee
     * could not be read back from a parcel.
     */
    public static final Parcelable.Creator<Attendee> CREATOR = new Parcelable.Creator<Attendee>() {
        @Override
        public Attendee createFromParcel(Parcel in) {
            return new Attendee(in);
        }

        @Override
        public Attendee[] newArray(int size) {
            return new Attendee[size];
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's columns come first, then the attendee's six in this order.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("ident", String.class);
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("suffix", String.class);
        toReturn.put("messaging_id", String.class);
        toReturn.put("visible_on_attendee_list", Boolean.class);
        return toReturn;
    }

    /**
     * @return the account ident of the attendee, which invitations refer to
     */
    public String getIdent() {
        return getAsString("ident");
    }

    /**
     * @return the id the attendee is reached under in messaging
     */
    public String getMessagingId() {
        return getAsString("messaging_id");
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public String getSuffix() {
        return getAsString("suffix");
    }
}

package com.pelnenix.bearing.client.eventguide.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The contact card of a person of the event.
 */
public class ContactCardInfoViewController {

    /**
     * What a person's contact card tells about their work: the job title and the company. It
     * travels as the extra "contact_card_info" of the contact card's intent.
     */
    public static class ContactCardInfo implements Parcelable {

        private final String jobTitle;
        private final String company;

        /**
         * @param jobTitle the person's job title, may be null
         * @param company  the person's company, may be null
         */
        public ContactCardInfo(String jobTitle, String company) {
            this.jobTitle = jobTitle;
            this.company = company;
        }

        private ContactCardInfo(Parcel in) {
            // Reads in the order writeToParcel writes, job title and then company; both must
            // change together.
            this(in.readString(), in.readString());
        }

        /**
         * @return the job title and the company that are given, e.g. "CTO, Acme", "CTO" or
         * "Acme"; "" when neither is
         */
        public String formattedJobTitle() {
            // TextUtils.isEmpty treats null and "" alike, so an empty title with company "Acme"
            // gives "Acme", not ", Acme".
            if (TextUtils.isEmpty(jobTitle)) {
                return TextUtils.isEmpty(company) ? "" : company;
            }
            return TextUtils.isEmpty(company) ? jobTitle : jobTitle + ", " + company;
        }

        @Override
        public int describeContents() {
            // The contents hold no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(jobTitle);
            dest.writeString(company);
        }

        /**
         * Android unparcels through a public static field with exactly this name.
         */
        public static final Parcelable.Creator<ContactCardInfo> CREATOR = new Parcelable.Creator<ContactCardInfo>() {
            @Override
            public ContactCardInfo createFromParcel(Parcel in) {
                return new ContactCardInfo(in);
            }

            @Override
            public ContactCardInfo[] newArray(int size) {
                return new ContactCardInfo[size];
            }
        };
    }
}

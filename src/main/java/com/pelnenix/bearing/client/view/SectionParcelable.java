package com.pelnenix.bearing.client.view;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.list.PositionTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a {@link SimpleSectionedRecyclerViewAdapter}, saved to be given back later: the
 * section headers and which list position shows which header or data row.
 */
public class SectionParcelable implements Parcelable {

    final List<SectionHeader> headers;
    final PositionTracker positions;

    SectionParcelable(List<SectionHeader> headers, PositionTracker positions) {
        // Keeps the list and tracker given; it does not copy them.
        this.headers = headers;
        this.positions = positions;
    }

    protected SectionParcelable(Parcel in) {
        int count = in.readInt();
        headers = new ArrayList<SectionHeader>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the title is read before the key,
            // matching the order writeToParcel writes them.
            headers.add(new SectionHeader(in.readString(), in.readString()));
        }
        // The reads must follow writeToParcel's order exactly: count, then title/key pairs, then
        // positions. Change both methods together.
        positions = in.readParcelable(PositionTracker.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(headers.size());
        for (SectionHeader header : headers) {
            dest.writeString(header.title);
            dest.writeString(header.key);
        }
        dest.writeParcelable(positions, flags);
    }

    public static final Parcelable.Creator<SectionParcelable> CREATOR = new Parcelable.Creator<SectionParcelable>() {
        @Override
        public SectionParcelable createFromParcel(Parcel in) {
            return new SectionParcelable(in);
        }

        @Override
        public SectionParcelable[] newArray(int size) {
            return new SectionParcelable[size];
        }
    };

    /**
     * A section header: the title it shows and the key rows are grouped by.
     */
    public static class SectionHeader {
        public final String title;
        public final String key;

        public SectionHeader(String title, String key) {
            this.title = title;
            this.key = key;
        }
    }
}

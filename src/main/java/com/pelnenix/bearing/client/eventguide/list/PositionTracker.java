/*
 * Keeps an ordered list of typed row entries so a list can map each row index to a data index, a
 * header index or a placeholder value, counting data and header entries as they are added. Entries
 * are appended in display order with the add methods, the is-methods and getters then query by row
 * index, and clear resets the list and both counts together. The whole state, counts first and
 * then the list, can be written to and rebuilt from a Parcel.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.list.position.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to handle list item positions of different types (data and header).
 */
public class PositionTracker implements Parcelable {
    /**
     * Row-ordered entries, each with a value and a type code as checked by the is-methods: 0 data,
     * 1 header, 2 object, 3 placeholder.
     */
    private List<Position> positions = new ArrayList<Position>();
    /**
     * Handed out by getMutex; no method here locks on it.
     */
    private final Object mutex = new Object();
    /**
     * Counts addData calls since the last clear; placeholders are counted by neither field, so
     * size() can exceed dataCount + headerCount.
     */
    private int dataCount;
    private int headerCount;

    public PositionTracker() {
    }

    /**
     * Reads in the same order writeToParcel writes: data count, header count, then the list.
     */
    public PositionTracker(Parcel source) {
        dataCount = source.readInt();
        headerCount = source.readInt();
        //noinspection unchecked
        source.readList(positions, this.getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dataCount);
        dest.writeInt(headerCount);
        dest.writeList(positions);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Object getMutex() {
        return mutex;
    }

    /**
     * Adds a position that will reference a piece of data.
     *
     * @param val index of the data.
     */
    public void addData(int val) {
        dataCount++;
        positions.add(new Position(val, 0));
    }

    /**
     * Adds a position that will reference a header.
     *
     * @param val index of the header.
     */
    public void addHeader(int val) {
        headerCount++;
        positions.add(new Position(val, 1));
    }

    public void addPlaceHolder(int val) {
        positions.add( new Position(val, 3) );
    }

    public boolean isObject(int pos) {
        return 2 == positions.get(pos).getType();
    }

    public boolean isData(int pos) {
        Position position = positions.get(pos);

        return position.getType() == 0;
    }

    public boolean isHeader(int pos) {
        Position position = positions.get(pos);

        return 1 == position.getType();
    }

    public boolean isPlaceHolder(int pos) {
        return 3 == positions.get(pos).getType();
    }

    /**
     * Only the upper bound is checked: an index at or past the end returns -1, while a negative
     * one goes straight to List.get.
     */
    public int get(int pos) {
        if (positions.size() <= pos ) {
            return -1;
        }

        Position position = positions.get(pos);

        return position.get();

    }

    /**
     * Returns -1 both past the end and for any row that is not a header, such as a data row.
     */
    public int getHeaderPositionAt(int pos) {

        if (positions.size() <= pos ) {
            return -1;
        }

        Position position = positions.get(pos);

        if (!isHeader(pos)) {
            return -1;
        }

        return position.get();

    }

    public Object getObjectAt(int pos) {

        if (positions.size() <= pos ) {
            return null;
        }

        Position position = positions.get(pos);

        if (!isObject(pos)) {
            return null;
        }

        return position.value();

    }

    /**
     * Same value as get, boxed, so it is -1 past the end.
     */
    public Integer getPlaceHolderEnumAt(int position) {
        return get(position);
    }

    public int size() {
        return positions.size();
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public int getDataCount() {
        return dataCount;
    }

    /**
     * Counts and list are reset together so the counts keep matching the entries.
     */
    public void clear() {
        dataCount = 0;
        headerCount = 0;
        positions.clear();
    }

    /**
     * Returns the index given the key and type.
     * This method will only return the first match.
     *
     * @param value type/key.
     * @param type type.
     * @return position or -1.
     */
    public int indexOf(int value, int type) {
        // Linear scan from the start; e.g. for entries [header 0, data 0, data 1], indexOf(1, 0)
        // returns 2 and indexOf(2, 0) returns -1.
        int result = -1;

        for (int i = 0; i < size(); i++) {
            Position position = positions.get(i);
            if (position.getType() == type && position.get() == value) {
                result = i;
                break;
            }
        }

        return result;
    }

    public static final Parcelable.Creator<PositionTracker> CREATOR = new Parcelable.Creator<PositionTracker>() {

        @Override
        public PositionTracker createFromParcel(Parcel source) {
            return new PositionTracker(source);
        }

        @Override
        public PositionTracker[] newArray(int size) {
            return new PositionTracker[size];
        }

    };

}

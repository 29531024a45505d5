package com.pelnenix.bearing.client.eventguide.list.position;

import java.io.Serializable;

/**
 * One row of a {@link com.pelnenix.bearing.client.eventguide.list.PositionTracker}: a value (the
 * index of the data or header the row shows) and the row's type (0 data, 1 header, 2 object,
 * 3 placeholder). Serializable, so a tracker can write its list of positions into a parcel.
 */
public class Position implements Serializable {

    /**
     * Fixed so positions written into a parcel read back into this class. The fields' form must
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final int value;
    private final int type;

    public Position(int value, int type) {
        this.value = value;
        this.type = type;
    }

    /**
     * @return the row's type: 0 data, 1 header, 2 object, 3 placeholder
     */
    public int getType() {
        return type;
    }

    /**
     * @return the index the row refers to
     */
    public int get() {
        return value;
    }

    /**
     * @return the row's value as an object
     */
    public Object value() {
        // The same int as get(), boxed as an Integer.
        return value;
    }
}

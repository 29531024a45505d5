package com.pelnenix.bearing.client.eventguide.list.multilevel;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small cache of list rows by list position. It holds at most its capacity of rows; adding one
 * more drops the row added first.
 */
public class IndexedQueue {

    private final Map<Integer, JSONObject> rows;

    public IndexedQueue(final int capacity) {
        rows = new LinkedHashMap<Integer, JSONObject>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, JSONObject> eldest) {
                // The map keeps insertion order, so the eldest is the row added first; putting a
                // position again does not move it. E.g. with capacity 3, adding a fourth row drops
                // the first.
                return size() > capacity;
            }
        };
    }

    /**
     * @return the row cached for the position, or null
     */
    public JSONObject get(int position) {
        return rows.get(position);
    }

    /**
     * Caches the row of the position.
     */
    public void add(int position, JSONObject row) {
        rows.put(position, row);
    }
}

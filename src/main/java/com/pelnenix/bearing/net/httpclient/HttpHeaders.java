package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The headers of an HTTP response (or request): each name holds a list of values. Names are
 * matched without regard to case, as HTTP does.
 */
public class HttpHeaders {

    /**
     * The value of the PelneNix-Release header every request carries: this app's release version.
     * Read from the resources when the class loads, so the application context must exist then.
     */
    public static final String PELNENIX_RELEASE_VALUE =
            ApplicationDelegate.getContext().getString(R.string.cc_release_version);

    /**
     * The case-insensitive order makes "Content-Type" and "content-type" one key; the spelling put
     * first stays as the key.
     */
    private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The live key set, sorted without regard to case.
     */
    public Set<String> keySet() {
        return headers.keySet();
    }

    /**
     * @return the first value of the named header, or null when it is absent
     */
    public String getFirst(String name) {
        List<String> values = headers.get(name);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    /**
     * Replaces every value of the named header with this one.
     */
    public void set(String name, String value) {
        // Always a one-element list, so getFirst gives back exactly the value just set, even a
        // null one.
        List<String> values = new ArrayList<String>();
        values.add(value);
        headers.put(name, values);
    }

    /**
     * Sets each header of the map, replacing the values held for those names.
     */
    public void setAll(Map<String, String> values) {
        // A null map leaves the headers as they are; each name in it keeps only its newest value.
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                set(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}

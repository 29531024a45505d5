package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Hashtable;

/**
 * Reads the parts of the app's navigation urls (nx://host?key=value...).
 */
public class NavigatorUrl {

    /**
     * Returns the decoded query parameters of the url. A parameter given more than once keeps its
     * first value; a parameter without a value is left out, and so is everything when the url is
     * null or empty.
     */
    public static Hashtable<String, String> parseQueryParameters(String url) {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            // Opaque urls such as mailto:x have no query to read, and getQueryParameterNames
            // throws UnsupportedOperationException on them.
            if (uri.isHierarchical()) {
                for (String name : uri.getQueryParameterNames()) {
                    // getQueryParameter returns the first, already decoded value of a repeated
                    // name, so later values are dropped.
                    String value = uri.getQueryParameter(name);
                    // Hashtable takes no null values; an empty value is left out too.
                    if (!TextUtils.isEmpty(value)) {
                        parameters.put(name, value);
                    }
                }
            }
        }
        return parameters;
    }
}

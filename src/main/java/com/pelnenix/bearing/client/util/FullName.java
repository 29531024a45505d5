package com.pelnenix.bearing.client.util;

import android.text.TextUtils;

/**
 * A person's name put together for display from its parts. A display name, when given, is shown
 * as it is; otherwise first and last name are joined and the suffix follows after a comma, e.g.
 * "Jane Doe, PhD". Empty or missing parts are left out.
 */
public class FullName {

    /**
     * Any maxLength of 0 or below means no limit, not only this value.
     */
    private static final int NO_MAX_LENGTH = -1;

    private final String firstName;
    private final String lastName;
    private final String displayName;
    private final String suffix;
    private final int maxLength;

    /**
     * @param displayName the name the person chose to be shown under, or null to build one
     */
    public FullName(String firstName, String lastName, String displayName) {
        this(firstName, lastName, displayName, null, NO_MAX_LENGTH);
    }

    /**
     * @param displayName the name the person chose to be shown under, or null to build one
     * @param suffix      put after the name, e.g. "Jr." or "PhD"
     */
    public FullName(String firstName, String lastName, String displayName, String suffix) {
        this(firstName, lastName, displayName, suffix, NO_MAX_LENGTH);
    }

    /**
     * @param displayName the name the person chose to be shown under, or null to build one
     * @param suffix      put after the name, e.g. "Jr." or "PhD"
     * @param maxLength   longest result in characters; a longer name is cut and ends with an ellipsis
     */
    public FullName(String firstName, String lastName, String displayName, String suffix, int maxLength) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.suffix = suffix;
        this.maxLength = maxLength;
    }

    /**
     * @return the name to show, "" when every part is empty
     */
    @Override
    public String toString() {
        String name;
        if (!isBlank(displayName)) {
            // A display name wins over the parts, and the suffix is not added to it.
            name = displayName.trim();
        } else {
            StringBuilder builder = new StringBuilder();
            append(builder, firstName, " ");
            append(builder, lastName, " ");
            // The ", " goes in only after a name part; a suffix alone gives "PhD".
            append(builder, suffix, ", ");
            name = builder.toString();
        }

        if (maxLength > 0 && name.length() > maxLength) {
            // Cut to maxLength - 1 characters, trailing space dropped, then the ellipsis, so the
            // result fits. "Jane Doe, PhD" with maxLength 6 gives "Jane" + "…", which is 5
            // characters.
            name = name.substring(0, Math.max(0, maxLength - 1)).trim() + "\u2026";
        }
        return name;
    }

    private static void append(StringBuilder builder, String part, String separator) {
        if (!isBlank(part)) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part.trim());
        }
    }

    private static boolean isBlank(String value) {
        // A whitespace-only part counts as blank.
        return TextUtils.isEmpty(value) || value.trim().length() == 0;
    }
}

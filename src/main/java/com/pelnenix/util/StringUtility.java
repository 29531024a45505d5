package com.pelnenix.util;

/**
 * Small string helpers shared by the app.
 */
public class StringUtility {

    /**
     * Returns true when the string is null or has no characters.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Formats the number with the singular format when it is exactly 1 and the plural format
     * otherwise. Each format takes the number as its only argument, e.g. "%s min" / "%s mins".
     */
    public static String getFormattedStringForPluralNumbers(long number, String singularFormat, String pluralFormat) {
        // Only exactly 1 takes the singular. 0 and negatives take the plural, e.g. 0 gives "0
        // mins".
        return String.format(number == 1 ? singularFormat : pluralFormat, number);
    }

    /**
     * Returns the number of words in the text, words being runs of characters between white
     * space. A null or blank text has 0 words.
     */
    public static int getWordCount(String text) {
        if (text == null) {
            return 0;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return 0;
        }
        // The trim before splitting matters: without it, leading white space would add an empty
        // first word. "  a  b " gives 2.
        return trimmed.split("\\s+").length;
    }

    /**
     * Joins a path and a path component with exactly one "/" between them, e.g. "/data/assets"
     * and "events/a.png" give "/data/assets/events/a.png".
     */
    public static String stringByAddingPathComponent(String path, String component) {
        // An empty path gives back the component as it is, including null or empty.
        if (isNullOrEmpty(path)) {
            return component;
        }
        if (isNullOrEmpty(component)) {
            return path;
        }
        boolean pathEndsWithSlash = path.endsWith("/");
        boolean componentStartsWithSlash = component.startsWith("/");
        // Both sides have a slash, so one is dropped: "/a/" and "/b" give "/a/b".
        if (pathEndsWithSlash && componentStartsWithSlash) {
            return path + component.substring(1);
        } else if (pathEndsWithSlash || componentStartsWithSlash) {
            return path + component;
        }
        return path + "/" + component;
    }
}

package com.pelnenix.util;

import java.util.Locale;

/**
 * Converts between the underscored names used in the Hub's JSON and the camel case names of
 * the app's classes and properties.
 */
public class JSONStringUtility {

    /**
     * Turns an underscored name into a lower camel case name, e.g. "table_name" gives "tableName".
     */
    public static String camelizeString(String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        StringBuilder builder = new StringBuilder(string.length());
        // Repeated and trailing underscores add nothing: "a__b" gives "aB" and "a_" gives "a".
        boolean upperNext = false;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '_') {
                // A leading underscore is dropped; later ones start a new word.
                upperNext = builder.length() > 0;
            } else if (upperNext) {
                builder.append(Character.toUpperCase(c));
                upperNext = false;
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Turns a JSON object name into the simple name of its model class, e.g. "sync_row_count"
     * gives "SyncRowCount".
     */
    public static String stringToClassName(String string) {
        String camelized = camelizeString(string);
        if (camelized == null || camelized.isEmpty()) {
            return camelized;
        }
        // A name that is already camel case passes camelizeString unchanged and only has its first
        // letter raised, so "launchItem" gives "LaunchItem".
        return Character.toUpperCase(camelized.charAt(0)) + camelized.substring(1);
    }

    /**
     * Splits a camel case name into lower case words joined by the delimiter, e.g. "LaunchItem"
     * with "_" gives "launch_item". A run of capitals counts as one word: "HTMLPage" gives
     * "html_page".
     */
    public static String deCamelizeStringWithDelimiter(String string, String delimiter) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        StringBuilder builder = new StringBuilder(string.length() + 4);
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            if (Character.isUpperCase(c) && i > 0) {
                char previous = string.charAt(i - 1);
                // A digit also ends a word: "Item2Name" gives "item2_name".
                boolean previousIsWordEnd = Character.isLowerCase(previous) || Character.isDigit(previous);
                // In "HTMLPage" the P is followed by a lower case letter, so the break goes before
                // P. A run at the end stays whole: "PageHTML" gives "page_html".
                boolean endOfCapitalRun = Character.isUpperCase(previous)
                        && i + 1 < length && Character.isLowerCase(string.charAt(i + 1));
                if (previousIsWordEnd || endOfCapitalRun) {
                    builder.append(delimiter);
                }
            }
            builder.append(c);
        }
        // Locale.US keeps the result the same on every device; some locales, such as Turkish,
        // lower-case "I" to a different letter.
        return builder.toString().toLowerCase(Locale.US);
    }

    /**
     * Turns a camel case or dashed name into an underscored lower case name, e.g. "agendaItem"
     * gives "agenda_item". Names already underscored are returned unchanged.
     */
    public static String underscoreString(String string) {
        String underscored = deCamelizeStringWithDelimiter(string, "_");
        // Dashes are replaced after de-camelizing, so "agenda-item" gives "agenda_item".
        return underscored == null ? null : underscored.replace('-', '_');
    }
}

/*
 * Splits a tag string into tokens, finds the first one whose name matches, and turns its value
 * into a boolean, an int or a string. The caller chooses the results for an absent tag and for one
 * that is present without a usable value. A bare name yields a distinct empty-string instance,
 * which the string getter tells apart by identity.
 */
package com.brisalio.util;

import javax.annotation.Nullable;

/**
 * Reads the raw tag strings of the records: tokens separated by commas, semicolons or white space,
 * each either a bare name ("gps") or "name=value" ("color=FF8800", "ordinal=2",
 * "map_top_left_coordinate=51.5x-0.12"); "name:value" is read the same way. Names match without
 * regard to case; the first token with the name counts.
 */
public class TagParser {
    /** A tag that is present but has no value. */
    private static final String NO_VALUE = new String("");

    /**
     * Present without a value gives true, absent gives false.
     */
    public boolean boolValueForTag(@Nullable String tags, String tag) {
        // Example: "gps" and "gps=maybe" give true, "gps=0" gives false, and a record without gps
        // gives false.
        return boolValueForTag(tags, tag, true, false);
    }

    /**
     * A value of true/1/yes is true and false/0/no is false; any other value counts as no value.
     */
    public boolean boolValueForTag(@Nullable String tags, String tag, boolean ifPresentNoValue, boolean ifAbsent) {
        String value = find(tags, tag);
        if (value == null) {
            return ifAbsent;
        }
        if (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equals("0") || value.equalsIgnoreCase("no")) {
            return false;
        }
        // A bare name ends up here too, since its empty value matches none of the words.
        return ifPresentNoValue;
    }

    public int intValueForTag(@Nullable String tags, String tag) {
        return intValueForTag(tags, tag, 0, 0);
    }

    /**
     * A value that is missing or not a whole number gives ifPresentBadValue.
     */
    public int intValueForTag(@Nullable String tags, String tag, int ifPresentBadValue, int ifAbsent) {
        String value = find(tags, tag);
        if (value == null) {
            return ifAbsent;
        }
        try {
            // A bare name's empty value fails to parse and so gives ifPresentBadValue; a sign is
            // accepted, as in "ordinal=-1".
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return ifPresentBadValue;
        }
    }

    /**
     * Present without a value gives "".
     */
    @Nullable
    public String valueForTag(@Nullable String tags, String tag, @Nullable String ifAbsent) {
        return valueForTag(tags, tag, "", ifAbsent, null);
    }

    /**
     * @param unused callers pass null; it carries nothing
     */
    @Nullable
    public String valueForTag(@Nullable String tags, String tag, @Nullable String ifPresentNoValue, @Nullable String ifAbsent, @Nullable Object unused) {
        String value = find(tags, tag);
        if (value == null) {
            return ifAbsent;
        }
        // Identity, not equals: find never returns an empty value other than NO_VALUE.
        return value == NO_VALUE ? ifPresentNoValue : value;
    }

    /**
     * The value of the first token named tag, NO_VALUE for a bare name, null when absent.
     */
    @Nullable
    private static String find(@Nullable String tags, String tag) {
        if (tags == null) {
            return null;
        }
        // A leading separator yields an empty first token, which matches no non-empty tag.
        for (String token : tags.split("[,;\\s]+")) {
            int separator = indexOfSeparator(token);
            String name = separator < 0 ? token : token.substring(0, separator);
            if (name.equalsIgnoreCase(tag)) {
                // Everything after the first separator is the value, so "a=b:c" gives b:c and
                // "a:b=c" gives b=c.
                String value = separator < 0 ? "" : token.substring(separator + 1);
                return value.isEmpty() ? NO_VALUE : value;
            }
        }
        return null;
    }

    private static int indexOfSeparator(String token) {
        int equals = token.indexOf('=');
        int colon = token.indexOf(':');
        if (equals < 0) {
            return colon;
        }
        // The earlier of = and : wins; -1 when neither appears.
        return colon < 0 ? equals : Math.min(equals, colon);
    }
}

/*
 * Every lookup splits the whole tags text on commas and scans for the first entry whose trimmed
 * name equals the tag exactly, case included. The public methods then turn a missing tag, a bare
 * tag or a value into a result using their fallbacks.
 */
package com.brisalio.util;

import javax.annotation.Nullable;

/**
 * Reads a model's {@code tags} text: comma-separated entries, each {@code name} or
 * {@code name=value}, for example {@code "gps, color=0xFF8800, locked=1234"}.
 */
public class TagParser {

    /** The first value of {@code tag}: "" when the tag stands without one, null when it is absent. */
    @Nullable
    private static String find(String tags, String tag) {
        for (String entry : tags.split(",")) {
            int eq = entry.indexOf('=');
            // The text after the first "=" is the value, so "a=b=c" gives tag "a" the value "b=c".
            String name = (eq < 0 ? entry : entry.substring(0, eq)).trim();
            if (name.equals(tag)) {
                return eq < 0 ? "" : entry.substring(eq + 1).trim();
            }
        }
        return null;
    }

    public String valueForTag(@Nullable String tags, String tag, @Nullable String defaultValue) {
        // The single default covers all three cases: no tags, tag absent, and tag without a value.
        return valueForTag(tags, tag, defaultValue, defaultValue, defaultValue);
    }

    public String valueForTag(@Nullable String tags, String tag, @Nullable String whenPresentWithoutValue,
                              @Nullable String whenAbsent, @Nullable String whenNoTags) {
        if (tags == null) {
            return whenNoTags;
        }
        String value = find(tags, tag);
        if (value == null) {
            return whenAbsent;
        }
        // An empty value, as in "gps" or "gps=", counts as present without a value.
        return value.isEmpty() ? whenPresentWithoutValue : value;
    }

    /** A tag without a value is true; absent it is false. */
    public boolean boolValueForTag(@Nullable String tags, String tag) {
        return boolValueForTag(tags, tag, true, false);
    }

    /** A value is true unless it is "false" or "0". */
    public boolean boolValueForTag(@Nullable String tags, String tag, boolean whenPresentWithoutValue, boolean whenAbsent) {
        String value = tags == null ? null : find(tags, tag);
        if (value == null) {
            return whenAbsent;
        }
        if (value.isEmpty()) {
            return whenPresentWithoutValue;
        }
        // Any other value is true. "locked=1234" is true, "x=FALSE" and "x=0" are false, but
        // "x=00" is true.
        return !(value.equalsIgnoreCase("false") || value.equals("0"));
    }

    public int intValueForTag(@Nullable String tags, String tag) {
        return intValueForTag(tags, tag, 0, 0);
    }

    /** A tag without a number takes whenPresentWithoutValue. */
    public int intValueForTag(@Nullable String tags, String tag, int whenPresentWithoutValue, int whenAbsent) {
        String value = tags == null ? null : find(tags, tag);
        if (value == null) {
            return whenAbsent;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Any value that is not a decimal int also lands here. "color=0xFF8800" gives
            // whenPresentWithoutValue, and so does a number beyond int range.
            return whenPresentWithoutValue;
        }
    }
}

/*
 * Converts between tutorial color text and packed ARGB integers: parse accepts six or eight hex
 * digits with an optional leading hash, and format turns the integer back into that text.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import java.util.Locale;

/** Parsing and formatting of tutorial color strings. */
public final class TutorialColors {
    private TutorialColors() {}

    /** Parses "#RRGGBB" or "#AARRGGBB", returning an ARGB integer. */
    public static int parse(String val) {
        var s = val == null ? "" : val.strip();
        if (s.startsWith("#")) s = s.substring(1);
        if ((s.length() != 6 && s.length() != 8) || !s.chars().allMatch(c -> Character.digit(c, 16) >= 0))
            throw new IllegalArgumentException("Expected #RRGGBB or #AARRGGBB color: " + val);
        var value = Long.parseLong(s, 16);
        // Six digits get full alpha, so "#00FF00" becomes 0xFF00FF00; eight digits keep their own
        // alpha byte, which the cast to int preserves.
        return (int) (s.length() == 6 ? 0xff000000L | value : value);
    }

    /** Formats ARGB as #RRGGBB when opaque and #AARRGGBB otherwise. */
    public static String format(int argb) {
        return argb >>> 24 == 0xff
                ? String.format(Locale.ROOT, "#%06X", argb & 0xffffff)
                : String.format(Locale.ROOT, "#%08X", argb);
    }
}

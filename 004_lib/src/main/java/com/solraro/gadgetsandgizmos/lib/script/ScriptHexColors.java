/*
 * Hex colour text for scripts: "#RRGGBB" (opaque) or "#AARRGGBB", case-insensitive.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.Locale;

public final class ScriptHexColors {
    private ScriptHexColors() {
    }

    /** The ARGB colour of the text; six digits are opaque. */
    public static int parse(String text) {
        if (text == null || !text.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})"))
            throw new IllegalArgumentException("Expected a colour like #RRGGBB or #AARRGGBB");
        long value = Long.parseLong(text.substring(1), 16);
        return (int) (text.length() == 7 ? 0xFF000000L | value : value);
    }

    /** "#RRGGBB" for an opaque colour, else "#AARRGGBB". */
    public static String format(int color) {
        return (color >>> 24) == 0xFF ? String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF)
                : String.format(Locale.ROOT, "#%08X", color);
    }
}

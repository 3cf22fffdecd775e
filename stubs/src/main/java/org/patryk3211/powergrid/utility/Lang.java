// Stand-in for PowerGrid: builds chat and goggle lines from PowerGrid's lang keys, written from this project's calls; not the real API.
package org.patryk3211.powergrid.utility;

import net.createmod.catnip.lang.LangBuilder;

public final class Lang {
    private Lang() {
    }

    public static LangBuilder translate(String key, Object... args) {
        return new LangBuilder("powergrid").translate(key, args);
    }

    /** A measured number, shown with two decimals. */
    public static LangBuilder number(double value) {
        return new LangBuilder("powergrid").text(String.format(java.util.Locale.ROOT, "%.2f", value));
    }

    /** A constant number, shown with two decimals after a space. */
    public static LangBuilder numberConstant(double value) {
        return new LangBuilder("powergrid").text(String.format(java.util.Locale.ROOT, " %.2f", value));
    }
}

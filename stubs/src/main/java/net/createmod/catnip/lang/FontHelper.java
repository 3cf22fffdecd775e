// Stand-in for Catnip: text helpers for tooltips, written from this project's calls; not the real API.
package net.createmod.catnip.lang;

public final class FontHelper {
    private FontHelper() {
    }

    /** The colours a tooltip is written in. */
    public enum Palette {
        STANDARD_CREATE,
        BLUE,
        GREEN,
        YELLOW,
        RED,
        PURPLE,
        GRAY,
        ALL_GRAY,
        GRAY_AND_BLUE,
        GRAY_AND_WHITE,
        GRAY_AND_GOLD,
        GRAY_AND_RED
    }
}

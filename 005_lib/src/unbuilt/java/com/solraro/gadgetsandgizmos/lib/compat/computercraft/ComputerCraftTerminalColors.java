/*
 * Captures a CC terminal into a `ScriptTerminal`, exposing the terminal's text, colour lines,
 * palette and cursor through an `Access` adapter while holding the terminal's lock.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;

import dan200.computercraft.core.terminal.Terminal;

public final class ComputerCraftTerminalColors {
    private ComputerCraftTerminalColors() {}
    public static ScriptTerminal snapshot(Terminal terminal) {
        // Capture runs while holding the terminal's monitor, so code that also synchronizes on the
        // terminal cannot change it mid-snapshot.
        synchronized (terminal) { return ScriptTerminal.capture(new ScriptTerminal.Access() {
            public int width() { return terminal.getWidth(); }
            public int height() { return terminal.getHeight(); }
            public String text(int index) { return terminal.getLine(index).toString(); }
            public String foreground(int index) { return terminal.getTextColourLine(index).toString(); }
            public String background(int index) { return terminal.getBackgroundColourLine(index).toString(); }
            // Palette indices are reversed: index 0 reads render colour 15, and index 15 reads
            // colour 0.
            public int color(int index) { return terminal.getPalette().getRenderColours(15 - index); }
            public int cursorX() { return terminal.getCursorX(); }
            public int cursorY() { return terminal.getCursorY(); }
            public boolean blink() { return terminal.getCursorBlink(); }
            public int cursorColor() { return terminal.getTextColour(); }
        }); }
    }
}

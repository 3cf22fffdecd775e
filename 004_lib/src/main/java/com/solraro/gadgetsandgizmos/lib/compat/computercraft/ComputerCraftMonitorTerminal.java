/*
 * Wraps a ComputerCraft Terminal with an output flag that drawing operations set, so callers can
 * tell a blank monitor from one that has been drawn to. The first draw after the flag is clear
 * signals a change once, and releaseOutput clears the flag and signals again. Every public method
 * is synchronized and drawing is called only from them, so all flag access happens under the
 * object's monitor.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import dan200.computercraft.core.terminal.Terminal;

import java.nio.ByteBuffer;

/**
 * Terminal that tracks whether anything has been drawn to it.
 */
public final class ComputerCraftMonitorTerminal extends Terminal {
    private boolean output;

    /**
     * Creates a tracked monitor terminal.
     *
     * @param width the terminal width in character cells
     * @param height the terminal height in character cells
     * @param colour whether the terminal uses the advanced color API
     * @param changed the callback invoked when the terminal changes
     */
    public ComputerCraftMonitorTerminal(int width, int height, boolean colour, Runnable changed) {
        super(width, height, colour, changed);
    }

    /**
     * Returns whether anything has been drawn since the output flag was last released.
     *
     * @return whether this terminal has visible output
     */
    public synchronized boolean hasOutput() {
        return output;
    }

    /**
     * Clears the output flag and signals a change.
     */
    public synchronized void releaseOutput() {
        output = false;
        setChanged();
    }

    /**
     * Resizes and clears the buffer without marking the terminal as drawn.
     *
     * @param width the replacement terminal width in character cells
     * @param height the replacement terminal height in character cells
     */
    public synchronized void resizeAndClear(int width, int height) {
        // Calls super directly so the overridden clear, which would set the flag, is bypassed.
        super.resize(width, height);
        super.clear();
    }

    /** Marks the terminal as drawn, signalling a change only the first time. */
    private void drawing() {
        // Repeated draws return here, so only the transition to drawn calls setChanged.
        if (output) return;

        output = true;
        setChanged();
    }

    @Override
    public synchronized void write(String text) {
        // Empty text and empty blit buffers leave the flag alone, while clear, clearLine, scroll
        // and setLine always set it, even scroll(0).
        if (!text.isEmpty()) drawing();
        super.write(text);
    }

    @Override
    public synchronized void blit(ByteBuffer text, ByteBuffer foreground, ByteBuffer background) {
        if (text.hasRemaining()) drawing();
        super.blit(text, foreground, background);
    }

    @Override
    public synchronized void clear() {
        drawing();
        super.clear();
    }

    @Override
    public synchronized void clearLine() {
        drawing();
        super.clearLine();
    }

    @Override
    public synchronized void scroll(int count) {
        drawing();
        super.scroll(count);
    }

    @Override
    public synchronized void setLine(int row, String text, String foreground, String background) {
        drawing();
        super.setLine(row, text, foreground, background);
    }
}

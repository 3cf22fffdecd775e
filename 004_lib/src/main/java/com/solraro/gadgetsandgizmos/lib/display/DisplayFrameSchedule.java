/*
 * Decides whether an offscreen display frame is drawn again. A changed mode or dirty content (an
 * invalidation or a new signature) redraws at once. A live or captured display, and one with no
 * finished frame yet, redraws once the interval since the last request has passed. A finished,
 * unchanged, static display is not redrawn.
 */
package com.solraro.gadgetsandgizmos.lib.display;

/** Redraw rule for offscreen display frames. */
public final class DisplayFrameSchedule {
    private DisplayFrameSchedule() {}

    public static boolean shouldRender(boolean ready, boolean modeChanged, boolean dirty, boolean live,
            long now, long lastFrame, long intervalMillis) {
        if (modeChanged || dirty) return true;
        // A clock that went backwards counts as elapsed, so a frame is never held back for good.
        boolean elapsed = now < lastFrame || now - lastFrame >= intervalMillis;
        return (!ready || live) && elapsed;
    }
}

/*
 * Tracks one tick's action bitmasks; each query is true if any bit of the given action is set.
 */
package com.solraro.gadgetsandgizmos.lib.control;

/** Per-tick held, rising-edge, and falling-edge masks. */
public record ActionInputState(int held, int pressed, int released) {
    public static final ActionInputState EMPTY = new ActionInputState(0, 0, 0);

    public static ActionInputState sample(int previous, int current) {
        // Previous 0b0110 and current 0b0011 give held 0b0011, pressed 0b0001 and released 0b0100.
        return new ActionInputState(current, current & ~previous, previous & ~current);
    }

    public boolean isHeld(int action) {
        return (held & action) != 0;
    }

    public boolean wasPressed(int action) {
        return (pressed & action) != 0;
    }

    public boolean wasReleased(int action) {
        return (released & action) != 0;
    }
}

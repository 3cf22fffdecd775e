// Stand-in for Minecraft client: the mouse input handler, written from this project's calls; not the real API.
package net.minecraft.client;

public class MouseHandler {
    /** The next cursor move is not taken as a turn. */
    public void setIgnoreFirstMove() {
    }

    /** Captures the cursor for looking around (nothing to capture in the stand-in). */
    public void grabMouse() {
    }
}

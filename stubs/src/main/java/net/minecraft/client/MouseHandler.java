// Stand-in for Minecraft client: the mouse input handler, written from this project's calls; not the real API.
package net.minecraft.client;

public class MouseHandler {
    private boolean ignoreFirstMove;

    /** The next cursor move is not taken as a turn. */
    public void setIgnoreFirstMove() {
        ignoreFirstMove = true;
    }

    public boolean ignoresFirstMove() {
        return ignoreFirstMove;
    }

    private boolean mouseGrabbed;

    /** Captures the cursor for looking around (the stand-in only records it). */
    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }
}

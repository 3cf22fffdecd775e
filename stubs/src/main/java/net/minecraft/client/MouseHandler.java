// Stand-in for Minecraft client: the mouse input handler, written from this project's calls; not the real API.
package net.minecraft.client;

public class MouseHandler {
    /** The next cursor move is not taken as a turn. */
    public void setIgnoreFirstMove() {
    }

    /** Captures the cursor for looking around (nothing to capture in the stand-in). */
    public void grabMouse() {
    }

    /** The window's cursor, button and scroll callbacks (plain: the stand-in turns and clicks nothing). */
    private void onMove(long window, double x, double y) {
    }

    private void onPress(long window, int button, int action, int modifiers) {
    }

    private void onScroll(long window, double horizontal, double vertical) {
    }
}

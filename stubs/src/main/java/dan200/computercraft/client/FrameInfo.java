// Stand-in for CC: Tweaked: client frame counters (cursor blink phase), written from this project's calls; not the real API.
package dan200.computercraft.client;

public final class FrameInfo {
    private static int tick;

    private FrameInfo() {
    }

    public static boolean getGlobalCursorBlink() {
        return (tick / 8) % 2 == 0;
    }
}

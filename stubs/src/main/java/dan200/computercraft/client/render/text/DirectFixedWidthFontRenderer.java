// Stand-in for CC: Tweaked: draws terminals straight into a vertex buffer (no drawing here), written from this project's calls; not the real API.
package dan200.computercraft.client.render.text;

public final class DirectFixedWidthFontRenderer {
    private DirectFixedWidthFontRenderer() {
    }

    /** Receives the quads of a terminal. */
    public interface QuadEmitter {
        void quad(float x1, float y1, float x2, float y2, float z, int color, float u1, float v1, float u2, float v2);
    }

    public static void drawTerminalForeground(QuadEmitter output, float x, float y, dan200.computercraft.core.terminal.Terminal terminal) {
    }

    public static void drawTerminalBackground(QuadEmitter output, float x, float y, dan200.computercraft.core.terminal.Terminal terminal,
            float topMarginSize, float bottomMarginSize, float leftMarginSize, float rightMarginSize) {
    }

    public static void drawCursor(QuadEmitter output, float x, float y, dan200.computercraft.core.terminal.Terminal terminal) {
    }
}

// Stand-in for CC: Tweaked: draws terminals with the fixed-width font into a vertex consumer (no drawing here), written from this project's calls; not the real API.
package dan200.computercraft.client.render.text;

public final class FixedWidthFontRenderer {
    public static final int FONT_WIDTH = 6;
    public static final int FONT_HEIGHT = 9;

    private FixedWidthFontRenderer() {
    }

    /** Where quads go: a vertex consumer and its pose. */
    public record QuadEmitter(org.joml.Matrix4f poseMatrix, com.mojang.blaze3d.vertex.VertexConsumer consumer) {
    }

    private static void quad(QuadEmitter output, float x1, float y1, float x2, float y2, float z, int color,
            float u1, float v1, float u2, float v2, int lightmap) {
    }

    public static void drawTerminalForeground(QuadEmitter output, float x, float y, dan200.computercraft.core.terminal.Terminal terminal) {
    }

    public static void drawTerminalBackground(QuadEmitter output, float x, float y, dan200.computercraft.core.terminal.Terminal terminal,
            float topMarginSize, float bottomMarginSize, float leftMarginSize, float rightMarginSize) {
    }

    public static void drawCursor(QuadEmitter output, float x, float y, dan200.computercraft.core.terminal.Terminal terminal) {
    }
}

// Stand-in for Mojang Blaze3D: the cached GL state (plain: remembers bindings, calls no GL), written from this project's calls; not the real API.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private static int activeTexture = 0x84C0;
    private static int nextTexture = 1;
    private static final int[] BOUND = new int[32];

    public static void _activeTexture(int unit) { activeTexture = unit; }
    public static int _getActiveTexture() { return activeTexture; }
    public static void _bindTexture(int texture) { BOUND[Math.floorMod(activeTexture - 0x84C0, 32)] = texture; }
    /**
     * Hands out ids counting up from 1 without touching OpenGL, where the game asks OpenGL for a
     * new texture name; _deleteTexture below frees nothing.
     */
    public static int _genTexture() { return nextTexture++; }
    public static void _deleteTexture(int texture) { }
    public static void _texParameter(int target, int name, int value) { }
    public static void _texParameter(int target, int name, float value) { }
    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type,
            java.nio.IntBuffer pixels) { }
    public static void _glBindFramebuffer(int target, int framebuffer) { }
    public static void _glBindVertexArray(int array) { }
    public static void _glBindBuffer(int target, int buffer) { }
    public static void _glUseProgram(int program) { }
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { }

    public enum SourceFactor {
        ZERO(0), ONE(1), SRC_ALPHA(770), ONE_MINUS_SRC_ALPHA(771), DST_ALPHA(772), SRC_COLOR(768), DST_COLOR(774);
        public final int value;
        SourceFactor(int value) { this.value = value; }
    }

    public enum DestFactor {
        ZERO(0), ONE(1), SRC_ALPHA(770), ONE_MINUS_SRC_ALPHA(771), SRC_COLOR(768), ONE_MINUS_SRC_COLOR(769), DST_ALPHA(772);
        public final int value;
        DestFactor(int value) { this.value = value; }
    }
}

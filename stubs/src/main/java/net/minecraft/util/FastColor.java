// Stand-in for Minecraft: packed colour helpers, written from this project's calls; not the real API.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    /** Colours packed as alpha, blue, green, red from the high byte down. */
    public static final class ABGR32 {
        private ABGR32() {
        }

        public static int fromArgb32(int argb) {
            return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
        }
    }

    /** Colours packed as alpha, red, green, blue from the high byte down. */
    public static final class ARGB32 {
        private ARGB32() {
        }

        public static int alpha(int color) {
            return color >>> 24;
        }

        public static int red(int color) {
            return color >> 16 & 0xFF;
        }

        public static int green(int color) {
            return color >> 8 & 0xFF;
        }

        public static int blue(int color) {
            return color & 0xFF;
        }

        public static int color(int alpha, int red, int green, int blue) {
            return alpha << 24 | red << 16 | green << 8 | blue;
        }
    }
}

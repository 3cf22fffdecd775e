// Stand-in for Minecraft client: the overlay texture coordinates (hurt and white flashes), written from this project's calls; not the real API.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No overlay: u 0, v 10 packed. */
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int u(float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? 3 : 10;
    }
}

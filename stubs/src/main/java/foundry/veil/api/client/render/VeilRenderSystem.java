// Stand-in for Veil: access to the renderer, written from this project's calls; not the real API.
package foundry.veil.api.client.render;

public final class VeilRenderSystem {
    private static final VeilRenderer RENDERER = new VeilRenderer();

    private VeilRenderSystem() {
    }

    public static VeilRenderer renderer() {
        return RENDERER;
    }
}
